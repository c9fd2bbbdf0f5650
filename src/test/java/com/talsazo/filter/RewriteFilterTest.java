/*
 * Drives the web app end to end over real HTTP: start() builds a temp app with mock files, boots
 * Tomcat and a JDK HttpServer on free ports, and every request() first rewrites or deletes
 * WEB-INF/server.conf. All state is static and each request changes the one shared conf file, so
 * the tests must not run concurrently. The echo backend reflects method, URI, body and two headers
 * so assertions can see exactly what was forwarded.
 */
package com.talsazo.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// The app (a copy of the project's web.xml) in an embedded Tomcat 7; the backend echoes what it received.
public class RewriteFilterTest {

	/**
	 * Includes a zero byte and high bytes, so any text re-encoding on the way through would change
	 * the array that imageBytesUnchanged compares.
	 */
	private static final byte[] IMAGE = {(byte)0x89, 'P', 'N', 'G', 0, (byte)0xff, (byte)0xc3, 0x28};
	private static File app;
	private static Tomcat tomcat;
	private static HttpServer backend;
	/**
	 * Backend config line; tests append options such as path:/api or further rules after it.
	 */
	private static String server;

	@BeforeClass
	public static void start() throws Exception
	{
		app = Files.createTempDirectory("app").toFile();
		new File(app, "WEB-INF").mkdirs();
		// The relative path means the tests must run from the project root.
		Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(), new File(app, "WEB-INF/web.xml").toPath());
		// Encoded explicitly as UTF-8 so the non-ASCII character has known bytes to compare
		// against.
		write("data.json", "{\"mock\":\"你\"}".getBytes("utf-8"));
		write("page.txt", "static".getBytes());
		write("local.css", "body{}".getBytes());
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the OS choose; request() reads the real port back from the connector.
		tomcat.setPort(0);
		tomcat.addWebapp("", app.getAbsolutePath());
		tomcat.start();
		backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		backend.createContext("/", RewriteFilterTest::echo);
		backend.start();
		server = "server server:localhost port:" + backend.getAddress().getPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		backend.stop(0);
		tomcat.stop();
	}

	private static void echo(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		// Reply is "METHOD URI BODY X-Test Accept-Encoding"; an empty body gives a double space
		// and a missing header prints null, as in "GET /api/user?name=%E4%BD%A0  hi null".
		byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(read(exchange.getRequestBody()), "utf-8")
				+ " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestHeaders().getFirst("Accept-Encoding")).getBytes("utf-8");
		exchange.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "text/plain;charset=utf-8");
		exchange.getResponseHeaders().add("X-Backend", "yes");
		// Added twice so a test can check that both values of a repeated header reach the client.
		exchange.getResponseHeaders().add("X-Backend", "yes");
		// PNG paths return the raw IMAGE bytes instead of the echo text.
		out = path.endsWith(".png") ? IMAGE : out;
		// Paths ending in /fail return 500 to exercise error reporting.
		exchange.sendResponseHeaders(path.endsWith("/fail") ? 500 : 200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[2048];
		int len;
		while((len = in.read(b)) > 0)
		{
			bos.write(b, 0, len);
		}
		in.close();
		return bos.toByteArray();
	}

	private static void write(String name, byte[] content) throws IOException
	{
		OutputStream out = new FileOutputStream(new File(app, name));
		out.write(content);
		out.close();
	}

	private static HttpURLConnection request(String conf, String path, String form) throws IOException
	{
		// A null conf deletes the file to test running with no configuration.
		if(conf == null)
		{
			new File(app, "WEB-INF/server.conf").delete();
		}else
		{
			write("WEB-INF/server.conf", conf.getBytes());
		}
		HttpURLConnection conn = (HttpURLConnection)new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		conn.setRequestProperty("X-Test", "hi");
		// The expected null in echo replies shows this header is not forwarded, and body() can
		// compare plain text.
		conn.setRequestProperty("Accept-Encoding", "gzip");
		if(form != null)
		{
			conn.setDoOutput(true);
			// Writing a body with doOutput set makes HttpURLConnection send a POST.
			conn.getOutputStream().write(form.getBytes());
		}
		return conn;
	}

	private static String body(HttpURLConnection conn) throws IOException
	{
		// getInputStream throws on status 400 and above, so a successful read also shows a
		// non-error status.
		return new String(read(conn.getInputStream()), "utf-8").trim();
	}

	@Test
	public void rewriteServesMockFile() throws IOException
	{
		// Both rules match /user, and getting data.json shows the earlier rule is used and the #
		// line is skipped.
		HttpURLConnection conn = request("# mock\nrewrite ^/user$ data.json\nrewrite ^/u page.txt", "/user", null);
		assertEquals("{\"mock\":\"你\"}", body(conn));
		// Splitting on ";" drops any charset parameter.
		assertEquals("application/json", conn.getContentType().split(";")[0]);
	}

	@Test
	public void passesThroughWithoutConfRuleOrFile() throws IOException
	{
		assertEquals("static", body(request(null, "/page.txt", null)));
		assertEquals("static", body(request("rewrite ^/user$ data.json", "/page.txt", null)));
		// A matching rule whose target file is absent yields 404.
		assertEquals(404, request("rewrite ^/gone none.json", "/gone", null).getResponseCode());
	}

	@Test
	public void rewriteWithServerForwardsGet() throws IOException
	{
		// The query stays percent-encoded when forwarded under the /api prefix.
		HttpURLConnection conn = request("rewrite ^/user$ data.json\n" + server + " path:/api", "/user?name=%E4%BD%A0", null);
		assertEquals("GET /api/user?name=%E4%BD%A0  hi null", body(conn));
		assertEquals(Arrays.asList("yes", "yes"), conn.getHeaderFields().get("X-backend"));
	}

	@Test
	public void rewriteWithServerForwardsPostForm() throws IOException
	{
		// The form body reaches the backend byte for byte, still encoded.
		assertEquals("POST /api/user name=%E4%BD%A0&a=1 hi null", body(request("rewrite ^/user$ data.json\n" + server + " path:/api", "/user", "name=%E4%BD%A0&a=1")));
	}

	@Test
	public void proxyRuleForwardsWithoutPath() throws IOException
	{
		// The expected "?" shows a trailing question mark is sent even when there is no query.
		assertEquals("GET /any/thing?  hi null", body(request(server + "\nproxy ^/any/", "/any/thing", null)));
	}

	@Test
	public void localFileFirstWithServer() throws IOException
	{
		// The trailing "!" makes the local file win even though a server is configured.
		HttpURLConnection conn = request("rewrite ^/style local.css !\n" + server, "/style", null);
		assertEquals("body{}", body(conn));
		assertEquals("text/css;charset=utf-8", conn.getContentType());
	}

	@Test
	public void imageBytesUnchanged() throws IOException
	{
		assertArrayEquals(IMAGE, read(request(server + "\nproxy ^/img/", "/img/a.png", null).getInputStream()));
	}

	@Test
	public void reportsBackendAndConfErrors() throws IOException
	{
		// Backend failures come back as text in a readable body, not as an HTTP error.
		assertEquals("[Error]Rewrite Proxy Error: HTTP Code -- 500", body(request(server + "\nproxy ^/", "/fail", null)));
		// Nothing is expected to listen on port 1, forcing a connection failure.
		assertTrue(body(request("server server:localhost port:1\nproxy ^/", "/x", null)).startsWith("[Error]Rewrite Proxy Error: java.net.ConnectException"));
		assertEquals("[Error]Server.conf Configure File Error: server must not be blank", body(request("server port:1\nproxy ^/", "/x", null)));
	}

	@Test
	public void skipsCommentsAndMalformedRewrites() throws IOException
	{
		// The commented rule, the rule without a target and the rule with an extra token are all
		// ignored, so /user finds nothing.
		assertEquals(404, request("# rewrite ^/user$ data.json\nrewrite ^/user$\nrewrite ^/user$ data.json ! extra", "/user", null).getResponseCode());
	}
}
