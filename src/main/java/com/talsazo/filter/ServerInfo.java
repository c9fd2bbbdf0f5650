/*
 * Collects host, port and path from setters and joins them into an http base URL, where only the
 * host is required.
 */
package com.talsazo.filter;

public class ServerInfo {

	private String server;
	private String port;
	private String path;

	public void setServer(String server)
	{
		this.server = server;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	// http://<host>[:<port>][<path>], to which the servlet path is added
	public String getServerString() throws NoServerInfoException
	{
		// Without a host there is no URL, so this throws rather than return a partial string.
		if(server == null)
		{
			throw new NoServerInfoException();
		}
		String result = "http://" + server;
		if(port != null)
		{
			result += ":" + port;
		}
		if(path != null)
		{
			result += path;
		}
		return result;
	}
}
