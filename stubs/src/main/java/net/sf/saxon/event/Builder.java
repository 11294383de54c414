/* Part of the engine stand-in: base class of the Receivers that build trees. */
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A Receiver that builds a tree; the tree model's builder supplies the events.
 */
public abstract class Builder implements Receiver {

    protected PipelineConfiguration pipe;
    protected Configuration config;
    protected String systemId;
    protected boolean lineNumbering = false;
    protected NodeInfo currentRoot;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
        config = pipe.getConfiguration();
        lineNumbering = lineNumbering || config.isLineNumbering();
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    public boolean isLineNumbering() {
        return lineNumbering;
    }

    /**
     * Get the root of the tree built (or being built).
     */
    public NodeInfo getCurrentRoot() {
        return currentRoot;
    }

    public void open() throws XPathException {
    }

    public void close() throws XPathException {
    }
}
