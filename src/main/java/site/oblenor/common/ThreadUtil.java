package site.oblenor.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadUtil.class);

    /**
     * Sleeps the given seconds; an interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException ex) {
            LOGGER.warn("Sleep interrupted");
            // Thread.sleep clears the interrupt flag when it throws, so it is set again here for
            // callers to see.
            Thread.currentThread().interrupt();
        }
    }

}
