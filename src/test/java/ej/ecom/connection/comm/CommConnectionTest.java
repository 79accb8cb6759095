/*
 * Drives serial connections end to end over a socat pseudo-terminal pair that links
 * target/tty/com0 and target/tty/com1 for the whole class. Tests open connections and streams
 * through helpers that push them on a stack. closeAll pops and closes them after every test, so a
 * failed assertion does not leave a port held for the next test. The tests cover URL options, name
 * mappings, error messages, byte paths, baudrate changes, close order and the port registry,
 * including a pair plugged in mid-test.
 */
package ej.ecom.connection.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ej.ecom.DeviceManager;
import ej.ecom.io.CommConnection;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serial connections and port listing, through {@link ConnectionFactory} and the native
 * stand-in, on the two ends of a socat line: com0 and com1.
 */
public class CommConnectionTest {

	private static Process line;

	/** What a test opened, closed after it even when it fails. */
	private final Deque<Closeable> opened = new ArrayDeque<>();

	/** Starts a socat pair whose ends are linked at the given paths. */
	static Process socat(String end0, String end1) throws Exception {
		new File(end0).getParentFile().mkdirs();
		new File(end1).getParentFile().mkdirs();
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end0, "pty,raw,echo=0,link=" + end1).start();
		// Waits up to 100 × 50 ms = 5 s for socat to create both links. If they are still missing
		// after that, it returns anyway.
		for (int i = 0; i < 100 && !(new File(end0).exists() && new File(end1).exists()); i++) {
			Thread.sleep(50);
		}
		return p;
	}

	@BeforeClass
	public static void startLine() throws Exception {
		line = socat("target/tty/com0", "target/tty/com1");
	}

	@AfterClass
	public static void stopLine() {
		line.destroy();
	}

	@After
	public void closeAll() throws IOException {
		while (!opened.isEmpty()) {
			// Pops in reverse order of opening, so streams opened after their connection are
			// closed before it.
			opened.pop().close();
		}
	}

	private CommConnection open(String url) throws IOException {
		CommConnection c = (CommConnection) new ConnectionFactory().open(url, 3, false);
		// Pushes c::close as a Closeable because Connection does not extend Closeable.
		opened.push(c::close);
		return c;
	}

	private InputStream in(CommConnection c) throws IOException {
		InputStream s = c.openInputStream();
		opened.push(s);
		// drops what an earlier test left on the line
		while (s.available() > 0) {
			s.read();
		}
		return s;
	}

	private OutputStream out(CommConnection c) throws IOException {
		OutputStream s = c.openOutputStream();
		opened.push(s);
		return s;
	}

	/** The speed that the tty behind the path is set to, as stty reads it. */
	private static String speed(String path) throws Exception {
		Process p = new ProcessBuilder("stty", "-F", path, "speed").start();
		return new String(p.getInputStream().readAllBytes()).trim();
	}

	private static void assertFails(String message, String url) {
		try {
			// Closes the connection if the open unexpectedly succeeds, so the port is not left
			// held for later tests.
			new ConnectionFactory().open(url, 3, false).close();
			fail(url);
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void opensWithOptions() throws Exception {
		CommConnection c0 = open("comm:com0;baudrate=19200;bitsperchar=7;stopbits=2;parity=odd;autocts=on;autorts=on;blocking=off");
		InputStream in = in(open("comm:target/tty/com1"));
		assertEquals(19200, c0.getBaudrate());
		assertEquals("19200", speed("target/tty/com0"));
		// With 7 bits per char, the 0xFF written arrives as 0x7F because the top bit is dropped.
		out(c0).write(0xFF);
		assertEquals(0x7F, in.read());
	}

	@Test
	public void mappedPortOpens() throws Exception {
		// Maps com7 to com1, and com8 to the path of com0 with spaces around it. The spaces are
		// trimmed, since com8 opens. Each mapped port is then busy under its own name, so opening
		// it directly fails with COMM-5.
		System.setProperty("com.is2t.ecom.com.7", "com1");
		System.setProperty("com.is2t.ecom.com.8", " target/tty/com0 ");
		open("comm:com7");
		open("comm:com8");
		assertFails("COMM-5 com1", "comm:com1");
		assertFails("COMM-5 com0", "comm:com0");
	}

	@Test
	public void openErrors() throws Exception {
		assertFails("COMM-1", "http:com0");
		assertFails("COMM-1", "comm:");
		assertFails("COMM-12 baudrate=fast", "comm:com0;baudrate=fast");
		assertFails("COMM-12 parity", "comm:com0;parity");
		assertFails("COMM-2", "comm:com5");
		assertFails("COMM-6 12345", "comm:com1;baudrate=12345");
		assertFails("COMM-7 9", "comm:com1;bitsperchar=9");
		assertFails("COMM-8 stopbits=3", "comm:com1;stopbits=3");
		open("comm:com0");
		assertFails("COMM-5 com0", "comm:com0");
		// a refused setting closed the port again
		open("comm:com1");
	}

	@Test
	public void writesAndReads() throws Exception {
		CommOutputStreamImpl out = (CommOutputStreamImpl) out(open("comm:com0"));
		InputStream in = in(open("comm:com1"));
		out.write('a');
		// Sends 'b' and 0xF0 starting from index 1, and the zeros around them are not sent. 0xF0
		// is read back as 240 rather than -16 because byte writes are not sign extended.
		out.write(new byte[] { 0, 'b', (byte) 0xF0, 0 }, 1, 2);
		out.writeBits(new short[] { 'c' }, 0, 1, false);
		// Only 'e' goes out, with offset 1 and length 1.
		out.writeBits(new int[] { 'd', 'e' }, 1, 1);
		out.flush();
		// Polls up to 20 × 50 ms for all five chars: a, b, 0xF0, c and e.
		for (int i = 0; i < 20 && in.available() < 5; i++) {
			Thread.sleep(50);
		}
		assertEquals(5, in.available());
		for (int expected : new int[] { 'a', 'b', 0xF0, 'c', 'e' }) {
			assertEquals(expected, in.read());
		}
		try {
			out.write(new byte[2], 1, 2);
			fail();
		} catch (IndexOutOfBoundsException e) {
			// the range is outside the array
		}
	}

	@Test
	public void setsBaudrate() throws Exception {
		CommConnection c = open("comm:com0");
		// A new connection starts at 9600. An unsupported rate such as 12345 returns the previous
		// 115200 but leaves the port at 9600. After close, setBaudrate changes nothing and still
		// returns 9600.
		assertEquals(9600, c.setBaudrate(115200));
		assertEquals("115200", speed("target/tty/com0"));
		assertEquals(115200, c.setBaudrate(12345));
		assertEquals(9600, c.getBaudrate());
		assertEquals("9600", speed("target/tty/com0"));
		c.close();
		assertEquals(9600, c.setBaudrate(19200));
		assertEquals(9600, c.getBaudrate());
	}

	@Test
	public void closes() throws Exception {
		CommConnection c = open("comm:com0");
		OutputStream out = out(c);
		InputStream in = in(c);
		try {
			c.openOutputStream();
			fail();
		} catch (IOException e) {
			assertEquals("ECOM-2", e.getMessage());
		}
		c.close();
		// the streams keep the port open
		assertFails("COMM-5 com0", "comm:com0");
		// Writing still works after the connection's close, because the open output keeps the port
		// open.
		out.write(1);
		out.close();
		in.close();
		try {
			out.write(1);
			fail();
		} catch (IOException e) {
			assertEquals("ECOM-1", e.getMessage());
		}
		// Opening on a closed connection reports closed (ECOM-1) even though its input was already
		// opened, because the closed check runs first.
		try {
			c.openInputStream();
			fail();
		} catch (IOException e) {
			assertEquals("ECOM-1", e.getMessage());
		}
		// Succeeds only because closing both streams after the connection freed the port.
		open("comm:com0");
	}

	/** The registered ports, each name with its device property. */
	private static Map<String, String> ports() {
		// the static ports are registered when the factory is first used
		new ConnectionFactory();
		Map<String, String> ports = new HashMap<>();
		for (Iterator<CommPortImpl> it = DeviceManager.list(CommPortImpl.class); it.hasNext();) {
			CommPortImpl port = it.next();
			// Each port has exactly one property, named device. Index 1 and unknown names give
			// null.
			assertEquals("device", port.getPropertyName(0));
			assertNull(port.getPropertyName(1));
			assertNull(port.getProperty("speed"));
			ports.put(port.getName(), port.getProperty("device"));
		}
		return ports;
	}

	private static void awaitListed(String name, boolean listed) throws InterruptedException {
		// Rebuilds the listing on each pass until it matches, waiting up to 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && ports().containsKey(name) != listed; i++) {
			Thread.sleep(100);
		}
		assertEquals(listed, ports().containsKey(name));
	}

	@Test
	public void listsStaticPorts() throws Exception {
		Map<String, String> ports = ports();
		// The device property holds the canonical path behind the link, which for socat's pseudo
		// terminals is a /dev/pts entry.
		assertEquals(new File("target/tty/com0").getCanonicalPath(), ports.get("target/tty/com0"));
		assertEquals(new File("target/tty/com1").getCanonicalPath(), ports.get("target/tty/com1"));
		assertTrue(ports.get("target/tty/com0").startsWith("/dev/pts/"));
	}

	@Test
	public void followsPluggedPort() throws Exception {
		// Plugs in a second pair during the test. Once socat is destroyed, the port must leave the
		// listing.
		Process plugged = socat("target/hot/p0", "target/tty/p0end");
		try {
			awaitListed("target/hot/p0", true);
			open("comm:target/hot/p0").close();
		} finally {
			plugged.destroy();
		}
		awaitListed("target/hot/p0", false);
	}
}
