/*
 * Writes the configuration's super schema as an element-only document through a Saxon Receiver,
 * with elements in NAMESPACE. serialize passes each kind of component to writeComponent. A
 * SerializableSchemaComponent writes itself back through startElement, emitAttribute and the other
 * public methods, and wildcards are written here directly. getId numbers components on first sight
 * and queues those first met as references, so serialize can write them after the named ones.
 * Attributes and namespaces must be emitted straight after startElement, before any child element
 * or endElement.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Writes the cached schema components (the configuration's super schema) as an element-only
 * XML document. Components get ids; references between them are written as ids, and
 * references to built-in types as their names (for example "xs:string").
 */

public class SchemaModelSerializer {

    public static final String NAMESPACE = "http://ns.welromex.com/schema-component-model";

    private SchemaAwareConfiguration config;
    private Receiver out;
    private NamePool pool;
    /**
     * Keyed by object identity, so equal but distinct components get separate ids.
     */
    private Map ids = new IdentityHashMap();
    private Set defined = new HashSet();
    /**
     * Components that got their id as a reference; serialize writes at the end those not yet
     * defined.
     */
    private List referenced = new ArrayList();
    /**
     * True between out.startElement and out.startContent, while attributes and namespaces may
     * still be added.
     */
    private boolean contentPending = false;
    private int nextId = 1;
    private UserDefinedType located;    // an anonymous type whose element is about to start

    public SchemaModelSerializer(SchemaAwareConfiguration config, Receiver out) {
        this.config = config;
        this.out = out;
        this.pool = config.getNamePool();
    }

    /**
     * Write all the cached schema components
     */

    public void serialize() throws XPathException {
        PreparedSchema schema = config.getSuperSchema();
        // A receiver without a pipeline configuration gets one from the schema configuration
        // before open is called.
        if (out.getPipelineConfiguration() == null) {
            out.setPipelineConfiguration(config.makePipelineConfiguration());
        }
        out.open();
        out.startDocument(0);
        startElement("schema");
        declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        writeAll(schema.iterateTypes());
        writeAll(schema.iterateElementDeclarations());
        writeAll(schema.iterateAttributeDeclarations());
        writeAll(schema.iterateAttributeGroups());
        writeAll(schema.iterateModelGroups());
        writeAll(schema.iterateNotations());
        writeAll(schema.iterateIdentityConstraints());
        // The size is read on every pass because writing a referenced component may reference
        // more, which are appended and so also written here.
        for (int i = 0; i < referenced.size(); i++) {
            writeComponent(referenced.get(i));
        }
        endElement();
        out.endDocument();
        out.close();
    }

    private void writeAll(Iterator iter) throws XPathException {
        while (iter.hasNext()) {
            writeComponent(iter.next());
        }
    }

    private void writeComponent(Object c) throws XPathException {
        String id = (String)ids.get(c);
        // A component whose id is already marked defined has been written, so it is not written
        // twice.
        if (id != null && defined.contains(id)) {
            return;
        }
        if (c instanceof SerializableSchemaComponent) {
            // Remembered so that the first element started by the anonymous type's serialize
            // method carries its line and systemId.
            if (c instanceof UserDefinedType && ((UserDefinedType)c).isAnonymousType()) {
                located = (UserDefinedType)c;
            }
            ((SerializableSchemaComponent)c).serialize(this);
        } else if (c instanceof Wildcard) {
            Wildcard w = (Wildcard)c;
            startElement("wildcard");
            emitAttribute("id", getId(w, true));
            emitAttribute("processContents", w.getProcessContents());
            if (w.getAllowedNamespaces() != null) {
                StringBuffer sb = new StringBuffer();
                for (Iterator iter = w.getAllowedNamespaces().iterator(); iter.hasNext();) {
                    String uri = (String)iter.next();
                    // Namespaces are joined with single spaces, with "" written as "##absent"; the
                    // set {"", "urn:a"} gives "##absent urn:a", in the set's iteration order.
                    sb.append(sb.length() == 0 ? "" : " ").append(uri.length() == 0 ? "##absent" : uri);
                }
                emitAttribute("allow", sb.toString());
            } else if (w.getDisallowedNamespace() != null) {
                emitAttribute("not", w.getDisallowedNamespace().length() == 0 ? "##absent" : w.getDisallowedNamespace());
            }
            endElement();
        }
    }

