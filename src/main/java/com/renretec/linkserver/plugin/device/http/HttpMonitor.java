/*
 * Sends a single HTTP or HTTPS request to a monitored host and measures how long the response
 * takes, wrapping either the response or the failure in an HttpMonitoringResult. The create
 * methods read the connection settings from a DataRecord and pass them to the constructor, which
 * also builds the SSL socket factory from the keystore settings once. Each call to execute builds
 * a fresh DefaultHttpClient from those stored fields, adds timeouts, credentials and headers, then
 * sends the request. The object holds only its settings between calls, so one instance can be
 * executed again and again.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.AllClientPNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

class HttpMonitor
{
	private String address;
	private int port;
	private String requestMethod;
	private String postData;
	private String path;
	private String agent;
	private DataTable additionalHeaders;
	private boolean authenticationEnabled;
	private String user;
	private String password;
	private String protocolName;
	private int connectionTimeout;
	private int socketTimeout;
	private KeyStoreParameters keystoreParams;
	private SSLSocketFactory sslSocketFactory;
	
	/**
	 * Uses the record's "timeout" field as the request timeout, in milliseconds, for both
	 * connecting and reading.
	 */
	public static HttpMonitor create(String remoteHostAddress, DataRecord connectionProperties)
	{
		return create(remoteHostAddress, connectionProperties, connectionProperties.getLong("timeout"));
	}
	
	public static HttpMonitor create(String remoteHostAddress, DataRecord connectionProperties, long requestTimeout)
	{
		int port = connectionProperties.getInt("port");
		String path = connectionProperties.getString("url");
		String requestMethod = connectionProperties.getString("requestMethod");
		String postData = connectionProperties.getString("postData");
		String protocol = connectionProperties.getString("protocol");
		// Fields that may be absent get defaults: authentication off, an empty user and password,
		// and no agent or extra headers.
		boolean authEnabled = (connectionProperties.hasField("enableAuthentication")) ? connectionProperties.getBoolean("enableAuthentication")
				: false;
		String userName = connectionProperties.hasField("userName") ? connectionProperties.getString("userName") : "";
		String password = connectionProperties.hasField("enableAuthentication") ? connectionProperties.getString("password") : "";
		DataTable additionalHeaders = connectionProperties.hasField("additionalHeaders") ? connectionProperties.getDataTable("additionalHeaders") : null;
		String agent =  connectionProperties.hasField("agent") ? connectionProperties.getString("agent") : null;
		
		// The long timeout is clamped to fit an int, so 3,000,000,000 becomes 2,147,483,647;
		// values that already fit, negatives included, are passed through unchanged.
		return new HttpMonitor(protocol, remoteHostAddress, port, path, requestMethod,
				postData,agent, additionalHeaders, authEnabled, userName, password, 
				KeyStoreParameters.createFrom(connectionProperties), requestTimeout <= Integer.MAX_VALUE ? (int)requestTimeout : Integer.MAX_VALUE);
	}
	
	HttpMonitor(String protocol, String address, int port, String path, String requestMethod, String postData, String agent, DataTable additionalHeaders,
			boolean enableAuthentication, String user, String password, KeyStoreParameters keystoreParameters, int connectionTimeout)
	{
		protocolName = protocol;
		this.address = address;
		this.port = port;
		this.path = path;
		this.requestMethod = requestMethod;
		this.postData = postData;
		this.agent = agent;
		this.additionalHeaders = additionalHeaders;
		this.authenticationEnabled = enableAuthentication;
		this.user = user;
		this.password = password;
		this.connectionTimeout = connectionTimeout;
		this.socketTimeout = connectionTimeout;
		this.keystoreParams = keystoreParameters;
		// The factory is built once here and reused by every execute; if building it fails, the
		// field stays null and each later execute returns an error result without sending
		// anything, whatever the protocol.
		try
		{
			this.sslSocketFactory = keystoreParams.createSSLSocketFactory(new TrustEverythingStrategy(), new AllowAllHostnameVerifier());
		}
		catch (HttpsException ex)
		{
			Logger.getLogger(HttpService.LOG).warn("Unable to create SSLSocketFactory for " + keystoreParams, ex);
		}
	}
	
	public HttpMonitoringResult execute()
	{
		InetAddress realAddress = null;
		try
		{
			// If the lookup fails, realAddress stays null and the address is used exactly as
			// given.
			realAddress = InetAddress.getByName(address);
		}
		catch (UnknownHostException ex)
		{}
		
		// by standard ipv6 address must be in square brackets
		String addressString = (realAddress == null || (realAddress instanceof Inet4Address)) ? address : "[" + address + "]"; 
		
		String uri = protocolName + "://" +  addressString + ":" + port + path;
		// Timing starts before the client is set up, so the measured time includes setup as well
		// as the exchange itself.
		long startTime = System.currentTimeMillis();

		DefaultHttpClient client = new DefaultHttpClient(); 
	if (sslSocketFactory == null)
	{
	    Logger.getLogger(HttpService.LOG).info("SSL Factory is NULL");
	    return new HttpMonitoringResult("SSL Factory is NULL", null);
	}
	
		// Registers the keystore-based factory for the "https" scheme on the configured port, so
		// HTTPS connections to that port use it.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", port, sslSocketFactory   ));
		HttpParams params = client.getParams();
		// The same timeout value bounds both opening the connection and each wait for data on the
		// socket.
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
		
		HttpRequestBase request;
		try
		{
			// The comparison is exact and case-sensitive: "post" or "PUT" both produce a GET.
			request = requestMethod.equals("POST") ? createPostMethod(uri) : new HttpGet(uri);
		}
		catch (UnsupportedEncodingException ex)
		{
			Logger.getLogger(HttpService.LOG).debug("Exception while building request for " + uri + ": ", ex);
			return new HttpMonitoringResult(Lres.get().getString("httpErrorCreatingRequest"), ex);
		}
	
		params.setParameter(AllClientPNames.HANDLE_AUTHENTICATION, authenticationEnabled);
 
                if (authenticationEnabled)
                {
                	// The credentials apply only to this host and port, for any realm or scheme
                	// the server asks for.
                	client.getCredentialsProvider().setCredentials(new AuthScope(address, port),
                    		new UsernamePasswordCredentials(user, password));
                }  
 
		if (agent != null && agent.length() > 0)
		{
			// addHeader appends rather than replaces, so a "User-Agent" row in the additional
			// headers is sent as a second header next to this one.
			request.addHeader("User-Agent", agent);
		}
		
		if (additionalHeaders != null)
		{
			for (DataRecord each : additionalHeaders)
			{
				request.addHeader(each.getString("headerName"), each.getString("headerValue"));
			}
		}
		
		try
		{
			Logger.getLogger(HttpService.LOG).debug("Executing HTTP request to " + uri + " ...");
			HttpResponse response = client.execute(request);
			Logger.getLogger(HttpService.LOG).debug("... HTTP request to " + uri + " completed");
			long finishTime = System.currentTimeMillis();
			// The result is built before the finally block releases the connection, so anything it
			// reads from the response is read while the connection is still open.
			return new HttpMonitoringResult(response, finishTime - startTime);
		}
		catch (IOException ex)
		{
			Logger.getLogger(HttpService.LOG).debug("IOException while executing HTTP request to " + uri + ": ", ex);
			return new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToSendRequest"), ex);
		}
		finally
		{
			request.releaseConnection();
		}
	}

	/**
	 * The body is the configured postData sent as a string entity.
	 */
	private HttpPost createPostMethod(String uri) throws UnsupportedEncodingException
	{
		HttpPost postMethod = new HttpPost(uri);
		postMethod.setEntity(new StringEntity(postData));
		return postMethod;
	}
}
