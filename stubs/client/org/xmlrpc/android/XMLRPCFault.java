/*
 * Stand-in for the android-xmlrpc library (org.xmlrpc.android): a fault that the server answered;
 * the message ends with "[code N]", N being the fault code.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;

	/**
	 * No getFaultCode, unlike the library.
	 */
	public XMLRPCFault(String message) {
		super(message, null);
	}
}
