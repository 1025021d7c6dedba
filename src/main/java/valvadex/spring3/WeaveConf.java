/*
 * Holds the Spring Boot 3 weaving switches as static fields, loaded from the agent configuration.
 * The static block loads them on first use and registers an observer that calls config() again
 * whenever the configuration changes. Code such as RestTemplate and
 * ValvadexRestTemplateInterceptor reads these fields on each call, so a reload takes effect for
 * later calls.
 */
package valvadex.spring3;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.LongIntLinkedMap;

public class WeaveConf {

    public static final String wtp_tx_exchange = "wtp-tx-exchange";
    public static  boolean debug_r2dbc_async_fail_trace_log = false;
    public static  boolean springboot_undertow_enabled = true;
    public static  boolean springboot_dispatcher_enabled = true;
    public static  boolean springboot_reactor_handler_enabled = true;
    public static  boolean springboot_header_exchange_enabled = true;
    public static  boolean springboot_async_annotation_enabled = true;

    /**
     * Off by default, so callback wrapping is the default tracing path for RestTemplate.
     */
    public static  boolean trace_resttemplate_interceptor_enabled = false;
    public static  boolean trace_resttemplate_query_string_enabled = false;

    public static LongIntLinkedMap mtidConnectCount = null;
    public static int trace_kafka_mtid_count = 20;
    public static int trace_kafka_tx_count = 20;
    
    static {
        config();
        ConfObserver.add("weaving@sprinbboot3.x", new Runnable() {
            public void run() {
                WeaveConf.config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();
        debug_r2dbc_async_fail_trace_log = conf.getBoolean("debug_r2dbc_async_fail_trace_log", false);
        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);
        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);
        // Derived rather than read: it is true when either the reactor handler or Undertow is
        // enabled, and false only when both are off.
        springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;
        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);

        trace_resttemplate_interceptor_enabled = conf.getBoolean("trace_resttemplate_interceptor_enabled", false);
        trace_resttemplate_query_string_enabled = conf.getBoolean("trace_resttemplate_query_string_enabled", false);
        // Created only on the first load, so later reloads keep its contents. It has an initial
        // capacity of 100 and load factor 1.0, and is capped at 100 through setMax.
        if( mtidConnectCount == null ) {
        	mtidConnectCount = new LongIntLinkedMap(100, 1.0f).setMax(100);
        }

    }
}
