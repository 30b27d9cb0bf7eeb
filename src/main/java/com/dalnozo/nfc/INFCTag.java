/*
 * Sends one raw command to a tag and returns its reply.
 */
package com.dalnozo.nfc;

public interface INFCTag {

	public byte[] Transceive(byte[] data);
}
