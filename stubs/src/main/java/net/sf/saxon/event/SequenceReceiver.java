/* Part of the engine stand-in: a Receiver that also accepts whole items. */
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;

/**
 * A Receiver that can also be given items (nodes or atomic values) with append().
 */
public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;
    protected String systemId;

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public Configuration getConfiguration() {
        return pipelineConfiguration.getConfiguration();
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void open() throws XPathException {
    }

    /**
     * Output an item: a node is copied as events, an atomic value as text.
     */
    public abstract void append(Item item, int locationId, int copyNamespaces) throws XPathException;
}
