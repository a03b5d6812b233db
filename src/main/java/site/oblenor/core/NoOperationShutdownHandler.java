/*
 * The default shutdown handler; it only writes a log line and is used when the application defines
 * no ShutdownHandler bean.
 */
package site.oblenor.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOperationShutdownHandler implements ShutdownHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NoOperationShutdownHandler.class);

    @Override
    public void shutdown() {
        LOGGER.info("Do nothing when shutdown system");
    }

}
