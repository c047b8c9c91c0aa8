package org.xmlrpc.android;

// SKELETON: to be written (WordPress helper)
public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
