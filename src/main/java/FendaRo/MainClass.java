package FendaRo;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

import ObvaRix.PrintMessage;

/** Daemon entry point */
public class MainClass implements Daemon {
	private DaemonThread daemon;
	private int port=2188; //Default TCP port 
	private String server="localhost"; //Default server
	
	static PrintMessage msg=new PrintMessage();


	/**
	 * jsvc drives the daemon through init, start, stop and destroy. Running main directly only
	 * prints a note and exits.
	 */
	public static void main(String args[]) {
		msg.out("This class designed to run via jsvc");
		System.exit(0);
	}



	/**
	 * Reads --ip and --port, which default to localhost and 2188. config.ini can still override
	 * both.
	 */
	public void init(DaemonContext context) throws DaemonInitException, Exception {
		msg.out("Инициализация...");
		/**Options configuration*/
		Options options = new Options();
		// add help option
		options.addOption("h", "help", false, "display help information");
		// create options
		OptionBuilder.withLongOpt("port");
		// OptionBuilder keeps its settings in static state. Every with/has call must come before
		// create(), which clears that state for the next option.
		OptionBuilder.withDescription("use port PORT for requests");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("PORT");
		options.addOption(OptionBuilder.create());
		// create options
		OptionBuilder.withLongOpt("ip");
		OptionBuilder.withDescription("use server for requests");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("SERVER IP");
		options.addOption(OptionBuilder.create());
		
		try {
		    // create the parser  
		    CommandLineParser parser = new PosixParser();

		    // parse the command line arguments
		    CommandLine line = parser.parse( options, context.getArguments() );
		    if( line.hasOption( "ip" )) {
		    	this.server=line.getOptionValue( "ip" );
			}
		    if( line.hasOption( "port" )) {
		    	this.port=Integer.parseInt(line.getOptionValue( "port" ));
			}
		    // Help is printed, but init continues and the daemon is still created.
		    if( line.hasOption( "h" )) {
		    	// initialise the HelpFormatter and automatically generate the help statement
		    	HelpFormatter formatter = new HelpFormatter();
		    	formatter.printHelp( "KSEFDaemon", options );
		    }
		} catch(ParseException | NumberFormatException exp) {
			msg.out("Исключение при обработке параметров командной строки: ");
			msg.err(exp.toString());
			// A bad option or a non-numeric port ends the process with status 0.
			System.exit(0);
		} //End try-catch
		// The thread is created here but only runs once start() is called.
		daemon = new DaemonThread(this.server, this.port);
		
	}



	/**
	 * Start the daemon thread.
	 */
	public void start() throws Exception {
		msg.out("Запускаем daemon...");
		this.daemon.start();
		msg.out("Daemon started...");
	}

	/**
	 * Stop the daemon.
	 */
	public void stop() throws Exception {
		msg.out("Останавливаем daemon...");
		// stopDaemon exits the process inside stop().
		this.daemon.stopDaemon();
	}

	/**
	 * Method destroy() should free any resources and is called after stop().
	 */
	public void destroy() {
		msg.out("Процесс остановлен.");
	}


}
