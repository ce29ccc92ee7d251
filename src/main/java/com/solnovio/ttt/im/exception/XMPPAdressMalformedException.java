/*
 * Checked exception for a malformed XMPP address, built either from a message or by wrapping a
 * cause.
 */
package com.solnovio.ttt.im.exception;

public class XMPPAdressMalformedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public XMPPAdressMalformedException(Throwable throwable) {  
		super(throwable);  
	}  

	public XMPPAdressMalformedException(String msg) {  
		super(msg);  
	}

}
