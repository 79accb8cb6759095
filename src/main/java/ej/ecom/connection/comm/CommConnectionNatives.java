/*
 * Declares the native serial port calls used to list, open, configure and close ports and to
 * follow ports as they appear and disappear. Every call returns an int code or result.
 */
package ej.ecom.connection.comm;

/**
 * Native serial port calls. Results use CommConnectionImpl codes: a port id, a length or OK on
 * success, a negative code such as ERR_COMM_INVALID or MODIFIED_PORT_NO_DATA otherwise.
 */
public class CommConnectionNatives {

	// Ports
	public static native int init();
	public static native int openWithId(int portId);
	public static native int openWithName(byte[] name);
	public static native int configure(int resourceId, int baudrate, int databits, int stopbits, int parity);
	public static native int closeNative(int resourceId);

	// Port names and properties, written as C strings into buffers of the given length
	public static native int getPortName(int portId, byte[] name, int length);
	/**
	 * The property is picked by its index here, while getProperty below takes the property name as
	 * bytes.
	 */
	public static native int getPropertyName(int portId, int propertyId, byte[] name, int length);
	public static native int getProperty(int portId, byte[] name, byte[] value, int length);

	// Registry pump
	public static native int getModifiedPort();
	public static native int getModifiedPortState(int portId);
	public static native int unregister(int portId);

}
