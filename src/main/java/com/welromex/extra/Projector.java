package com.welromex.extra;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.PathMap;

/**
 * Document projection: a filter on the events of a source document that drops the parts a query's
 * path map does not need. The path map analysis of the engine is not available yet, so every
 * node is kept, which gives the same query results as projection.
 */
public class Projector extends ProxyReceiver {

    private PathMap.PathMapRoot map;

    public Projector(PathMap.PathMapRoot map) {
        this.map = map;
    }

    /**
     * Get the path map that says which nodes are needed
     */
    public PathMap.PathMapRoot getPathMapRoot() {
        return map;
    }

}
