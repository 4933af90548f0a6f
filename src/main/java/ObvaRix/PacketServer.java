/*
 * Receives files over TCP and stores each one under a directory named by the serial number the
 * client sends. The constructor sets the port, reads server.ini for port and storage overrides,
 * and in debug mode opens a Swing window whose text area logs transfers. start binds the listening
 * socket inside a RunService thread, which hands every accepted connection to a new
 * SocketProcessor thread. Settings live in static fields shared by all these threads, so the
 * constructor must run before start.
 */
package ObvaRix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PacketServer {

	/**
	 * Created only in debug mode; every append is guarded by the debug flag.
	 */
	private static JTextArea area;
	private static boolean debug = false;
	private static int port = 2188;
    /**
     * Root directory for received files, set by loadConfig.
     */
    private static String storage;
    static PrintMessage msg = new PrintMessage();


    private static class SocketProcessor implements Runnable {

        private Socket s;
        private DataInputStream din;

        private SocketProcessor(Socket s) throws Throwable {
            this.s = s;
            this.din = new DataInputStream( s.getInputStream() );
        }

        public void run() {
            try {
                readInputData(din);
            }
            catch (Throwable t) {
                msg.err("Client "+s.getRemoteSocketAddress().toString()+": "+t.toString());
                return;
            }

            finally {
                try {
                    // Runs on success and failure alike; close errors are ignored.
                    s.close();
                } catch (Throwable t) {}
            }
            // Reached only on success, since the catch returns first.
            msg.out("Client "+s.getRemoteSocketAddress().toString()+" processing finished");
        }

        /**
         * The stream must carry, in order: serial number (readUTF, two-byte length plus modified
         * UTF-8), file size (readLong, eight bytes big-endian), file name (readUTF), then the file
         * bytes.
         */
        private void readInputData(DataInputStream inputStream) throws Throwable {
            String serialNumber = inputStream.readUTF();
            long fileSize = inputStream.readLong();
            String fileName = inputStream.readUTF();

            // дебаг
            if (debug) {
                Date curTime = new Date();
                DateFormat dtfrm = DateFormat.getDateTimeInstance();
                area.append("----- Подключение: "+dtfrm.format(curTime)+" -----\n");
                area.append("Серийный номер "+serialNumber+"\n");
                area.append("Имя файла: "+fileName+"\n");
                area.append("Размер файла: "+fileSize+" байт\n");
            }

            // Каталог
            File dir = new File(storage+File.separator+serialNumber);
            // Серийный номер и имя файла приходят от клиента: не даём выйти за пределы хранилища
            String root = new File(storage).getCanonicalPath()+File.separator;
            // Canonical paths resolve ".." and links, so a serial number or name that lands
            // outside storage is refused before any directory is made. The trailing separator on
            // root stops a sibling such as KSEFSTORAGE2 from matching.
            if (!new File(dir, fileName).getCanonicalPath().startsWith(root)) throw new IOException("Path outside storage");
            if (!dir.exists()) dir.mkdirs();

            String path = dir.getPath()+File.separator+fileName;
            if (debug) area.append("Путь: "+path+"\n");
            // Получили файл
            byte[] buffer = new byte[1024*1024*32];
            // An existing file at this path is overwritten.
            try (FileOutputStream outF = new FileOutputStream(path)) {
                long total = 0;
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    total += count;
                    outF.write(buffer, 0, count);
                    // A read can return fewer bytes than requested, so bytes are counted. The loop
                    // stops once the declared size arrives, without waiting for end of stream.
                    if (total == fileSize) break;
                }
                outF.flush();
                // A client that disconnects early leaves total below fileSize. The partial file
                // stays on disk, and the exception reaches run's catch.
                if (total != fileSize) throw new IOException("Transfer incomplete: "+total+" of "+fileSize+" bytes");
            }
            if (debug) {
                area.append("Файл принят\n---------------------------------\n");
                area.append("Wait connect...\n");
            }
        }
    }
	

	public PacketServer (int mport, boolean mdebug) {
        port = mport;
        // Читаем файл конфигурации
        try
        {
            // loadConfig can replace the port just set, so a LISTEN_PORT in server.ini takes
            // precedence over --port.
            loadConfig();
        } catch (IOException e) {
            msg.err(e.toString());

        }
        debug = mdebug;

		if (debug)
		{
			// Окно для отладки
			JFrame f = new JFrame("Сервер КСЕФ");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.setSize(350,250);
			f.setLayout(new BorderLayout());
			f.setMinimumSize(new Dimension(350,250));
			area = new JTextArea();
			f.add(area,BorderLayout.NORTH);
			JButton button = new JButton();
			button.setText("Очистить");
			button.setVisible(true);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					area.setText(null);
					area.append("LISTEN PORT "+port+"\n");
					area.append("Wait connect...\n");
				}
			});
			f.add(button,BorderLayout.SOUTH);
			JScrollPane sp = new JScrollPane(area);
			f.getContentPane().add(sp);
			f.setAlwaysOnTop(true);
			f.setVisible(true);
		}
	}

    /**
     * Takes the last class-path entry up to and including its last separator. For
     * "/opt/app/server.jar" there is no ':', so firstIndex is 0; the last '/' is at 8, giving
     * "/opt/app/". An entry without a separator yields "", meaning the working directory.
     */
    private static String getCurrentDir()
    {
        String path = System.getProperty("java.class.path");
        int firstIndex = path.lastIndexOf(":") + 1;
        int lastIndex = Math.max(firstIndex, path.lastIndexOf(File.separator) + 1);
        return path.substring(firstIndex, lastIndex);
    }

    private void loadConfig() throws IOException {
        String currentDir = getCurrentDir();
        // Set before reading the file so this default stands if server.ini is missing or lacks
        // STORAGE_PATH.
        storage = currentDir + "KSEFSTORAGE";
        Properties props = new Properties();
        try (InputStream in = new FileInputStream( currentDir + "server.ini" ))
        {
            props.load( in );
        } catch (IOException e) {
            // A missing or unreadable server.ini keeps the defaults and is not reported.
            return;
        }
        // A non-numeric LISTEN_PORT throws NumberFormatException, which the constructor's
        // IOException handler does not catch.
        if (props.getProperty("LISTEN_PORT")!=null) port = Integer.parseInt(props.getProperty("LISTEN_PORT"));
        // KSEFSTORAGE is always appended, so STORAGE_PATH names its parent directory.
        if (props.getProperty("STORAGE_PATH")!=null) storage = props.getProperty("STORAGE_PATH")+File.separator+"KSEFSTORAGE";
    }

    private static class RunService extends Thread {

        ServerSocket ss;

        /**
         * Binding happens here, so a busy port makes start throw IOException; the thread starts
         * itself only after binding.
         */
        public  RunService() throws IOException {
            try {
                ss = new ServerSocket(port);
            }
            catch (IOException e) {
                msg.err(e.toString());
                throw e;
            }

            if (debug) {
                area.append("LISTEN PORT "+port+"\n");
                area.append("Wait connect...\n");
            }
            start();
            msg.out("Server started...");
        }

        public void run() {
            // Nothing breaks this loop; it ends only when stopServer exits the JVM.
            while (true)
            {
                // Слушаем подключения
                Socket socket = null;
                try {
                    socket = ss.accept();
                }
                catch (IOException e) {
                    msg.err(e.toString());
                }
                // Запускаем обработчик
                try {
                    // Each connection gets its own thread, so long transfers do not block accept.
                    new Thread(new SocketProcessor(socket)).start();
                }
                catch (Throwable e) {
                    msg.err(e.toString());
                }
            }
        }
    }

    public void start() throws IOException {
        new RunService();
    }

    public void stopServer() {
        msg.out("Server stopped...");
        // Status 0 ends the whole process, including the listener and handler threads.
        System.exit(0);
    }

}
