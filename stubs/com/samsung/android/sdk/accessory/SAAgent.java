/*
 * Stand-in for the Samsung Accessory SDK, which is a device host and is not served: only the
 * members the app calls, so that its accessory service runs here. A watch end (SAPeerAgent) asks
 * the agent for a connection; accepting it creates the agent's socket class and reports it through
 * onServiceConnectionResponse with result 0.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
	private final Class<? extends SASocket> socketClass;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

	protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

	protected abstract void onServiceConnectionResponse(SASocket socket, int result);

	/**
	 * Creates the socket, an inner class of the agent or a plain one, and ties it to the peer.
	 */
	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		SASocket socket;
		try {
			Constructor<?> constructor = socketClass.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			socket = (SASocket) (constructor.getParameterTypes().length == 1
					? constructor.newInstance(this) : constructor.newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't create " + socketClass.getName(), e);
		}
		socket.peer = peerAgent;
		peerAgent.socket = socket;
		onServiceConnectionResponse(socket, 0);
	}
}
