/*
 * Prints one scripted run to standard output. A loopback server on a free port answers each
 * request with the x-valvadex* and traceparent headers it received, so each printed body shows
 * which trace headers the woven RestTemplate sent. The calls run in two rounds inside one
 * thread-local transaction: the first uses the settings taken from system properties, and the
 * second follows a reload that turns on interceptor mode and query strings. Paths given as
 * arguments join both rounds. The transaction ends before the reactive part, which reads a mock
 * response through ResponseW.
 */
package example;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring3.ResponseW;

/**
 * The host's part, started under the agent stand-in: a server that answers with the trace headers it got, an
 * application's RestTemplate in a transaction, a configuration reload, and a reactive response read by ResponseW.
 */
public class TraceExample {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			StringBuilder body = new StringBuilder();
			exchange.getRequestHeaders().forEach((name, values) -> {
				// Lowercasing the name lets any capitalisation match, and each matching header
				// adds "name=[v1, v2] " because its values arrive as a list.
				if (name.toLowerCase().startsWith("x-valvadex") || name.equalsIgnoreCase("traceparent"))
					body.append(name).append('=').append(values).append(' ');
			});
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			// Paths starting with /missing get 404, which RestTemplate's default error handling
			// turns into an HttpClientErrorException that call() catches and prints. When
			// bytes.length is 0 the server sends a chunked body instead, and closing the exchange
			// ends it empty.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// Compiled against the plug-in's RestTemplate, which stands first on the classpath; at run time it is
			// Spring's, woven, so it is used through Spring's types.
			RestOperations rest = (RestOperations) new RestTemplate();
			TraceContextManager.start(new TraceContext("/example"));
			// The {id} template expands with 42, so the request goes to /orders/42.
			call(rest, base + "/orders/{id}", 42);
			call(rest, base + "/missing");
			for (String path : args)
				call(rest, base + path);

			Properties conf = new Properties();
			conf.setProperty("trace_resttemplate_interceptor_enabled", "true");
			conf.setProperty("trace_resttemplate_query_string_enabled", "true");
			Configure.getInstance().apply(conf);
			// The same call twice, with the interceptor list printed afterwards, shows whether
			// later calls in interceptor mode add more interceptors to the one template.
			call(rest, base + "/orders?page=2");
			call(rest, base + "/orders?page=2");
			for (String path : args)
				call(rest, base + path);
			// The cast holds because the runtime RestTemplate is Spring's, which extends
			// InterceptingHttpAccessor.
			System.out.println("interceptors: " + ((InterceptingHttpAccessor) rest).getInterceptors());
			TraceContextManager.end();

			MockServerHttpResponse reactive = new MockServerHttpResponse();
			reactive.setStatusCode(HttpStatus.CREATED);
			reactive.getHeaders().add("X-Order", "42");
			reactive.getHeaders().add("X-Order", "43");
			ResponseW response = new ResponseW(reactive);
			System.out.println("ResponseW status " + response.getStatus() + ", X-Order " + response.getHeader("X-Order") + ", names "
					+ Collections.list(response.getResponseHeaderNames()));
			System.out.println("ResponseW status with none set: " + new ResponseW(new MockServerHttpResponse()).getStatus());
		} finally {
			// Stops at once, including when a call throws something other than
			// RestClientException.
			server.stop(0);
		}
	}

	/**
	 * Catches RestClientException, which covers 4xx and 5xx answers and I/O failures, so one
	 * failing call does not stop the run. A 200 with an empty body prints "body: null".
	 */
	private static void call(RestOperations rest, String url, Object... uriVariables) {
		try {
			System.out.println("body: " + rest.getForObject(url, String.class, uriVariables));
		} catch (RestClientException e) {
			System.out.println("error: " + e);
		}
	}
}
