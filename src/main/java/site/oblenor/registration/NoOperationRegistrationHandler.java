/*
 * Registration handler used when the registry setting is not "consul"; removing the instance from
 * the registry only writes a log line.
 */
package site.oblenor.registration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOperationRegistrationHandler extends RegistrationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NoOperationRegistrationHandler.class);

    @Override
    protected void remove() throws Exception {
        LOGGER.info("No operation to Registration");
    }

}
