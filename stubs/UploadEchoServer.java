/*
 * Stand-in for the server that uploads go to, for trying the library by hand; it is not part of the
 * library. Start it with no build: java stubs/UploadEchoServer.java 8080
 * It listens on 127.0.0.1 at the given port and answers every request with status 200 and a body that
 * repeats the request's headers, then its body as received.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UploadEchoServer {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java stubs/UploadEchoServer.java <port>");
			System.exit(1);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			StringBuilder headers = new StringBuilder();
			exchange.getRequestHeaders().forEach((name, values) -> values.forEach(
					value -> headers.append(name).append(": ").append(value).append("\r\n")));
			ByteArrayOutputStream echo = new ByteArrayOutputStream();
			echo.writeBytes(headers.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			exchange.getRequestBody().transferTo(echo);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, echo.size());
			exchange.getResponseBody().write(echo.toByteArray());
			exchange.close();
		});
		server.start();
		System.out.println("echoing uploads on http://127.0.0.1:" + args[0] + "/");
	}
}
