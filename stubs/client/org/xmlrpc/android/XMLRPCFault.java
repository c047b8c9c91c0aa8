package org.xmlrpc.android;

// SKELETON: to be written (WordPress helper)
public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;

	public XMLRPCFault(String message) {
		super(message, null);
	}
}
