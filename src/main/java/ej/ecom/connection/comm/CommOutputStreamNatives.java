/*
 * Native entry points for the serial output stream; each takes the connection's resourceId and
 * returns a status code.
 */
package ej.ecom.connection.comm;

public class CommOutputStreamNatives {

	// VEE Port Asynchronous I/O routines
	public static native int writeData(int resourceId, int data);
	public static native int closeUsartOutput(int resourceId);
	public static native int openUsartOutput(int resourceId);
	public static native int flush(int resourceId);

}
