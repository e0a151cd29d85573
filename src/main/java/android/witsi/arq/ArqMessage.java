/*
 * Carries one unrequested frame to listeners and keeps the given array as is, never a copy: type
 * 0x12 with id 0x05 gives code 0x1205.
 */
package android.witsi.arq;

/**
 * A frame handed to a listener: code is type * 256 + id, and frame holds type, id, the BCD
 * length and the data.
 */
public class ArqMessage {

	private final int mCode;
	private final byte[] mFrame;

	public ArqMessage(int code, byte[] frame) {
		mCode = code;
		mFrame = frame;
	}

	public int getCode() {
		return mCode;
	}

	public byte[] getFrame() {
		return mFrame;
	}
}
