/*
 * Bean holding one string field, reg, set and read through plain accessors.
 */
package com.talsazo.filter;

public class ProxyInfo {

	private String reg;

	public String getReg()
	{
		return reg;
	}

	public void setReg(String reg)
	{
		this.reg = reg;
	}
}
