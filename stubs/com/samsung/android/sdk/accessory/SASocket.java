/*
 * Stand-in for the Samsung Accessory SDK, which is a device host and is not served: only the
 * members the app calls. What the phone sends is handed to the connected peer.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
	SAPeerAgent peer;

	protected SASocket(String name) {
	}

	public void send(int channelId, byte[] data) throws IOException {
		if (peer == null) {
			throw new IOException("Not connected.");
		}
		peer.received.add(data);
	}

	public abstract void onError(int channelId, String errorString, int error);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int errorCode);
}
