/*
 * Detects devices that form a Bluetooth link but never open a server connection. Each
 * ACL_CONNECTED broadcast starts a timer for that address on the main looper. OnIncomingConnection
 * cancels the timer when the server receives that address, and an expired timer calls
 * BtMan.RestartServer. Pending timers live in m_waiting, guarded by its own lock. terminate
 * unregisters the receiver and cancels every timer.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.dalnozo.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches devices that connect to the phone at link level but never reach the server; when one
 * does not arrive within the timeout, the server's Bluetooth is restarted.
 */
class BtServerErrorMonitor extends BroadcastReceiver {
	static final long CONNECTION_TIMEOUT_MILLIS = 10000;

	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	/**
	 * Maps an address to its pending timeout and holds at most one timer per address.
	 */
	private final Map<String, Runnable> m_waiting = new HashMap<String, Runnable>();

	BtServerErrorMonitor(Context context) {
		m_context = context;
		if (m_context != null) {
			// With a null context nothing is registered, and terminate skips unregistering as
			// well.
			m_context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device == null) {
			return;
		}
		final String address = device.getAddress();
		Runnable timeout = new Runnable() {
			@Override
			public void run() {
				synchronized (m_waiting) {
					m_waiting.remove(address);
				}
				Logger.str("BtServerErrorMonitor: " + address + " never reached the server, restarting");
				BtMan.RestartServer();
			}
		};
		// A repeated link from the same address replaces its timer, so the 10 s window restarts
		// from the latest link instead of firing twice.
		synchronized (m_waiting) {
			Runnable old = m_waiting.put(address, timeout);
			if (old != null) {
				m_handler.removeCallbacks(old);
			}
		}
		m_handler.postDelayed(timeout, CONNECTION_TIMEOUT_MILLIS);
	}

	/**
	 * Called when the server receives a connection from this address; the timer is cancelled so no
	 * restart follows.
	 */
	void OnIncomingConnection(String address) {
		Runnable timeout;
		synchronized (m_waiting) {
			timeout = m_waiting.remove(address);
		}
		if (timeout != null) {
			m_handler.removeCallbacks(timeout);
		}
	}

	/**
	 * Cancels each pending timeout before clearing the map, so no restart fires after termination.
	 */
	void terminate() {
		if (m_context != null) {
			m_context.unregisterReceiver(this);
		}
		synchronized (m_waiting) {
			for (Runnable timeout : m_waiting.values()) {
				m_handler.removeCallbacks(timeout);
			}
			m_waiting.clear();
		}
	}
}
