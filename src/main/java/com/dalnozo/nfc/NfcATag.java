/*
 * Wraps a tag as NFC-A and makes a single connect, transceive and close exchange. On failure it
 * returns the one-byte {0x00} marker.
 */
package com.dalnozo.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.dalnozo.logger.Logger;

import java.io.IOException;

public class NfcATag implements INFCTag {

	Tag m_tag = null;

	NfcATag(Tag tag) {
		m_tag = tag;
	}

	@Override
	public byte[] Transceive(byte[] data) {
		NfcA nfcaTech = NfcA.get(m_tag);
		byte[] tag = {0x0};
		try {
			// Closing first makes connect start from a closed link even if an earlier exchange
			// left it open.
			nfcaTech.close();
			nfcaTech.connect();
			if (nfcaTech.isConnected()) {
				Logger.str("transceive");
				tag = nfcaTech.transceive(data);
				nfcaTech.close();
			} else {
				Logger.str("connect fail");
			}
		} catch (IOException e) {
			Logger.str("Error");
			Logger.str("Reason = " + e.getMessage());
		}
		// Still {0x00} when connect did not succeed or an IOException occurred.
		return tag;
	}
}
