/*
 * Stand-in for the Samsung Accessory SDK, which is a device host and is not served: only the
 * members the app calls, so that its accessory service runs here. Initializing always succeeds.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
