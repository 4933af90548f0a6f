/*
 * Checks TransformToXml on files in a temporary folder: a valid file becomes a ksef root with a
 * record per data line and a field per value, while broken files, a missing source and an
 * unwritable target give false.
 */
package FendaRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransformToXmlTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private String ksf(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void convertsRecordsToXml() throws Exception {
		TransformToXml xml = new TransformToXml();
		// Four lines, so the last line's 2 matches the two records; the split keeps trailing
		// empties, giving x;; three fields, and the Cyrillic text checks the UTF-8 round trip.
		assertTrue(xml.openSourceFile(ksf("SN-42\n2026-12-01 10:15;Хлеб;2;1.20\nx;;\n2\n")));
		assertTrue(xml.readSourceData() && xml.checkingIntegrity());
		assertEquals("SN-42", xml.serial);
		String dest = new File(tmp.getRoot(), "day1.xml").getPath();
		assertTrue(xml.xmlSaveDOMDocument(dest));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dest));
		Element root = doc.getDocumentElement();
		assertEquals("ksef", root.getTagName());
		assertEquals("SN-42", root.getAttribute("serial"));
		assertEquals(2, root.getElementsByTagName("record").getLength());
		Element first = (Element) root.getElementsByTagName("record").item(0);
		assertEquals(4, first.getElementsByTagName("field").getLength());
		assertEquals("Хлеб", first.getElementsByTagName("field").item(1).getTextContent());
		assertEquals(3, ((Element) root.getElementsByTagName("record").item(1)).getElementsByTagName("field").getLength());
	}

	@Test
	public void refusesBrokenFiles() throws Exception {
		TransformToXml xml = new TransformToXml();
		// In order these fail on no lines at all, a serial blank after trimming, no count line, a
		// count of 2 against 1 record, and a count that is not a number.
		for (String bad : new String[] {"", " \na;b\n1\n", "SN-1\n", "SN-1\na;b\n2\n", "SN-1\na;b\none\n"}) {
			assertTrue(xml.openSourceFile(ksf(bad)));
			assertTrue(xml.readSourceData());
			assertFalse(bad, xml.checkingIntegrity());
		}
		assertFalse(xml.openSourceFile(new File(tmp.getRoot(), "missing.ksf").getPath()));

		assertTrue(xml.openSourceFile(ksf("SN-1\n0\n")));
		assertTrue(xml.readSourceData() && xml.checkingIntegrity());
		// Zero records pass the check, but the OUT folder does not exist, so opening the output
		// stream fails.
		assertFalse(xml.xmlSaveDOMDocument(new File(tmp.getRoot(), "OUT/a.xml").getPath()));
	}
}
