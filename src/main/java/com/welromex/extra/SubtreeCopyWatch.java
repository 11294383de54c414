/*
 * Collects copies of the nodes that a Selection matches while a document streams past, and writes
 * them through the SequenceWriter in document order. When a matching element starts, the caller
 * calls activate and feeds that element's events into the Receiver it returns; when the element
 * ends, the caller calls deactivate. Element matches are built into TinyBuilder trees, each
 * holding a reserved slot in pendingOutput, while attribute matches go through an AttributeCopier.
 * builderStack pairs each activate with its deactivate, and once it empties, everything buffered
 * is written out and the buffer is cleared.
 */
package com.welromex.extra;

import com.welromex.schema.Selection;
import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.EmptySequence;

public class SubtreeCopyWatch implements Watch {

    Selection selection;
    SequenceWriter pusher;
    /**
     * One entry per open activation, innermost on top: a PendingItem for an element match, or an
     * AttributeCopier for an attribute-only match.
     */
    Stack builderStack = new Stack();
    /**
     * Items waiting to be written, in document order; it stays non-empty from the first element
     * activation until builderStack empties, and attributeCopier uses that to decide whether to
     * buffer.
     */
    List pendingOutput = new ArrayList(5);
    PipelineConfiguration pipe;
    /**
     * Counts how many times previousBuilder has been reused for a top-level match since it was
     * created.
     */
    int forestSize = 0;
    TinyBuilder previousBuilder;

    public SubtreeCopyWatch(Selection selection, PipelineConfiguration pipe, SequenceWriter pusher) {
        this.selection = selection;
        this.pipe = pipe;
        this.pusher = pusher;
    }

    public Receiver activate(int locationId, int matchKind) throws ValidationException {
        // bit 1 of the match kind indicates an element match
        if ((matchKind & 1) != 0) {
            TinyBuilder builder;
            if (pendingOutput.isEmpty()) {
                // A top-level match reuses the last builder while fewer than 50 reuses have
                // happened: creation sets 0, reuses take the count from 1 up to 50, and the next
                // match starts a new builder, so one builder serves 51 trees.
                if (forestSize < 50 && previousBuilder!=null) {
                    builder = previousBuilder;
                    forestSize++;
                } else {
                    forestSize = 0;
                    builder = new TinyBuilder();
                    previousBuilder = builder;
                }
            } else {
                // A nested match needs its own builder, because the enclosing match's builder is
                // still in the middle of its tree.
                builder = new TinyBuilder();
            }
            builder.setPipelineConfiguration(pipe);
            // The placeholder reserves this index so the finished tree lands ahead of items added
            // later by nested matches or attributes; for example, with two items already buffered,
            // this tree takes slot 2.
            PendingItem item = new PendingItem(pendingOutput.size(), builder);
            pendingOutput.add(EmptySequence.getInstance());
            builderStack.push(item);
            if ((matchKind & 2) == 0) {
                return builder;
            }
            // the path selects attributes of this element too: they are copied after it
            final Receiver copier = attributeCopier();
            // Every event still reaches the builder, and attribute and startContent are also teed
            // to the copier; the copier is not pushed on builderStack, so the single deactivate
            // pops only the PendingItem.
            ProxyReceiver both = new ProxyReceiver() {
                public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                        throws XPathException {
                    super.attribute(nameCode, typeCode, value, locationId, properties);
                    copier.attribute(nameCode, typeCode, value, locationId, properties);
                }
                public void startContent() throws XPathException {
                    super.startContent();
                    copier.startContent();
                }
            };
            both.setPipelineConfiguration(pipe);
            both.setUnderlyingReceiver(builder);
            return both;
        } else {
            AttributeCopier copier = attributeCopier();
            builderStack.push(copier);
            return copier;
        }
    }

    private AttributeCopier attributeCopier() {
        SequenceWriter out = pusher;
        // At top level, with nothing buffered, attribute copies go straight to the pusher.
        if (!pendingOutput.isEmpty()) {
            // inside an open element match the attributes wait their turn, to keep document order
            out = new SequenceWriter() {
                public void write(Item item) {
                    pendingOutput.add(item);
                }
            };
            out.setPipelineConfiguration(pipe);
        }
        return new AttributeCopier(selection, out);
    }

    public void close() throws XPathException {
        pusher.close();
    }

    public void deactivate(int locationId) throws XPathException {
        // Pops the entry pushed by the matching activate, so activate and deactivate calls must
        // nest.
        Object popped = builderStack.pop();
        if (popped instanceof PendingItem) {
            PendingItem item = (PendingItem)popped;
            TinyBuilder builder = item.builder;
            int seq = item.sequence;
            // The root is read before reset so that the finished tree is kept and replaces the
            // placeholder at its reserved slot.
            NodeInfo root = builder.getCurrentRoot();
            builder.reset();
            pendingOutput.set(seq, root);
        }
        // The outermost activation has closed, so every placeholder has been replaced and the
        // buffer is flushed in slot order.
        if (builderStack.isEmpty()) {
            for (int i=0; i<pendingOutput.size(); i++) {
                pusher.write((NodeInfo)pendingOutput.get(i));
            }
            pendingOutput.clear();
        }
    }

    public int getOriginDepth() {
        // WatchManager.endElement closes and removes a watch only when its origin depth equals the
        // depth it has just decremented to, which is never negative, so with -1 this watch is not
        // removed that way; setOriginDepth ignores the value it is given.
        return -1;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setOriginDepth(int depth) {
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
    }

    private static class PendingItem {

        public int sequence;
        public TinyBuilder builder;

        public PendingItem(int sequence, TinyBuilder builder) {
            this.sequence = sequence;
            this.builder = builder;
        }

    }
}
