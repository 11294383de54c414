/*
 * A sink with no event handling of its own, used as the base for checking receivers.
 */
package com.welromex.validate;

import net.sf.saxon.event.Sink;

/**
 * Base class for receivers that inspect a stream of events. Every event is accepted and
 * ignored; subclasses override the events they look at.
 */

public class Checker extends Sink {

    public Checker() {
    }
}
