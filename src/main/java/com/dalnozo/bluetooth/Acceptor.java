/*
 * Base thread for RFCOMM listening. init opens a server socket through the subclass's listen
 * method. run then accepts connections in a loop and offers each one to BtServer.OnConnection,
 * closing any it refuses. terminate stops the loop from another thread by closing the socket,
 * which makes the blocked accept throw. On leaving the loop the thread closes its socket and calls
 * notifyTerminate on its server.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.dalnozo.logger.Logger;

import java.io.IOException;

/**
 * A thread that accepts RFCOMM sockets and hands each to the server.
 */
abstract class Acceptor extends Thread {
	protected final BtServer m_server;
	private volatile BluetoothServerSocket m_serverSocket = null;
	private volatile boolean m_bTerminated = false;

	Acceptor(BtServer server, String threadName) {
		super(threadName);
		m_server = server;
	}

	protected abstract BluetoothServerSocket listen(BluetoothAdapter adapter) throws Exception;

	abstract int getPort();

	/**
	 * Must run before start. With no adapter, or when listen throws, m_serverSocket stays null and
	 * run ends at once.
	 */
	void init() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (adapter != null) {
				m_serverSocket = listen(adapter);
			}
		} catch (Exception e) {
			Logger.err(getName() + ": listen failed", e);
		}
	}

	@Override
	public void run() {
		while (!m_bTerminated && m_serverSocket != null) {
			BluetoothSocket socket;
			try {
				socket = m_serverSocket.accept();
			} catch (IOException e) {
				// An accept failure after terminate is the expected result of closing the socket,
				// so only unexpected failures are logged and reported.
				if (!m_bTerminated) {
					Logger.err(getName() + ": accept failed", e);
					BtServer.OnConnectionError();
				}
				break;
			}
			String address = socket.getRemoteDevice().getAddress();
			Logger.str(getName() + ": accepted " + address);
			// A false return means the server did not take the socket, so it is closed here.
			if (!BtServer.OnConnection(socket, BtRCTransport.RFCOMM_UUID.toString(), address)) {
				try {
					socket.close();
				} catch (IOException e) {
					Logger.err(getName() + ": close of a refused socket failed", e);
				}
			}
		}
		closeServerSocket();
		m_server.notifyTerminate(this);
	}

	void terminate() {
		m_bTerminated = true;
		closeServerSocket();
	}

	/**
	 * The field is swapped to null first, so terminate and the end of run can both call this and
	 * later calls find nothing to close.
	 */
	private void closeServerSocket() {
		BluetoothServerSocket serverSocket = m_serverSocket;
		m_serverSocket = null;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Logger.err(getName() + ": close failed", e);
			}
		}
	}
}
