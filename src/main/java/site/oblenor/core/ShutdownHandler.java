/*
 * Application cleanup that the shutdown hook calls after deregistration and before it waits for
 * requests.
 */
package site.oblenor.core;

public interface ShutdownHandler {
    public void shutdown();
}
