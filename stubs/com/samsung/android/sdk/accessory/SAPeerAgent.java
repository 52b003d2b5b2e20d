/*
 * Stand-in for the Samsung Accessory SDK, which is a device host and is not served. This is the
 * watch end: it asks an agent for a connection, sends bytes to the agent's socket, and keeps what
 * the phone sends for reading.
 */
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
	final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	SASocket socket;

	public void requestServiceConnection(SAAgent agent) {
		agent.onServiceConnectionRequested(this);
	}

	public void send(int channelId, byte[] data) {
		socket.onReceive(channelId, data);
	}

	/**
	 * The next message the phone sent, or null when none comes within timeoutMillis.
	 */
	public byte[] read(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
