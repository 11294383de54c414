/* Part of the engine stand-in: a node of a tree that can be changed (for updates). */
package net.sf.saxon.om;

import net.sf.saxon.event.Builder;

/**
 * A node whose tree can be changed in place.
 */
public interface MutableNodeInfo extends NodeInfo {

    void setTypeAnnotation(int typeCode);

    /** Insert nodes as children, at the start or at the end */
    void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit);

    /** Insert nodes as siblings, before or after this node */
    void insertSiblings(NodeInfo[] source, boolean before, boolean inherit);

    /** Remove an attribute (identified by name code) of this element */
    void removeAttribute(int nameCode);

    /** Add or replace an attribute of this element */
    void putAttribute(int nameCode, int typeCode, CharSequence value, int properties);

    /** Remove this node from its tree */
    void delete();

    /** Replace this node by other nodes */
    void replace(NodeInfo[] replacement, boolean inherit);

    /** Replace the string value (of a text, comment, PI or attribute node; of an element: its content) */
    void replaceStringValue(CharSequence stringValue);

    void rename(int newNameCode);

    /** Set the annotation of this node and its ancestors to untyped */
    void removeTypeAnnotation();

    /** Get a builder that makes nodes suitable for insertion into this tree */
    Builder newBuilder();
}
