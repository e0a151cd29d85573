/*
 * A callback contract with no code of its own: IInterface adds asBinder, and actionPerformed is
 * declared to throw RemoteException.
 */
package android.witsi.arq;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the frames of one command type that answer no request. The library's caller implements
 * it, with asBinder() returning an android.os.Binder, and registers it with
 * ArqService.registerListener.
 */
public interface ArqReceiverListener extends IInterface {

	void actionPerformed(ArqMessage msg) throws RemoteException;
}
