/*
 * Carries one input file as a filename, a MIME type and a raw byte buffer, exposed both as public
 * fields and through plain getters and setters.
 */
package com.norsania.mi.data;

public class InputDataWrapper {
	
	public String filename;
	public String mimeType;
	public byte[] buffer;

	public String getFilename() {
		return filename;
	}
	public String getMimeType() {
		return mimeType;
	}
	public byte[] getBuffer() {
		return buffer;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Stores the buffer reference itself, so later changes to the caller's array show through
	 * here.
	 */
	public InputDataWrapper(String filename, String mimeType, byte[] buffer) {
		this.filename = filename;
		this.mimeType = mimeType;
		this.buffer = buffer;
	}
}
