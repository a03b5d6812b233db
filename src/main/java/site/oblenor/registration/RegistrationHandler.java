/*
 * Template for leaving a service registry. deregister calls the subclass's remove and logs any
 * exception instead of throwing it, so shutdown continues after a registry failure.
 */
package site.oblenor.registration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RegistrationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationHandler.class);

    public void deregister(){
        LOGGER.info("Start to remove current instance from Registry");
        try {
            remove();
        } catch (Exception ex) {
            LOGGER.error("Failed to remove from Registry", ex);
        }
    }

    abstract protected void remove() throws Exception;

}
