/*
 * Stand-in for the android-xmlrpc library (org.xmlrpc.android) that the app was built against:
 * a call that did not come back with an answer (HTTP error, refused connection, bad reply).
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
