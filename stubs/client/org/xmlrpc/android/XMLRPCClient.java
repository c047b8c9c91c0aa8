/*
 * Stand-in for the android-xmlrpc library (org.xmlrpc.android) that the app was built against: a
 * real XML-RPC call over HTTP, the protocol handled by Apache XML-RPC 3.1.3. Arrays come back as
 * Object[], structs as Map. The credentials go in the call's parameters, as WordPress takes them.
 */
package org.xmlrpc.android;

import java.net.ConnectException;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;

public class XMLRPCClient {

	private String url;

	public XMLRPCClient(String url, String user, String password) {
		// User and password are dropped; the library sends them as HTTP basic auth.
		this.url = url;
	}

	public Object call(String method) throws XMLRPCException {
		return call(method, null);
	}

	/**
	 * A fault throws XMLRPCFault; an HTTP error status, a refused connection (its cause an
	 * HttpHostConnectException, as the library's HTTP client gave) or a bad reply throw
	 * XMLRPCException.
	 */
	public Object call(String method, Object[] params) throws XMLRPCException {
		XmlRpcClient client = new XmlRpcClient();
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL(url));
			client.setConfig(config);
			return client.execute(method, params == null ? new Object[0] : params);
		} catch (XmlRpcHttpTransportException e) {
			throw new XMLRPCException("HTTP status code: " + e.getStatusCode() + " " + e.getStatusMessage(), e);
		} catch (XmlRpcException e) {
			// Without extensions a fault carries no cause; a failed transport always has one.
			if (e.getCause() == null)
				throw new XMLRPCFault(e.getMessage() + " [code " + e.code + "]");
			Throwable cause = e.getCause();
			if (cause instanceof ConnectException) {
				URL u = ((XmlRpcClientConfigImpl) client.getConfig()).getServerURL();
				cause = new HttpHostConnectException((ConnectException) cause, new HttpHost(u.getHost(), u.getPort(), u.getProtocol()));
			}
			throw new XMLRPCException(e.getMessage(), cause);
		} catch (Exception e) {
			throw new XMLRPCException(e.getMessage(), e);
		}
	}
}
