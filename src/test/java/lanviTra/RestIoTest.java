/*
 * Runs a one-connection HTTP server on loopback acting as the device, and checks that Rest_IO
 * sends *IDN? and gets the reply as lines without a comms error. The server reads request headers
 * up to the blank line, notes whether the request asked for Connection: close, and answers with a
 * Content-Length body.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import commandBase.CmdStruct;

import org.junit.jupiter.api.Test;

/** Rule of the REST link: a reply ends when the device closes the connection the request asked it to. */
class RestIoTest {

	@Test
	void replyFromADeviceThatHonoursTheConnectionHeader() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread device = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					boolean close = false;
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						close |= line.equalsIgnoreCase("Connection: close");
					}
					byte[] body = "*IDN? OK\r\n>".getBytes();
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
					out.write(body);
					out.flush();
					// kept alive, the connection waits for a next request
					if (!close) in.readLine();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// A daemon thread, so a device left blocked on the open connection does not keep the
			// JVM running.
			device.setDaemon(true);
			device.start();
			CmdStruct cmd = new CmdStruct("*IDN?");
			new Rest_IO("127.0.0.1", server.getLocalPort()).executeCommand(cmd);
			assertFalse(cmd.commsError);
			// The body is split at its CRLF into two response lines, the second being the ">"
			// prompt.
			assertEquals(List.of("*IDN? OK", ">"), cmd.response);
		}
	}
}
