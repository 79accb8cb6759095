package ej.ecom.connection.comm;

import com.is2t.tools.ArrayTools;

import ej.bon.Immortals;
import ej.ecom.DeviceManager;
import ej.ecom.io.CommConnection;
import ej.error.Message;
import ej.sni.SNI;

import java.io.IOException;
import java.util.Iterator;

/**
 * <code>CommConnectionCreator</code> is an utility class to create Comm Connection.
 * Creating comm connection can be tailored in order to create comm connection from a particular VEE Port.
 * To create comm connection based on a particular implementation of VEE Port close to native level,
 * you just have to extend <code>CommConnectionCreator</code> and to override 
 * <code>openAndConfigure(String resource, int baudrate, byte bitsperchar, byte stopbits, byte parity)</code> 
 * to handle resource names (Id/URL) which are specific to your VEE Port (when recognized). 
 */
public class CommConnectionCreator {

	/**
	 * Comm connection prefix.
	 */
	public static final String COMM_CONNECTION_PREFIX = "comm";

	/**
	 * Connection by Id prefix.
	 */
	public static final String CONNECTION_BY_ID_PREFIX = "com";

	/**
	 * Minimum bits per char.
	 */
	private static final int MIN_BITSPERCHAR = 5;

	/**
	 * Max bits per char.
	 */
	private static final int MAX_BITSPERCHAR = 9;
	
	/**
	 * Default bits per char.
	 */
	private static final int DEFAULT_BITSPERCHAR = 8;
	
	/**
	 * If a system property "com.is2t.ecom.com.x" (where x is the value to parse from a supplied connection URL) exists, then this is used
	 * as the resource name instead for the supplied connection URL. <p>
	 * Note that when the resulting name is parsed as a port number, only the opening by Id is attempted.
	 */
	private static final String ECOM_COM_SYSTEM_PROPERTY = "com.is2t.ecom.com.";
	
	/**
	 * Minimum accepted baudrate value.
	 */
	private static final int MINIMUM_ACCEPTED_BAUDRATE_VALUE = 300;

	/**
	 * The Semicolon symbol.
	 */
	private static final char SEMICOLON = ';';

	/**
	 * The Colon symbol.
	 */
	private static final char COLON = ':';

	/**
	 * The Equal symbol.
	 */
	private static final char EQUAL = '=';

	/**
	 * Baudrate parameter name.
	 */
	private static final String BAUDRATE = "baudrate";

	/**
	 * Bitsperchar parameter name.
	 */
	private static final String BITSPERCHAR = "bitsperchar";

	/**
	 * Parity parameter name.
	 */
	private static final String PARITY = "parity";

	/**
	 * Blocking parameter name.
	 */
	private static final String BLOCKING = "blocking";

	/**
	 * Stopbits parameter name.
	 */
	private static final String STOPBITS = "stopbits";

	/**
	 * Autocts parameter name.
	 */
	private static final String AUTO_CTS = "autocts";

	/**
	 * Autorts parameter name.
	 */
	private static final String AUTO_RTS = "autorts";

	/**
	 * Parity even value.
	 */
	private static final String EVEN = "even";

	/**
	 * Parity odd value.
	 */
	private static final String ODD = "odd";

	/**
	 * Toggle state on value.
	 */
	private static final String ON = "on";

	/**
	 * Constant indicating that a connection has been added in pump.
	 */
	public static final int CONNECTION_ADDED = 1;

	/**
	 * Constant indicating that a connection has been removed in pump.
	 */
	public static final int CONNECTION_REMOVED = 2;
	
	/**
	 * Shared scratch buffers for passing C strings to and from the native layer. Every use locks
	 * resourceName, so holding that lock also gives use of propertyValue.
	 */
	private byte[] resourceName;
	private byte[] propertyValue;
	
	private static final int DEFAULT_RESOURCE_MAX_SIZE = 32;

