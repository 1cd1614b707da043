/*
 * A stand-in for the Testee, the program outside this project that DorroDex tests against.
 * It serves the applet's four tests on UDP and TCP port 10001, test after test, and sends
 * each result, counted and timed here, as one datagram to UDP port 7000 of the applet's host.
 * Run: java stubs/Testee.java [APPLET-ADDRESS]  (the address is for the TCP download, where
 * the Testee connects to the applet).
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Testee {

    static final int PORT = 10001;
    static final int UDP_WINDOW = 2000;		// ms a UDP upload is counted, from its first packet
    static final int UDP_PACKETS = 1000;	// packets of 1000 bytes in a UDP download
    static final int TCP_WRITES = 5000;		// writes of 1000 bytes in a TCP download
    static DatagramSocket results;

    public static void main(String[] args) throws Exception {
	results = new DatagramSocket();
	DatagramSocket udp = new DatagramSocket(PORT);
	ServerSocket tcp = new ServerSocket(PORT);
	new Thread(() -> tcpUploads(tcp)).start();
	if (args.length > 0) {
	    InetAddress applet = InetAddress.getByName(args[0]);
	    new Thread(() -> tcpDownloads(applet)).start();
	}
	System.out.println("Testee listening on UDP and TCP " + PORT);
	udpTests(udp);
    }

    //------------------------------------------------------------------------
    // The result: the test, what was counted, the seconds and the rate, to UDP 7000 of the host
    static void report(InetAddress host, String test, long bytes, long start) throws IOException {
	double secs = (System.nanoTime() - start) / 1e9;
	String s = test + "\n" + bytes + " bytes in " + String.format("%.3f s", secs)
	    + String.format("\n%.2f Mbit/s", bytes * 8 / secs / 1e6);
	byte[] data = s.getBytes();
	results.send(new DatagramPacket(data, data.length, host, 7000));
	System.out.println(s.replace('\n', ' ') + " -> " + host.getHostAddress());
    }

    //------------------------------------------------------------------------
    // A 5-byte datagram asks for a UDP download; 1000-byte ones are a UDP upload's flood
    static void udpTests(DatagramSocket udp) throws IOException {
	byte[] buffer = new byte[1500];
	DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
	long tail = 0;

	while (true) {
	    udp.setSoTimeout(0);
	    udp.receive(dp);
	    if (dp.getLength() == 5)
		udpDownload(udp, dp.getAddress(), dp.getPort());
	    // The flood goes on until the result arrives; for 5 s after it, it is only its tail
	    // (in the applet host's sandbox a send can be held up for seconds by a name lookup)
	    else if (System.currentTimeMillis() >= tail) {
		udpUpload(udp, dp);
		tail = System.currentTimeMillis() + 5000;
	    }
	}
    }

    static void udpUpload(DatagramSocket udp, DatagramPacket dp) throws IOException {
	InetAddress host = dp.getAddress();
	long start = System.nanoTime();
	long end = System.currentTimeMillis() + UDP_WINDOW;
	long bytes = dp.getLength();
	int packets = 1;

	try {
	    for (long left; (left = end - System.currentTimeMillis()) > 0; packets++) {
		udp.setSoTimeout((int) left);
		udp.receive(dp);
		bytes += dp.getLength();
	    }
	} catch (SocketTimeoutException e) {
	}
	report(host, "UDP upload: " + packets + " packets received", bytes, start);
    }

    static void udpDownload(DatagramSocket udp, InetAddress host, int port) throws IOException {
	DatagramPacket output = new DatagramPacket(new byte[1000], 1000, host, port);
	long start = System.nanoTime();

	for (int i = 0; i < UDP_PACKETS; i++)
	    udp.send(output);
	report(host, "UDP download: " + UDP_PACKETS + " packets sent", UDP_PACKETS * 1000L, start);
    }

    //------------------------------------------------------------------------
    // The applet connects, writes and closes; every byte until then is counted
    static void tcpUploads(ServerSocket tcp) {
	byte[] data = new byte[65536];

	while (true) {
	    try (Socket s = tcp.accept()) {
		InputStream instream = s.getInputStream();
		long start = System.nanoTime();
		long bytes = 0;
		for (int n; (n = instream.read(data)) > 0; )
		    bytes += n;
		report(s.getInetAddress(), "TCP upload", bytes, start);
	    } catch (IOException ex) {
		System.err.println(ex);
	    }
	}
    }

    // The applet listens on TCP 10001: connect whenever it does, write, close
    static void tcpDownloads(InetAddress host) {
	byte[] data = new byte[1000];

	while (true) {
	    try (Socket s = new Socket(host, PORT)) {
		OutputStream outstream = s.getOutputStream();
		long start = System.nanoTime();
		for (int i = 0; i < TCP_WRITES; i++)
		    outstream.write(data);
		s.close();
		report(host, "TCP download", TCP_WRITES * 1000L, start);
	    } catch (IOException ex) {
		// not listening yet
	    }
	    // Also gives the applet time to close its listening socket once the result is in
	    try {
		Thread.sleep(500);
	    } catch (InterruptedException e) {
		return;
	    }
	}
    }
}
