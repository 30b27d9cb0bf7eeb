package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

/**
 * Listens on a given RFCOMM channel.
 */
class PortAcceptor extends Acceptor {
	private final int m_nPort;

	PortAcceptor(BtServer server, int port) {
		super(server, "PortAcceptor_" + port);
		m_nPort = port;
	}

	/**
	 * Listens on m_nPort without a service record. A failed reflective call throws to init, which
	 * logs it.
	 */
	@Override
	protected BluetoothServerSocket listen(BluetoothAdapter adapter) throws Exception {
		// listenUsingRfcommOn is hidden API, reached via reflection
		return (BluetoothServerSocket) adapter.getClass().getMethod("listenUsingRfcommOn", int.class).invoke(adapter, m_nPort);
	}

	@Override
	int getPort() {
		return m_nPort;
	}
}
