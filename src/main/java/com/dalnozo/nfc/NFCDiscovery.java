/*
 * Reports NFC tags to a native discovery object identified by a pointer. start makes this object
 * the static target of onNFCTagReceived, marks discovery active and schedules a one-shot task on a
 * shared executor. After MILLISECONDS_TO_SEARCH that task replays the tags saved while inactive
 * and then calls stop. While active, each incoming tag goes straight to onDeviceFound; otherwise
 * it is saved. stop reports onDiscoveryFinished once per start, guarded by the active flag.
 */
package com.dalnozo.nfc;

import android.content.Context;
import android.nfc.Tag;

import com.dalnozo.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCDiscovery {

	// ---------------------------------------------------------------------------------------------
	// Interface
	public static NFCDiscovery create(Context context) {
		boolean nfcAvailable = NFCManager.isNFCAvailable(context);
		Logger.str("NFCDiscovery::create: NFC available? " + (nfcAvailable ? "YES" : "NO"));
		// Returns null when the device lacks the NFC feature, so callers must check before use.
		return nfcAvailable ? new NFCDiscovery(context) : null;
	}

	public boolean start(long nPtr) {
		Logger.str("NFC discovery start");
		m_nNativeDiscovery = nPtr;
		m_bDiscoveryActive = true;
		
		// Later tags arrive through the static onNFCTagReceived, which routes only to the most
		// recently started object.
		instance = this;

		// A repeated start replaces the pending timeout rather than adding a second one.
		cancelTimeoutTask();
		m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
			@Override
			public void run() {
				// notify NFC remote object
				for (Map.Entry<String, String> entry: m_FoundDeviceMap.entrySet()) {
					Logger.str("Device found: " + entry.getKey());
					onDeviceFound(m_nNativeDiscovery, entry.getKey(), entry.getValue());
				}
				// Cleared after replay so the same saved tag is not reported again on a later
				// start.
				m_FoundDeviceMap.clear();
				
				stop();
			}
		}, MILLISECONDS_TO_SEARCH, TimeUnit.MILLISECONDS);

		return true;
	}

	// Synchronized, so an explicit stop and the timeout task's stop cannot both pass the check.
	public synchronized void stop() {
		Logger.str("NFC discovery finish");
		// The instance stays attached, so tags seen while stopped are kept for the next start.
		if (m_bDiscoveryActive) {
			m_bDiscoveryActive = false;

			cancelTimeoutTask();

			onDiscoveryFinished(m_nNativeDiscovery);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Internals
	public NFCDiscovery(Context context) {
		Logger.str("NFCDiscovery");
		mContext = context;
		m_FoundDeviceMap = new HashMap<>();
		m_FoundDeviceMap.clear();
	}

	/**
	 * One thread is shared by every instance, so timeouts from different objects run one after
	 * another.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private synchronized void cancelTimeoutTask() {
		if (m_discoveryTimeoutTaskFuture != null) {
			m_discoveryTimeoutTaskFuture.cancel(false);
			m_discoveryTimeoutTaskFuture = null;
			// Drops the cancelled task from the executor queue.
			executor.purge();
		}
	}

	// Event processing
	private void processNFCTag(final Tag nfcTag) {
		Logger.str("NFCDiscovery::processNFCTag()");
		
		if(nfcTag == null) {
			Logger.str("ERROR = null tag");
			return;
		}
		
		// The ID is always 8 bytes, so the address is "NFC:" followed by the hex form of those 8
		// bytes.
		byte[] idm = NFCManager.FormTagID(nfcTag);
		nfcTag.getTechList();

		String deviceName = "NFC";
		String deviceAddress = deviceName + ":" + Logger.bytesToHexNoSpaces(idm);

		Logger.str("NFC Device found: name = " + deviceName + "; Address = " + deviceAddress);
		if (m_bDiscoveryActive) {
			Logger.str("Notify device");
			// notify NFC remote object
			onDeviceFound(m_nNativeDiscovery, deviceName, deviceAddress);
		} else {
			Logger.str("Save device");
			// The key is always "NFC", so a later tag replaces an earlier one and only the last is
			// replayed.
			m_FoundDeviceMap.put(deviceName, deviceAddress);
		}
	}

	Context mContext = null;

	private long m_nNativeDiscovery = 0;
	boolean m_bDiscoveryActive = false;

	public static final int MILLISECONDS_TO_SEARCH = 250;
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	HashMap<String, String> m_FoundDeviceMap = null;
	/**
	 * Does nothing before the first start.
	 */
	public static void onNFCTagReceived(Tag tag) {
		NFCDiscovery current = instance;
		if (current != null) {
			current.processNFCTag(tag);
		}
	}	
	
	private static NFCDiscovery instance = null;
	
	public native static void onDeviceFound(long nPtr, String name, String address);
	public native static void onDiscoveryFinished(long nPtr);
}