	/**
	 * Default constructor.
	 */
	public CommConnectionCreator(){

		// Initialize the native layer
		int nbStaticConnections = CommConnectionNatives.init();

		// Allocate the buffers used to exchange strings with the native layer
		String prefix = "com.is2t.ecom.comm.";
		String resourceNameString = prefix + "resourceName.maxSize" + "size";
		// Sizes come from system properties. When a property is unset, 32 is used, which gives a
		// 33-byte buffer.
		resourceName = allocateByteBuffer(resourceNameString, DEFAULT_RESOURCE_MAX_SIZE);
		String propertyValueString = prefix + "propertyValue.maxSize" + "size";
		propertyValue = allocateByteBuffer(propertyValueString, DEFAULT_RESOURCE_MAX_SIZE);
		
		// register the static ports
		for (int i = nbStaticConnections; --i >= 0; ) {
			new CommPortImpl(i).register(true);
		}

		// Start registry pump, if enabled
		initializeRegistryPump(prefix);
	}

	/**
	 * Allocates size + 1 bytes, with size read from the named property or defaultValue when unset.
	 * For example, 32 gives 33 bytes. The buffer is made immortal because it is kept for the
	 * creator's lifetime and passed to native calls.
	 */
	private byte[] allocateByteBuffer(String propertySize, int defaultValue) {
		int size = Integer.getInteger(propertySize, defaultValue);
		byte[] buffer = new byte[size+1];
		Immortals.setImmortal(buffer);
		return buffer;
	}

