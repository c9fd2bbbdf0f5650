/*
 * Reads WEB-INF/server.conf under the given root into an ordered map of rewrite rules, a list of
 * proxy patterns and the upstream server settings. getRewriteMap does the whole parse, so the
 * other getters only return what it stored. The proxy list is never cleared, so a second call
 * appends duplicates.
 */
package com.talsazo.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfFileReader {

	private File root;
	private boolean isServerOn = false;
	private Map<String, RewriteInfo> map;
	private ServerInfo info = null;
	private List<ProxyInfo> proxyList;
	
	public ConfFileReader(File root)
	{
		this.root = root;
		map = new LinkedHashMap<String, RewriteInfo>();
		proxyList = new ArrayList<ProxyInfo>();
	}
	
	public Map<String, RewriteInfo> getRewriteMap() throws NoConfFileException, IOException
	{
		File conf = new File(root, "WEB-INF/server.conf");
		if(!conf.exists())
		{
			throw new NoConfFileException();
		}
		BufferedReader reader = new BufferedReader(new FileReader(conf));
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if(line.startsWith("#"))
			{
				continue;
			}else if(line.startsWith("server"))
			{
				isServerOn = true;
				initServerInfo(line);
			}else if(line.startsWith("rewrite"))
			{
				// rewrite <from> <to> [!] -- a trailing "!" serves the local file first
				String[] args = line.split(" ");
				// Tokens are split on single spaces, so "rewrite /api/user /mock/user.json !"
				// gives four tokens and sets file-first. A repeated pattern replaces its rule but
				// keeps its original LinkedHashMap position.
				if(args.length < 3 || args.length > 4)
				{
					continue;
				}
				RewriteInfo info = new RewriteInfo();
				info.setFrom(args[1]);
				info.setTo(args[2]);
				info.setReadFileFirst(args.length == 4 && args[3].equals("!"));
				map.put(args[1], info);
			}else if(line.startsWith("proxy"))
			{
				ProxyInfo info = new ProxyInfo();
				String[] args = line.split(" ");
				if(args.length < 2)
				{
					continue;
				}
				info.setReg(args[1]);
				proxyList.add(info);
			}
		}
		reader.close();
		return map;
		
	}

	public List<ProxyInfo> getProxyList() {
		return proxyList;
	}

	public boolean isServerConfiged()
	{
		return isServerOn;
	}
	public ServerInfo getServerInfo()
	{
		return info;
	}
	/**
	 * Tokens are read as key:value with case-insensitive keys, so "server server:localhost
	 * port:8080 path:/app" sets all three. Tokens without exactly one colon are skipped, and a
	 * later server line replaces earlier settings.
	 */
	private void initServerInfo(String line)
	{
		info = new ServerInfo();
		String[] args = line.split(" ");
		for(String item : args)
		{
			String[] kv = item.split(":");
			if(kv.length != 2)
			{
				continue;
			}
			String key = kv[0];
			if(key.equalsIgnoreCase("server"))
			{
				info.setServer(kv[1]);
			}
			if(key.equalsIgnoreCase("port"))
			{
				info.setPort(kv[1]);
			}
			if(key.equalsIgnoreCase("path"))
			{
				info.setPath(kv[1]);
			}
		}
	}

}
