package org.xmlrpc.android;

// SKELETON: to be written (WordPress helper)
public class XMLRPCClient {
	public XMLRPCClient(String url, String user, String password) {
	}

	public Object call(String method) throws XMLRPCException {
		return call(method, null);
	}

	public Object call(String method, Object[] params) throws XMLRPCException {
		throw new XMLRPCException("not written", null);
	}
}