	private void initializeRegistryPump(String propertyPrefix) {
		String prefix = propertyPrefix + "registryPump.";
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		// Otherwise no pump thread is created.
		boolean enable = Boolean.getBoolean(prefix + "enabled");
		if (enable) {
			Thread t = new Thread(new Runnable() {

				public void run() {
					// This loop never exits normally. The thread ends only when a throwable
					// escapes, which goes to the handler set below.
					while (true) {
						// Ask the native layer for a port whose registration changed
						int portId = CommConnectionNatives.getModifiedPort();
						// MODIFIED_PORT_NO_DATA means no registration changed, and the loop asks
						// again.
						if (portId != CommConnectionImpl.MODIFIED_PORT_NO_DATA) {
							// A change has been made to the registry: a connection has been added or removed
							int status = CommConnectionNatives.getModifiedPortState(portId);
							if (status == CommConnectionCreator.CONNECTION_ADDED) {
								new CommPortImpl(portId).register(false);
							} else if (status == CommConnectionCreator.CONNECTION_REMOVED) {
								// Finds the registered port with the removed id. If none matches,
								// neither the Java side nor the native side is unregistered.
								Iterator<CommPortImpl> it = DeviceManager.list(CommPortImpl.class);
								while (it.hasNext()) {
									CommPortImpl c = it.next();
									if (c.resourceId == portId) {
										// Locks the port so the Java and native unregistration
										// happen together for code synchronized on the same port.
										// The break stops at the first match.
										synchronized (c) {
											c.unregister();
											CommConnectionNatives.unregister(portId);
											break;
										}
									}
								}
							} else {
								// Any other status ends the pump thread through its uncaught
								// exception handler.
								throw new AssertionError();
							}
						}
					}
				}
			}, "COMMpmp");
			Thread.UncaughtExceptionHandler exceptionHandler;
			// The property names a class implementing UncaughtExceptionHandler with a public
			// no-arg constructor. Any failure to load or instantiate it throws AssertionError from
			// the constructor, so no creator is built.
			String handlerClass = System.getProperty(prefix + "exceptionHandler");
			if (handlerClass != null) {
				try {
					exceptionHandler = (Thread.UncaughtExceptionHandler)Class.forName(handlerClass).newInstance();
				} catch (Throwable e) {
					throw new AssertionError(e);
				}
			} else {
				// The default handler only prints the trace, and the pump thread still stops.
				exceptionHandler = new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {

						e.printStackTrace();
					}
				};
			}
			t.setUncaughtExceptionHandler(exceptionHandler);
			// Falls back to NORM_PRIORITY when the property is unset. setPriority rejects values
			// outside MIN_PRIORITY..MAX_PRIORITY.
			t.setPriority(Integer.getInteger(prefix + "priority", Thread.NORM_PRIORITY));
			t.start();
		}

	}

	/**
	 * Decodes the connection URL, then opens and configures the associated serial port.<br>
	 * The configuration values are explicitly set so that previous values are reset if any.
	 * <ul>
	 * <li>The URL is composed of the port part followed by options separated by a ";"<br>
	 * <b>comm:&lt;portURL&gt;;&lt;option&gt;=&lt;value&gt;;...</b>
	 * </li>
	 * <li><b>comm</b> is the protocol for serial ports</li>
	 * <li><b>portURL</b> is either "com" followed by a port number, or a port name resolved by the porting layer.</li>
	 * <li><b>The baudrate</b> is the bits per second transmission rate. By default,
	 * the bit rate is 9600 bauds. Values not greater than 300 are ignored.</li>
	 * <li><b>The bits per char</b> is the number of bits per character. By default, 8. Allowed values are from 5 to 9 (included). If the requested
	 * Bits per char is not in this range then 8 bits are used instead.</li>
	 * <li><b>The parity</b> is the parity verification. By default, none. Recognized
	 * values are "even" and "odd"; other values are ignored.</li>
	 * <li><b>The stopbits</b> defines the means for the receiver to recognize the end of
	 * a character. By default, 1. Values 1, 2 and 3 (for 1.5 bits) are recognized.</li>
	 * <li><b>autocts</b>, <b>autorts</b> and <b>blocking</b> are accepted but have no effect.</li>
	 * </ul>
	 * <p>
	 * Example: "comm:com2;baudrate=9600;parity=even".
	 * 
	 * @param name Connection URL
	 * @param mode Access mode (READ, WRITE, READ_WRITE)
	 * @param timeouts if true, the caller wants to set timeouts
	 * @return CommConnectionImpl
	 * @throws IOException thrown when:<br>
	 *         the URL is not a valid comm connection URL<br>
	 *         a parameter is in a wrong format, such as non-integer value for <code>baudrate</code><br>
	 *         the port cannot be opened or the requested configuration is not supported<br>
	 */
	public CommConnection open(String name, int mode, boolean timeouts) throws IOException{
		// Holds the option being parsed so the error at the end can name it. It stays null while
		// the "comm:<port>" part is parsed.
		String currentOption = null;

		try {
			
			// Options kept for error reporting
			String stopbitsOption = null;
			String parityOption = null;

			// Default parameters
			int baudrate = CommConnectionImpl.DEFAULT_BAUDRATE;
			byte bitsperchar = DEFAULT_BITSPERCHAR;
			byte stopbits = CommConnectionImpl.STOPBITS_1;
			byte parity = CommConnectionImpl.PARITY_NO;

			// parsing
			Object[] elements = split(name, SEMICOLON);
			// elements[0] is the text before the first ';', e.g. "comm:com2". Empty parts are
			// dropped, so "comm:com2;;baudrate=9600" has two elements. An empty name gives no
			// elements and fails with IndexOutOfBoundsException.
			Object[] port = split((String)elements[0], COLON);
			// take care of wrong parsing in something else than comm protocol
			if(!COMM_CONNECTION_PREFIX.equals(port[0])) {
				throw new IOException(Message.at(new ConnectionErrorMessages(), 1));
			}

			// "comm:" has no second part and fails with message 1. In "comm:a:b" only "a" is kept.
			String portURL = (String)port[1]; // and just taking port

			// for each parsed name-value couples, check protocol format
			for(int i=elements.length; --i>=1;) {
				currentOption = (String)elements[i];
				Object[] option = split(currentOption, EQUAL);

				String optionName = (String)option[0];
				String optionValue = (String)option[1];

				// baudrate option
				if(BAUDRATE.equals(optionName)) {
					// A non-integer value fails with message 12. A value of 300 or less keeps the
					// current one, e.g. "baudrate=300" keeps 9600.
					int value = Integer.parseInt(optionValue);
					// Baudrate value should be > minimum accepted baudrate value, else the current value is kept
					if (value > MINIMUM_ACCEPTED_BAUDRATE_VALUE) {
						baudrate = value;
					}

					// bitsperchar option
				} else if(BITSPERCHAR.equals(optionName)) {
					// Values outside 5..9, e.g. 4 or 10, become 8.
					bitsperchar = (byte)Integer.parseInt(optionValue);
					// Bitsperchar value should be in [MIN_BITSPERCHAR..MAX_BITSPERCHAR], else we default to DEFAULT_BITSPERCHAR
					if (!(bitsperchar >= MIN_BITSPERCHAR && bitsperchar <= MAX_BITSPERCHAR)) {
						bitsperchar = DEFAULT_BITSPERCHAR;
					}
					
					// stopbits option
				} else if(STOPBITS.equals(optionName)) {
					stopbitsOption = currentOption;
					stopbits = (byte)Integer.parseInt(optionValue);
					// URL values 1, 2 and 3 map to the native codes 0, 1 and 2. Any other value is
					// passed on unchanged.
					switch(stopbits) {
						case 1:
							stopbits = CommConnectionImpl.STOPBITS_1;
							break;
						case 2:
							stopbits = CommConnectionImpl.STOPBITS_2;
							break;
						case 3:
							stopbits = CommConnectionImpl.STOPBITS_1_5;
							break;
						default:
							break;
					}
					// parity option
				} else if(PARITY.equals(optionName)) {
					parityOption = currentOption;
					// Matching is case-sensitive: "EVEN" leaves parity at none.
					if(EVEN.equals(optionValue)) {
						parity = CommConnectionImpl.PARITY_EVEN;
					} else if(ODD.equals(optionValue)) {
						parity = CommConnectionImpl.PARITY_ODD;
					}
					// autocts option
				} else if(AUTO_CTS.equals(optionName)) {
					// The result is discarded, so autocts, autorts and blocking only have their
					// names recognized.
					ON.equals(optionValue);
					// autorts option
				} else if(AUTO_RTS.equals(optionName)) {
					ON.equals(optionValue);
					// blocking option
				} else if(BLOCKING.equals(optionName)) {
					ON.equals(optionValue);
				}
			}

			// A negative result is one of the CommConnectionImpl error codes, translated below.
			int resourceId = openAndConfigure(portURL, baudrate, bitsperchar, stopbits, parity);
			if (resourceId < 0) {
				// ERR_TOO_MANY_OPEN_CONNECTIONS uses message 5 of the support catalogue, while
				// ERR_IS_OPEN uses message 5 of the comm catalogue. Unlisted codes become their
				// number as text.
				switch (resourceId) {

				case CommConnectionImpl.ERR_PARITY:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 9, new Object[] { parityOption }));
				case CommConnectionImpl.ERR_STOPBITS:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 8, new Object[] { stopbitsOption }));
				case CommConnectionImpl.ERR_BITSPERCHAR:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 7, new Object[] { String.valueOf(bitsperchar) }));
				case CommConnectionImpl.ERR_BAUDRATE:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 6, new Object[] { String.valueOf(baudrate) }));
				case CommConnectionImpl.ERR_TOO_MANY_OPEN_CONNECTIONS:
					throw new IOException(Message.at(new ej.ecom.support.err.ConnectionErrorMessages(), 5));
				case CommConnectionImpl.ERR_IS_OPEN:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 5, new Object[] { portURL }));
				case CommConnectionImpl.ERR_CONF:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 4));
				case CommConnectionImpl.ERR_COMM_UNKNOWN:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 3));
				case CommConnectionImpl.ERR_COMM_INVALID:
					throw new IOException(Message.at(new ConnectionErrorMessages(), 2));
				default:
					throw new IOException(String.valueOf(resourceId));
				}
			}

			// Create CommConnectionImpl
			return newCommConnectionImpl(resourceId, baudrate, bitsperchar, stopbits, parity);

		} catch(NumberFormatException nfe) {
			// do nothing
		} catch(IndexOutOfBoundsException ioobe) {
			// do nothing
		} catch(NullPointerException npe) {
			// do nothing
		}

		// Reached only through the caught exceptions, including ones raised by openAndConfigure or
		// newCommConnectionImpl. In that case currentOption is the last option read, which is the
		// first one in the URL. A null name also ends here with message 1.
		if (currentOption == null) {
			throw new IOException(Message.at(new ConnectionErrorMessages(), 1));
		}
		throw new IOException(Message.at(new ConnectionErrorMessages(), 12, new Object[] { currentOption }));

	}
	
	/**
	 * Protected method to ease override of the Connection creation mechanism.<br>
	 * Called by {@link CommConnectionCreator#open(String, int, boolean)}
	 * 
	 * @param resource The resource name/URL associated to this Serial port
	 * @param baudrate The baudrate (Bits per second)
	 * @param bitsperchar Number of bits per character
	 * @param stopbits Number of stops bits
	 * @param parity Parity enumerated value
	 * @return resource Id and return value is negative for negotiation errors, positive or null for positive ones
	 * @throws IOException may be thrown by overriding implementations
	 */
	protected int openAndConfigure(String resource, int baudrate, byte bitsperchar, byte stopbits, byte parity) throws IOException {
		// Retrieve platform resourceId from resource part of relevant Connection URL based on simple number/integer parsing or name lookup (if implemented by the underlying VEE porting layer)
		int applicationId = parseComId(resource);
		// Set when a system property supplied the resource. Only opening by id is then attempted,
		// with no fallback to a name.
		boolean mappedPort = false;
		// If there is a System property associated with the parsed application resource ID, then it supersedes
		// the supplied resource name.
		if (applicationId >= 0) {
			String userProp = System.getProperty(ECOM_COM_SYSTEM_PROPERTY + applicationId);
			if (userProp != null) {
				resource = userProp.trim();
				mappedPort = true;
			}
		}
		
		// Without a mapping property, this repeats the first parse and gives the same id.
		int platformId = parseComId(resource); /* If this is not the comId case, we will use openWithName(...) */
		
		int cnxId;
		if (platformId >= 0) {
			cnxId = openWithId(platformId);
			// A name such as "com1" that is unknown as an id is retried as a port name.
			if (cnxId == CommConnectionImpl.ERR_COMM_INVALID && !mappedPort) {
				// Fall back to opening the port by its name
				cnxId = openWithName(resource);
			}
		} else {
			cnxId = openWithName(resource);
		}

		if (cnxId < 0) {
			return cnxId;
		}
		
		// Convert bitsperchar into data bits constants
		byte databits = CommConnectionImpl.getDataBitsConstantsFromBitsPerChar(bitsperchar);
		
		// Configure connection with platform resource name associated baudrate, bitsperchar, stopbits, parity
		int confResult = CommConnectionNatives.configure(cnxId, baudrate, databits, stopbits, parity);
		// The port opened above is closed before returning the error, so the caller, which
		// receives only a code, has nothing to close.
		if (confResult < 0) {
			CommConnectionNatives.closeNative(cnxId);
			return confResult;
		} else {
			return cnxId;
		}

	}
	
	/**
	 * Returns the number after "com", or -1. "com2" gives 2. "com", "comX", "com-1" and "COM2"
	 * give -1.
	 */
	private int parseComId(String resourceName) {
		if(resourceName.startsWith(CONNECTION_BY_ID_PREFIX)) {
			int resourceId;
			try {
				resourceId = Integer.parseInt(resourceName.substring(CONNECTION_BY_ID_PREFIX.length()));
			} catch(NumberFormatException nfe) {
				// wrong format, fail
				return -1;
			}
			if(resourceId >= 0) {
				return resourceId;
			}
		}
		return -1;
	}

	/**
	 * Protected method to ease override of the Connection creation mechanism.<br>
	 * Called by {@link CommConnectionCreator#open(String, int, boolean)}
	 * 
	 * @param platformId The porting layer specific ID associated to VEE port
	 * @return connection Id and return value is negative for negotiation errors, positive or null for positive ones
	 */
	protected int openWithId(int platformId) {
		return CommConnectionNatives.openWithId(platformId);
	}

	/**
	 * Protected method to ease override of the Connection creation mechanism.<br>
	 * Called by {@link CommConnectionCreator#open(String, int, boolean)}
	 * 
	 * @param resource The resource name associated to VEE port
	 * @return connection Id and return value is negative for negotiation errors, positive or null for positive ones
	 */
	protected int openWithName(String resource) {
		// The buffer is shared, so the copy and the native call must not interleave with another
		// caller.
		synchronized(resourceName) {
			SNI.toCString(resource, resourceName);
			return CommConnectionNatives.openWithName(resourceName);
		}
	}

	/**
	 * Retrieves the name of a resource.
	 * @return String the name associated to the resource, or <code>null</code> on error
	 */
	public String getName(int resourceId) {
		synchronized(resourceName) {
			// Native code writes the name into resourceName, bounded by its length. A negative
			// result gives null.
			int result = CommConnectionNatives.getPortName(resourceId, resourceName, resourceName.length);
			if (result < 0) {
				return null;
			}
			return SNI.toJavaString(resourceName);
		}
	}
	
	/**
	 * Retrieves the name of a property of a resource.
	 * @return String the name of the property with the given id, or <code>null</code> on error
	 */
	public String getPropertyName(int resourceId, int propertyId) {
		synchronized(resourceName) {
			int result = CommConnectionNatives.getPropertyName(resourceId, propertyId, resourceName, resourceName.length);
			if (result < 0) {
				return null;
			}
			return SNI.toJavaString(resourceName);
		}
	}

	/**
	 * Retrieves the value of a property of a resource.
	 * @return String the value of the property or <code>null</code> if there is no such property
	 */
	public String getProperty(int resourceId, String name) {
		// The property name goes in through resourceName and the value comes back in
		// propertyValue. Both are guarded by the resourceName lock.
		synchronized(resourceName) {
			SNI.toCString(name, resourceName);
			int result = CommConnectionNatives.getProperty(resourceId, resourceName, propertyValue, propertyValue.length);
			if (result < 0) {
				return null;
			}
			return SNI.toJavaString(propertyValue);
		}
	}

	/**
	 * Create the new <code>CommConnectionImpl</code> associated to opened resource in ESSL and configured with the specific API.
	 * 
	 * @param resourceId Resource id
	 * @param baudrate Baudrate supplied
	 * @param bitsperchar bitsperchar supplied
	 * @param stopbits stopbits supplied
	 * @param parity parity supplied
	 * @return CommConnectionImpl the resulting connection instance
	 */
	protected CommConnectionImpl newCommConnectionImpl(int resourceId, int baudrate, byte bitsperchar, byte stopbits, byte parity) throws IOException {
		return new CommConnectionImpl(resourceId, baudrate, bitsperchar, stopbits, parity);
	}

	/**
	 * Split a string into array of sub-strings according to defined separator character.
	 * Empty sub-strings are skipped.<br>
	 * <p>
	 * Example: string="comm:1;baudrate=9600;blocking=off", separator=/;/ is split into
	 * <ul>
	 * <li>[0] "comm:1"
	 * <li>[1] "baudrate=9600"
	 * <li>[2] "blocking=off"
	 * </ul>
	 * 
	 * @param string The string to be split
	 * @param separator Character separator
	 * @return array of strings if any or an empty array
	 * @throws IndexOutOfBoundsException declared for callers
	 * @throws NullPointerException if string is <code>null</code>
	 */
	private static Object[] split(String string, char separator) throws NullPointerException, IndexOutOfBoundsException {
		// Grows by one element per kept part. "a;;b" gives ["a","b"], while "" and ";" give an
		// empty array.
		Object[] array = new String[0];
		String element;

		int end;
		int start=0;

		for(end=string.indexOf(separator); end!=-1; end=string.indexOf(separator, start)) {
			element = string.substring(start, end);
			if(element.length() > 0) {
				array = ArrayTools.add(array, element);
			}
			// The next search starts just past the separator.
			start = end+1;
		}
		// last element
		element = string.substring(start, string.length());
		if(element.length() > 0) {
			array = ArrayTools.add(array, element);
		}
		return array;
	}

}
