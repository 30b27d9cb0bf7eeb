/*
 * Wraps a tag as NFC-F and exchanges one command. It retries connect and transceive up to
 * TRANSCEIVE_ATTEMPTS_LIMIT times, then returns the one-byte {0x00} failure marker.
 */
package com.dalnozo.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.dalnozo.logger.Logger;

import java.io.IOException;

public class NfcFTag implements INFCTag {

	private static int TRANSCEIVE_ATTEMPTS_LIMIT = 5;
	
	Tag m_tag = null;

	NfcFTag(Tag tag) {
		m_tag = tag;
	}

	@Override
	public byte[] Transceive(byte[] data) {
		NfcF nfcfTech = NfcF.get(m_tag);
		boolean fail = false;
		int attempts = 0;
		// A failed connect and an IOException both count as one attempt. With the limit of 5, the
		// fifth failure ends the loop.
		while (!fail) {
			try {
				// Closing first makes each attempt start from a closed link.
				nfcfTech.close();
				nfcfTech.connect();
				if (nfcfTech.isConnected()) {
					Logger.str("transceive");
					// A successful exchange closes the link and returns at once, ending the retries.
					byte[] answer = nfcfTech.transceive(data);
					nfcfTech.close();
					return answer;
				}
				Logger.str("transceive fail");
			} catch (IOException e) {
				Logger.str("Error");
				Logger.str("Reason = " + e.getMessage());
			}
			
			attempts++;
			if (attempts >= TRANSCEIVE_ATTEMPTS_LIMIT)
			{
				Logger.str("connect fail");
				fail = true;
			}
		}
		
		return new byte[] { 0x0 };
	}

}
