/*
 * Checks the order of the shutdown hook's work by wiring it with handlers that only record step
 * names, a real mark set and default properties. One test starts it as a thread and sees it block
 * while a mark is held, then end once the mark goes. The other runs it on the caller's thread with
 * a one-second timeout and checks the elapsed time and the logged message.
 */
package site.oblenor.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import site.oblenor.config.GracefulShutdownProperties;
import site.oblenor.marker.SyncRequestMarker;
import site.oblenor.registration.RegistrationHandler;

@ExtendWith(OutputCaptureExtension.class)
class GracefulShutdownHookTest {

    /**
     * Written from the hook thread and read from the test thread, so it needs a list that is safe
     * for concurrent use.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();
    private final SyncRequestMarker syncRequestMarker = new SyncRequestMarker();
    private final GracefulShutdownProperties properties = new GracefulShutdownProperties();

    private GracefulShutdownHook hook() {
        GracefulShutdownHook hook = new GracefulShutdownHook();
        hook.setRegistrationHandler(new RegistrationHandler() {
            @Override
            protected void remove() {
                steps.add("deregister");
            }
        });
        hook.setShutdownHandler(() -> steps.add("shutdown"));
        hook.setSyncRequestMarker(syncRequestMarker);
        hook.setGracefulShutdownProperties(properties);
        return hook;
    }

    @AfterEach
    void removeMark() {
        // If an assertion fails while the mark is held, removing it here lets the still-waiting
        // hook thread finish.
        syncRequestMarker.removeMark("request");
    }

    @Test
    void deregistersThenRunsHandlerThenWaitsForMarks() throws InterruptedException {
        syncRequestMarker.addMark("request");
        GracefulShutdownHook hook = hook();
        hook.start();
        // After 1.5 s the hook must still be alive because the mark is held, yet both steps have
        // already run, in order.
        hook.join(1500);
        assertThat(hook.isAlive()).isTrue();
        assertThat(steps).containsExactly("deregister", "shutdown");

        syncRequestMarker.removeMark("request");
        // With the mark gone the hook should finish within 2.5 s.
        hook.join(2500);
        assertThat(hook.isAlive()).isFalse();
    }

    @Test
    void givesUpAfterTimeout(CapturedOutput output) {
        syncRequestMarker.addMark("request");
        properties.setTimeout(1);
        long start = System.currentTimeMillis();
        hook().run();
        // The 900–3000 ms window leaves slack on both sides of the one-second timeout.
        assertThat(System.currentTimeMillis() - start).isBetween(900L, 3000L);
        assertThat(output).contains("Graceful shutdown timeout");
    }

}
