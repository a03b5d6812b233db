/*
 * Installs the graceful shutdown hook with the JVM runtime once Spring reports the application
 * ready, so the hook is added only after startup completes.
 */
package site.oblenor.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

public class GracefulShutdownHookListener implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GracefulShutdownHookListener.class);

    private GracefulShutdownHook gracefulShutdownHook;

    public void setGracefulShutdownHook(GracefulShutdownHook gracefulShutdownHook) {
        this.gracefulShutdownHook = gracefulShutdownHook;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        LOGGER.info("Registered graceful shutdown hook");
        // The hook thread is not started here; the JVM starts it when shutdown begins, and the
        // Runtime rejects the same thread being added twice with IllegalArgumentException.
        Runtime.getRuntime().addShutdownHook(gracefulShutdownHook);
    }

}
