/*
 * Starts PacketServer in the test JVM and feeds it the client's stream layout, checking where
 * files are stored, that a name leading out of storage and a short transfer are refused with
 * messages on standard error, and that a busy port makes start fail.
 */
package ObvaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PacketServerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Sends one file as the client does, declaring size bytes, and waits until the server closes the connection. */
	private static void send(int port, String id, String name, byte[] data, long size) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// The layout is the serial in modified UTF-8, the declared size as 8 bytes, the file
			// name, then the raw bytes.
			out.writeUTF(id);
			out.writeLong(size);
			out.writeUTF(name);
			out.write(data);
			out.flush();
			// Ends the stream, so a server reading past the sent data meets end of stream.
			s.shutdownOutput();
			// Blocks until the server closes the connection, so the file is complete on disk
			// before the assertions run.
			s.getInputStream().read();
		}
	}

	@Test
	public void serverIniPortAndStorageApplyAndEscapeIsRefused() throws Exception {
		File dir = tmp.getRoot();
		File store = tmp.newFolder("store");
		int iniPort;
		try (ServerSocket s = new ServerSocket(0)) { iniPort = s.getLocalPort(); }
		Files.write(new File(dir, "server.ini").toPath(),
				("LISTEN_PORT=" + iniPort + "\nSTORAGE_PATH=" + store.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("java.class.path", new File(dir, "ksef.jar").getPath());

		// Constructed with a port other than the one server.ini names, yet the files go to
		// iniPort, so the ini value must win.
		new PacketServer(iniPort + 1, false).start();
		byte[] data = "<ksef/>".getBytes(StandardCharsets.UTF_8);
		send(iniPort, "SN-7", "a.xml", data, data.length);
		assertEquals("<ksef/>", new String(Files.readAllBytes(new File(store, "KSEFSTORAGE/SN-7/a.xml").toPath()), StandardCharsets.UTF_8));

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			// From store/KSEFSTORAGE/SN-7 this name resolves to store/escape.xml, which is checked
			// below.
			send(iniPort, "SN-7", "../../escape.xml", data, data.length);
			// Declares 100 bytes more than it sends.
			send(iniPort, "SN-7", "cut.xml", data, data.length + 100);
		} finally {
			System.setErr(stderr);
		}
		assertFalse(new File(store, "escape.xml").exists());
		assertFalse(new File(dir, "KSEFSTORAGE").exists());
		assertTrue(err.toString(), err.toString().contains("Path outside storage"));
		assertTrue(err.toString(), err.toString().contains("Transfer incomplete"));
	}

	@Test(expected = BindException.class)
	public void busyPortFailsStart() throws Exception {
		System.setProperty("java.class.path", new File(tmp.getRoot(), "ksef.jar").getPath());
		try (ServerSocket busy = new ServerSocket(0)) {
			new PacketServer(busy.getLocalPort(), false).start();
		}
	}

	@Test
	public void jarInWorkingDirectoryKeepsStorageThere() throws Exception {
		// A bare jar name puts storage under the working directory; the finally block deletes the
		// file, then its folders innermost first, as only empty folders can be deleted.
		System.setProperty("java.class.path", "ksef.jar");
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		new PacketServer(port, false).start();
		File stored = new File("KSEFSTORAGE/SN-8/b.xml");
		try {
			send(port, "SN-8", "b.xml", new byte[] {1}, 1);
			assertTrue(stored.exists());
		} finally {
			stored.delete();
			stored.getParentFile().delete();
			stored.getParentFile().getParentFile().delete();
		}
	}
}
