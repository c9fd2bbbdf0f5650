/*
 * Mutable bean for a rewrite rule: the strings from and to plus the readFileFirst flag, each
 * filled through its setter.
 */
package com.talsazo.filter;

public class RewriteInfo {

	private String from;
	private String to;
	private boolean readFileFirst;

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public boolean isReadFileFirst()
	{
		return readFileFirst;
	}

	public void setReadFileFirst(boolean readFileFirst)
	{
		this.readFileFirst = readFileFirst;
	}
}
