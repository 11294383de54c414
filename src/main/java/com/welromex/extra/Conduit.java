package com.welromex.extra;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A "conduit" object used to pass a sequence of objects from one thread to another in a safe way (without
 * race conditions) using wait() and notifyAll(). The producer writes items until there are no more, then calls
 * the finish() method which passes a null value. The consumer consumes the items by calling
 * <code>read()</code>, until it encounters the end-of-stream marker (a null item).
 * It is possible to signal an exception on the producer side which will be thrown on the consumer side.
 */

class Conduit {

    /*@Nullable*/ XPathException exception;

    /**
     * This is a circular buffer of 32 slots. firstUnread is the read index, nextToBeWritten the
     * write index, and numberUnread the count between them; both indices wrap modulo items.length.
     */
    Item[] items = new Item[32];
    int numberUnread = 0;
    int firstUnread = 0;
    int nextToBeWritten = 0;
    boolean consumerIsWaiting = false;
    boolean producerIsWaiting = false;
    boolean closed = false;

    /**
     * Read the next item from the buffer, waiting until one is available
     *
     * @return the next item, or null to indicate the end of the sequence
     * @throws XPathException if the producer has signalled an error
     */
    /*@Nullable*/
    public synchronized Item read() throws XPathException {
        // See if there's an exception to be thrown on the consumer side
        if (exception != null) {
            // A producer error is thrown even if unread items remain, so the consumer may not see
            // every item written before the failure.
            throw exception;
        }
        // If there's nothing in the buffer, wait for something to happen
        while (numberUnread == 0 && exception == null) {
            try {
                consumerIsWaiting = true;
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // See if there's an exception to be thrown
        if (exception != null) {
            throw exception;
        }
        // Otherwise, there's something in the buffer, so we can continue
        consumerIsWaiting = false;

        // Read the first unread buffer entry
        numberUnread--;
        // Wake a producer that is blocked on a full buffer, now that a slot is free.
        if (producerIsWaiting) {
            notifyAll();
        }
        Item res = items[firstUnread];
        // Advance with wrap-around; for example, 31 becomes 0.
        firstUnread = (firstUnread + 1) % items.length;
        return res;
    }

    public synchronized void close() {
        closed = true;
        // Discarding unread items lets a blocked producer continue. Its write then returns without
        // storing anything, because closed is set.
        numberUnread = 0;   // empty the buffer
        if (producerIsWaiting) {
            notifyAll();
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void write(/*@Nullable*/ Item value) {
        // The producer blocks while more than 28 (32 - 4) items are unread, so at most 29 are ever
        // buffered.
        while (numberUnread > items.length - 4) {
            try {
                producerIsWaiting = true;
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
        producerIsWaiting = false;
        // Deal with data arriving after the conduit has been closed
        if (closed) {
            return;
        }
        items[nextToBeWritten] = value;
        nextToBeWritten = (nextToBeWritten + 1) % items.length;
        numberUnread++;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

    public synchronized void finish() {
        // A null item is the end-of-stream marker that read() hands to the consumer.
        write(null);
    }

    public synchronized void signalProducerError(/*@Nullable*/ XPathException exception) {
        // The error is seen by the next read() call and by any read() that is currently waiting.
        this.exception = exception;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

}
