/*
 * Each test starts with standard output redirected into a buffer and a fresh transaction on the
 * test thread, so the [HTTPC] lines printed for each call can be read back as strings. Afterwards
 * the output, the transaction, the mtrace switch and the settings all return to their defaults.
 * Requests go through call(), which binds a MockRestServiceServer that answers with a chosen
 * status and keeps the headers sent. The tests cover header propagation, interceptor mode and its
 * one-interceptor rule under concurrency, the cases that send no header, settings derived on
 * reload, and a reactive response read through ResponseW.
 */
package valvadex.spring3;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.LongIntLinkedMap;

/**
 * Runs under the agent stand-in (Surefire's argLine): new RestTemplate() is Spring's, woven, used through Spring's
 * types as the plug-in's class comes first on the compile classpath. Call records are TxHttpC's log lines.
 */
class PluginTest {
	/**
	 * Kept statically so that end() can put the real output back after each test's redirect.
	 */
	private static final PrintStream stdout = System.out;
	/**
	 * Receives everything printed during a test, including TxHttpC's records, and call() clears it
	 * before each request.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final RestTemplate template = new RestTemplate();
	/**
	 * Same object as template: template is what MockRestServiceServer binds to, and rest is what
	 * the tests call through.
	 */
	private final RestOperations rest = (RestOperations) template;
	/**
	 * Headers of the most recent request the mock server received, set by call()'s expectation and
	 * null before the first call.
	 */
	private HttpHeaders sent;

	@BeforeEach
	void start() {
		System.setOut(new PrintStream(log, true));
		// The context is thread-local, so only calls made from the test thread run inside this
		// transaction.
		TraceContextManager.start(new TraceContext("/test"));
	}

	@AfterEach
	void end() {
		System.setOut(stdout);
		TraceContextManager.end();
		// One test switches mtrace off, so resetting it here keeps that from reaching later tests.
		// reload() with no pairs puts every setting back to its system-property default.
		ConfMTrace.mtrace_enabled = true;
		reload();
	}

	/**
	 * Takes key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException on the last
	 * key. Each reload replaces all earlier settings rather than adding to them, since Configure
	 * builds the new set from system properties alone.
	 */
	private static void reload(String... settings) {
		Properties conf = new Properties();
		for (int i = 0; i < settings.length; i += 2)
			conf.setProperty(settings[i], settings[i + 1]);
		Configure.getInstance().apply(conf);
	}

	private String call(HttpStatus status, String url, Object... uriVariables) {
		log.reset();
		// Rebinding on each call gives the template a fresh mock that accepts any number of
		// requests and answers each with status. On 4xx the default error handler throws before
		// the return, so such tests read log directly.
		MockRestServiceServer.bindTo(template).build().expect(manyTimes(), request -> sent = request.getHeaders()).andRespond(withStatus(status));
		rest.getForObject(url, String.class, uriVariables);
		return log.toString();
	}

	@Test
	void tracesCallInTransaction() {
		String record = call(HttpStatus.OK, "http://orders.test:8080/orders/{id}", 42);
		// traceparent has the form 00-<trace id>-<step id>-01, so the third part is the step id as
		// 16 hex digits. A random id can be negative and reads back only as unsigned:
		// ffffffffffffffff gives -1.
		long stepId = Long.parseUnsignedLong(sent.getFirst("traceparent").split("-")[2], 16);
		assertEquals(TraceContext.transferPOID(), sent.getFirst(ConfMTrace._trace_mtrace_poid_key));
		assertEquals("/test", sent.getFirst(ConfMTrace._trace_mtrace_spec_key1));
		assertTrue(sent.getFirst(ConfMTrace._trace_mtrace_caller_key).endsWith("," + Long.toHexString(stepId)));
		// The record carries the URI template rather than the expanded /orders/42, with the uri
		// variable as parameter.
		assertTrue(record.startsWith("[HTTPC] RestTemplate orders.test:8080 /orders/{id} parameter=42 stepId=" + stepId + " status=200 "), record);

		assertThrows(HttpClientErrorException.NotFound.class, () -> call(HttpStatus.NOT_FOUND, "http://orders.test/missing"));
		// A URL without a port is recorded with 80. The error check also matches the thrown
		// HttpClientErrorException$NotFound, whose name begins with HttpClientErrorException's.
		assertTrue(log.toString().contains(" orders.test:80 /missing ") && log.toString().contains(" error=" + HttpClientErrorException.class.getName()), log.toString());
	}

	@Test
	void interceptorModeAddsOneInterceptorAndQueryOnlyWhenEnabled() {
		reload("trace_resttemplate_interceptor_enabled", "true", "trace_resttemplate_query_string_enabled", "true");
		// With no uri variables the parameter is null, and the query stays in the record only
		// while the query-string setting is on.
		assertTrue(call(HttpStatus.OK, "http://orders.test/orders?page=2").contains(" /orders?page=2 parameter=null stepId="), log.toString());
		// A second call and an explicit registration must still leave exactly one interceptor.
		rest.getForObject("http://orders.test/orders?page=2", String.class);
		ValvadexRestTemplateInterceptor.registerInterceptor(rest);
		List<?> interceptors = ((InterceptingHttpAccessor) rest).getInterceptors();
		assertEquals(1, interceptors.size());
		assertTrue(interceptors.get(0) instanceof ValvadexRestTemplateInterceptor);

		reload("trace_resttemplate_interceptor_enabled", "true");
		// Only interceptor mode is set now, so the record drops ?page=2.
		assertTrue(call(HttpStatus.OK, "http://orders.test/orders?page=2").contains(" /orders parameter="), log.toString());
	}

