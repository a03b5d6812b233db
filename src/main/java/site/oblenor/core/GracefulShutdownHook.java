/*
 * Runs at JVM shutdown to take the instance out of service before it stops. On a single worker
 * thread it deregisters from the registry, calls the shutdown handler, then checks the request
 * marker once a second until no mark remains or 60 seconds pass. The hook thread waits for that
 * work at most the configured timeout; a timeout or any other failure is only logged, and the hook
 * then returns.
 */
package site.oblenor.core;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.oblenor.common.ThreadUtil;
import site.oblenor.config.GracefulShutdownProperties;
import site.oblenor.marker.SyncRequestMarker;
import site.oblenor.registration.RegistrationHandler;

public class GracefulShutdownHook extends Thread{

    private static final Logger LOGGER = LoggerFactory.getLogger(GracefulShutdownHook.class);

    private ShutdownHandler shutdownHandler;
    private RegistrationHandler registrationHandler;
    private SyncRequestMarker syncRequestMarker;
    private GracefulShutdownProperties gracefulShutdownProperties;

    public void setShutdownHandler(ShutdownHandler shutdownHandler) {
        this.shutdownHandler = shutdownHandler;
    }

    public void setRegistrationHandler(RegistrationHandler registrationHandler) {
        this.registrationHandler = registrationHandler;
    }

    public void setSyncRequestMarker(SyncRequestMarker syncRequestMarker) {
        this.syncRequestMarker = syncRequestMarker;
    }

    public void setGracefulShutdownProperties(GracefulShutdownProperties gracefulShutdownProperties) {
        this.gracefulShutdownProperties = gracefulShutdownProperties;
    }

    @Override
    public void run() {
        LOGGER.info("Start shutdown hook");
        ExecutorService pool = Executors.newFixedThreadPool(1);
        Callable<Boolean> shutdownTask = () -> {
            // Deregistration comes first so the registry stops sending new traffic before the wait
            // for current requests; deregister logs its own failures instead of throwing.
            registrationHandler.deregister();
            shutdownHandler.shutdown();

            long start = System.currentTimeMillis();
            // Polling stops after 60 seconds even if marks remain, so with the default 1200-second
            // timeout this loop, not the timeout, bounds the wait.
            while(System.currentTimeMillis() - start < 60 * 1000) {
                if (syncRequestMarker.isEmpty()) {
                    LOGGER.info("Sync request has been done");
                    break;
                }
                LOGGER.info("Check sync request in 1s");
                ThreadUtil.sleep(1);
            }
            return true;
        };

        Future<Boolean> shutdownTaskResult = pool.submit(shutdownTask);
        try {
            // The Boolean result is discarded; get is used only to block with a time limit.
            shutdownTaskResult.get(gracefulShutdownProperties.getTimeout(), TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            LOGGER.error("Graceful shutdown timeout");
        } catch (Exception ex) {
            LOGGER.error("Unexpected error in shutdown hook", ex);
        }
    }
}
