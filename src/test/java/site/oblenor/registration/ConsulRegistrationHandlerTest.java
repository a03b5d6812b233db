/*
 * Tests the Consul deregistration handler against a throwaway in-JVM HTTP server acting as the
 * agent, and against a port where nothing listens. It checks the path built from the instance id
 * and that failures are logged, not thrown.
 */
package site.oblenor.registration;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;

import com.sun.net.httpserver.HttpServer;

@ExtendWith(OutputCaptureExtension.class)
class ConsulRegistrationHandlerTest {

    /**
     * JUnit makes a new test instance per method, so each test gets fresh properties, which
     * handler() then changes.
     */
    private final ConsulProperties consulProperties = new ConsulProperties();
    private final ConsulDiscoveryProperties discoveryProperties =
            new ConsulDiscoveryProperties(new InetUtils(new InetUtilsProperties()));

    private ConsulRegistrationHandler handler(String instanceId, int port) {
        consulProperties.setHost("127.0.0.1");
        consulProperties.setPort(port);
        discoveryProperties.setInstanceId(instanceId);
        ConsulRegistrationHandler handler = new ConsulRegistrationHandler();
        handler.setConsulProperties(consulProperties);
        handler.setConsulDiscoveryProperties(discoveryProperties);
        return handler;
    }

    @Test
    void deregistersInstanceIdWithDashes() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back when the handler is built.
        HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agent.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        agent.start();
        try {
            handler("app:8080", agent.getAddress().getPort()).deregister();
        } finally {
            agent.stop(0);
        }
        // The colon in the instance id becomes a dash: "app:8080" is sent as "app-8080".
        assertThat(requests).containsExactly("PUT /v1/agent/service/deregister/app-8080");
    }

    @Test
    void failuresAreLoggedNotThrown(CapturedOutput output) throws Exception {
        int port;
        // Binding and closing a socket leaves a port with no listener, so connections to it are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }

        // A null instance id fails with a NullPointerException, which must be logged too.
        handler(null, port).deregister();
        assertThat(output).contains("Failed to remove from Registry", "NullPointerException");

        handler("app:8080", port).deregister();
        // Splitting on the message gives one more piece than there are matches, so 3 pieces means
        // two logged failures, one for each call.
        assertThat(output.toString().split("Failed to remove from Registry")).hasSize(3);
    }

}
