/*
 * Runs a one-way network throughput test from an applet against a remote testee. Applet parameters
 * give the packet count, direction, testee address and protocol, and execute starts a UDP or TCP
 * tester thread. Each tester starts a ReceiverThread on UDP port 7000 to await the testee's result
 * text, then a stream thread on port 10001 that sends or receives 1000-byte blocks. The static
 * waiting flag is shared by all threads: stream loops run while it is true, and ReceiverThread
 * clears it once the result arrives. Status and result text pass to paint through sResponse.
 */
package dorrodex;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

/*
 * This is the Java Applet that is executed in the browser.  It
 * starts the threads that send test packets to or receive them from
 * the Testee.  It also shows the results of the test.
 */


public class DorroDex extends Applet {

    private static final long serialVersionUID = 1L;
    float time;
    String sResponse = "";
    String dorroDexTest;
    int packetSize;
    int packetNum;
    String testeeIP;
    /**
     * packetDir 1 means the applet sends to the testee and any other value means it receives;
     * packetProto 0 selects UDP and any other value selects TCP.
     */
    static int packetDir;
    static int packetProto;
    /**
     * Volatile because stream threads poll it while ReceiverThread clears it; it is the flag their
     * loops test to stop.
     */
    static volatile boolean waiting;
    Thread tester;
    SendRecvThread sthread;
    ReceiverThread rthread;
    SendRecvTCPThread stthread;
    Font bodyFont;
    Graphics myg;

    //------------------------------------------------------------------------
    public void init() {
		waiting = true;

	bodyFont = new Font("Courier", Font.PLAIN, 18);
	myg = getGraphics();

	execute();
    }

    //------------------------------------------------------------------------

    public void paint(Graphics g) {

	int y = 40;
	g.setFont(bodyFont);
	myg = getGraphics();

	if (waiting) {  // Waiting is cleared once the testee sends its UDP result packet
	    g.drawString(sResponse, 20, y);
	    return;
	}

	StringTokenizer st = new StringTokenizer(sResponse, "\n");

	while (st.hasMoreTokens()) {
	    y += 30;
	    String s = st.nextToken();
	    g.drawString(s, 20, y);

	}
    }

