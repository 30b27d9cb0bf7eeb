/*
 * Drives the Android Bluetooth adapter for the app by turning it on or off on request. It also
 * keeps a most-recent-first list of three ports in shared preferences and reports adapter changes
 * to registered listeners and to native code. Enable and disable requests go through a serial
 * queue: each operation runs on a one-thread executor, and a ten-second protection timer reports a
 * timeout if nothing else ends it. An operation ends when the adapter broadcast reports its
 * expected state, when it finishes at once, or when that timer fires. init must run first, because
 * it sets the context, loads the ports, creates the queue and registers the broadcast receiver
 * that the other methods rely on. The receiver tells changes made by queued operations apart from
 * outside changes; outside changes update the user-enabled flag and go to native code.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dalnozo.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BtMan {

	/**
	 * Marks an empty port slot, and is the default when a preference key is absent.
	 */
	static final int NO_PORT = -1;
	/**
	 * Preference keys for the three port slots; slot 0 holds the most recent port.
	 */
	static final String PROP_BT_CHANNEL_0 = "BTChannel";
	static final String PROP_BT_CHANNEL_1 = "BTChannel_1";
	static final String PROP_BT_CHANNEL_2 = "BTChannel_2";

	/**
	 * Only the presence of entries matters, through isAnyActivity; the set keeps one entry for an
	 * object registered twice.
	 */
	private static volatile HashSet<Object> m_activities = new HashSet<Object>();
	private static Context m_context;
	/**
	 * Changed only by suspend and resume, and only when their changeAppState argument is true.
	 */
	public static volatile boolean m_bInBackground = false;

	/**
	 * When true, non-forced turn-off requests return without doing anything. It is set from the
	 * adapter at init, by outside state changes, and when a turn-off finds an external profile in
	 * use.
	 */
	private static volatile boolean m_bBluetoothUserEnabled;

	private static BluetoothAdapterStateListener m_bluetoothAdapterStateListener = null;

	private static BluetoothEventsQueue m_BluetoothEventsQueue = null;

	/**
	 * Guarded by its own monitor. TurnBluetooth adds a listener at most once, and
	 * unregisterListener removes it.
	 */
	private static final ArrayList<Listener> mListeners = new ArrayList<Listener>();

	/**
	 * In-memory copies of the three preference slots, filled by loadPrefs during init.
	 */
	private static int port0 = NO_PORT;
	private static int port1 = NO_PORT;
	private static int port2 = NO_PORT;
	
	/**
	 * These four fields are created on the first API-level-26 TURN_ON delay in SendEvent and
	 * reused afterwards.
	 */
	private static BluetoothAdapter mBtManBluetoothAdapter = null;
	private static Timer mBtManStopDiscoveryTimer = null;
	private static BLEDiscoveryCallback mBtManDiscoveryCallback = null;
	private static DiscoveryTimerTask mStopBLEDiscoveryTimerTask = null;
	/**
	 * Length of the LE scan that runs before a delayed TURN_ON is delivered.
	 */
	private static final int BT_ON_DISCOVERY_LENGTH_MILLISECS = 1000;

    /**
     * Every callback defaults to doing nothing, so subclasses override only what they need.
     * doSendEvent calls them off the caller's thread.
     */
    public static abstract class Listener {
        public void onBluetoothTurnedOn() {}
        public void onBluetoothTurnedOff() {}
        public void onError() {}
        public void onTimeout() {}
    }

    public static void unregisterListener(final Listener listener) {
        synchronized(mListeners) {
            mListeners.remove(listener);
        }
    }

	/**
	 * Needs m_context to be set already, so only init calls it.
	 */
	private static void loadPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		port0 = prefs.getInt(PROP_BT_CHANNEL_0, NO_PORT);
		port1 = prefs.getInt(PROP_BT_CHANNEL_1, NO_PORT);
		port2 = prefs.getInt(PROP_BT_CHANNEL_2, NO_PORT);
	}

	/**
	 * commit writes synchronously and returns only after the values are stored.
	 */
	private static void savePrefs() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_context).edit();
		editor.putInt(PROP_BT_CHANNEL_0, port0);
		editor.putInt(PROP_BT_CHANNEL_1, port1);
		editor.putInt(PROP_BT_CHANNEL_2, port2);
		editor.commit();
	}

	/**
	 * Get a list of ports to use starting from most recent one.
	 * @return A list of ports
	 */
	public static int[] getPorts() {
		// Builds a fresh array on each call, so changes the caller makes never reach the stored
		// slots.
		int[] res = new int[3];
		res[0] = port0;
		res[1] = port1;
		res[2] = port2;
		return res;
	}

	/**
	 * Add a new port.
	 * Pushes the current list of ports, and inserts the new one as the top one.
	 * The list of ports is saved in preferences.
	 * Nothing changes if the top port is already the same. The last port is cleared
	 * if it duplicates one of the two others.
	 * @param newPort The new port.
	 */
	public static void pushPort(int newPort) {
		if (port0 == newPort) {
			return;
		}
		Logger.str("BtMan.pushPort: new value: " + newPort);
		int oldPort1 = port1;
		port2 = oldPort1;
		port1 = port0;
		port0 = newPort;
		// Clears slot 2 when the shifted value repeats another slot. Pushing 7 onto (5,7,9) gives
		// port2=7, port1=5, port0=7; oldPort1 equals port0, so the result is (7,5,NO_PORT).
		// Pushing 3 onto (5,7,9) gives (3,5,7) unchanged by this check.
		if ((oldPort1 == port1) || (oldPort1 == port0)) {
			port2 = NO_PORT;
		}
		savePrefs();
	}

	/**
	 * A null argument is ignored here and in unregisterBtActivity.
	 */
	public static void registerBtActivity(Object activity) {
		if (activity != null) {
			m_activities.add(activity);
		}
	}

	public static void unregisterBtActivity(Object activity) {
		if (activity != null) {
			m_activities.remove(activity);
		}
	}

	/**
	 * Implemented in native code. The broadcast receiver passes true when the adapter reached
	 * STATE_ON through a change not caused by a queued operation.
	 */
	native static void onOutsideBluetoothChange(boolean isBluetoothEnabled);

	public static void init(Context context) {
		m_context = context;
		loadPrefs();

		BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		m_bBluetoothUserEnabled = false;
		// Any exception while reading the adapter leaves the user-enabled flag false.
		try{
			m_bBluetoothUserEnabled = (localBluetoothAdapter != null) && localBluetoothAdapter.isEnabled();
		}
		catch (Exception e) {
			Logger.str("BtMan::init: BT adapter is unavailable");
		}
		Logger.str("BtMan::init: BT was " + (m_bBluetoothUserEnabled ? "enabled" : "disabled"));


		BtPinRequestReceiver.create(context);

		// The queue must exist before the receiver is registered, because onReceive reads
		// m_BluetoothEventsQueue straight away.
		m_BluetoothEventsQueue = new BluetoothEventsQueue();
		m_bluetoothAdapterStateListener = new BluetoothAdapterStateListener();
		m_context.registerReceiver(m_bluetoothAdapterStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	public static void stop(){
		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, such as on a second stop. That case is logged and ignored.
			m_context.unregisterReceiver(m_bluetoothAdapterStateListener);
		}
		catch(IllegalArgumentException e){
			Logger.str("BtMan::stop: failed to unregister listener, ignoring");
		}
	}

	public static boolean isAnyActivity() {
		return !m_activities.isEmpty();
	}

	public static void suspend() {
		suspend(true);
	}

	/**
	 * Only the background flag changes; with false the call just logs.
	 */
	public static void suspend(boolean changeAppState) {
		Logger.str("BtMan::suspend: bChangeAppState = " + changeAppState);
		if(changeAppState){
			m_bInBackground = true;
		}
	}

	public static void resume() {
		resume(true);
	}

	public static void resume(boolean changeAppState) {
		Logger.str("BtMan::resume: bChangeAppState = " + changeAppState);
		if(changeAppState){
			m_bInBackground = false;
		}
	}

	/**
	 * Queues a stop whose IsOutsideChange is true. The OFF broadcast it causes is then handled as
	 * an outside change: the flag is cleared and native code is told, rather than listeners
	 * getting TURN_OFF.
	 */
	public static void RestartServer(){
	    Logger.str("BtMan::RestartServer()");
		m_BluetoothEventsQueue.add(new BluetoothOutsideStopOperation());
	}

	native static boolean keepBluetoothTurnedOn();

	/**
	 * With force set, the turn-off skips the user-enabled, keep-on and external-usage checks. When
	 * the adapter is on, a stop is queued; the turn-on then sees a non-empty queue and queues a
	 * start behind it, so the start runs after the stop completes.
	 */
	public static void ForceResetBluetooth() {
	    Logger.str("BtMan::ForceResetBluetooth()");
		TurnBluetooth(false, true);
		TurnBluetooth(true, true);
	}

	/**
	 * Without force, the turn-off may return early (user-enabled or keep-on), and the turn-on then
	 * finds the adapter enabled with an empty queue and just sends TURN_ON.
	 */
	public static void ResetBluetooth(){
		Logger.str("BtMan::ResetBluetooth()");
		TurnBluetooth(false, false);
		TurnBluetooth(true, false);
	}

	enum Event {
	    TURN_ON, TURN_OFF, ERROR, TIMEOUT
    }

	/**
	 * Only on API level 26, with operations still queued and event TURN_ON, delivery is delayed.
	 * An LE scan starts and DiscoveryTimerTask delivers TURN_ON 1000 ms later. Every other case is
	 * delivered at once.
	 */
	private static void SendEvent(Event event) {
		if((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && !m_BluetoothEventsQueue.isEmpty() && (event == Event.TURN_ON))
		{
			Logger.str("TESTING: Inside BLUETOOTH_TURN_ON_INTENT");
			BluetoothManager mb = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mb != null)
			{
				if (mBtManBluetoothAdapter == null)
				{
					mBtManBluetoothAdapter = mb.getAdapter();
					mBtManDiscoveryCallback = new BLEDiscoveryCallback();
					mBtManStopDiscoveryTimer = new Timer();
				}
				
				Logger.str("TESTING: before start scan");
				// A failed scan start is only logged; the timer below is still set, so TURN_ON is
				// still delivered.
				if (!mBtManBluetoothAdapter.startLeScan(mBtManDiscoveryCallback))
					Logger.err("TESTING: starting le scan failed");
				Logger.str("TESTING: after start scan");
				// A pending task is replaced, so several TURN_ON calls inside the window give one
				// delivery, 1000 ms after the last one.
				if (mStopBLEDiscoveryTimerTask != null)
				{
					Logger.str("TESTING: clear timer");
					mStopBLEDiscoveryTimerTask.cancel();
					mStopBLEDiscoveryTimerTask = null;
					mBtManStopDiscoveryTimer.purge();
				}
				
				Logger.str("TESTING: set timer");
				mStopBLEDiscoveryTimerTask = new DiscoveryTimerTask();
				mBtManStopDiscoveryTimer.schedule(mStopBLEDiscoveryTimerTask, BT_ON_DISCOVERY_LENGTH_MILLISECS);
			}
		}
		else
		{
			doSendEvent(event);
		}
	}

	/**
	 * Runs on the Timer thread: it stops the scan, cancels any discovery, and then delivers the
	 * delayed TURN_ON.
	 */
	private static class DiscoveryTimerTask extends TimerTask
	{
		public void run()
		{
			Logger.str("TESTING: timer !");
			mBtManBluetoothAdapter.stopLeScan(mBtManDiscoveryCallback);
			mBtManBluetoothAdapter.cancelDiscovery();
			Logger.str("TESTING: cancel discovery");
			doSendEvent(Event.TURN_ON);
		}
	}
	
	/**
	 * Scan results are discarded; the callback is needed only to start and stop the LE scan.
	 */
	private static class BLEDiscoveryCallback implements BluetoothAdapter.LeScanCallback
	{
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
		}
	}

	/**
	 * The listener list is copied under its lock, so listeners can register or unregister during
	 * delivery without disturbing the loop. Callbacks run through AsyncTask, off the calling
	 * thread.
	 */
	private static void doSendEvent(final Event event) {
		final ArrayList<Listener> listenersCopy;
		synchronized(mListeners) {
			listenersCopy = new ArrayList<Listener>(mListeners);
		}
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listenersCopy) {
					switch (event) {
					case TURN_ON: listener.onBluetoothTurnedOn(); break;
					case TURN_OFF: listener.onBluetoothTurnedOff(); break;
					case TIMEOUT: listener.onTimeout(); break;
					case ERROR: listener.onError(); break;
					}
				}
			}
		});
	}

	/**
	 * Maps adapter states to codes OFF=1, TURNING_ON=2, ON=3, TURNING_OFF=4. A missing adapter or
	 * an unknown state gives 0. TurnBluetooth treats 3 as on.
	 */
	public static int GetBluetoothAdapterState() {
		BluetoothAdapter adapter =  BluetoothAdapter.getDefaultAdapter();
		if (adapter!= null)
		{
			switch(adapter.getState())
			{
			case BluetoothAdapter.STATE_OFF:
				return 1;
			case BluetoothAdapter.STATE_TURNING_ON:
				return 2;
			case BluetoothAdapter.STATE_ON:
				return 3;
			case BluetoothAdapter.STATE_TURNING_OFF:
				return 4;
			default:
				Logger.str("Unknown btAdapter state " + adapter.getState());
			}
		}
		return 0;
	}

	public static void TurnBluetooth(boolean turn, boolean force) {
	    TurnBluetooth(turn, force, null);
    }

    public static void TurnBluetooth(boolean turn, boolean force, final Listener listener) {
		Logger.str("BtMan::ChangeBluetoothState: turn = " + Boolean.toString(turn) + ", force = " + Boolean.toString(force));
        // The listener is added before any check, so it also receives an ERROR from the early
        // return. It stays registered until unregisterListener.
        if (listener != null) {
            synchronized(mListeners) {
                if (!mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            }
        }
		// When the state cannot be managed, any request, on or off, gets ERROR unless the adapter
		// is already on.
		if(!CanManageBluetoothState() && (GetBluetoothAdapterState() != 3))
		{
			SendEvent(Event.ERROR);
			return;
		}

		BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if(localBluetoothAdapter != null) {

			if(turn) {

				// TURN_ON is sent at once only when the adapter is on and nothing is queued.
				// Otherwise a start waits behind pending operations.
				if(localBluetoothAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty())
				{
					SendEvent(Event.TURN_ON);
				}
				else {
					Logger.str("BtMan: enabling bluetooth");
					m_BluetoothEventsQueue.add(new BluetoothStartOperation());
				}
			}
			else
			{
				// A non-forced turn-off returns silently, without any event.
				if ((m_bBluetoothUserEnabled || keepBluetoothTurnedOn()) && !force)
				{
					if(m_bBluetoothUserEnabled)
						Logger.str("BtMan: Turned on by user, return");
					else
						Logger.str("BtMan: keeping Bluetooth turned on, return");
					return;
				}
				if(!localBluetoothAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty())
				{
					SendEvent(Event.TURN_OFF);
				}
				else
				{
					Logger.str("BtMan: disabling bluetooth");
					// A connected or connecting external profile drops a non-forced turn-off and
					// sets the flag. Later non-forced turn-offs then return at the check above,
					// and no event is sent.
					if (CheckExternalBluetoothUsage() && !force) {
						Logger.str("BtMan: Bluetooth activity registered, set m_bBluetoothUserEnabled to true");
						m_bBluetoothUserEnabled = true;
					} else
						m_BluetoothEventsQueue.add(new BluetoothStopOperation());
				}
			}
		}
	}

	public static void UnpairDevice(String address)
	{
		Logger.str("BtMan::UnpairDevice(" + address + ")");

		// Below KitKat nothing happens; only devices currently bonded are unpaired.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (null != localBluetoothAdapter) {
				Logger.str("Kitkat+, unpairing");
				BluetoothDevice deviceToRemove = localBluetoothAdapter.getRemoteDevice(address);
				if ((null != deviceToRemove) &&
						(BluetoothDevice.BOND_BONDED == deviceToRemove.getBondState())) {
					try {
						Logger.str("Unpairing");
						// removeBond is hidden API, reached via reflection
						Method m = deviceToRemove.getClass().getMethod("removeBond", (Class[]) null);
						m.invoke(deviceToRemove, (Object[]) null);
					} catch (Exception e) {
						Logger.str("BtMan::UnpairDevice: remove bond exception, address = " + address + ": " + e.toString());
					}
				}
			}
		}
	}
	/**
	 * Returns true when any of the five profiles is in a state other than disconnected, which
	 * includes connecting and disconnecting. With no adapter it returns false.
	 */
	static boolean CheckExternalBluetoothUsage() {
		BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean result = false;

		if(localBluetoothAdapter != null) {
			boolean health = false;
			boolean headset = false;
			boolean a2dp = false;
			boolean gatt = false;
			boolean gattServer = false;
			health = (localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) != BluetoothProfile.STATE_DISCONNECTED);
			headset = (localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED);
			a2dp = (localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_DISCONNECTED);
			gatt = (localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT) != BluetoothProfile.STATE_DISCONNECTED);
			gattServer = (localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT_SERVER) != BluetoothProfile.STATE_DISCONNECTED);
			Logger.str("BtMan::CheckExternalBluetoothUsage() : Health = " + health + "; Headset = " + headset + "; A2PD = " + a2dp + "; Gatt = " + gatt + "; GattServer = " + gattServer);

			if (health || headset || a2dp || gatt || gattServer)
				result = true;
		}
		return result;
	}

	/**
	 * Returns false on API level 28 and above when the manufacturer, in any letter case, is
	 * huawei; otherwise true.
	 */
	public static boolean CanManageBluetoothState() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
			"huawei".equals(Build.MANUFACTURER.toLowerCase())) {
			return false;
		}
		return true;
	}

	public static void AttachHealthService() {
	}

	/**
	 * The head of the queue is the running operation and stays queued until onOperationComplete
	 * polls it. So isEmpty is false while an operation is in progress.
	 */
	private static class BluetoothEventsQueue {

		/**
		 * Milliseconds before the protection timer reports TIMEOUT and moves on.
		 */
		private static final int OPERATION_TIMEOUT = 10000;
		/**
		 * Set true when an operation starts running and false when it completes; waiters on
		 * m_OperationIsRunningLock are woken by notifyAll.
		 */
		private boolean m_bOperationIsRunning = false;
		private Timer m_protectionTimer = null;
		private TimerTask m_protectionTimerTask = null;
		private final Object m_protectionTimerTaskLock = new Object();

		private final Object m_OperationIsRunningLock = new Object();
		private Queue<BluetoothOperation> m_Queue = new LinkedList<>();
		/**
		 * A single thread, so operations run one at a time in queue order.
		 */
		private ExecutorService m_BLEOperationsExecutor = Executors.newSingleThreadExecutor();

		public BluetoothEventsQueue(){
		}

		/**
		 * Once both fields are null, later add and proceed calls log and return.
		 */
		synchronized public void shutdownNow(){
			if( m_BLEOperationsExecutor != null){
				m_BLEOperationsExecutor.shutdownNow();
				m_BLEOperationsExecutor = null;
			}
			if(m_Queue != null){
				m_Queue.clear();
				m_Queue = null;
			}
		}

		synchronized public void add(BluetoothOperation oper){
			Logger.str("BluetoothEventsQueue::addBtOperation: " + oper);
			if( m_Queue == null || m_BLEOperationsExecutor == null)
			{
				Logger.str("BluetoothEventsQueue::addBtOperation: add ignored due to queue shutdown");
				return;
			}
			if(oper == null)
				return;
			m_Queue.add(oper);
			// A size of 1 means nothing was running, so the new head starts now. Otherwise it
			// waits for the running operation to complete.
			if(m_Queue.size() == 1)
				proceed();
		}

		synchronized private void proceed(){
			if( m_Queue == null || m_BLEOperationsExecutor == null) {
				Logger.str("BluetoothEventsQueue::proceed: ignore as queue is shutting down");
				return;
			}

			// The head is only peeked; onOperationComplete removes it later.
			final BluetoothOperation bluetoothOperation = m_Queue.peek();
			if (bluetoothOperation != null)
			{
				Logger.str("BluetoothEventsQueue::proceed: submitting BtOperation: " + bluetoothOperation);
				if( m_protectionTimer == null)
				{
					m_protectionTimer = new Timer();
				}

				// Drops any earlier operation's timer task before arming a new one.
				cancelProtectionTimerTask();
				m_protectionTimerTask = new TimerTask() {
					@Override
					public void run() {
						// The queue is locked before the timer lock, in the order onOperationComplete
						// takes them; a task cancelled or replaced meanwhile does nothing.
						synchronized (BluetoothEventsQueue.this) {
							synchronized (m_protectionTimerTaskLock) {
								if (m_protectionTimerTask != this)
									return;
								// Clearing the field first leaves nothing for
								// onOperationComplete's cancel step. TIMEOUT goes to listeners,
								// then the queue advances.
								m_protectionTimerTask = null;
								SendEvent(Event.TIMEOUT);
								m_BluetoothEventsQueue.onOperationComplete();
							}
						}
					}
				};
				m_protectionTimer.schedule(m_protectionTimerTask, OPERATION_TIMEOUT);

				// This method holds the queue monitor, so an operation that completes at once on
				// the executor thread waits in onOperationComplete until proceed returns.
				m_BLEOperationsExecutor.submit(bluetoothOperation);
			}
		}

		/**
		 * Called by an operation that ends at once, by the receiver when the expected state
		 * arrives, or by the protection timer. It takes the queue monitor and then the running
		 * lock; the timer task takes the queue monitor before the timer lock.
		 */
		synchronized public void onOperationComplete() {
			synchronized (m_OperationIsRunningLock) {
				m_bOperationIsRunning = false;
				m_OperationIsRunningLock.notifyAll();
			}
			cancelProtectionTimerTask();
			if( m_Queue != null)
			{
				m_Queue.poll();
				proceed();
			}
		}

		/**
		 * Callers hold the queue monitor. purge removes cancelled tasks from the timer's queue.
		 */
		private void cancelProtectionTimerTask()
		{
			synchronized (m_protectionTimerTaskLock)
			{
				if (m_protectionTimerTask != null)
				{
					m_protectionTimerTask.cancel();
					m_protectionTimerTask = null;
					m_protectionTimer.purge();
				}
			}
		}

		synchronized public boolean isEmpty() {
			return m_Queue.isEmpty();
		}

		synchronized public BluetoothOperation Peek(){
			return m_Queue.peek();
		}

	}

	/**
	 * run marks the queue as running before execute. ExpectedResult names the adapter state whose
	 * broadcast completes the operation.
	 */
	private abstract static class BluetoothOperation implements Runnable {

		public BluetoothOperation() {
		}

		protected abstract void execute();
		public abstract int ExpectedResult();

		/**
		 * The receiver reads this from the queue head to decide whether a broadcast counts as an
		 * outside change.
		 */
		boolean IsOutsideChange(){
			return false;
		}

		@Override
		public void run() {
			synchronized (m_BluetoothEventsQueue.m_OperationIsRunningLock) {
				m_BluetoothEventsQueue.m_bOperationIsRunning = true;
			}
			execute();
		}
	}

	private static class BluetoothStartOperation extends BluetoothOperation {

		public BluetoothStartOperation() {}

		@Override
		public int ExpectedResult() {
			return BluetoothAdapter.STATE_ON;
		}


		@Override
		protected void execute() {
			final BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (localBluetoothAdapter != null) {
				boolean isSuccessful = true;
				// If enable() returns true, the operation waits for the STATE_ON broadcast or the
				// timeout. With no adapter nothing happens, so only the timeout advances the
				// queue.
				if (!localBluetoothAdapter.isEnabled()) {
					isSuccessful = localBluetoothAdapter.enable();
				}
				else
				{
					// Completing first pops this operation. When it was the only one, the queue is
					// empty and SendEvent delivers TURN_ON at once, even on API level 26.
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(Event.TURN_ON);
				}

				if (!isSuccessful) {
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(Event.ERROR);
				}
			}
		}

		@Override
		public String toString(){
			return "BluetoothStartOperation";
		}

	}

	private static class BluetoothStopOperation extends BluetoothOperation {

		public BluetoothStopOperation() {}

		@Override
		public int ExpectedResult() {
			return BluetoothAdapter.STATE_OFF;
		}

		@Override
		protected void execute() {
			final BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (localBluetoothAdapter != null) {
				boolean isSuccessful = true;
				// Mirrors the start operation. If disable() returns true, it waits for the
				// STATE_OFF broadcast or the timeout.
				if (localBluetoothAdapter.isEnabled()) {
					isSuccessful = localBluetoothAdapter.disable();
				}
				else
				{
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(Event.TURN_OFF);
				}

				if (!isSuccessful) {
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(Event.ERROR);
				}
			}
		}

		@Override
		public String toString(){
			return "BluetoothStopOperation";
		}
	}

	/**
	 * Disables like a normal stop, but marks its broadcast as an outside change.
	 */
	private static class BluetoothOutsideStopOperation extends BluetoothStopOperation{

		private BluetoothOutsideStopOperation(){

		}
		@Override
		public String toString(){
			return "BluetoothOutsideStopOperation";
		}

		@Override
		boolean IsOutsideChange() {
			return true;
		}
	}

	private static class BluetoothAdapterStateListener extends BroadcastReceiver
	{
		private BluetoothAdapterStateListener()
		{}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				// Missing extras default to STATE_OFF.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				final int prev_state = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
				Logger.str("BtMan::BluetoothAdapterStateListener received bluetoothAdapter state change: old state = " + prev_state +	"; new state = " + state);

				// Only transitions into ON or OFF are handled. For example, TURNING_ON to ON is
				// handled, while ON to ON or any move into a TURNING state is ignored.
				if(((state == BluetoothAdapter.STATE_ON) && (prev_state != BluetoothAdapter.STATE_ON)) ||
						((state == BluetoothAdapter.STATE_OFF) && (prev_state != BluetoothAdapter.STATE_OFF))
						) {
					boolean outsideChange = false;
					final BluetoothOperation currentOperation = m_BluetoothEventsQueue.Peek();
					if(currentOperation != null) {
						Logger.str("Check mimic: IsOutsideCheck result = " + Boolean.toString(m_BluetoothEventsQueue.Peek().IsOutsideChange()));
						outsideChange = m_BluetoothEventsQueue.Peek().IsOutsideChange();
					}

					// A change is outside when nothing is queued or the head is an outside stop.
					// Only then do the user-enabled flag and native code learn of it.
					if(m_BluetoothEventsQueue.isEmpty() || outsideChange) {
						if (state == BluetoothAdapter.STATE_ON)
							m_bBluetoothUserEnabled = true;
						else if (state == BluetoothAdapter.STATE_OFF)
							m_bBluetoothUserEnabled = false;
						Logger.str("Outside bluetooth change: m_bBluetoothUserEnabled = " + m_bBluetoothUserEnabled);

						onOutsideBluetoothChange(state == BluetoothAdapter.STATE_ON);
					}
					else
					{
						Logger.str("Inside bluetooth change");
						if (state == BluetoothAdapter.STATE_ON)
						{
							SendEvent(Event.TURN_ON);
						}
						else if (state == BluetoothAdapter.STATE_OFF)
						{
							SendEvent(Event.TURN_OFF);
						}
					}

					Logger.str("BtMan::BluetoothAdapterStateListener::onOperationComplete()");
					if(m_BluetoothEventsQueue.Peek() != null)
					{
						// The head completes only on its expected state. A start at the head
						// ignores an OFF broadcast and waits for ON or the timeout.
						if(m_BluetoothEventsQueue.Peek().ExpectedResult() == state)
							m_BluetoothEventsQueue.onOperationComplete();
					}
				}
			}
		}
	}
}
