package android.witsi.arq;

/**
 * The serial link to the secure processor, handed in by the library's caller.
 */
public interface DataTransmit {

	/**
	 * Sends one whole frame. Returns 0 on success, else a negative error that arqSendReceive
	 * returns unchanged and the function classes take as an I/O error.
	 */
	int _arq_send_frame(byte[] frame);

	/** Returns the bytes that arrived since the last call, or null when none did. */
	byte[] _arq_receive_frame();
}
