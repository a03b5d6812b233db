/*
 * Holds the settings bound under spring.application.graceful-shutdown: which registry to leave on
 * shutdown, and how many seconds the shutdown hook waits.
 */
package site.oblenor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.application.graceful-shutdown")
public class GracefulShutdownProperties {

    private String registry;
    /**
     * Seconds, as the hook passes it with TimeUnit.SECONDS; the default is 1200, or 20 minutes.
     */
    private Integer timeout = 1200;

    public String getRegistry() {
        return registry;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

}
