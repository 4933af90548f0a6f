/*
 * Prints timestamped lines as "[dd.MM.yyyy HH:mm:ss] message" to standard output, or with an
 * "Error: " prefix to standard error. Both methods are synchronized because SimpleDateFormat is
 * not thread-safe, and the shared static instances are called from many threads.
 */
package ObvaRix;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PrintMessage
{
    private DateFormat formatter;
    private String curTime;

    public PrintMessage()
    {
        formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    public synchronized void out(String o)
    {
        curTime = formatter.format(Calendar.getInstance().getTime());
        System.out.println("[" + curTime + "] " + o);
    }

    public synchronized void err(String e)
    {
        curTime = formatter.format(Calendar.getInstance().getTime());
        System.err.println("[" + curTime + "] " + "Error: " + e);
    }
}
