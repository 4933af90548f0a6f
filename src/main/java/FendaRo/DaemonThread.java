/*
 * Polls an input folder every five seconds and turns each ".ksf" file that opens and passes the
 * converter's read and integrity checks into an XML file in the output folder. When enabled, it
 * then streams that XML to a remote server over TCP, and finally moves the source into the backup
 * folder. The constructor builds the shared static settings, folder and converter that run() and
 * the static helpers read, so it must finish before the thread starts. If the save or the send
 * fails, the backup step is skipped and the source stays in place for the next pass.
 */
package FendaRo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import ObvaRix.PrintMessage;

public class DaemonThread extends Thread {

	static LoadConfig conf;
	static TransformToXml xml;
	static File inFolder;
	static Socket socket;
	static PrintMessage msg=new PrintMessage();

	public DaemonThread(String server, int port) {

		try {
			conf = new LoadConfig( server,  port);
		} catch (IOException e){
			msg.err(e.toString());
		}
		msg.out("Daemon (server address: "+conf.getSERVER_IP()+", server port: "+conf.getSERVER_PORT()+")...");
		inFolder = new File(conf.getIN_DATA_STRING_VALUE());
		xml = new TransformToXml();
	}


	/**
	 * Case-insensitive check on the text after the last dot of the name part only, so a dot in a
	 * folder name is ignored: "in/report.KSF" gives true and "in/README" gives false.
	 */
	private Boolean isKSFExtension(String fullPath){
		int sepPos= fullPath.lastIndexOf(File.separator);
		String nameAndExt = fullPath.substring(sepPos+1, fullPath.length());
		int dotPos=nameAndExt.lastIndexOf(".");
		if (dotPos==-1){return false;}
		else{ return (nameAndExt.substring(dotPos+1).toLowerCase().equals("ksf"));}
	}


	/**
	 * Strips the folder and the last extension, so "in/a.b.ksf" gives "a.b"; a name with no dot
	 * comes back whole. run() uses it to build both the ".xml" and ".bak" names.
	 */
	private static String getKSFFileName(String fullPath){
		int sepPos= fullPath.lastIndexOf(File.separator);
		String fileName = fullPath.substring(sepPos+1, fullPath.length());
		int dotPos=fileName.lastIndexOf(".");
		if (dotPos==-1){return fileName;}
		else{return fileName.substring(0, dotPos);}
	}


	private static Boolean moveToBackup(String source, String dest){
		File f1 = new File(source);
		File f2 = new File(dest);
		// Any earlier backup with the same name is deleted first so renameTo can take its place;
		// the result is renameTo's success flag.
		if(f2.exists()){
			f2.delete();
		}
		return f1.renameTo(f2);
	}


	private static boolean sendFile(String filepath, String sn){
		/**Sending file to server*/
		try {
			socket = new Socket(InetAddress.getByName(conf.getSERVER_IP()), conf.getSERVER_PORT());
		} catch (UnknownHostException e) {
			msg.err(e.toString()); return false;

		} catch (IOException e) {
			msg.err(e.toString()); return false;
		}

		FileInputStream in = null;
		try{
			DataOutputStream outD = new DataOutputStream(socket.getOutputStream());
			// Wire format: a writeUTF identifier (the trimmed POS_ID from config.ini, or the
			// serial passed in when POS_ID is empty), then the file length as a long, the file
			// name via writeUTF, then the raw file bytes.
			if (!LoadConfig.getPOSid().isEmpty()){
				outD.writeUTF(LoadConfig.getPOSid().trim());
			}else{
				outD.writeUTF(sn);
			}
			/**Direct transmission*/
			File f = new File(filepath);
			outD.writeLong(f.length());
			outD.writeUTF(f.getName());
			in = new FileInputStream(f);
			// 32 * 1024 * 1024 = 33,554,432 bytes per read; each pass writes only count bytes, so
			// the last partial chunk is sent exactly.
			byte[] buffer = new byte[(32*1024)*1024]; //Size of buffer for file transaction
			int count;
			while ((count = in.read(buffer)) != -1) {
				outD.write(buffer, 0, count);
			}
			outD.flush();
			in.close();
			socket.close();
			return true;
		} catch (IOException e) {
			msg.err(e.toString());
			// On a read or write failure both the file and the socket are closed quietly and false
			// is returned, so run() skips the backup for this file.
			try {
				if (in != null) in.close();
				socket.close();
			} catch (IOException e1) {}
			return false;
		}
	}


	public void run() {
			/**The main loop of the program*/
			mainloop:while(true){
				File[] files=inFolder.listFiles();
				if (files!=null){
				for (int i=0; i<files.length; i++){
					/**File*/
					if (files[i].isFile()){
						/**Checking file extension, If ".ksf"*/
						if (isKSFExtension(files[i].toString())){
						/**Opening source (.ksf) file*/
						if (xml.openSourceFile(files[i].toString())){
						/**If source file is opened and do not contain errors*/
							if (xml.readSourceData()&&xml.checkingIntegrity()){
								msg.out("Source opened: "+files[i].toString());

							try {
								/**Saving Xml document into destination file*/
								String destFile=conf.getOUT_DATA_STRING_VALUE()+File.separator+getKSFFileName(files[i].toString())+".xml";
								// continue leaves the source in the input folder, so the next pass
								// five seconds later tries it again.
								if(!xml.xmlSaveDOMDocument(destFile)){continue;}
								msg.out("Transmitted to: "+destFile);
								/**If DATA_TRANSMITTER feature enabled*/
								if(conf.getDATA_TRANSMITTER_ENABLED()){
								/**Transmit data to other server*/
									if(sendFile(destFile, xml.serial)){
										msg.out("Sent to server: "+destFile);} else {continue;}
								}
							} catch (ParserConfigurationException e) {
								msg.err(e.toString());
							}
							/**THEN Backuping source file*/
							String backupFile=conf.getBACKUP_DATA_STRING_VALUE()+File.separator+getKSFFileName(files[i].toString())+".bak";
							if(moveToBackup(files[i].toString(), backupFile)){
								msg.out("Saved to backup: "+backupFile);
							}
							}
						}
						}
					}
				}
				}

				/**Sleeping for "x" millisenconds*/
				try {
					// Interrupting the thread during this pause breaks out of mainloop and lets
					// run() return.
					Thread.sleep(5000);  //every 5 sec.
				} catch(InterruptedException e) {
					msg.err(e.toString());
					break mainloop;
				} //end try-catch
			} //end mainloop
	}


	public void stopDaemon(){
		msg.out("Daemon stopped...");
		// Ends the whole JVM with status 0, not just this thread, so nothing after stopDaemon() in
		// the caller runs.
		System.exit(0);
	}
}
