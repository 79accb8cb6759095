/*
 * Stand-in for the VM's device registry, which no registry serves: only the members this project
 * calls.
 */
package ej.ecom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registry of devices.
 */
public class DeviceManager {

	/**
	 * The registered devices. Copied on write, so a listing goes on safely while another thread
	 * registers or unregisters.
	 */
	private static final List<Object> devices = new CopyOnWriteArrayList<>();

	/**
	 * Registers a device.
	 */
	public static void register(Object device) {
		devices.add(device);
	}

	/**
	 * Unregisters a device.
	 */
	public static void unregister(Object device) {
		devices.remove(device);
	}

	/**
	 * Returns the registered devices of the given class.
	 */
	public static <T> Iterator<T> list(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Object device : devices) {
			if (type.isInstance(device)) {
				result.add(type.cast(device));
			}
		}
		return result.iterator();
	}
}
