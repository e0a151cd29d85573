/*
 * Builds a command package in the shared transceiver buffer: type and id in bytes 0 and 1, the
 * appended parameters' length as two BCD bytes, then the parameter bytes from offset 4.
 */
package android.witsi.arq;

import android.util.Log;

public class ArqSimpleTransceiver extends ArqTransceiver {
	
	private static final String TAG = "ArqSimpleTransceiver";
	
	  public byte[] buildSendPackage(byte cmdType, byte cmdId)
	  {
	      byte[] bcd2=new byte[2];
	      
	      byte[] buf = getTransceiverBuffer();
	      buf[0] = cmdType;
	      buf[1] = cmdId;
	      byte[] tmpbuf = toByteArray();
	      int dataLen = 0;

		  if (tmpbuf == null) dataLen = 0;
		  else dataLen = tmpbuf.length;
		  
		  // The buffer holds 1024 + 4 bytes, so 1024 data bytes after the four header bytes is the
		  // most that fits.
		  if (dataLen > 1024)
		  {
    		android.util.Log.e(TAG,"Send Package Data Length must <= 1024; len = " + dataLen);
    		return null;
		  }

		  ArqConverts.dec2Bcd(dataLen,bcd2 , 2);
		  buf[2] = bcd2[0];
	      buf[3] = bcd2[1];
	      
	      for (int i = 0; i < dataLen; i++)
	      {
	    	  buf[i + 4] = tmpbuf[i];
	      }
	      
	      return buf;
	  }
}
