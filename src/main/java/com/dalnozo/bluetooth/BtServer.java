/*
 * Runs a single server that listens for incoming Bluetooth connections and passes each accepted
 * socket to native code. create builds the instance, which asks BtMan to switch Bluetooth on. Once
 * Bluetooth is on, a single-thread executor starts a NamedAcceptor plus one PortAcceptor per
 * configured port, and the server registers itself for scan-mode broadcasts. Acceptors report
 * connections through OnConnection or OnConnectionError and their own end through notifyTerminate.
 * terminate stops the acceptors, unregisters the receiver, terminates the error monitor and clears
 * the instance.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnozo.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts incoming Bluetooth connections.
 */
public class BtServer extends BroadcastReceiver {

	// Holds a reference to the unique instance
	private static BtServer instance;
	
	// Keeps a reference to the context for handling bluetooth requests
	private final Context m_context;
	
	/**
	 * Guarded by its own monitor; stop replaces the list instead of editing it in place while
	 * iterating.
	 */
	private ArrayList<Acceptor> portAcceptors = new ArrayList<Acceptor>();
	private NamedAcceptor namedAcceptor;

	/**
	 * The last requested discoverability, applied again on each scan-mode change.
	 */
	private boolean m_bDiscoverable = false;
	/**
	 * Keeps the receiver from being registered or unregistered twice.
	 */
	private boolean m_bRegisteredAsReceiver = false;
	
	// Bluetooth connection service using a single thread
	private ExecutorService m_BTExecutor = Executors.newSingleThreadExecutor();
	
	private BtServerErrorMonitor m_errorMonitor = null;

	// Connection Settings
	private static final String NAME = "PWAccessP";
	private final int DISCOVERABLE_DURATION = 300; // 5 min
	
