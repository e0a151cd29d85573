package android.witsi.arq;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Connects a DataTransmit to request/answer traffic. Frames that answer a pending arqSendReceive
 * go to the waiting caller. All other frames go to listeners registered for their command type.
 */
public class ArqService {
	
	private final String TAG = "ArqService";
	
    /**
     * This is the largest frame payload: 4 header bytes (type, id, two-byte BCD length) plus up to
     * 1024 data bytes.
     */
    private final int MAX_CORE_FRAME_LEN = 1024 + 4; 
	private final byte[] arqBuf         = new byte[MAX_CORE_FRAME_LEN];

	private final RemoteCallbackList<ArqReceiverListener> mListeners = new RemoteCallbackList<ArqReceiverListener>();

	private ScheduledThreadPoolExecutor stpe;
	private Runnable mTask;

	private DataTransmit mDataTransmit = null;

	public ArqService(DataTransmit transmit) {
    	android.util.Log.i(TAG," ArqService(DataTransmit transmit) ****************************");
		
		mDataTransmit = transmit;
		notice = new RecvNotice();

		if (mDataTransmit != null) {
	    	android.util.Log.i(TAG,"stpe.scheduleWithFixedDelay ****************************");
			stpe = new ScheduledThreadPoolExecutor(1);
			// One thread runs the receive task 10 ms after each previous run ends, and each run
			// may block up to 500 ms in receiveframe. Without a transmitter nothing is scheduled.
			mTask = (Runnable) stpe.scheduleWithFixedDelay(arqReceiverTask, 5, 10, TimeUnit.MILLISECONDS);
		}
	}

	public void OnFinishService() {
		// Without a transmitter no receive task was scheduled.
		if (stpe == null) return;
		stpe.remove(mTask);
		stpe.shutdownNow();
	}

	/**
	 * Each callback runs on its own thread, so a slow listener cannot stall the receive loop. A
	 * RemoteException from a listener that has gone away is dropped.
	 */
	private class CallBackThread extends Thread {
		private ArqReceiverListener cb;
		private ArqMessage msg;

		public CallBackThread(ArqReceiverListener cb, ArqMessage msg) {
			this.cb = cb;
			this.msg = msg;
		}

		public void run() {
			try {
				cb.actionPerformed(msg);
			} catch (RemoteException e) {

			}
		}
	}

	private Runnable arqReceiverTask = new Runnable() {
		@Override
		public void run() {
			
			//Wait for data comes. Timeout = 0.5s
			int ret = arqReceiveFrame(arqBuf, arqBuf.length, 500);
			if (ret != 0 && ret != -1)
			{
		    	android.util.Log.e(TAG,"receive frame error. ret = " + ret);
			}
			
			if ( ret >= 0 ) {
				// 1. Get cmd and cmd id
				android.util.Log.i(TAG,"receive frame  = " + ArqConverts.bytesToHexString(arqBuf, 0, ret ) ); 
				int cmdType = arqBuf[0] & 0xff;
				int cmdId = arqBuf[1] & 0xff;

				// 2. Get data len
				// Bytes 2-3 hold the BCD data length, and +4 adds type, id and the length bytes. A
				// length beyond what was received, or beyond the buffer, drops the frame.
				int frLen = (int) ArqConverts.bcd2Dec(arqBuf, 2, 2) + 4;
				if (frLen > ret || frLen > arqBuf.length) {
					android.util.Log.e(TAG,"frame length out of range. frLen = " + frLen);
					return;
				}

				// The frame is copied so the next receive can reuse arqBuf while this frame is
				// still being handled.
				byte[] tmpBuf = new byte[frLen];
			    for (int i = 0; i< frLen; i++)
			    {
			    	tmpBuf[i] = arqBuf[i];
			    }

				// A frame answering the pending request goes to the waiting sender
				synchronized (notice) {
					android.util.Log.i(TAG,"cmdType = " + cmdType + "  cmdId = " + cmdId);
					android.util.Log.i(TAG,"notice.getType() = " + notice.getType() + "  notice.getId() = " + notice.getId());
					// A frame matching both type and id is claimed by the sender and reaches no
					// listener.
					if (notice.getType() == cmdType && notice.getId() == cmdId) {
						notice.putArrayBytes(tmpBuf);
						notice.setRecvFlag(true);
						return;
					}
				}
				
				// Other frames go to the listeners registered for this command type
				synchronized(mListeners)
				{
					int N = mListeners.beginBroadcast();
					
					for (int i=0; i<N; i++) 
					{
						// The cookie given at registration is the command type this listener
						// wants.
						int id = (int)(mListeners.getBroadcastCookie(i));
						if (id == cmdType )
						{
							android.util.Log.i(TAG,"cmdType = " + cmdType + "  id = " + id);
							// The outgoing sequence follows the last sequence received on a frame
							// bound for a listener.
							frame_sequence = recv_frame_sequence;
							// The message code packs type and id: type 0x12, id 0x05 gives
							// 18*256+5 = 4613.
							new CallBackThread(mListeners.getBroadcastItem(i),new ArqMessage(
									cmdType * 256 + cmdId, tmpBuf)).start();
						}
					}
					mListeners.finishBroadcast();
				}
				
			
			}

		}
	};

