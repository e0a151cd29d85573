/*
 * Sends the status commands of command type 0x00 (mode, sleep and reset) through sendRecvMessage.
 * Each call builds a fresh transceiver with no parameters, so the package carries only type, id
 * and a zero length, and sets its wait time. Any negative result from the exchange becomes -1.
 * Only the mode query reads the reply body.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

public class ArqStatus extends ArqServerFunction {

	private static final byte CMD_TYPE_STATUS = (byte)0x00;
	private static final byte CMD_STATUS_MODE = (byte)0x01;
	private static final byte CMD_STATUS_SLEEP = (byte)0x02;
	private static final byte CMD_STATUS_RESET = (byte)0x03;

    private static final short STATUS_SUCCESS = 0x00;
	
	public ArqStatus(Context context, ArqService arq) {
		super(context, arq);
	}
	
	//Miscellaneous functions
	public int echoWithOutPermission(int timeout)
	{
		String TAG = "ArqStatus.echoWithOutPermission";
		int ret = 0;
		short respond = STATUS_SUCCESS;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.setArqTimeOut(timeout);
		ret = sendRecvMessage( CMD_TYPE_STATUS,CMD_STATUS_MODE,trans );
		if ( ret < 0 ) {
    		android.util.Log.e(TAG,"IO Error! ret = " + ret);
			return -1;
		}
		
		// The data length leaves out the two respond bytes, so a mode reply must carry exactly two
		// data bytes.
		ret = trans.getFrameDataLen();
     	if (ret == 2)
     	{
         	byte[] mode = new byte[2];
         	trans.getFrameData(mode,0,2);
         	// The byte is signed, so 0x01 to 0x7F give 1, while 0x00 and 0x80 to 0xFF give 0.
         	if (mode[1] > 0) ret = 1;
         	else ret = 0;
         	return  ret;
     	}
     	else
     	{
     		android.util.Log.e(TAG,"Got frame data length = " + ret + " != 2");
     		return -1;
     	}
	}
	

	public int Sleep()
	{
		String TAG = "ArqStatus.Sleep";
		int ret = 0;
		short respond = STATUS_SUCCESS;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		// The default wait. Only a negative result counts as failure; the reply content is not
		// checked.
		trans.setArqTimeOut();
		ret = sendRecvMessage( CMD_TYPE_STATUS,CMD_STATUS_SLEEP,trans );
		if ( ret < 0 ) {
    		android.util.Log.e(TAG,"IO Error! ret = " + ret);
			return -1;
		}
		
		return 0;
	}

	public int reset()
	{
		String TAG = "ArqStatus.reset";
		int ret = 0;
		short respond = STATUS_SUCCESS;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		// As with Sleep, the default wait, and only a negative result fails.
		trans.setArqTimeOut();
		ret = sendRecvMessage( CMD_TYPE_STATUS,CMD_STATUS_RESET,trans );
		if ( ret < 0 ) {
    		android.util.Log.e(TAG,"IO Error! ret = " + ret);
			return -1;
		}
		
		return 0;
	}
}
