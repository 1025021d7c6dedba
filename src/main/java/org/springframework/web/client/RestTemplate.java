/*
 * Traces outgoing RestTemplate.execute calls in one of two ways, picked by
 * WeaveConf.trace_resttemplate_interceptor_enabled. In interceptor mode it only makes sure
 * ValvadexRestTemplateInterceptor is registered on this template, and that interceptor does the
 * tracing. Otherwise it wraps the request callback and the response extractor. The request wrapper
 * writes trace headers through $$transfer and starts the call record. The response wrapper
 * captures the status, and the finally block closes the record with that status and any
 * RestClientException.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring3.WeaveConf;
import valvadex.spring3.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {
	/**
	 * Volatile so that a thread reading true skips the lock. It is set even when registration
	 * failed, because registerInterceptor catches and logs its own errors, so later calls do not
	 * try again.
	 */
	private volatile boolean valvadex_interceptor_added = false;

	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback, @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {
		// Holders for values that the anonymous wrappers set later and the finally block reads;
		// plain locals could not be reassigned from inside those classes.
		OBJECT<HttpcContext> hctxRef = new OBJECT<HttpcContext>();
		RestClientException thr = null;
		INT status = new INT();
		OBJECT<String> reason = new OBJECT<String>();

		// The flag is read once so that the finally block takes the same branch as the try, even
		// if a config reload changes the flag mid-call.
		boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
		try {
			if (interceptorMode) {
				if (!valvadex_interceptor_added) {
					// First calls from several threads register one at a time; the list scan
					// then finds the interceptor the first one added.
					synchronized (this) {
						ValvadexRestTemplateInterceptor.registerInterceptor(this);
						valvadex_interceptor_added = true;
					}
				}
			} else {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					final HttpCallSpec spec = new HttpCallSpec();
					spec.driver = "RestTemplate";
					try {
						// The path excludes the query. For example, an https URL with no explicit
						// port gives getPort() -1, which becomes 443 below, and an empty path
						// becomes "/".
						URL urlObj = new URL(url);
						spec.url = urlObj.getPath();
						if (StringUtil.isEmpty(spec.url)) {
							spec.url = "/";
						}
						spec.host = urlObj.getHost();
						spec.port = urlObj.getPort();
						if (spec.port <= 0) {
							if ("https".equals(urlObj.getProtocol()))
								spec.port = 443;
							else
								spec.port = 80;
						}
					} catch (Exception e) {
						spec.url = "";
						spec.host = "";
					}

					// Variables are joined with commas and no escaping, so {"a", 5} gives "a,5"
					// and a null element appears as "null".
					if (uriVariables != null && uriVariables.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < uriVariables.length; i++) {
							if (i > 0) sb.append(",");
							sb.append(uriVariables[i]);
						}
						spec.parameter = sb.toString();
					}

					final RequestCallback requestCallbackOrg = requestCallback;
					requestCallback = new RequestCallback() {

						// Headers are written before startHttpCall so that the spec already
						// carries the step id. The caller's callback runs after the record starts,
						// and its time counts toward the call.
						public void doWithRequest(ClientHttpRequest request) throws IOException {
							// Http 헤더에 추적 정보 추가
							spec.stepId = $$transfer(request.getHeaders(), ctx);
							hctxRef.value = TxHttpC.startHttpCall(spec);
							if (requestCallbackOrg != null)
								requestCallbackOrg.doWithRequest(request);
						}
					};
					final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
					responseExtractor = new ResponseExtractor<T>() {
						public T extractData(ClientHttpResponse response) throws IOException {
							try {
								status.value = response.getStatusCode().value();
								// A 200 status leaves reason null; any other code records the
								// status text. A failure while reading the status is ignored so
								// that extraction still runs. If the extractor never runs, status
								// stays 0.
								reason.value = (status.value == 200) ? null : response.getStatusText();
							} catch (Throwable e) {
							}
							return (responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response));
						}
					};
				}
			}
			// 후킹한 메소드 호출
			return OriginMethod.callRestClientException();
		} catch (RestClientException e) {
			// Only RestClientException is kept for the call record; it is rethrown unchanged.
			thr = e;
			throw e;
		} finally {
			if (!interceptorMode) {
				try {
					// If the request callback never ran, hctxRef.value is still null when it is
					// passed here. Errors are swallowed so that tracing cannot replace the call's
					// own result or exception.
					TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Returns the caller step id used for the headers, or 0 when mtrace is off or any step throws.
	 * The POID header is always added when mtrace is on. The caller header is added only when mtid
	 * is nonzero, and traceparent only when the context yields one.
	 */
	static long $$transfer(HttpHeaders headers, TraceContext ctx) {
		try {
			if (ConfMTrace.mtrace_enabled == false)
				return 0;

			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			long stepId = TraceContext.getNextCallerStepId();
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
			if (ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
				if (traceparent != null) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
				}
			}
			return stepId;
		} catch (Throwable t) {
			return 0;
		}
	}
}
