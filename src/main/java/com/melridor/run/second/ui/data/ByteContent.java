package com.melridor.run.second.ui.data;

import java.nio.charset.StandardCharsets;

/**
 * A notification queued for a watch: the source code sent as status and the text as UTF-8 bytes.
 */
public class ByteContent {

	private int status;
	/**
	 * Empty until setText, so getLength() is 0.
	 */
	private byte[] data = new byte[0];

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setText(String text) {
		// The length counts bytes, not characters: "ü" is 2 bytes.
		data = text.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}
}
