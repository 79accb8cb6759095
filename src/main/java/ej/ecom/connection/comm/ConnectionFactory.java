package ej.ecom.connection.comm;

import ej.ecom.io.Connection;

import java.io.IOException;

/**
 * Default connection factory for Serial Connections.
 */
public class ConnectionFactory implements ej.ecom.io.ConnectionFactory {
	
	/**
	 * Built when this class is initialized, which runs the native init, registers static ports and
	 * may start the registry pump. All factories share it.
	 */
	public static CommConnectionCreator Creator = new CommConnectionCreator();
	
	/**
	 * Create UART/Serial connections from URIs given to the generic connector.
	 * For more details, please refer to the method of the same signature in {@link CommConnectionCreator}.
	 * @see ej.ecom.connection.comm.CommConnectionCreator#open(String, int, boolean)
	 */
	public Connection open(String name, int mode, boolean timeouts) throws IOException{
		return Creator.open(name, mode, timeouts);
	}
}
