/*
 * One slot: a new setTypeAndId replaces the pair, and a new putArrayBytes replaces the answer.
 */
package android.witsi.arq;

/**
 * The type and id of the request that waits for its answer, and that answer once it arrives.
 * ArqService uses it under synchronized (notice).
 */
public class RecvNotice {

	/**
	 * -1 means unset, because setTypeAndId stores only values from 0 to 255.
	 */
	private int mType = -1;
	private int mId = -1;
	private boolean mRecvFlag = false;
	private byte[] mFrame = new byte[0];

	public void setTypeAndId(byte type, byte id)
	{
		mType = type & 0xff;
		mId = id & 0xff;
	}

	/** No frame matches until the next setTypeAndId. It locks the notice itself. */
	public synchronized void clearTypeAndId()
	{
		mType = -1;
		mId = -1;
	}

	public int getType()
	{
		return mType;
	}

	public int getId()
	{
		return mId;
	}

	public void setRecvFlag(boolean flag)
	{
		mRecvFlag = flag;
	}

	public boolean getRecvFlag()
	{
		return mRecvFlag;
	}

	public void putArrayBytes(byte[] frame)
	{
		// The clone keeps later writes to the caller's array out of the stored answer.
		mFrame = frame.clone();
	}

	/** Copies the answer frame into the start of dst. */
	public void readArrayBytes(byte[] dst)
	{
		// dst must hold at least the answer's length. Before any answer arrives, the empty array
		// copies nothing.
		System.arraycopy(mFrame, 0, dst, 0, mFrame.length);
	}
}
