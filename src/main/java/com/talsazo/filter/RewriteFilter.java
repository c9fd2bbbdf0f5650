/*
 * Servlet filter that rereads server.conf on every request and then passes the request on, serves
 * a local file, or relays it to the configured upstream server. Paths matching a proxy pattern go
 * upstream unless a matching rewrite rule is marked file-first. Other paths are handled only when
 * a rewrite rule matches: upstream if a server is configured, otherwise from the local file as
 * JSON. A missing config file or local file falls back to the rest of the chain.
 */
package com.talsazo.filter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RewriteFilter implements Filter {

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;
		File root = this.getRootDirectory(request);
		ConfFileReader reader = new ConfFileReader(root);
		// The servlet path is the string tested against both proxy and rewrite patterns.
		String key = request.getServletPath();
		try {
			String resContent = null;
			Map<String, RewriteInfo> map = reader.getRewriteMap();
			List<ProxyInfo> proxyList = reader.getProxyList();
			if(match(key, proxyList) && reader.isServerConfiged())
			{
				RewriteInfo rewriteInfo = matchRewrite(key, map);
				if(rewriteInfo != null && rewriteInfo.isReadFileFirst())
				{
					resContent = readFile(root, rewriteInfo.getTo()); 
					response.setHeader("Content-Type", MIMEType.get(getFileType(rewriteInfo.getTo())) + ";charset=utf-8");
				}else{
					resContent = readFromRemote(reader.getServerInfo(), key, request, response);
				}
				
				if(resContent != null)
				{
					response.getWriter().println(resContent);
				}
			}else{
				RewriteInfo rewriteInfo = matchRewrite(key, map);
				
				if(rewriteInfo == null)
				{
					chain.doFilter(req, res);
					
				}else{
					if(reader.isServerConfiged())
					{
						if(rewriteInfo.isReadFileFirst())
						{
							resContent = readFile(root, rewriteInfo.getTo());
							response.setHeader("Content-Type", MIMEType.get(getFileType(rewriteInfo.getTo())) + ";charset=utf-8");
						}else{
							resContent = readFromRemote(reader.getServerInfo(), key, request, response);
						}
					}else{
						// Without a server line, a rewrite target is always read locally and
						// labelled JSON, whatever its extension.
						resContent = readFile(root, rewriteInfo.getTo());
						response.setHeader("Content-Type", "application/json;charset=utf-8");
					}
					if(resContent != null)
					{
						response.getWriter().println(resContent);
					}
				}
				
			}
		} catch (NoConfFileException e) {
			// A missing server.conf lets the request through untouched.
			chain.doFilter(req, res);
		} catch (FileNotFoundException e) {
			// Raised by readFile when a rewrite target does not exist; readFromRemote catches its
			// own IO errors, so they never land here.
			chain.doFilter(req, res);
		}
		
		

	}
	/**
	 * Returns the text after the last dot as the MIMEType key, e.g. "mock/user.json" gives "json";
	 * with no dot it returns "text/html".
	 */
	private String getFileType(String path)
	{
		if(path.lastIndexOf(".") < 0)
		{
			return "text/html";
		}else
		{
			return path.substring(path.lastIndexOf(".") + 1);
		}
	}
	
	/**
	 * Keys are compiled as regular expressions and tested with find, so they may match anywhere in
	 * the path. They are tried in config-file order and the first hit wins, e.g. "/api" matches
	 * "/v1/api/list".
	 */
	private RewriteInfo matchRewrite(String path, Map<String, RewriteInfo> list)
	{
		Set<String> set = list.keySet();
		for(String item : set)
		{
			Pattern pattern = Pattern.compile(item);
			Matcher matcher = pattern.matcher(path);
			if(matcher.find())
			{
				return list.get(item);
			}
		}
		return null;
	}

	/**
	 * Same partial regex test as matchRewrite, over the proxy patterns; an empty list never
	 * matches.
	 */
	private boolean match(String path, List<ProxyInfo> list)
	{
		for(ProxyInfo item : list)
		{
			Pattern pattern = Pattern.compile(item.getReg());
			Matcher matcher = pattern.matcher(path);
			if(matcher.find())
			{
				return true;
			}
		}
		return false;
	}
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	private File getRootDirectory(HttpServletRequest request)
	{
		// getSession() creates a session when none exists; getRealPath gives the deployed web root
		// on disk.
		String path = request.getSession().getServletContext().getRealPath("/");
		return new File(path);
	}

	private String readFromRemote(ServerInfo info, String from, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try {
			request.setCharacterEncoding("utf-8");
			String serverName = info.getServerString() + from;
			Enumeration<String> iterator = request.getParameterNames();
			StringBuffer buffer = new StringBuffer();
			int count = 0;
			
			String type = request.getMethod();
			// Builds a form-encoded string from the first value of each parameter, e.g. a=1 and
			// b=x y become "a=1&b=x+y". GET sends it as the query string; POST writes it as the
			// body.
			while(iterator.hasMoreElements())
			{
				String key = iterator.nextElement();
				if(count > 0)
				{
					buffer.append("&");
				}
				String value = request.getParameter(key);
				if(type.equalsIgnoreCase("get"))
				{
					// For GET the value's chars are turned back into bytes as ISO-8859-1 and
					// reread as UTF-8, restoring UTF-8 text that was decoded byte by byte.
					value = new String(value.getBytes("ISO-8859-1"), "utf-8");
				}
				value = URLEncoder.encode(value, "utf-8");
				buffer.append(key + "=" + value);
				count ++;
			}
			if(type.equalsIgnoreCase("get"))
			{
				serverName = serverName + "?" + buffer.toString();
			}
			URL url = new URL(serverName);
			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			
			conn.setRequestMethod(type);
			conn.setRequestProperty("temp-id", "YOUR_TEMP_ID_TOKEN");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			HttpURLConnection.setFollowRedirects(true);
			
			// forward the client's headers, except Accept-Encoding so the reply comes back uncompressed
			iterator = request.getHeaderNames();
			while(iterator.hasMoreElements())
			{
				String header = iterator.nextElement();
				if(header.equalsIgnoreCase("Accept-Encoding"))
				{
					continue;
				}
				conn.setRequestProperty(header, request.getHeader(header));
			}
			
			// Request properties must all be set before this call; the POST body is written
			// afterwards, and reading the input stream completes the exchange.
			conn.connect();
			
			if(type.equalsIgnoreCase("post"))
			{
				OutputStream ous = conn.getOutputStream();
				ous.write(buffer.toString().getBytes());
				ous.close();
			}
			
			byte[] b = new byte[2048];
			int len = -1;
			InputStream ins = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while((len = ins.read(b)) > 0)
			{
				bos.write(b, 0, len);
			}
			ins.close();
			bos.close();
			
			String result = new String(bos.toByteArray(), "utf-8");

			Map<String, List<String>> headerMap = conn.getHeaderFields();
			Set<String> set = headerMap.keySet();
			String[] key = new String[set.size()];
			String[] value = new String[set.size()];
			count = 0;
			String contentType = null;
			// value keeps only the last value of each header, and the null key HttpURLConnection
			// uses for the status line is skipped below.
			for(String k : set)
			{
				key[count] = k;
				for(String item : headerMap.get(k))
				{
					value[count] = item;
				}
				count ++;
			}
			for(int i = 0; i < key.length; i++)
			{
				if(key[i] == null || value[i] == null)
				{
					continue;
				}
				// Length and transfer framing are dropped because the body is rewritten through
				// the servlet writer, which adds a newline, so the upstream values would not
				// match.
				if(key[i].equalsIgnoreCase("Content-Length") || key[i].equalsIgnoreCase("Transfer-Encoding"))
				{
					continue;
				}
				if(key[i].equalsIgnoreCase("Content-Type"))
				{
					contentType = value[i];
				}
				for(String item : headerMap.get(key[i]))
				{
					response.addHeader(key[i], item);
				}
			}
			if(contentType == null || contentType.length() == 0)
			{
				response.setHeader("Content-Type", "text/plain;charset=utf-8");
			}else
			{
				
				// Any content type containing "image" gets the raw bytes and a null return, so
				// doFilter prints nothing more; decoding binary data as text would corrupt it.
				if(contentType.indexOf("image") >= 0)
				{
					response.getOutputStream().write(bos.toByteArray());
					conn.disconnect();
					return null;
				}
			}
			
			conn.disconnect();
			return result;
		} catch (NoServerInfoException e) {
			return "[Error]Server.conf Configure File Error: server must not be blank";
		} catch (IOException e) {
			e.printStackTrace();
			// HttpURLConnection reports error statuses as an IOException whose message can contain
			// "HTTP response code: N", e.g. 502 becomes "[Error]Rewrite Proxy Error: HTTP Code --
			// 502", which doFilter writes as the body.
			Pattern pattern = Pattern.compile("HTTP response code: ([0-9]+)");
			Matcher matcher = pattern.matcher(e.getMessage());
			
			if(matcher.find())
			{
				return "[Error]Rewrite Proxy Error: HTTP Code -- " + matcher.group(1);
			}
			return "[Error]Rewrite Proxy Error: " + e;
		}
	}

	
	/**
	 * Reads line by line with the platform default charset and ends every line with "\n", so a
	 * two-line file gives "a\nb\n". A missing file throws FileNotFoundException up to doFilter.
	 */
	private String readFile(File root, String path) throws IOException
	{
		File file = new File(root, path);
		StringBuffer buffer = new StringBuffer();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		while((line = reader.readLine()) != null)
		{
			buffer.append(line + "\n");
		}
		reader.close();
		return buffer.toString();
	}
}