	public void registerListener(ArqReceiverListener cb, int id)
			throws RemoteException {
		android.util.Log.i(TAG,"register call back.");
		if (cb != null) {
			synchronized (mListeners) {
				// The id is kept as the cookie that is matched against incoming cmdType. Null
				// callbacks are ignored.
				mListeners.register(cb, id);
			}
		}
	}

	public void unregisterListener(ArqReceiverListener cb)
			throws RemoteException {
		android.util.Log.i(TAG,"unregister call back.");
		if (cb != null) {
			synchronized (mListeners) {
				mListeners.unregister(cb);
			}
		}
	}

	private final int FSTX = 0x02;// 起始字符
	private final int FINSTRU1 = 0x81;// 指令标识
	private final int FINSTRU2 = 0x01;// 指令标识
	/**
	 * This is static, so all instances share it. addFrameSequence keeps it in 1..255 by wrapping
	 * 255 to 1, so it never becomes 0.
	 */
	private static int frame_sequence = 0x01; 
	private final int FEND = 0x03;// 结束字符

	// 增加帧顺序号
	private void addFrameSequence() {
		frame_sequence++;
		if (frame_sequence > 255)
			frame_sequence = 0x01;
	}
	
	
    // 组建帧
	private byte[] packetframe(byte[] sbuf) {
		// Wire layout: STX, 0x81, 0x01, sequence, type, id, BCD length, data, CRC16 low byte
		// first, FEND. For example, 3 data bytes give 1+2+1+4+3+2+1 = 14 bytes.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(FSTX);
		bout.write(FINSTRU1);
		bout.write(FINSTRU2);
		bout.write(frame_sequence);
		// Only the 4-byte header plus the length declared in sbuf's own BCD field is sent,
		// whatever sbuf.length is.
		bout.write(sbuf, 0, (int) ArqConverts.bcd2Dec(sbuf, 2, 2) + 4);
		// The CRC starts from 0 and covers everything after STX.
		int crc = CRC16.crc16((short) 0, bout.toByteArray(), 1,
				bout.toByteArray().length - 1) & 0xffff;
		bout.write(crc & 0xff);
		bout.write((crc >> 8) & 0xff); // low byte first
		bout.write(FEND);

		return bout.toByteArray();
	}

	   public int arqSendFrame(byte[] sbuf)
   	{
	    	if (mDataTransmit == null)
	    	{
	            android.util.Log.e(TAG,"mDataTransmit == null");
	    		return -1000;
	    	}
	    	
	        // Sends from different threads are serialized so their frames do not interleave on the
	        // transmitter.
	        synchronized(this)
	        {     
	    		// Short pause before each send
	    		ArqConverts.ProgramSleep(10);
	
	        	return mDataTransmit._arq_send_frame(packetframe(sbuf));
	        }    	
   	}	  
	   
			/* Reveive Frame function */
	    private ByteArrayOutputStream RecvBuff = new ByteArrayOutputStream();
 	    private ByteArrayOutputStream frameBuff = new ByteArrayOutputStream();
	    private int recv_frame_sequence;

