package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.dalnozo.logger.Logger;

/**
 * Listens under a service record with the serial port UUID and remembers its channel, so that
 * later starts also listen on the channels devices were paired with.
 */
class NamedAcceptor extends Acceptor {
	private final String m_strName;
	/**
	 * Stays NO_PORT until listen learns the channel, and also when reading it fails.
	 */
	private int m_nPort = BtMan.NO_PORT;

	NamedAcceptor(BtServer server, String name) {
		super(server, "NamedAcceptor_" + name);
		m_strName = name;
	}

	@Override
	protected BluetoothServerSocket listen(BluetoothAdapter adapter) throws Exception {
		// Registers a service record under m_strName with RFCOMM_UUID.
		BluetoothServerSocket serverSocket = adapter.listenUsingRfcommWithServiceRecord(m_strName, BtRCTransport.RFCOMM_UUID);
		try {
			// getChannel is hidden API, reached via reflection
			m_nPort = (Integer) serverSocket.getClass().getMethod("getChannel").invoke(serverSocket);
		} catch (Exception e) {
			Logger.err("NamedAcceptor: channel unknown", e);
		}
		// Only a positive channel is passed to BtMan.pushPort.
		if (m_nPort > 0) {
			BtMan.pushPort(m_nPort);
		}
		return serverSocket;
	}

	@Override
	int getPort() {
		return m_nPort;
	}
}
