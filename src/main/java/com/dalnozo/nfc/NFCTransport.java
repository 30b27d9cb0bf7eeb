/*
 * Links a native listener to one NFC tag chosen by address. connect stores the target and makes
 * this object the static receiver of tags. A tag whose "NFC:" address matches the target triggers
 * onConnected. write sends a command through the NfcF or NfcA wrapper, and the reply reaches
 * onRead 10 ms later on a shared three-thread executor. disconnect detaches the object and reports
 * onDisconnected after the same delay. That callback clears the tag and the target. Each native
 * callback is skipped while the listener pointer is 0.
 */
package com.dalnozo.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCTransport {

	/**
	 * Null when the device has no NFC feature.
	 */
	public static NFCTransport create(Context context) {
		return NFCManager.isNFCAvailable(context) ? new NFCTransport(context) : null;
	}

	public void setListener(long nPtr) {
		m_nListenerPtr = nPtr;
	}

	public void connect(String targetAddr) {
		Logger.str("NFC connect");
		// A disconnect still waiting in its delay is reported now, before the new target is set.
		if (m_disconnectTimeoutTaskFuture != null && m_disconnectTimeoutTaskFuture.cancel(false))
			onDisconnected();
		// No tag is contacted here; the connection is reported only when a tag with this exact
		// address arrives.
		m_bTransportActive = true;
		m_strTargetAddress = targetAddr;

		instance = this;
	}

	public void disconnect() {
		m_bTransportActive = false;

		// Cleared first so that no new tag reaches this instance while the delayed disconnect is
		// pending; a newer transport that has connected since keeps the reference.
		if (instance == this)
			instance = null;
		
		cancelTimerTask(m_disconnectTimeoutTaskFuture);
		// After about 10 ms, onDisconnected clears the tag, target and ID and cancels any reply
		// still waiting.
		m_disconnectTimeoutTaskFuture = executor.schedule(new Runnable() {
			@Override
			public void run() {
				onDisconnected();
			}
		}, SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
	}

	public void write(byte[] data) {
		// Ignored unless connected and a tag has been received since the last disconnect.
		if (m_bTransportActive) {
			if (m_tag != null) {
				SendCmd(data);
			}
		}
	}

	public void SendCmd(byte[] data) {
		String[] techList = m_tag.getTechList();
		byte[] answer = new byte[1];
		answer[0] = 0;
		// For each tech entry, NfcF is checked before NfcA. If a tag lists both, the one later in
		// the list gives the answer. With neither, the answer stays the single zero byte that
		// onRead treats as failure.
		for (String tech : techList) {

			// Check technology and send commands
			if (tech.contains("NfcF")) {
				answer = (new NfcFTag(m_tag)).Transceive(data);
			}

			if (tech.contains("NfcA")) {
				answer = new NfcATag(m_tag).Transceive(data);
			}
		}

		// Check and send result

		Logger.str("NFC answer = " + Logger.bytesToHex(answer));
		// A new command before the previous reply has been delivered drops that earlier reply.
		cancelTimerTask(m_notifyDataTimerTaskFuture);
		m_notifyDataTimerTaskFuture =
				executor.schedule(new NotifyDataTimerTask(answer), SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
	}

	/*
	 * Timer task that notifies the native listener
	 * about an 'onRead' event
	 * @data - actual data to pass
	 */
	public class NotifyDataTimerTask implements Runnable {
		/**
		 * The reply bytes handed to onRead when the task runs.
		 */
		public byte[] data;

		protected NotifyDataTimerTask(byte[] data_) {
			data = data_;
		}

		@Override
		public void run() {
			onRead(data);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Internals

	// delay before events are delivered on the executor
	public static final int SMALL_WAITING_TIME = 10;
	/**
	 * Three threads, so replies and disconnect callbacks may run at the same time as each other
	 * and as the calling thread.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);

	private NFCTransport(Context context) {
		m_bTransportActive = false;
	}

	/**
	 * Does the same work as processNFCTag, but for broadcasts whose action equals
	 * INTENT_TAG_DISCOVERED.
	 */
	public class NFCEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.str("TransportBroadcast: " + intent.getAction());
			if (NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction())) {
				m_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

				String[] techList = m_tag.getTechList();
				for (String tech : techList) {
					Logger.str("Tech found: " + tech);
				}

				m_IDm = NFCManager.FormTagID(m_tag);
				String deviceAddress = "NFC:" + Logger.bytesToHexNoSpaces(m_IDm);

				Logger.str("m_bTransportActive = " + m_bTransportActive);
				if (m_bTransportActive) {
					// compareTo returns 0 only for an exact string match with the address given to
					// connect.
					if (deviceAddress.compareTo(m_strTargetAddress) == 0) {
						onConnected();
					}
				}
			}
		}
	}

	// Event processing
	private void processNFCTag(final Tag nfcTag) {
		Logger.str("NFCTransport::processNFCTag()");
		// The tag is kept even when its address does not match the target, and write uses whatever
		// tag is stored.
		m_tag = nfcTag;

		String[] techList = m_tag.getTechList();
		for (String tech : techList) {
			Logger.str("Tech found: " + tech);
		}

		m_IDm = NFCManager.FormTagID(m_tag);
		String deviceAddress = "NFC:" + Logger.bytesToHexNoSpaces(m_IDm);

		Logger.str("m_bTransportActive = " + m_bTransportActive);
		if (m_bTransportActive) {
			if (deviceAddress.compareTo(m_strTargetAddress) == 0) {
				onConnected();
			}
		}
	}

	private long m_nListenerPtr = 0;
	private boolean m_bTransportActive = false;

	private Tag m_tag = null;
	private byte[] m_IDm;

	private String m_strTargetAddress = null;
	private ScheduledFuture m_notifyDataTimerTaskFuture = null;
	private ScheduledFuture m_disconnectTimeoutTaskFuture = null;

	private void onConnected() {
		Logger.str("NFC onConnected: listener = " + m_nListenerPtr);
		if (m_nListenerPtr != 0 && m_bTransportActive) {
			onConnected(m_nListenerPtr);
		}
	}

	/**
	 * Runs either from the delayed task or directly from connect when a pending disconnect was
	 * cancelled.
	 */
	private void onDisconnected() {
		Logger.str("NFC onDisconnected: listener = " + m_nListenerPtr);

		cancelTimerTask(m_notifyDataTimerTaskFuture);
		cancelTimerTask(m_disconnectTimeoutTaskFuture);

		m_tag = null;
		m_strTargetAddress = null;
		m_IDm = null;

		if (m_nListenerPtr != 0) {
			onDisconnected(m_nListenerPtr);
		}
	}

	private synchronized void cancelTimerTask(ScheduledFuture future) {
		if (future != null) {
			future.cancel(false);
			// The field is cleared by identity, so only the future that was passed in is
			// forgotten.
			if (future == m_disconnectTimeoutTaskFuture) {
				m_disconnectTimeoutTaskFuture = null;
			} else if (future == m_notifyDataTimerTaskFuture) {
				m_notifyDataTimerTaskFuture = null;
			}
			executor.purge();
		}
	}

	private void onRead(byte[] data) {
		
		ByteBuffer buf;
		// A single zero byte is the failure marker from Transceive.
		if(data.length == 1 && data[0] == 0) {
			Logger.str("error package");
			buf = ByteBuffer.allocate(1);
			buf.put((byte)0);
		}
		else {
			buf = ByteBuffer.allocate(data.length);
			System.arraycopy(data, 0, buf.array(), 0, data.length);
		}

		Logger.str("NFCTransport::OnRead() size = " + buf.array().length + ", bytes = " + Logger.bytesToHex(buf.array()));
		// A reply arriving after disconnect has cleared the active flag is logged but not
		// reported.
		if (m_nListenerPtr != 0 && m_bTransportActive) {
			onRead(m_nListenerPtr, buf.array(), buf.array().length);
		}
	}

	/**
	 * Does nothing before connect or after disconnect.
	 */
	public static void onNFCTagReceived(Tag tag) {
		NFCTransport current = instance;
		if (current != null) {
			current.processNFCTag(tag);
		}
	}

	private static NFCTransport instance = null;
	public native static void onConnected(long nPtr);
	public native static void onDisconnected(long nPtr);
	public native static void onRead(long nPtr, byte[] data, int size);

}
