/*
 * Stand-in for the Samsung Accessory SDK, which is a device host and is not served: only the
 * members the app calls, so that its accessory service runs here.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	private static final long serialVersionUID = 1L;

	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