    private void flush() throws XPathException {
        // The pending start tag is closed only here, before a child element or end tag, once all
        // its attributes and namespaces are out.
        if (contentPending) {
            out.startContent();
            contentPending = false;
        }
    }

    public void startElement(String localName) throws XPathException {
        flush();
        out.startElement(pool.allocate("scm", NAMESPACE, localName), StandardNames.XS_UNTYPED, 0, 0);
        contentPending = true;
        // located is cleared after this element, so only the first element after writeComponent
        // gets the location.
        if (located != null && located.getLineNumber() > 0) {
            // an anonymous type keeps its place in the schema document for messages
            emitAttribute("line", "" + located.getLineNumber());
            emitAttribute("systemId", located.getSystemId());
        }
        located = null;
    }

    public void endElement() throws XPathException {
        flush();
        out.endElement();
    }

    /**
     * Write an attribute of the current element; a null value writes nothing. The name may
     * be "xml:base" or similar in the XML namespace.
     */

    public void emitAttribute(String name, String value) throws XPathException {
        if (value == null || name == null) {
            return;
        }
        int nameCode;
        // "xml:base" becomes local name "base" in the XML namespace with prefix "xml"; any other
        // name is in no namespace.
        if (name.startsWith("xml:")) {
            nameCode = pool.allocate("xml", "http://www.w3.org/XML/1998/namespace", name.substring(4));
        } else {
            nameCode = pool.allocate("", "", name);
        }
        out.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, value, 0, 0);
    }

    public void declareNamespace(String prefix, String uri) throws XPathException {
        // The xml prefix is bound in every XML document and is never declared.
        if (prefix == null || uri == null || "xml".equals(prefix)) {
            return;
        }
        out.namespace(pool.allocateNamespaceCode(prefix, uri), 0);
    }

    /**
     * Declare on the current element all the namespaces of a namespace context
     */

    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        if (resolver == null) {
            return;
        }
        for (Iterator iter = resolver.iteratePrefixes(); iter.hasNext();) {
            String prefix = (String)iter.next();
            String uri = resolver.getURIForPrefix(prefix, true);
            // An empty prefix bound to an empty URI is skipped, since it would only undeclare the
            // default namespace.
            if (uri != null && !(prefix.length() == 0 && uri.length() == 0)) {
                declareNamespace(prefix, uri);
            }
        }
    }

    /**
     * Get the id of a component (a type, declaration, wildcard, ...). A component referenced
     * and not yet written is written later at the top level.
     * @param defining true when the component itself is being written
     */

    public String getId(Object component, boolean defining) {
        if (component == null) {
            return null;
        }
        String id = (String)ids.get(component);
        if (id == null) {
            // Ids run C1, C2, ... in the order components are first seen.
            id = "C" + nextId++;
            ids.put(component, id);
            // A component first met as a reference is queued for serialize; one first met while
            // being defined is not.
            if (!defining) {
                referenced.add(component);
            }
        }
        // Marking the id defined even when it already existed lets writeComponent skip a queued
        // component that was later written in full.
        if (defining) {
            defined.add(id);
        }
        return id;
    }

    /**
     * Get the link to a type: the name of a built-in type (such as xs:string), else its id
     */

    public String getTypeLink(SchemaType type) {
        if (type == null) {
            return null;
        }
        // A type that is not a UserDefinedType and has a fingerprint below 1024 is written by
        // name, such as "xs:string"; any other type becomes its id, queued if not yet defined.
        if (!(type instanceof UserDefinedType) && type.getFingerprint() < 1024) {
            return "xs:" + pool.getLocalName(type.getFingerprint());
        }
        return getId(type, false);
    }
}
