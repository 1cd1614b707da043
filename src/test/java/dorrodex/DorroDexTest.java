package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The applet's four tests, and the rule that only the Testee ends one, against the Testee
 * stand-in on its own test host (stubs/testee-host.sh: this machine 10.70.0.1, the Testee 10.70.0.2).
 */
class DorroDexTest {

    static Process testee;
    Frame frame;
    DorroDex applet;

    @BeforeAll
    static void startTestee() throws Exception {
	testee = new ProcessBuilder("stubs/testee-host.sh", "10.70.0.1")
	    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
	// Its first line says that it listens
	new BufferedReader(new InputStreamReader(testee.getInputStream())).readLine();
    }

    @AfterAll
    static void stopTestee() {
	testee.destroy();
    }

    // The host's part: the parameters, a visible window, then init() and start()
    void start(String protocol, String direction) throws Exception {
	Map<String, String> params = Map.of("packets", "2", "direction", direction,
					    "ipaddress", "10.70.0.2", "protocol", protocol);
	applet = new DorroDex();
	applet.setStub(new AppletStub() {
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return null; }
		public URL getCodeBase() { return null; }
		public String getParameter(String name) { return params.get(name); }
		public AppletContext getAppletContext() { return null; }
		public void appletResize(int width, int height) { }
	    });
	frame = new Frame();
	frame.add(applet);
	frame.setSize(700, 300);
	// One event, held until a thread has shown its status line, so the window's first paint
	// comes after it and only init() can have given the threads myg
	EventQueue.invokeAndWait(() -> {
		frame.setVisible(true);
		applet.init();
		applet.start();
		try {
		    for (int i = 0; i < 500 && applet.sResponse.isEmpty(); i++)
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	    });
    }

    // Waits, at most 20 s, for the Testee's result to end the test
    String result() throws InterruptedException {
	for (int i = 0; i < 200 && DorroDex.waiting; i++)
	    Thread.sleep(100);
	assertFalse(DorroDex.waiting, "no result from the Testee; showing: " + applet.sResponse);
	return applet.sResponse;
    }

    // Frees UDP 7000 and 10001 for the next applet in this JVM where a test got no result
    @AfterEach
    void stop() {
	applet.rthread.halt();
	applet.rthread.socket.close();
	if (applet.sthread != null)
	    applet.sthread.socket.close();
	frame.dispose();
    }

    @Test
    void tcpUpload() throws Exception {
	start("1", "1");
	assertTrue(result().startsWith("TCP upload\n2000000 bytes in "));
    }

    @Test
    void udpUpload() throws Exception {
	start("0", "1");
	assertTrue(result().matches("UDP upload: [1-9][0-9]* packets received\n[1-9][0-9]*000 bytes in (?s).*"));
    }

    @Test
    void udpDownload() throws Exception {
	start("0", "0");
	assertTrue(result().startsWith("UDP download: 1000 packets sent\n1000000 bytes in "));
	// Started again in this JVM, as on a reload, it binds UDP 7000 and 10001 anew
	frame.dispose();
	start("0", "0");
	assertTrue(result().startsWith("UDP download: 1000 packets sent\n1000000 bytes in "));
    }

    @Test
    void tcpDownload() throws Exception {
	start("1", "0");
	assertTrue(result().startsWith("TCP download\n5000000 bytes in "));
    }

    @Test
    void resultFromAnotherAddressIsDropped() throws Exception {
	start("0", "1");
	byte[] data = "forged result".getBytes();
	new DatagramSocket().send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 7000));
	Thread.sleep(500);
	assertTrue(DorroDex.waiting);
	assertEquals("Sending UDP test packets...", applet.sResponse);
	assertTrue(result().startsWith("UDP upload: "));
    }
}
