/*
 * Runs one request: it builds the package from trans, passes it to ArqService.arqSendReceive with
 * trans's own timeout, and flags trans on success.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

/**
 * Joins the function classes (ArqMisc, ArqPrinter, ArqStatus) to the service: each request goes
 * out through sendRecvMessage, and its answer lands in the transceiver's own buffer.
 */
public class ArqServerFunction {

	private static final String TAG = "ArqServerFunction";

	private Context mContext;
	private ArqService mArqService;

	public ArqServerFunction(Context ctx, ArqService arqService) {
		mContext = ctx;
		mArqService = arqService;
	}

	/**
	 * Returns arqSendReceive's result, 0 once the answer is in trans, or a negative value when the
	 * package can't be built (over 1024 data bytes) and nothing is sent.
	 */
	protected int sendRecvMessage(byte cmdType, byte cmdId, ArqTransceiver trans) {
		byte[] buf = trans.buildSendPackage(cmdType, cmdId);
		if (buf == null) {
			Log.e(TAG, "Build send package failed.");
			return -2;
		}

		int ret = mArqService.arqSendReceive(buf, buf.length, trans.getArqTimeOut());
		if (ret == 0) {
			// Only a 0 result marks trans as received. Timeouts (-3 in the tests) and link errors
			// pass through with the flag left as it was.
			trans.setReceiveFlag(true);
		}
		return ret;
	}
}
