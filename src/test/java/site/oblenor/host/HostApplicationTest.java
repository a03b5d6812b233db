/*
 * Boots a full web application on a random port without Consul and checks, through real requests
 * and injected beans, that the starter marks in-flight requests and installs its shutdown hook. A
 * separate ApplicationContextRunner builds lighter contexts from the same nested application, so
 * each case can vary settings and beans.
 */
package site.oblenor.host;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import site.oblenor.core.GracefulShutdownHook;
import site.oblenor.core.NoOperationShutdownHandler;
import site.oblenor.core.ShutdownHandler;
import site.oblenor.marker.SyncRequestMarker;
import site.oblenor.registration.ConsulRegistrationHandler;
import site.oblenor.registration.NoOperationRegistrationHandler;
import site.oblenor.registration.RegistrationHandler;

/**
 * A host web application that gets the starter through spring.factories alone; it lies outside the
 * starter's packages, so its component scan doesn't find the configuration. No Consul agent runs in
 * tests, so registration and the catalog watch are off.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {HostApplicationTest.NO_REGISTRATION, HostApplicationTest.NO_WATCH})
class HostApplicationTest {

    // Shared by the @SpringBootTest properties and the context runner, so both kinds of context
    // start without a Consul agent.
    static final String NO_REGISTRATION = "spring.cloud.service-registry.auto-registration.enabled=false";
    static final String NO_WATCH = "spring.cloud.consul.discovery.catalog-services-watch.enabled=false";

    @SpringBootApplication
    @RestController
    static class HostApplication {

        @Autowired
        private SyncRequestMarker syncRequestMarker;

        @GetMapping("/marked")
        public boolean marked() {
            // Answers true while this request's own mark is held, which shows the mark is added
            // before the controller runs.
            return !syncRequestMarker.isEmpty();
        }
    }

    private final ApplicationContextRunner contextRunner = new ApplicationContextRunner()
            .withUserConfiguration(HostApplication.class)
            .withPropertyValues(NO_REGISTRATION, NO_WATCH);

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private SyncRequestMarker syncRequestMarker;

    @Autowired
    private GracefulShutdownHook gracefulShutdownHook;

    @Test
    void requestIsMarkedWhileItRuns() throws InterruptedException {
        assertThat(restTemplate.getForObject("/marked", Boolean.class)).isTrue();
        // The answer may reach the client just before the filter removes the mark.
        for (int i = 0; i < 50 && !syncRequestMarker.isEmpty(); i++) {
            // Waits at most 50 × 20 ms = 1 s for the mark to be removed.
            Thread.sleep(20);
        }
        assertThat(syncRequestMarker.isEmpty()).isTrue();
    }

    @Test
    void hookIsInstalledOnceReady() {
        // removeShutdownHook returns true only if this very object was registered with the
        // runtime; the call also unregisters it, so it won't run when the test JVM exits.
        assertThat(Runtime.getRuntime().removeShutdownHook(gracefulShutdownHook)).isTrue();
    }

    @Test
    void handlersAreChosenBySettingsAndApplicationBeans() {
        contextRunner.run(context -> {
            // With no registry setting and no application bean, both handlers fall back to their
            // no-op forms.
            assertThat(context.getBean(RegistrationHandler.class)).isInstanceOf(NoOperationRegistrationHandler.class);
            assertThat(context.getBean(ShutdownHandler.class)).isInstanceOf(NoOperationShutdownHandler.class);
        });
        // Setting the registry to Consul switches the registration handler to the Consul one.
        contextRunner.withPropertyValues("spring.application.graceful-shutdown.registry=Consul").run(context ->
                assertThat(context.getBean(RegistrationHandler.class)).isInstanceOf(ConsulRegistrationHandler.class));
        ShutdownHandler own = () -> { };
        // An application's own ShutdownHandler bean replaces the default; the check is by
        // identity.
        contextRunner.withBean(ShutdownHandler.class, () -> own).run(context ->
                assertThat(context.getBean(ShutdownHandler.class)).isSameAs(own));
    }

}
