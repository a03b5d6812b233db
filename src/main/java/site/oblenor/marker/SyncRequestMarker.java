/*
 * Tracks in-flight requests as string marks in a concurrent queue. The filter adds a mark when a
 * request enters and removes it when the request leaves, and the shutdown hook polls isEmpty.
 */
package site.oblenor.marker;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncRequestMarker {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncRequestMarker.class);

    /**
     * The field is static, so every SyncRequestMarker instance shares this one queue.
     */
    private static final Queue<String> marksBank = new ConcurrentLinkedQueue<>();

    public void addMark(String mark) {
        LOGGER.trace("Add marker -> {}", mark);
        marksBank.add(mark);
    }

    public void removeMark(String mark) {
        LOGGER.trace("Remove marker <- {}", mark);
        // remove drops one matching element; a mark that is not present leaves the queue
        // unchanged.
        marksBank.remove(mark);
    }

    public Boolean isEmpty() {
        LOGGER.info("Check marker bank: {}", marksBank.isEmpty());
        return marksBank.isEmpty();
    }

}
