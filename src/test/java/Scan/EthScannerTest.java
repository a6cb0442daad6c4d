/*
 * Plays a device on loopback. The socket receives the scanner's request, answers first with a
 * reply too short to accept and then with a full one. The test checks that the full reply yields
 * two interfaces that share one serial and product but differ in comms type and port.
 */
package Scan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dalmeMex.CommsInterfaceBase;

import lanviTra.EthScanner;

import org.junit.jupiter.api.Test;

/** Rules of Ethernet discovery: locate replies are decoded into one interface per port listed. */
class EthScannerTest {

	/**
	 * Builds one record as a code byte, the raw value bytes and CRLF; write keeps only the low
	 * eight bits of code, so codes up to 0xFF fit.
	 */
	static byte[] record(int code, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code);
		out.writeBytes(value);
		out.writeBytes("\r\n".getBytes());
		return out.toByteArray();
	}

	@Test
	void locateRepliesBecomeInterfaces() throws Exception {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Two text lines come ahead of the records, so decoding has to get past them before the
		// coded part starts.
		reply.writeBytes("LEGACY HEADER\r\nSECOND LINE\r\n".getBytes());
		reply.writeBytes(record(0x02, new byte[] {1, 2, 3, 4, 5, 6}));
		reply.writeBytes(record(0x04, "unit-7".getBytes()));
		reply.writeBytes(record(0x05, new byte[] {127, 0, 0, 1}));
		reply.writeBytes(record(0x83, "2550-02-007".getBytes()));
		reply.writeBytes(record(0x89, "Cable Tester 2550".getBytes()));
		reply.writeBytes(record(0x85, "9761".getBytes()));
		reply.writeBytes(record(0x8A, "2323".getBytes()));
		reply.write(0x01);

		LinkedBlockingQueue<CommsInterfaceBase> found = new LinkedBlockingQueue<>();
		try (DatagramSocket device = new DatagramSocket(30303, InetAddress.getByName("127.0.0.1"))) {
			EthScanner scanner = new EthScanner("EthScannerTest");
			scanner.addListener((added, iface) -> { if (added) found.add(iface); });
			scanner.start();
			scanner.forceScan();
			DatagramPacket request = new DatagramPacket(new byte[200], 200);
			device.receive(request);
			byte[] tooShort = record(0x04, "x".getBytes());
			device.send(new DatagramPacket(tooShort, tooShort.length, request.getSocketAddress()));
			device.send(new DatagramPacket(reply.toByteArray(), reply.size(), request.getSocketAddress()));
			CommsInterfaceBase first = found.poll(10, TimeUnit.SECONDS);
			CommsInterfaceBase second = found.poll(10, TimeUnit.SECONDS);
			scanner.shutdown();
			assertNotNull(second, "one interface for each of the two ports");
			assertEquals("TCP", first.getInterfaceAsString());
			assertEquals("TELNET", second.getInterfaceAsString());
			// The expected serial is the record's text with a prefix that the decoding puts in
			// front of it.
			assertEquals("QTL2550-02-007", first.getCommsSerialNo());
			assertEquals("Cable Tester 2550", first.getProductStr());
			// Each unique id is the sender's address plus the value of one of the last two
			// records, so one reply gives one interface per listed port.
			assertEquals("127.0.0.1:9761", first.getUniqueId());
			assertEquals("127.0.0.1:2323", second.getUniqueId());
			// A one-second wait shows that the short reply, sent first, added no interface of its
			// own.
			assertNull(found.poll(1, TimeUnit.SECONDS), "the short reply is ignored");
		}
	}
}
