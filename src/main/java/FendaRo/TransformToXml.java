package FendaRo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ObvaRix.PrintMessage;

/**
 * Converts a .ksf file (UTF-8: the serial number on line 1, one record a line with fields
 * separated by ";", the number of records on the last line) into an XML document.
 * One instance serves every file in turn: each openSourceFile starts afresh.
 */
public class TransformToXml {

	/**The serial number of the last file read*/
	public String serial;
	private String sourcePath;
	private BufferedReader reader;
	private List<String> lines;
	static PrintMessage msg=new PrintMessage();


	public boolean openSourceFile(String path){
		sourcePath=path;
		serial="";
		lines=new ArrayList<String>();
		try {
			reader=new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			return true;
		} catch (IOException e){
			msg.err(e.toString());
			return false;
		}
	}


	/**Reads the whole file and closes it*/
	public boolean readSourceData(){
		try {
			String line;
			while ((line=reader.readLine())!=null){
				lines.add(line);
			}
			if (!lines.isEmpty()){serial=lines.get(0).trim();}
			return true;
		} catch (IOException e){
			msg.err(e.toString());
			return false;
		} finally {
			try {
				reader.close();
			} catch (IOException e){
				msg.err(e.toString());
			}
		}
	}


	/**The serial must not be blank, and the last line must equal the number of records*/
	public boolean checkingIntegrity(){
		String reason=null;
		if (serial.isEmpty()){
			reason="no serial number";
		} else if (lines.size()<2){
			reason="no record count";
		} else {
			try {
				if (Integer.parseInt(lines.get(lines.size()-1).trim())!=lines.size()-2){reason="record count does not match";}
			} catch (NumberFormatException e){
				reason="record count is not a number";
			}
		}
		if (reason==null){return true;}
		msg.err("Integrity check failed: "+sourcePath+" ("+reason+")");
		return false;
	}


	public boolean xmlSaveDOMDocument(String destFile) throws ParserConfigurationException {
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.setXmlStandalone(true);
		Element root=doc.createElement("ksef");
		root.setAttribute("serial", serial);
		doc.appendChild(root);
		for (String line : lines.subList(1, lines.size()-1)){
			Element record=doc.createElement("record");
			for (String value : line.split(";", -1)){
				Element field=doc.createElement("field");
				field.setTextContent(value);
				record.appendChild(field);
			}
			root.appendChild(record);
		}
		try (OutputStream out=new FileOutputStream(destFile)){
			Transformer transformer=TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return true;
		} catch (IOException | TransformerException e){
			msg.err(e.toString());
			return false;
		}
	}
}
