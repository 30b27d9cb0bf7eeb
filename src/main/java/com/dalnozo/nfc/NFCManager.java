/*
 * Checks for the NFC system feature and turns a tag's UID into a fixed 8-byte ID that the
 * discovery and transport code build addresses from.
 */
package com.dalnozo.nfc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.Tag;

import java.util.UUID;

public class NFCManager {
	public static final String INTENT_TAG_DISCOVERED = "com.swissmedmobel.nfc.action.tag_discovered" + UUID.randomUUID();

	public static boolean isNFCAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
	}

	public static byte[] FormTagID(Tag tag) {
		byte[] res = new byte[8];
		byte[] buf = tag.getId();
		// A 7-byte UID gives those 7 bytes plus one trailing zero; a UID longer than 8 bytes gives
		// all zeros.
		if (buf.length <= 8) {
			System.arraycopy(buf, 0, res, 0, buf.length);
		}
		return res;
	}
}
