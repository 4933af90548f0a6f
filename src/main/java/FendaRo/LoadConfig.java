/*
 * Builds the daemon's settings. The folders start as defaults in the class path's directory, and
 * the server address and port come from the caller; then any keys present in config.ini in that
 * same directory override them. A SERVER_IP or SERVER_PORT in config.ini therefore replaces the
 * values passed to the constructor.
 */
package FendaRo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class LoadConfig {
	private String IN_DATA_STRING_VALUE;
	private String OUT_DATA_STRING_VALUE;
	private String BACKUP_DATA_STRING_VALUE;
	private boolean DATA_TRANSMITTER_ENABLED=false;
	private String SERVER_IP="localhost";
	private int SERVER_PORT=2188;
	/**
	 * Static and reset to empty by each construction, so getPOSid reflects the latest instance;
	 * DaemonThread reads it without an instance.
	 */
	private static String POSid;
	
	private static String sDirSeparator = System.getProperty("file.separator");
	
	/** Constructs settings*/
	public LoadConfig(String server, int port)throws IOException{
		this.SERVER_IP=server;
		this.SERVER_PORT=port;
		String currentDir=getCurrentDir();
		IN_DATA_STRING_VALUE=currentDir+"IN";
		OUT_DATA_STRING_VALUE=currentDir+"OUT";
		BACKUP_DATA_STRING_VALUE=currentDir+"BACKUP";
		POSid="";
		// A missing config.ini throws FileNotFoundException out of the constructor.
		final InputStream stream = new FileInputStream(currentDir+"config.ini");
		InputStreamReader reader=null;
		try {
			reader = new InputStreamReader(stream, "UTF-8");
			// Create a new table
			final Properties props = new Properties();
			try {
				// Load properties
				props.load( reader );
			} catch (final IOException e) {
				// If loading fails, the defaults set above are kept; finally still closes both
				// streams.
				return;
			}
			/**Put values in parameters*/
			
			POSid = props.getProperty("POS_ID",	POSid);
			IN_DATA_STRING_VALUE = props.getProperty("IN_DATA_STRING_VALUE", IN_DATA_STRING_VALUE);
			OUT_DATA_STRING_VALUE = props.getProperty("OUT_DATA_STRING_VALUE",OUT_DATA_STRING_VALUE);
			BACKUP_DATA_STRING_VALUE = props.getProperty("BACKUP_DATA_STRING_VALUE", BACKUP_DATA_STRING_VALUE);
			DATA_TRANSMITTER_ENABLED = Boolean.parseBoolean(props.getProperty("DATA_TRANSMITTER_ENABLED", Boolean.toString(DATA_TRANSMITTER_ENABLED)).trim());
			SERVER_IP = props.getProperty("SERVER_IP", SERVER_IP);
			// A non-numeric SERVER_PORT throws NumberFormatException, which is not caught here.
			SERVER_PORT = Integer.parseInt(props.getProperty("SERVER_PORT", Integer.toString(SERVER_PORT)).trim());
			
		} finally {
			stream.close();
			if (reader != null){
				reader.close();
			}
		}
	}


	/**
	 * Takes the class path text after its last ":" up to and including its last file separator:
	 * "/opt/d/app.jar" gives "/opt/d/", while a bare "app.jar" gives an empty string, so all paths
	 * become relative to the working directory. Math.max keeps the end from falling below the
	 * start when no separator follows the colon.
	 */
	private static String getCurrentDir(){
		String path =System.getProperty("java.class.path");
		int firstIndex=path.lastIndexOf(":") + 1;
		return path.substring(firstIndex,Math.max(firstIndex,path.lastIndexOf( sDirSeparator)+1));
	}
	
	public static String getPOSid(){
		return  POSid;
	}
	
	public String getIN_DATA_STRING_VALUE(){
		return IN_DATA_STRING_VALUE;
	}
	
	public String getOUT_DATA_STRING_VALUE(){
		return OUT_DATA_STRING_VALUE;
	}
	
	public String getBACKUP_DATA_STRING_VALUE(){
		return BACKUP_DATA_STRING_VALUE;
	}
	
	public String getSERVER_IP(){
		return SERVER_IP;
	}
	
	public int getSERVER_PORT(){
		return SERVER_PORT;
	}
	
	public boolean getDATA_TRANSMITTER_ENABLED(){
		return DATA_TRANSMITTER_ENABLED;
	}
}
