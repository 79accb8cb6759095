/*
 * Wraps a native port id as an entry in the device registry. Its name and properties are fetched
 * from ConnectionFactory.Creator on every call rather than stored, so they show what the native
 * side reports at that moment.
 */
package ej.ecom.connection.comm;

import ej.ecom.DeviceManager;

/**
 * A serial port, as listed in the {@link DeviceManager}. Its name and properties are looked up
 * when asked, through {@link ConnectionFactory#Creator}.
 */
public class CommPortImpl {

	/**
	 * The native port id.
	 */
	final int resourceId;

	/**
	 * Constructor.
	 *
	 * @param resourceId
	 *            the native port id
	 */
	public CommPortImpl(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Registers the port. The static ports are registered while {@link ConnectionFactory#Creator}
	 * is still being built, so nothing here may use it.
	 *
	 * @param isStatic
	 *            true for a port found at start, false for one plugged in later; the registry
	 *            lists both alike
	 */
	public void register(boolean isStatic) {
		DeviceManager.register(this);
	}

	/**
	 * Unregisters the port.
	 */
	public void unregister() {
		DeviceManager.unregister(this);
	}

	/**
	 * Returns the port's name, or <code>null</code> on error.
	 */
	public String getName() {
		// All three lookups pass resourceId, which here is the port id given at construction, not
		// a resource of an opened connection.
		return ConnectionFactory.Creator.getName(resourceId);
	}

	/**
	 * Returns the name of the port's property with the given index, or <code>null</code> past the
	 * last one.
	 */
	public String getPropertyName(int propertyId) {
		return ConnectionFactory.Creator.getPropertyName(resourceId, propertyId);
	}

	/**
	 * Returns the value of the port's property, or <code>null</code> if there is no such property.
	 */
	public String getProperty(String name) {
		return ConnectionFactory.Creator.getProperty(resourceId, name);
	}
}
