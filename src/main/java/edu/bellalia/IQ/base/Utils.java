package edu.bellalia.IQ.base;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class Utils{
	/** A client id unique per host and callback port: the host's address above the port. */
	public static long genID(int port){
		long host=0;
		try {
			// The mask keeps an address whose first byte is 128 or more from going negative. For
			// an IPv6 address only its first four bytes are used.
			host=ByteBuffer.wrap(InetAddress.getLocalHost().getAddress()).getInt()&0xffffffffL;
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
		return (host<<16)|port;
	}
}
