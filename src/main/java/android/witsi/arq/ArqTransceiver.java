/*
 * Gathers a request's parameters in the inherited byte stream and keeps a fixed array that
 * subclasses fill as the outgoing package and that the reply accessors read. The accessors read
 * that array as type, id, a two-byte BCD length, two respond bytes at offset 4 and data from
 * offset 6. They give only defaults until the received flag is set. Each instance also carries its
 * own wait time, 3000 ms unless changed.
 */
package android.witsi.arq;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public abstract class ArqTransceiver extends ByteArrayOutputStream
{
	private static final String TAG = "ArqTransceiver";
	
	private static final int BUFFER_LEN_DEFAULT = 1024 + 4; 
	/**
	 * getTransceiverBuffer hands out this same array, so the built package and the reply bytes the
	 * accessors read share one buffer.
	 */
	private byte[] arqbuf = new byte[BUFFER_LEN_DEFAULT];
	/**
	 * While false, getFrameDataLen and both check methods return 0, getFrameRespond returns -1 and
	 * getFrameData returns -1.
	 */
	private boolean mRetFrameReceived = false;
    
	//Default arq time out = 3000ms.
	private int mTimeOut = 3000;
	
	public ArqTransceiver()
	{
	}
	
	public ArqTransceiver(int size)
	{
		super(size);
	}
	
	public void appendParameter( byte val )
	{
		write( val );
	}
	
	/**
	 * Low byte first, so 0x1234 is appended as 0x34 then 0x12.
	 */
	public void appendParameter( short val )
	{
		byte[] buf = new byte[2];
	    buf[0] = (byte)(val & 0xff);
	    buf[1] = (byte)((val>>8) & 0xff);
   	    write(buf,0,2);
	}

	/**
	 * Little-endian as well, so 0x01020304 is appended as 04 03 02 01.
	 */
	public void appendParameter( int val )
	{
		byte[] buf = new byte[4];
	    buf[0] = (byte)(val & 0xFF);
	    buf[1] = (byte)((val >> 8) & 0xFF);
	    buf[2] = (byte)((val >> 16) & 0xFF);
	    buf[3] = (byte)((val >> 24) & 0xFF);
   	    write(buf,0,4);
	}
	
	public void appendParameterDec2Bcd(int val,int len)
	{
		byte[] bcd = new byte[len];
		ArqConverts.dec2Bcd(val,bcd,len);
		write( bcd,0,len );
	}
	
	public void appendParameter( String msg )
	{
		byte[] tmpbuf = null;
	    //An unsupported-character-set exception is thrown if the character set is not supported
		try {
			// If GB2312 is not available, the error is logged and nothing is appended.
			tmpbuf = msg.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
    		android.util.Log.e(TAG,"Unsupported character set");
		}
		 
		if ( tmpbuf == null ) return;
		
		write( tmpbuf,0,tmpbuf.length );
	}

	public void appendParameter( String msg,String mode )
	{
		byte[] tmpbuf = null;
	    //An unsupported-character-set exception is thrown if the character set is not supported
		try {
			tmpbuf = msg.getBytes(mode);
		} catch (UnsupportedEncodingException e) {
    		android.util.Log.e(TAG,"Unsupported character set");
		}
		 
		if ( tmpbuf == null ) return;
		
		write( tmpbuf,0,tmpbuf.length );
	}	  
	
	/**
	 * A len beyond the array logs an error and appends nothing.
	 */
	public void appendParameter( byte[] msg, int len )
	{
		if (msg.length < len)
		{
    		android.util.Log.e(TAG,"out of array boundary!");
        	return;  
		}
		write( msg,0,len );
	}
	
	public void setArqTimeOut(int ms)
    {
    	// A negative value is ignored, and the earlier wait time stays.
    	if (ms >= 0) mTimeOut = ms;
    }
	
	public void setArqTimeOut()
    {
		mTimeOut = 3000;
    }

    public int getArqTimeOut()
    {
    	return mTimeOut;
    }
	
    public void setReceiveFlag(boolean flag)
    {
    	mRetFrameReceived = flag;
    }
    
    public boolean getReceiveFlag()
    {
    	return mRetFrameReceived;
    }
    
    public int getFrameDataLen()
    {
    	int len = 0;
    	if (mRetFrameReceived)
    	{
            // The length field counts the two respond bytes, so a field of 5 gives 3 data bytes,
            // and a field below 2 gives a negative length.
            len = (int)ArqConverts.bcd2Dec(arqbuf,2,2) - 2;
    	}
        
        return len;
    	
    }
    
    public short getFrameRespond()
    {
    	short respond = -1;
    	if (mRetFrameReceived)
    	{
            // Byte 4 is the high byte, so bytes 0x12 and 0x34 give 0x1234.
            respond = (short) ( (arqbuf[4]&0xff) << 8 );
            respond |= arqbuf[5]&0xff;
    	}
        
        return respond;
    	
    }   

    public int check83TypeRespond()
    {
    	if (mRetFrameReceived)
    	{
    		// A reply whose byte 4 is 0x83 turns byte 5 into an error code, so 0x05 gives -3005.
    		if (arqbuf[4] != (byte)0x83) return 0;

    		else return -(3000 + (arqbuf[5]&0xff));
    	}
        
        return 0;
    	
    }   
    
    public int check50TypeRespond()
    {
    	if (mRetFrameReceived)
    	{
    		// Same scheme for 0x50, so byte 5 of 0x05 gives -5005.
    		if (arqbuf[4] != 0x50) return 0;

    		else return -(5000 + (arqbuf[5]&0xff));
    	}
        
        return 0;
    	
    }

    public int getFrameData(byte[] msg, int offset, int len)
    {
    	
    	int datalen = 0;
    	// offset indexes the reply data, while the copy always starts at msg[0], so only len is
    	// checked against msg.
    	if (msg.length < len)
    	{
    		android.util.Log.e(TAG,"msg buffer not enought for data");
    		return -2;
    	}
    	
    	if (mRetFrameReceived)
    	{
    		datalen = getFrameDataLen();
    		if (offset + len > datalen)
    		{
        		android.util.Log.e(TAG,"request data len is out of receive data area");
        		return -2;
    		}
            else
            {
            	// Data begins after two id bytes, two length bytes and two respond bytes.
            	System.arraycopy(arqbuf,offset + 6,msg,0,len);
            }

    		return len;
    	}
        else
        {
        	return -1;
        }
    }

    public byte[] getTransceiverBuffer()
    {
    	return arqbuf;
    }

    public abstract byte[] buildSendPackage(byte cmdType, byte cmdId);

}