		/**
		 * Byte-wise state machine with these steps: 0 STX, 1 instruction pair, 2 sequence/type/id,
		 * 3 BCD length, 4 data, 5 CRC, 6 end byte. It polls every 50 ms, so a 500 ms timeout gives
		 * ten reads. On success rbuf holds type, id, length and data, and the return is data
		 * length plus 4. A timeout returns -1.
		 */
		private int receiveframe(byte[] rbuf, int timeout)
		{	
			int step = 0;
			int pos = 0;
			int tmplen = 0;
			int dataLen = 0;
			int crc = 0;
			
	    	android.util.Log.i(TAG,"+++++++++++++++++++++receiveframe +++++++++++++++++++++");

			//Check timeout
		 	for( ; timeout > 0; timeout -= 50)// set timeout to confirm timing
		 	{
		 		ArqConverts.ProgramSleep(50);
				byte[] tmpBuf = mDataTransmit._arq_receive_frame();
		 		
		 		// With no new bytes, bytes kept after the last call's frame are still parsed
				if( tmpBuf == null ) tmpBuf = new byte[0];

				//Write to buffer
			    RecvBuff.write(tmpBuf,0, tmpBuf.length);
			    // RecvBuff accumulates every read made during this call, so pos keeps indexing
			    // into the whole accumulated array.
			    tmpBuf = RecvBuff.toByteArray();
	            
					
			    while( tmpBuf.length > pos )
			    {
			    	switch( step )
			    	{
			    	case 0:
			    		if (ArqConverts.Uint8(tmpBuf[pos++]) == FSTX)
			    		{
                            step++ ;
                            frameBuff.reset();// 清空原有数据
                            frameBuff.write(FSTX);//重写STX
					    	tmplen = 0;
			    		}
			    		break;// 继续读下一BYTE数据
			    	case 1:
			    		frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));//重写数据
                        if( (++tmplen) == 1 )
                        {
                            // The first instruction byte may be either value; the order is checked
                            // on the second byte.
                            if ( (ArqConverts.Uint8(tmpBuf[pos - 1]) != FINSTRU1) && (ArqConverts.Uint8(tmpBuf[pos - 1]) != FINSTRU2) )
                            {
                            	android.util.Log.i(TAG, "tmpBuf[pos - 1] = " + String.format("%02x",tmpBuf[pos-1]));
                                step = 0;//若FINSTRU1,FINSTRU1不匹配则读下个STX
                                tmplen = 0;
						    	// A rejected byte that is an STX is read again as the start of a
						    	// new frame.
						    	if( ArqConverts.Uint8(tmpBuf[pos - 1]) == FSTX ) pos--;//是STX则跳到第二位继续					    									    	
                            }
                            break;// 继续读下一BYTE数
                        }
                        if (tmplen == 2)
                        {
                            // The pair is accepted in either order, 0x81 0x01 or 0x01 0x81.
                            if( ( (ArqConverts.Uint8(tmpBuf[pos - 1]) == FINSTRU2) && (ArqConverts.Uint8(tmpBuf[pos - 2]) == FINSTRU1) ) || //相邻两个字节
            					( (ArqConverts.Uint8(tmpBuf[pos - 2]) == FINSTRU2) && (ArqConverts.Uint8(tmpBuf[pos - 1]) == FINSTRU1) )	
                              )
    						{
                            	step ++;//向下一流程移动
                            }
                            // FINSTRU均不匹配,或非相邻字节匹配
                            else
                            {
                            	android.util.Log.i(TAG, "tmpBuf[pos - 1] = " + String.format("%02x",tmpBuf[pos-1]));
                            	android.util.Log.i(TAG, "tmpBuf[pos - 2] = " + String.format("%02x",tmpBuf[pos-2]));
                            	
                                step = 0;
                                if( ArqConverts.Uint8(tmpBuf[pos - 1]) == FSTX ) pos--;//是STX则跳到第二位继续
                            }
                            tmplen = 0;
                        }                         
                        break;
					case 2:// read frame sequence
				    	frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
			    		// Only the first of the three bytes read here is the sequence. The next
			    		// two are type and id, which are kept in frameBuff.
			    		if( (++tmplen) == 1 ) recv_frame_sequence = tmpBuf[pos-1] & 0xff;

						if (tmplen == 3) { step++; tmplen = 0; }// if received all frame sequence from receive buff, go to next step
						break;
					case 3:// read frame data len
				    	frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
						if( (++tmplen) == 2 )
						{
    		                step++;// 向下一流程移动
						    tmplen = 0;
						    dataLen = (int)ArqConverts.bcd2Dec(tmpBuf,pos-2,2);// 数据区长度
						    // The length is checked before the data is read, so the later copy
						    // into rbuf stays within it.
						    if (dataLen < 0 || dataLen + 4 > rbuf.length)
						    {
						    	android.util.Log.e(TAG, "frame data length out of range: " + dataLen);
						    	step = 0;
						    }
						}
						break;
					case 4:// read data section
						// With zero data bytes nothing is consumed here, and the next byte goes to
						// the CRC step.
						if (dataLen != 0)
						{
					    	frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
					    	tmplen++;
						}
						if( tmplen == dataLen )// if read all data area from receive buffer
						{
							step++;// 向下一流程移动
							tmplen = 0;
							// The CRC is computed once the data is complete, over everything after
							// STX, matching packetframe.
							crc = CRC16.crc16((short)0, frameBuff.toByteArray(), 1,
									frameBuff.toByteArray().length - 1) & 0xffff;					
						}
						break;					
					case 5:// read checksum
				    	frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
						if( (++tmplen) == 2 )
						{
							step++;
							tmplen = 0;
							// The received CRC arrives low byte first.
							if ( ((tmpBuf[pos-1] & 0xff) << 8) + (tmpBuf[pos-2] & 0xff) != crc ) step = 0;
						}						
						break;
					case 6:// read frame end
						if ( ArqConverts.Uint8(tmpBuf[pos++]) == FEND )
						{						
		                    // save the data to the rbuf
							byte[] resultByte = frameBuff.toByteArray();
			                			                
						    // This skips STX, the instruction pair and the sequence (4 bytes) and
						    // drops the 2 CRC bytes. The end byte was never stored.
						    System.arraycopy( resultByte, 4, rbuf, 0, resultByte.length-6 );											                
                						    
						    RecvBuff.reset();//CLEAR BUFF
						    // Bytes after the end byte may begin the next frame, so they are kept
						    // for the next call.
						    if(tmpBuf.length > pos) RecvBuff.write(tmpBuf, pos, tmpBuf.length-pos);//keep the non-processed data
						    
						    return resultByte.length-6;
						}
						else // If the frame does not match.
						{
							step = 0;
							break;
						}
					default:// 不可能到此
				}// end of switch(step)
			    }// end of while
		 	}// end of for
				
		 	//This is a timeout
		 	RecvBuff.reset();//CLEAR BUFF
		 	
		 	// A partly parsed frame, starting at its STX, is put back so the next call resumes it.
		 	// Bytes read while searching for an STX are dropped.
		 	if (step != 0) //keep what is processed
				try {
					RecvBuff.write(frameBuff.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
    	  
		   return -1;
		}// end of receive function
		
		
		
		 
	    private int arqReceiveFrame(byte[] rbuf, int bufLen, int timeout)
		{   	
	    	if (mDataTransmit == null)
	    	{
	            android.util.Log.e(TAG,"mDataTransmit == null");
	    		return -1000;
	    	}

	    	return receiveframe(rbuf,timeout);
		}


	    	    
/* 	The notice holds the type and id of the pending request and the
	received answer frame. Wait until the answer is set, or time out. */


	   private RecvNotice notice; 

	   // One request waits at a time, as there is one notice, and it takes its sequence alone.
	   public synchronized int arqSendReceive(byte[] srbuf, int bufLen, int timeout)
	   {
	      int ret = 0;
		
	      synchronized(notice)
	      {     
	        // Type and id are set before sending, so an answer that arrives before the wait begins
	        // is still matched.
	        notice.setTypeAndId(srbuf[0],srbuf[1] );      
	        notice.setRecvFlag(false);
	      }    
	      
	      // The sequence advances before every request.
	      addFrameSequence();
	      ret = arqSendFrame(srbuf);
	      // Any non-zero transmitter result is returned unchanged, as is -1000 when there is no
	      // transmitter.
	      if (ret != 0)
	      {
		    	android.util.Log.e(TAG,"Send frame failed. ret = " + ret);
	    	  notice.clearTypeAndId();
	    	  return ret;
	      }
					
		  // Polls every 5 ms, and the answer overwrites the start of srbuf. Returns 0 when an
		  // answer arrives and -3 once timeout ms have run out.
		  do{
 				//Sleep for the incoming data
	            try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					android.util.Log.d(TAG,"Waiting didnt work!!");
					e.printStackTrace();
				}
												
	        synchronized(notice)
	        {     
	            if ( notice.getRecvFlag() ) {
	  		    	notice.readArrayBytes(srbuf);
	  		    	break;
	            }
	        }    	            
	        timeout -= 5;
		  }  while(timeout > 0);
		  // The request is over, so a later frame of its type and id goes to the listeners.
		  notice.clearTypeAndId();
	      
	      if( timeout <= 0 ) ret = -3;
			
	      return ret;
	      
	   }

}
