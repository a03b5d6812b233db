/*
 * Wires the graceful shutdown parts into the Spring context. It builds a shutdown handler and a
 * registration handler, each of which an application bean can replace, plus one shared request
 * marker. The shutdown hook uses all three along with the bound properties, and a listener
 * installs that hook once the application is ready. A servlet filter records every in-flight
 * request in the same marker instance the hook polls, so the hook can see which requests are still
 * running when the JVM begins to stop.
 */
package site.oblenor.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import site.oblenor.core.GracefulShutdownHook;
import site.oblenor.core.GracefulShutdownHookListener;
import site.oblenor.core.NoOperationShutdownHandler;
import site.oblenor.core.ShutdownHandler;
import site.oblenor.marker.SyncRequestMarker;
import site.oblenor.marker.syncRequestMarkerFilter;
import site.oblenor.registration.ConsulRegistrationHandler;
import site.oblenor.registration.NoOperationRegistrationHandler;
import site.oblenor.registration.RegistrationHandler;

@Configuration
@EnableConfigurationProperties({GracefulShutdownProperties.class})
public class GracefulShutdownAutoConfiguration {

    // Bound from the spring.application.graceful-shutdown prefix through the
    // EnableConfigurationProperties above; it is read when the registration handler and hook beans
    // are built.
    @Autowired
    private GracefulShutdownProperties gracefulShutdownProperties;

    // The default only logs; any ShutdownHandler bean defined by the application takes its place.
    @Bean
    @ConditionalOnMissingBean
    public ShutdownHandler shutdownHandler(){
        return new NoOperationShutdownHandler();
    }

    @Bean
    @ConditionalOnMissingBean
    public RegistrationHandler registrationHandler(ConsulDiscoveryProperties consulDiscoveryProperties, ConsulProperties consulProperties){
        RegistrationHandler registrationHandler = null;
        // The constant comes first, so a null registry falls to the no-op handler; the match
        // ignores case, so "Consul" or "CONSUL" also select Consul.
        if ("consul".equalsIgnoreCase(gracefulShutdownProperties.getRegistry())) {
            ConsulRegistrationHandler consulRegistrationHandler = new ConsulRegistrationHandler();
            consulRegistrationHandler.setConsulDiscoveryProperties(consulDiscoveryProperties);
            consulRegistrationHandler.setConsulProperties(consulProperties);
            registrationHandler = consulRegistrationHandler;
        } else {
            registrationHandler = new NoOperationRegistrationHandler();
        }
        return registrationHandler;
    }

    @Bean
    public SyncRequestMarker syncRequestMarker(){
        return new SyncRequestMarker();
    }

    @Bean
    public GracefulShutdownHook gracefulShutdownHook(ShutdownHandler shutdownHandler, RegistrationHandler registrationHandler, SyncRequestMarker syncRequestMarker) {
        // The hook gets its collaborators by setters, and run uses each of them without checking
        // for null, so all four must be set before it runs.
        GracefulShutdownHook gracefulShutdownHook = new GracefulShutdownHook();
        gracefulShutdownHook.setRegistrationHandler(registrationHandler);
        gracefulShutdownHook.setShutdownHandler(shutdownHandler);
        gracefulShutdownHook.setSyncRequestMarker(syncRequestMarker);
        gracefulShutdownHook.setGracefulShutdownProperties(gracefulShutdownProperties);

        return gracefulShutdownHook;
    }

    @Bean
    public GracefulShutdownHookListener gracefulShutdownHookListener(GracefulShutdownHook gracefulShutdownHook){
        GracefulShutdownHookListener gracefulShutdownHookListener = new GracefulShutdownHookListener();
        gracefulShutdownHookListener.setGracefulShutdownHook(gracefulShutdownHook);
        return gracefulShutdownHookListener;
    }

    @Bean
    public FilterRegistrationBean filterRegistrationBean(SyncRequestMarker syncRequestMarker){
        FilterRegistrationBean registration = new FilterRegistrationBean();

        // The filter is not a bean of its own; it gets the same marker instance that is handed to
        // the hook.
        syncRequestMarkerFilter syncRequestFilter = new syncRequestMarkerFilter();
        syncRequestFilter.setSyncRequestMarker(syncRequestMarker);
        registration.setFilter(syncRequestFilter);

        registration.addUrlPatterns("/*");

        registration.addInitParameter("paramName", "paramValue");

        // Filter name under which the servlet container registers this filter.
        registration.setName("syncRequestMarkerFilter");

        // run before every other filter so each request is marked
        registration.setOrder(Integer.MIN_VALUE);

        return registration;
    }

}
