/*
 * Maps a bare file extension to a MIME type by asking the JDK's filename map about a dummy file
 * name.
 */
package com.talsazo.filter;

import java.net.URLConnection;

public class MIMEType {

	// the JDK's table of types by file extension; anything it lacks is text/html
	public static String get(String type)
	{
		String mime = URLConnection.getFileNameMap().getContentTypeFor("file." + type);
		return mime == null ? "text/html" : mime;
	}
}
