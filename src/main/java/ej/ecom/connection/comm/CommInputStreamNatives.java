/*
 * Declares the native calls behind the serial input stream: open, read one value, count what is
 * waiting, and close. Each call is keyed by the connection's resource id.
 */
package ej.ecom.connection.comm;

/**
 * Native serial input calls. Results use CommConnectionImpl codes such as OK, RX_NO_DATA and
 * ERR_OOM.
 */
public class CommInputStreamNatives {

	// VEE Port Asynchronous I/O routines
	public static native int readData(int resourceId);
	public static native int closeUsartInput(int resourceId);
	public static native int openUsartInput(int resourceId);
	public static native int available(int resourceId);

}
