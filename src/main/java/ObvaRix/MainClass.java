/*
 * Runs the file-receiving server as a jsvc daemon. init turns the daemon arguments into a port and
 * debug flag and builds the server, start opens it for connections, stop ends the process, and
 * destroy only logs. The server field links init to the later calls, so init must run first.
 */
package ObvaRix;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class MainClass implements Daemon
{
/**
 * Null until init completes; start and stop both rely on it.
 */
private static PacketServer server;
	private boolean debug = false;
	/**
	 * Default listen port, replaced by --port; the server may override it again from server.ini.
	 */
	private int port = 2188;
	static PrintMessage msg = new PrintMessage();

	/**
	 * Стандартный main	
	 */
	public static void main( String[] args )
	{
        msg.out("This class designed to run via jsvc");
        System.exit(0);
	}

	/**
	 * Инициализация	
	 */
	public void init( DaemonContext context ) throws DaemonInitException, Exception {
		msg.out("Инициализация...");

		// Варианты коммандной строки
		Options options = new Options();
		options.addOption("d", "debug", false, "print debug informaton");
        options.addOption("h", "help", false, "display help informaton");
		OptionBuilder.withLongOpt("port");
		OptionBuilder.withDescription("use port PORT for connecting");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("PORT");
		// OptionBuilder keeps its settings in static state until create(), so the four calls above
		// must come directly before this one.
		options.addOption(OptionBuilder.create());

		// Анализ коммандной строки
		try
		{
			CommandLine line = new PosixParser().parse( options, context.getArguments());
			// A value such as "--port abc" throws NumberFormatException, caught below.
			if ( line.hasOption("port") ) port = Integer.parseInt(line.getOptionValue("port"));
			if ( line.hasOption("d") )    debug = true;
            // Help is printed but init still goes on to build the server.
            if ( line.hasOption("h") )
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("KsefSrvnix", options);
            }

		} catch( ParseException | NumberFormatException e ) {
            msg.out("Исключение при обработке параметров командной строки");
            msg.err(e.toString());
            // Exits with status 0 even on bad arguments, so no server is created.
            System.exit(0);
		}
        server = new PacketServer( port, debug );
	}

	/**
	 * Запуск
	 */
	public void start() throws Exception {
		msg.out( "Запускаем сервер (port: "+port+", debug: "+debug+")..." );
        server.start();
	}

	/**
	 * Останов
	 */
	public void stop() throws Exception {
		msg.out( "Останавливаем сервер..." );
		server.stopServer();
	}

	/**
	 * Уничтожаем
	 */
	public void destroy() {
		msg.out( "Процесс остановлен." );
	}


}
