package ej.ecom.connection.comm;

import ej.ecom.connection.AbstractConnectionImpl;
import ej.ecom.io.CommConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of a serial connection backed by the native serial port layer.
 */
public class CommConnectionImpl extends AbstractConnectionImpl implements CommConnection {

	/** 
	 * Success
	 */
	public static final int OK						= 0;
	/** 
	 * Invalid CommConnection
	 */
	public static final int ERR_COMM_INVALID        = -1;
	/** 
	 * Unknown Error
	 */
	public static final int ERR_COMM_UNKNOWN        = -2;
	/** 
	 * Serial Connection is closed
	 */
	public static final int ERR_IS_CLOSED			= -3;
	/** 
	 * Configuration not supported error 
	 */
	public static final int ERR_CONF				= -4;
	/** 
	 * Serial Connection is open
	 */
	public static final int ERR_IS_OPEN				= -5;
	/** 
	 * Too many connections.
	 */
	public static final int ERR_TOO_MANY_OPEN_CONNECTIONS = -6;
	/** 
	 * Invalid baudrate error
	 */
	public static final int ERR_BAUDRATE			= -7;
	/** 
	 * Invalid bitsperchar error
	 */
	public static final int ERR_BITSPERCHAR			= -8;
	/** 
	 * Invalid Stopbits error
	 */
	public static final int ERR_STOPBITS			= -9;
	/** 
	 * Invalid Parity error
	 */
	public static final int ERR_PARITY				= -10;
	/** 
	 * Out of memory
	 */
	public static final int ERR_OOM					= -11;
	/** 
	 * Connection is removed 
	 */
	public static final int ERR_IS_REMOVED			= -15;
	/** 
	 * Undefined error 
	 */
	public static final int ERR_UNDEFINED			= -16;

	/**
	 * Returned when no modified port is available.
	 */
	public static final int MODIFIED_PORT_NO_DATA	= -17;

	/**
	 * Internal error: No character in buffer.
	 */
	public static final int RX_NO_DATA             = -0xC;
	/**
	 * Internal error: Free space less than 1 char, the write must be retried.
	 */
	public static final int TX_NO_DATA             = -0xD;
	/**
	 * Internal error: Stream Flush is not done yet, the flush must be retried.
	 */
	public static final int TX_FLUSH_NOT_DONE      = -0xE;


	/**
	 * Default baudrate: 9600.
	 */
	public static final int DEFAULT_BAUDRATE = 9600;

	/**
	 * Parity flag: No.
	 */
	public static final int PARITY_NO = 0;
	/**
	 * Parity flag: Even.
	 */
	public static final int PARITY_EVEN = 1;
	/**
	 * Parity flag: Odd.
	 */
	public static final int PARITY_ODD = 2;

	/**
	 * STOPBITS flag: 1 bit.
	 */
	public static final int STOPBITS_1 = 0;
	/**
	 * STOPBITS flag: 2 bits.
	 */
	public static final int STOPBITS_2 = 1;
	/**
	 * STOPBITS flag: 1.5 bits.
	 */
	public static final int STOPBITS_1_5 = 2;


	/**
	 * Native data-bits codes, equal to bits per char minus 5, e.g. 8 bits maps to 3.
	 */
	public static final int DATABITS_5 = 0;
	public static final int DATABITS_6 = 1;
	public static final int DATABITS_7 = 2;
	public static final int DATABITS_8 = 3;
	public static final int DATABITS_9 = 4;

	/**
	 * Number of bits per character.
	 * It is passed at connection construction.
	 */
	final byte bitsperchar;
	/**
	 * Number of bits for signalizing the end of a character.
	 * It is passed at connection construction.
	 */
	private final byte stopbits;
	/**
	 * Parity check flag.
	 * It is passed at connection construction.
	 */
	private final byte parity;
	/**
	 * Baudrate (bits per second transmission).
	 * It can be modified after the creation of this class.
	 * @see #getBaudrate()
	 * @see #setBaudrate(int)
	 */
	private int baudrate;
	
	/**
	 * Constructor
	 * @param resourceId The resourceId associated to the serial port
	 * @param baudrate The initial baudrate (bits per second transmission)
	 * @param bitsperchar The number of bits per character
	 * @param stopbits The number of bits for signalizing the end of a character.
	 * @param parity The parity check flag
	 * @throws IOException thrown by the parent connection constructor
	 */
	protected CommConnectionImpl(int resourceId, int baudrate, byte bitsperchar, byte stopbits, byte parity) throws IOException {
		super(resourceId);

		// set attributes
		this.baudrate = baudrate;
		this.bitsperchar = bitsperchar;
		this.stopbits = stopbits;
		this.parity = parity;
	}

	/**
	 * Delegates to {@link CommInputStreamImpl}.<br>
	 * {@inheritDoc}
	 */
	@Override
	protected InputStream newInputStream() throws IOException{
		return new CommInputStreamImpl(this);
	}

	/**
	 * Delegates to {@link CommOutputStreamImpl}.<br>
	 * {@inheritDoc}
	 */
	@Override
	protected OutputStream newOutputStream() throws IOException{
		return new CommOutputStreamImpl(this);
	}

	/**
	 * Synchronized like setBaudrate, so closing and reconfiguring the same connection do not
	 * overlap.
	 */
	protected synchronized void closeNative() {
		CommConnectionNatives.closeNative(resourceId);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getBaudrate() {
		return this.baudrate;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized int setBaudrate(int baudrate) {
		// old value to be returned
		int previousBaudrate = this.baudrate;

		// Can't configure baudrate on a closed connection.
		if (closeState != 0) {
			return previousBaudrate;
		}

		// Native configure takes the full setting, so the fixed data bits, stop bits and parity
		// are sent again with the new baudrate. If it fails, 9600 is configured and stored. Every
		// path returns the old baudrate.
		if (CommConnectionNatives.configure(resourceId, baudrate, getDataBitsConstantsFromBitsPerChar(bitsperchar), stopbits, parity) < 0 ) {
			// fall back to the default baudrate
			CommConnectionNatives.configure(resourceId, DEFAULT_BAUDRATE, getDataBitsConstantsFromBitsPerChar(bitsperchar), stopbits, parity);
			this.baudrate = DEFAULT_BAUDRATE;
		} else {
			// Update the baudrate.
			this.baudrate = baudrate;
		}
		return previousBaudrate;
	}
	
	/**
	 * Any value outside 5..9 maps to DATABITS_8, e.g. 4 gives 3. open already limits the value to
	 * 5..9.
	 */
	public static byte getDataBitsConstantsFromBitsPerChar(int bitsperchar) {
		byte result;
		// Compute constants
		switch (bitsperchar) {
		case 5:
			result = DATABITS_5;
			break;
			
		case 6:
			result = DATABITS_6;
			break;
			
		case 7:
			result = DATABITS_7;
			break;

		case 9:
			result = DATABITS_9;
			break;

		default:
			result = DATABITS_8;
			break;
		}
		return result;
	}
}
