/*
 * Walks through the serial API from the host side. It prints each registered port with its first
 * property, opens two connections by URL, and writes the third argument on the first connection.
 * It then reads that text back from the second connection and changes the first connection's
 * baudrate. Streams are closed before their connections, but the native port is freed only once
 * the connection and all its streams are closed, in whatever order.
 */
import ej.ecom.DeviceManager;
import ej.ecom.connection.comm.CommPortImpl;
import ej.ecom.connection.comm.ConnectionFactory;
import ej.ecom.io.CommConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Example of the host's part: lists the serial ports, sends a text from one connection to another,
 * then changes the first one's baudrate.
 * <p>
 * Arguments: the URL to write to, the URL to read from, the text, the new baudrate.
 */
public class Example {

	/**
	 * Access mode of the connections: read and write.
	 */
	private static final int READ_WRITE = 3;

	/**
	 * Runs the example.
	 */
	public static void main(String[] args) throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		for (Iterator<CommPortImpl> it = DeviceManager.list(CommPortImpl.class); it.hasNext();) {
			CommPortImpl port = it.next();
			String property = port.getPropertyName(0);
			System.out.println("port " + port.getName() + " " + property + "=" + port.getProperty(property));
		}

		CommConnection writer = (CommConnection) factory.open(args[0], READ_WRITE, false);
		CommConnection reader = (CommConnection) factory.open(args[1], READ_WRITE, false);
		OutputStream out = writer.openOutputStream();
		InputStream in = reader.openInputStream();
		out.write(args[2].getBytes());
		out.flush();
		StringBuilder received = new StringBuilder();
		// Reads one char per call until as many have arrived as the text has chars. A read never
		// returns -1, so a peer that sends nothing keeps this loop waiting.
		while (received.length() < args[2].length()) {
			received.append((char) in.read());
		}
		System.out.println("received: " + received);

		// setBaudrate hands back the previous rate, which is printed before the current one.
		int old = writer.setBaudrate(Integer.parseInt(args[3]));
		System.out.println("baudrate: " + old + " -> " + writer.getBaudrate());

		out.close();
		in.close();
		writer.close();
		reader.close();
	}
}
