/*
 * Stand-in for the licence server, which cannot be had here. It refuses every licence check:
 * each request gets the answer "0", which AuthClient reads as a refusal.
 * Run: java stubs/LicenceServer.java [port]   (port 8125 by default, on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class LicenceServer
{
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = "0".getBytes("US-ASCII");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8125);
		System.out.println("Licence stand-in refusing every check on 127.0.0.1");
	}
}