    // -----------------------------------------------------------------------
    public void execute() {

	String p = getParameter("packets");
	// A missing parameter makes getParameter return null, so trim throws here, outside the try
	// block, and no thread starts.
	int pktSize = Integer.parseInt(p.trim());
	String dir = getParameter("direction");
	packetDir = Integer.parseInt(dir.trim());
	String sendIPAddr = getParameter("ipaddress");
	testeeIP = sendIPAddr;

	String proto = getParameter("protocol");
	packetProto = Integer.parseInt(proto.trim());

	try {

	    if (packetProto == 0) {

		tester = new UDPTester(pktSize, sendIPAddr);
		tester.start();

	    } else {

		tester = new TCPTester(pktSize, sendIPAddr);
		tester.start();
	    }
	} 
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    //------------------------------------------------------------------------
    class TCPTester extends Thread {

	Socket stcp;
	int pktSize;
	int pktDir;
	String sendIPAddr;
	  
	public TCPTester(int packetSize, String sendIPAddr) 
		throws SocketException 
	    {
		pktSize = packetSize;
		this.sendIPAddr = sendIPAddr; 
	    }

	public void run() {

	    try {
		// The receiver is started first so port 7000 is bound before any test traffic flows.
		rthread = new ReceiverThread(7000);
		rthread.start();
				
		stthread = new SendRecvTCPThread(InetAddress.getByName(sendIPAddr), 10001, pktSize);
		stthread.start();

	    } 
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    //------------------------------------------------------------------------

    class UDPTester extends Thread {

	DatagramSocket socket;
	int pktSize;
	int pktDir;
	String sendIPAddr;
	  
	public UDPTester(int packetSize, String sendIPAddr) 
		throws SocketException 
	    {
		pktSize = packetSize;
		this.sendIPAddr = sendIPAddr; 
	    }

	public void run() {

	    try {
		rthread = new ReceiverThread(7000);
		rthread.start();
				
		sthread = new SendRecvThread(InetAddress.getByName(sendIPAddr), 10001, pktSize);
		sthread.start();
	    } 
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    class SendRecvTCPThread extends Thread {

	public InetAddress server;
	public boolean stopped = false;
	public int port;
	public int size;
	public int i;

	public SendRecvTCPThread(InetAddress address, int port, int size) 
		throws SocketException
	    {
		this.server = address;
		this.port = port;
		this.size = size;
	    }
    
	public void halt() {
	    this.stopped = true;
	}
    
	public void run() {
	    try {
				
		// Receive mode accepts a single connection on port 10001 and discards what it reads;
		// waiting is checked only between reads, so a blocked read holds the thread until more
		// data or end of stream.
		if (packetDir != 1) {

		    byte[] data = new byte[1000];
		    ServerSocket stcp = new ServerSocket(port);
		    Socket stcps = stcp.accept();
		    InputStream instream = stcps.getInputStream();
		    DataInputStream isr = new DataInputStream(instream);
					
		    sResponse = "Receiving TCP test packets...";
		    paint(myg);
					
		    while (waiting)
			isr.read(data);
      			
		    stcp.close();
		    stcps.close();
		}
		else {    
		
		    // Only the first 1000 bytes of this zeroed buffer are written. For example, packets 5
		    // allows 5000 writes, 5,000,000 bytes, unless the result arrives first.
		    byte data[] = new byte[1500];
		    int i = 0;

		    sResponse = "Sending TCP test packets...";
		    paint(myg);
					
		    Socket stcp = new Socket(server, port);
		    OutputStream outstream = stcp.getOutputStream();
		    DataOutputStream osr = new DataOutputStream(outstream);
		    
		    while (waiting && i < size * 1000) {	
			osr.write(data, 0, 1000);
			i++;
		    }			    
				
		    stcp.close();
		}
	    } 
	    catch (IOException ex) {
		System.err.println(ex);
	    }
	}
    }

    class SendRecvThread extends Thread {

	public InetAddress server;
	public DatagramSocket socket;
	public boolean stopped = false;
	public int port;
	public int size;

	public SendRecvThread(InetAddress address, int port, int size) 
		throws SocketException
	    {
		this.server = address;
		this.port = port;
		// Binding the local port to the same 10001 used on the testee means the testee can reply
		// to the start packet's source port.
		this.socket = new DatagramSocket(port);
		this.size = size;
	    }
    
	public void halt() {
	    this.stopped = true;
	}
    
	public DatagramSocket getSocket() {
	    return this.socket;
	}

	public void run() {

	    try {

		if (packetDir == 1) {

		    byte[] data = new byte[1000];
		    sResponse = "Sending UDP test packets...";
		    paint(myg);
					
		    DatagramPacket output = new DatagramPacket(data, 
			    data.length,
			    server,
			    port);
		    // The same 1000-byte datagram is sent back to back with no pacing until the result
		    // clears waiting.
		    while (waiting)
			socket.send(output);
		} else {
		
		    // This 5-byte datagram tells the testee where to send; the following receives reuse
		    // the same socket.
		    byte[] start = new byte[5];
		    sResponse = "Receiving UDP test packets...";
		    paint(myg);
			    
		    DatagramPacket output = new DatagramPacket(start, 
			    start.length,
			    server,
			    port);
		    socket.send(output);

		    byte[] tmp = new byte[1000];
		    DatagramPacket dp = new DatagramPacket(tmp, tmp.length);
		    
		    // The loop ends when ReceiverThread closes this socket: receive then throws, and the
		    // catch stays silent because waiting is already false.
		    while (waiting) {
			socket.receive(dp);	
		    }
		}
    		      
	    } 
	    catch (IOException ex) {
		// Not when the result has closed the socket
		if (waiting)
		    System.err.println(ex);
	    }

	}
    }

    class ReceiverThread extends Thread {

	DatagramSocket socket;
	public int port;
	private boolean stopped = false;
	
	public ReceiverThread(int port) throws SocketException {
	    this.socket = new DatagramSocket(port);
	}
    
	public void halt() {
	    this.stopped = true;
	}

	// Each packet received from the testee holds the result text, which ends the test and is shown
	public void run() {
	    // 65507 is the largest IPv4 UDP payload, so a result in a single datagram is never cut
	    // short.
	    byte[] buffer = new byte[65507];
	    InetAddress testee;
	    try {
		testee = InetAddress.getByName(testeeIP);
	    } catch (IOException ex) {
		System.err.println(ex);
		return;
	    }
	    
	    while (true) {
		if (stopped) 
		    return;
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		try {
		    socket.receive(dp);
		    // Datagrams from any other host are dropped and the loop keeps listening.
		    if (!testee.equals(dp.getAddress()))
			continue;
		    sResponse = new String(dp.getData(), 0, dp.getLength());
		    waiting = false;
		    paint(myg);
		    // The test is over: free UDP 10001, where a UDP receive still waits, and 7000
		    if (sthread != null)
			sthread.socket.close();
		    // Closing port 7000 after the first accepted result means later result datagrams are
		    // not read.
		    socket.close();
		    return;
		} catch (IOException ex) {
		    // A failed receive is logged and the loop tries again unless halt has set stopped.
		    System.err.println(ex);
		}
	    }
	}
    } 
}
