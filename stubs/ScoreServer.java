/*
 * Stand-in for the game's score server. It keeps the scores sent to it while it runs and
 * answers each with the ranking that the game reads: the sender's rank, the row count, then
 * rank,name,score for the top rows, comma separated. A request it cannot read gets HTTP 400.
 * Run: java stubs/ScoreServer.java [port]   (port 8124 by default, on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer
{
	private static final class Entry
	{
		final String name;
		final int score;

		Entry(String name, int score)
		{
			this.name = name;
			this.score = score;
		}
	}

	private final List<Entry> entries = new ArrayList<>();

	public static HttpServer start(int port) throws IOException
	{
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/score", scores::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String answer;
		int code = 200;
		try
		{
			answer = submit(parse(exchange.getRequestURI().getRawQuery()));
		}
		catch (RuntimeException e)
		{
			code = 400;
			answer = "bad request";
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	private static Map<String, String> parse(String query)
	{
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
		}
		return params;
	}

	/**
	 * Adds the score and gives the ranking; equal scores rank in the order they came.
	 */
	private synchronized String submit(Map<String, String> params)
	{
		String name = params.get("name").trim();
		int score = Integer.parseInt(params.get("score"));
		int rows = Integer.parseInt(params.get("rows"));
		if (!params.containsKey("game") || name.isEmpty() || name.indexOf(',') >= 0 || score < 0 || rows < 1)
		{
			throw new IllegalArgumentException();
		}
		int rank = 0;
		while (rank < entries.size() && entries.get(rank).score >= score)
		{
			rank++;
		}
		entries.add(rank, new Entry(name, score));
		int shown = Math.min(rows, entries.size());
		StringBuilder sb = new StringBuilder();
		sb.append(rank + 1).append(',').append(shown);
		for (int i = 0; i < shown; i++)
		{
			sb.append(',').append(i + 1).append(',').append(entries.get(i).name).append(',').append(entries.get(i).score);
		}
		return sb.toString();
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8124);
		System.out.println("Score server stand-in on 127.0.0.1");
	}
}
