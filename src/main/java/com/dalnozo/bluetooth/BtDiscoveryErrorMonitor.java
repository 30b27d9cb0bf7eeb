package com.dalnozo.bluetooth;

import android.os.SystemClock;

import com.dalnozo.logger.Logger;

/**
 * A discovery that finishes almost at once after its start has failed; after a few such in a row
 * Bluetooth is reset.
 */
class BtDiscoveryErrorMonitor {
	static final long MIN_DISCOVERY_MILLIS = 1000;
	static final int MAX_FAILED_DISCOVERIES = 3;

	/**
	 * Counted across discoveries, as each one has its own monitor.
	 */
	private static int m_nFailedInRow = 0;
	private long m_startTime = 0;

	void onDiscoveryStart() {
		m_startTime = SystemClock.elapsedRealtime();
	}

	/**
	 * A finish without a recorded start is ignored. Example: three discoveries in a row that each
	 * end within 999 ms reset Bluetooth and set the count back to 0. Any discovery lasting 1000 ms
	 * or longer clears the count.
	 */
	void onDiscoveryFinished() {
		if (m_startTime == 0) {
			return;
		}
		long duration = SystemClock.elapsedRealtime() - m_startTime;
		// Cleared so that a second finish for the same start is not counted again.
		m_startTime = 0;
		if (duration >= MIN_DISCOVERY_MILLIS) {
			m_nFailedInRow = 0;
			return;
		}
		m_nFailedInRow++;
		Logger.str("BtDiscoveryErrorMonitor: discovery ended after " + duration + " ms, failed in a row: " + m_nFailedInRow);
		if (m_nFailedInRow >= MAX_FAILED_DISCOVERIES) {
			m_nFailedInRow = 0;
			BtMan.ResetBluetooth();
		}
	}
}
