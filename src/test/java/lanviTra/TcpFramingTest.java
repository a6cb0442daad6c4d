/*
 * Checks TCP_IO's framing against a loopback device: every frame is a two-byte little-endian
 * length followed by the payload. The device answers five commands, writing some replies in two
 * parts with a pause between and one reply as two frames, and counts acknowledgement frames the
 * client sends. The client runs all five commands over one connection, text and binary, and each
 * response must come back whole and in step.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import commandBase.CmdStruct;

import org.junit.jupiter.api.Test;

/** Rules of the framed TCP link: replies and headers split across reads and frames, acknowledgements, reuse. */
class TcpFramingTest {

	/**
	 * Length low byte first, then high byte: a 9003-byte payload (9000 X's plus CR, LF, ">") gives
	 * 0x2B then 0x23, since 35 × 256 + 43 = 9003; only lengths up to 65535 fit.
	 */
	static byte[] frame(String payload) {
		byte[] p = payload.getBytes();
		byte[] f = new byte[p.length + 2];
		f[0] = (byte) p.length;
		f[1] = (byte) (p.length >> 8);
		System.arraycopy(p, 0, f, 2, p.length);
		return f;
	}

	/** Writes a frame as two reads' worth, split at the given byte. */
	static void writeSplit(OutputStream out, byte[] f, int at) throws Exception {
		// Flushing and pausing 100 ms between the halves makes the client see them in separate
		// reads; splitting at 1 leaves only the length's low byte in the first read.
		out.write(f, 0, at);
		out.flush();
		Thread.sleep(100);
		out.write(f, at, f.length - at);
	}

	@Test
	void repliesSplitAcrossReadsAndFramesStayInStep() throws Exception {
		String big = "X".repeat(9000);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread device = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					int acks = 0;
					for (int commands = 0; commands < 5;) {
						// Reads the two length bytes low then high and sizes the payload from
						// them.
						byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
						in.readFully(payload);
						String cmd = new String(payload);
						// A payload of exactly two 0xFF bytes, -1 as signed Java bytes, is an
						// acknowledgement and is not counted as one of the five commands.
						if (Arrays.equals(payload, new byte[] {-1, -1})) { acks++; continue; }
						commands++;
						if (cmd.startsWith("BIG")) {
							writeSplit(out, frame(big + "\r\n>"), 3000);
						} else if (cmd.startsWith("HALF")) {
							writeSplit(out, frame("half OK\r\n>"), 1);
						} else if (cmd.startsWith("BIN")) {
							writeSplit(out, frame(big), 3000);
						} else if (cmd.startsWith("TWO")) {
							out.write(frame("first part\r\n"));
							out.write(frame("second\r\n>"));
						} else {
							out.write(frame(cmd.trim() + " OK\r\n>"));
						}
						out.flush();
					}
					assertTrue(acks > 0);
					// the last acknowledgements are read before the connection closes
					s.setSoTimeout(300);
					try {
						while (in.read() >= 0) {
						}
					} catch (SocketTimeoutException e) {
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			device.start();
			TCP_IO io = new TCP_IO("127.0.0.1", server.getLocalPort());
			CmdStruct c1 = new CmdStruct("BIG?");
			io.executeCommand(c1);
			assertFalse(c1.commsError);
			// The first response line is the 9000 X's without the CRLF, though the frame arrived
			// in two reads.
			assertEquals(big, c1.response.get(0));
			CmdStruct c2 = new CmdStruct("TWO?");
			io.executeCommand(c2);
			// The TWO reply came as two frames yet forms one response of three lines.
			assertEquals(Arrays.asList("first part", "second", ">"), c2.response);
			CmdStruct c3 = new CmdStruct("NEXT");
			io.executeCommand(c3);
			assertEquals(Arrays.asList("NEXT OK", ">"), c3.response, "the third command on one connection");
			CmdStruct half = new CmdStruct("HALF?");
			io.executeCommand(half);
			assertEquals(Arrays.asList("half OK", ">"), half.response, "a length header split across reads");
			CmdStruct bin = new CmdStruct("BIN".getBytes());
			io.executeBinaryCommand(bin);
			// The binary frame has no ">" ending; its 9000 bytes, split across two reads, must
			// form exactly the reply's bArray.
			assertArrayEquals(big.getBytes(), bin.bArray, "a binary reply split across reads");
		}
	}
}
