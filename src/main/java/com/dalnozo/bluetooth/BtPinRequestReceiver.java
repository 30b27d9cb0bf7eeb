/*
 * Answers Bluetooth pairing requests without user input. A PIN request gets DEFAULT_PIN, and a
 * passkey confirmation or consent request gets a positive confirmation. Other variants are only
 * logged. create registers a new instance for ACTION_PAIRING_REQUEST on the given context.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnozo.logger.Logger;

/**
 * Answers pairing requests: a PIN request with the default PIN, a consent or passkey confirmation
 * request with a confirmation.
 */
public class BtPinRequestReceiver extends BroadcastReceiver {
	private static final String DEFAULT_PIN = "0000";
	/**
	 * BluetoothDevice.PAIRING_VARIANT_CONSENT, hidden in the SDK.
	 */
	private static final int PAIRING_VARIANT_CONSENT = 3;

	public static void create(Context context) {
		context.registerReceiver(new BtPinRequestReceiver(), new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// BluetoothDevice.ERROR is the fallback when the extra is missing, so such an intent
		// matches no branch below.
		int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
		Logger.str("BtPinRequestReceiver::onReceive: variant = " + variant);
		if (device == null) {
			return;
		}
		try {
			if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
				device.setPin(DEFAULT_PIN.getBytes());
			} else if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION || variant == PAIRING_VARIANT_CONSENT) {
				device.setPairingConfirmation(true);
			}
		} catch (SecurityException e) {
			Logger.err("BtPinRequestReceiver: pairing answer refused", e);
		}
	}
}
