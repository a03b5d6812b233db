/*
 * Removes this instance from a Consul agent, using the host and port from the Consul properties
 * and the instance id from the discovery properties. Both setters must be called before remove
 * runs.
 */
package site.oblenor.registration;

import com.ecwid.consul.v1.ConsulClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;

public class ConsulRegistrationHandler extends RegistrationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsulRegistrationHandler.class);

    private ConsulProperties consulProperties;
    private ConsulDiscoveryProperties consulDiscoveryProperties;

    public void setConsulProperties(ConsulProperties consulProperties) {
        this.consulProperties = consulProperties;
    }

    public void setConsulDiscoveryProperties(ConsulDiscoveryProperties consulDiscoveryProperties) {
        this.consulDiscoveryProperties = consulDiscoveryProperties;
    }

    @Override
    public void remove() throws Exception {
        // A new client is built on each call, and any failure propagates to
        // RegistrationHandler.deregister, which logs it.
        ConsulClient client = new ConsulClient(consulProperties.getHost(), consulProperties.getPort());
        // Colons in the instance id become dashes before deregistering; for example, "orders:8080"
        // becomes "orders-8080".
        client.agentServiceDeregister(consulDiscoveryProperties.getInstanceId().replace(":", "-"));
        LOGGER.info("Removed from consul");
    }

}
