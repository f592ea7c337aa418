/*
 * Gives the app install one UUID. The constructor reads it from the private "device_id"
 * preferences. On first run it generates a random one and commits it synchronously, so any later
 * instance reads the same value. getDeviceUuid only returns what the constructor parsed.
 */
package com.dalnevio.addons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the device one UUID. It is made on the first call and kept in the app's preferences,
 * so it stays the same for the device from then on.
 */
public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_id";
	protected static final String PREFS_DEVICE_ID = "device_id";

	protected UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