	/**
	 * Handles discoverable changes
	 * @param bDiscoverable whether the device should be discoverable
	 */
	private void doSetDiscoverable(boolean bDiscoverable)
	{
		// Stored before the adapter check, so the wish is kept even when no adapter is present.
		m_bDiscoverable = bDiscoverable;
		
		// Without an adapter there is nothing to do.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) return;
		
		Logger.str("BT scan mode is " + bluetoothAdapter.getScanMode() + ", setDiscoverable(" + bDiscoverable +")");

		// Request discoverability if it is wanted and not already active
		if (m_context != null && bDiscoverable 
				&& bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			Logger.str("BT making discoverable");
			// Only turning discoverability on is ever requested; false just records the wish.
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
			// Required because the activity is started from the application context, not from an
			// activity.
			discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			m_context.getApplicationContext().startActivity(discoverableIntent);
			
		}
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
	     final String action = intent.getAction();
	     // When the scan mode changes, for example at the end of the 300-second window, the stored
	     // wish is applied again, so a true setting asks to become discoverable once more.
	     if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) setDiscoverable(m_bDiscoverable);
	}
	
	// Initialize Bluetooth Server
	private BtServer(Context context) {
		Logger.str("BtServer::BtServer()");
		
		m_context = context;
		m_errorMonitor = new BtServerErrorMonitor(m_context);
		
		// Without a context Bluetooth is never turned on here, so no acceptors start.
		if(m_context != null)
		{
			Logger.str("BtServer:register BtMan receiver");
			final BtServer server = this;
			BtMan.TurnBluetooth(true, false, new BtMan.Listener(){

				@Override
				public void onBluetoothTurnedOn() {
					Logger.str("BtRCServer::BtMan.Listener::onBluetoothTurnedOn()");
					// Initialization runs on the executor instead of in the BtMan callback; the
					// flag keeps the receiver registered only once.
					m_BTExecutor.submit(new Runnable(){

						@Override
						public void run() {
							Logger.str("BtRCServer::BtMan.Listener::onBluetoothTurnedOn() initialize server");
							BtServer.this.initialize();
							if(m_context != null && !m_bRegisteredAsReceiver)
							{
								Logger.str("BtRCServer::register receiver");
								m_bRegisteredAsReceiver = true;
								m_context.registerReceiver(server, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
							}
						}});
					BtMan.unregisterListener(this);
				}

				@Override
				public void onTimeout() {
					Logger.str("BtRCServer::BtMan.Listener::onTimeout()");
					// On timeout or error the server stays without acceptors.
					BtMan.unregisterListener(this);
				}

				@Override
				public void onError() {
					Logger.str("BtRCServer::BtMan.Listener::onError()");
					BtMan.unregisterListener(this);
				}});
		}
	}
	
	// to retrieve the singleton instance
	public static BtServer getInstance() {
		return instance;
	}
	
	public static void create(Context context)
	{
		Logger.str("BtServer.create");
		// Later calls are ignored, even when they pass a different context.
		if (instance == null)
		{
			instance = new BtServer(context);
			BtMan.registerBtActivity(instance);			
		}
	}

	public static void terminate()
	{
		Logger.str("BtServer.terminate");
		if (instance != null)
		{
			BtMan.unregisterBtActivity(instance);
			instance.stop();
			instance.m_errorMonitor.terminate();
		}
		
		// Cleared unconditionally, so a following create builds a fresh server.
		instance = null;
	}

	// init
	public void initialize() {
		Logger.str("BtServer::initialize()");
		
		if(this.namedAcceptor == null)
		{
			this.namedAcceptor = new NamedAcceptor(this, NAME);
			this.namedAcceptor.init();
			this.namedAcceptor.start();
		}
		
		// Ports already served by the named acceptor, and NO_PORT entries, are skipped below.
		int namedPort = this.namedAcceptor.getPort();
		
		// Get Ports
		int[] ports = BtMan.getPorts();

		Logger.str(String.format("named port = %d, config ports = %s", namedPort, Arrays.toString(ports)));

		// Create Acceptors
		synchronized(this.portAcceptors) {
				
			for(int i : ports)
			{
				// NO_PORT marks unused entries, and the named acceptor's port is skipped so it is
				// not served twice. For example, ports {NO_PORT, 3, 5} with named port 3 start one
				// PortAcceptor, on port 5.
				if(i == BtMan.NO_PORT) continue;
				if(i == namedPort) continue;					
	
				Acceptor acceptor = new PortAcceptor(this, i);
				acceptor.init();
				acceptor.start();
	
				this.portAcceptors.add(acceptor);
			}
		}
	}
	
	// Forgets an acceptor that has terminated
	synchronized void notifyTerminate(Acceptor acceptor) {
		Logger.str("BtServer::notifyTerminate()");
		// Compared by identity; an acceptor not held here changes nothing.
		if(this.namedAcceptor == acceptor) this.namedAcceptor = null;
		
		synchronized(this.portAcceptors) {
			if(this.portAcceptors.contains(acceptor)) this.portAcceptors.remove(acceptor);
		}
	}

	// Sets discovery mode
	public static void setDiscoverable(boolean bDiscoverable)
	{
		// Ensure that BT server is running
		if(BtServer.getInstance() != null) BtServer.getInstance().doSetDiscoverable(bDiscoverable);
	}
	
	// stop
	private void stop() {
		Logger.str("BtServer.stop");
		if(this.namedAcceptor != null) {
			this.namedAcceptor.terminate();
			this.namedAcceptor = null;
		}
		
		synchronized(this.portAcceptors) {
			
			// With the new list in place, notifyTerminate calls made while these acceptors
			// terminate remove from the new list, not from the one being iterated.
			ArrayList<Acceptor> acceptors = this.portAcceptors;
			this.portAcceptors = new ArrayList<Acceptor>();
			
			for(Acceptor a : acceptors) a.terminate();
			
			acceptors.clear();
			
			// The receiver is unregistered inside the same lock, after every acceptor has been
			// told to terminate.
			if(m_context != null && m_bRegisteredAsReceiver)
			{
				Logger.str("BtServer:unregister receiver");
				m_bRegisteredAsReceiver = false;
				m_context.unregisterReceiver(this);
			}
		}
	}
	
	// Implemented in native code
	static native boolean onIncomingConnection(BluetoothSocket socket, String sGuid, String sBTAddress);
	static native void onIncomingConnectionError();
	
	public static void OnConnectionError() {
		Logger.str("BtServer::OnConnectionError()");
		onIncomingConnectionError();
	}
	
	// Incoming connection
	public static boolean OnConnection(BluetoothSocket socket, String sGuid, String sBTAddress) {
		Logger.str("BtServer::OnConnection()");
		// The error monitor is given the address first; the native result is then returned to the
		// caller.
		if(BtServer.getInstance() != null && BtServer.getInstance().m_errorMonitor != null) BtServer.getInstance().m_errorMonitor.OnIncomingConnection(sBTAddress);
		return onIncomingConnection(socket, sGuid, sBTAddress);
	}
}