	@Test
	void concurrentFirstCallsOnSharedTemplateAddOneInterceptor() throws Exception {
		reload("trace_resttemplate_interceptor_enabled", "true");
		// Each scan waits up to 1 s for the other thread's, so unguarded first calls both add.
		CountDownLatch bothScanning = new CountDownLatch(2);
		// Once two size() calls have counted down, every later one returns at once, including the
		// assertion's. add() is synchronized so that overlapping adds both land, which leaves the
		// final size to show how many adds the plug-in made.
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>() {
			public int size() {
				int size = super.size();
				bothScanning.countDown();
				try {
					bothScanning.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return size;
			}

			public synchronized boolean add(ClientHttpRequestInterceptor interceptor) {
				return super.add(interceptor);
			}
		};
		// getInterceptors() is overridden so that the plug-in's scan and add go through the
		// instrumented list.
		RestTemplate shared = new RestTemplate() {
			public List<ClientHttpRequestInterceptor> getInterceptors() {
				return interceptors;
			}
		};
		MockRestServiceServer.bindTo(shared).build().expect(manyTimes(), request -> {}).andRespond(withStatus(HttpStatus.OK));
		// This thread has no transaction of its own, so only interceptor registration is exercised
		// here.
		Thread other = new Thread(() -> ((RestOperations) shared).getForObject("http://orders.test/orders", String.class));
		other.start();
		((RestOperations) shared).getForObject("http://orders.test/orders", String.class);
		other.join();
		assertEquals(1, interceptors.size());
	}

	@Test
	void bothModesSendNoHeaderOutsideTransactionOrWithMtraceOff() {
		// Runs the same checks with interceptor mode off, then on.
		for (String interceptorMode : new String[] { "false", "true" }) {
			reload("trace_resttemplate_interceptor_enabled", interceptorMode);
			ConfMTrace.mtrace_enabled = false;
			// With mtrace off the call is still recorded, with stepId 0, but no trace header is
			// sent.
			assertTrue(call(HttpStatus.OK, "http://orders.test/orders").contains(" /orders parameter=null stepId=0 status=200"), log.toString());
			assertNull(sent.getFirst(ConfMTrace._trace_mtrace_poid_key));

			ConfMTrace.mtrace_enabled = true;
			TraceContextManager.end();
			// Outside a transaction nothing is recorded and no header is sent.
			assertEquals("", call(HttpStatus.OK, "http://orders.test/orders"));
			assertNull(sent.getFirst("traceparent"));
			// Restarted for the next round and for end().
			TraceContextManager.start(new TraceContext("/test"));
		}
	}

	@Test
	void reloadAppliesSettingsAndKeepsMap() {
		LongIntLinkedMap map = WeaveConf.mtidConnectCount;
		// The test expects springboot_header_exchange_enabled to go off only when reactor_handler
		// and undertow are both off. Each reload resets the other key, so the first two reloads
		// each leave one of them on.
		reload("springboot_reactor_handler_enabled", "false");
		assertTrue(WeaveConf.springboot_header_exchange_enabled);
		reload("springboot_undertow_enabled", "false");
		assertTrue(WeaveConf.springboot_header_exchange_enabled);
		reload("springboot_reactor_handler_enabled", "false", "springboot_undertow_enabled", "false");
		assertFalse(WeaveConf.springboot_header_exchange_enabled);
		// Reloads must keep the existing map object rather than replace it.
		assertSame(map, WeaveConf.mtidConnectCount);
	}

	@Test
	void responseWReadsReactiveResponse() {
		MockServerHttpResponse reactive = new MockServerHttpResponse();
		reactive.setStatusCode(HttpStatus.CREATED);
		reactive.getHeaders().add("X-Order", "42");
		reactive.getHeaders().add("X-Order", "43");
		ResponseW response = new ResponseW(reactive);
		assertEquals(201, response.getStatus());
		// With two values getHeader returns the first, and the header names list X-Order only
		// once.
		assertEquals("42", response.getHeader("X-Order"));
		assertEquals(List.of("X-Order"), Collections.list(response.getResponseHeaderNames()));
		// A response with no status set reads as 0.
		assertEquals(0, new ResponseW(new MockServerHttpResponse()).getStatus());
	}

	@Test
	void interceptorRecordsIOExceptionAndRegisterOnlyLogsOtherObjects() {
		reload("trace_resttemplate_interceptor_enabled", "true");
		MockClientHttpRequest request = new MockClientHttpRequest(HttpMethod.GET, URI.create("https://orders.test/orders"));
		// The execution throws, so the interceptor must record the failure and let an IOException
		// reach the caller.
		assertThrows(IOException.class, () -> new ValvadexRestTemplateInterceptor().intercept(request, new byte[0], (r, body) -> {
			throw new IOException("down");
		}));
		// An https URL without a port is recorded with 443, and with no response the status is 0
		// and the reason null. (?s) lets .* cross line ends.
		assertTrue(log.toString().matches("(?s).* orders.test:443 /orders .* status=0 reason=null .* error=java.io.IOException: down\\s*"), log.toString());

		// Registration does not throw for an object that is not a RestTemplate; it logs the
		// ClassCastException.
		ValvadexRestTemplateInterceptor.registerInterceptor(new Object());
		assertTrue(log.toString().contains("registerInterceptor java.lang.ClassCastException"), log.toString());
	}
}
