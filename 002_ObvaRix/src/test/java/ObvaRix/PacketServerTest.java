package ObvaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PacketServerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Sends one file as the client does and waits until the server closes the connection. */
	private static void send(int port, String id, String name, byte[] data) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF(id);
			out.writeLong(data.length);
			out.writeUTF(name);
			out.write(data);
			out.flush();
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

		new PacketServer(iniPort + 1, false).start();
		byte[] data = "<ksef/>".getBytes(StandardCharsets.UTF_8);
		send(iniPort, "SN-7", "a.xml", data);
		assertEquals("<ksef/>", new String(Files.readAllBytes(new File(store, "KSEFSTORAGE/SN-7/a.xml").toPath()), StandardCharsets.UTF_8));

		send(iniPort, "SN-7", "../../escape.xml", data);
		assertFalse(new File(store, "escape.xml").exists());
		assertFalse(new File(dir, "KSEFSTORAGE").exists());
	}
}
