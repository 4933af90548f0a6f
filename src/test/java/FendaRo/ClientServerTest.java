/*
 * Runs the server and client daemons on one temporary folder and follows a .ksf file end to end:
 * it is converted into OUT, stored byte for byte under its serial, backed up and removed from IN,
 * while a file failing the integrity check and a non-.ksf file stay put.
 */
package FendaRo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives both daemons as jsvc does: init with the arguments, then start. */
public class ClientServerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static DaemonContext args(final String... arguments) {
		return new DaemonContext() {
			public DaemonController getController() { return null; }
			public String[] getArguments() { return arguments; }
		};
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void ksfFileIsConvertedSentAndBackedUp() throws Exception {
		File dir = tmp.getRoot();
		// The assertions expect IN, OUT, BACKUP and KSEFSTORAGE beside this jar path inside the
		// temporary folder.
		System.setProperty("java.class.path", new File(dir, "ksef.jar").getPath());
		for (String sub : new String[] {"IN", "OUT", "BACKUP"}) new File(dir, sub).mkdir();
		write("config.ini", "DATA_TRANSMITTER_ENABLED=true\n");
		write("IN/day1.ksf", "SN-42\n2026-12-01 10:15;Bread;2;1.20\n2026-12-01 10:16;Milk;1;0.95\n2\n");
		// Declares 5 records but holds only 1, so it fails the record count check and must stay in
		// IN.
		write("IN/bad.ksf", "SN-42\na;b\n5\n");
		write("IN/note.txt", "not a ksf file\n");
		int port;
		// Binding port 0 and closing again yields a port that was free a moment ago.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }

		ObvaRix.MainClass server = new ObvaRix.MainClass();
		server.init(args("--port", Integer.toString(port)));
		server.start();
		MainClass client = new MainClass();
		client.init(args("--ip", "localhost", "--port", Integer.toString(port)));
		client.start();

		File out = new File(dir, "OUT/day1.xml");
		File stored = new File(dir, "KSEFSTORAGE/SN-42/day1.xml");
		File backup = new File(dir, "BACKUP/day1.bak");
		// Polls up to 200 times at 100 ms, about 20 seconds, until the backup exists and the
		// stored copy has the OUT file's length.
		for (int i = 0; i < 200 && !(backup.exists() && stored.length() == out.length()); i++) Thread.sleep(100);
		assertTrue(backup.exists());
		assertArrayEquals(Files.readAllBytes(out.toPath()), Files.readAllBytes(stored.toPath()));
		assertFalse(new File(dir, "IN/day1.ksf").exists());
		assertTrue(new File(dir, "IN/bad.ksf").exists());
		assertTrue(new File(dir, "IN/note.txt").exists());
		assertFalse(new File(dir, "OUT/bad.xml").exists());
	}
}
