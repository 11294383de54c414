/*
 * Models the namespace part of a wildcard in one of three states: any namespace (both fields
 * null), an explicit list in allowed, or every namespace but one in disallowed. The setters switch
 * between these states, matches tests a single namespace, and overlaps and isSubsetOf compare two
 * wildcards by running matches over a list wherever one exists. No namespace is always held as the
 * empty string, so callers may pass null.
 */
package com.welromex.schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.type.SchemaException;

/**
 * A namespace constraint (any namespace, a list of namespaces, or "not namespace X")
 * together with the processContents mode of an xs:any or xs:anyAttribute.
 */

public class Wildcard implements Term, Serializable {

    /**
     * When allowed is non-null it takes precedence over disallowed in every test.
     */
    private Set allowed = null;        // null = any namespace; "" stands for no namespace
    private String disallowed = null;  // the target namespace excluded by ##other
    private String processContents = "strict";

    public Wildcard() {
    }

    /**
     * Allow no namespace at all (until namespaces are added)
     */

    public void setNoNamespacesAllowed() {
        // An empty set matches nothing; the ##other exclusion is also dropped.
        allowed = new HashSet(4);
        disallowed = null;
    }

    public void addAllowedNamespace(String uri) {
        // Adding to an any-namespace wildcard turns it into a one-entry list rather than widening
        // it.
        if (allowed == null) {
            allowed = new HashSet(4);
        }
        allowed.add(uri == null ? "" : uri);
    }

    /**
     * Allow any namespace except this one (and except no namespace), as ##other does
     */

    public void setDisallowedNamespace(String uri) {
        disallowed = (uri == null ? "" : uri);
        // The list must be cleared because matches tests allowed first.
        allowed = null;
    }

    public String getDisallowedNamespace() {
        return disallowed;
    }

    /**
     * Get the explicitly allowed namespaces, or null if the wildcard is not a list
     */

    public Set getAllowedNamespaces() {
        return allowed;
    }

    public String getProcessContents() {
        return processContents;
    }

    public void setProcessContents(String processContents) {
        // Stored as given; the value is not checked here.
        this.processContents = processContents;
    }

    /**
     * Test whether a namespace ("" for no namespace) is allowed by this wildcard
     */

    public boolean matches(String namespaceURI) {
        if (namespaceURI == null) {
            namespaceURI = "";
        }
        if (allowed != null) {
            return allowed.contains(namespaceURI);
        }
        if (disallowed != null) {
            // For ##other, both the excluded namespace and no namespace are rejected: with
            // disallowed X, namespace Y matches, but X and "" do not.
            return !namespaceURI.equals(disallowed) && namespaceURI.length() != 0;
        }
        return true;
    }

    /**
     * Test whether some namespace is allowed by both wildcards
     */

    public boolean overlaps(Wildcard other) {
        // With a list, the two overlap when some listed namespace is accepted by the other
        // wildcard.
        if (allowed != null) {
            for (Iterator iter = allowed.iterator(); iter.hasNext();) {
                if (other.matches((String)iter.next())) {
                    return true;
                }
            }
            return false;
        }
        if (other.allowed != null) {
            // Swapping the roles reuses the list case.
            return other.overlaps(this);
        }
        // Neither side is a list, so each allows unlimited namespaces and they always share one,
        // even two ##other wildcards with different exclusions.
        return true;
    }

    /**
     * Test whether every namespace allowed by this wildcard is allowed by another
     */

    public boolean isSubsetOf(Wildcard other) {
        if (allowed != null) {
            for (Iterator iter = allowed.iterator(); iter.hasNext();) {
                if (!other.matches((String)iter.next())) {
                    return false;
                }
            }
            return true;
        }
        // A non-list wildcard allows unlimited namespaces, so it never fits inside a finite list.
        if (other.allowed != null) {
            return false;
        }
        if (disallowed != null) {
            // ##other fits within any, or within an ##other that excludes the same namespace; with
            // a different exclusion it would allow the namespace the other one excludes.
            return other.disallowed == null || other.disallowed.equals(disallowed);
        }
        // Any namespace fits only within any namespace.
        return other.disallowed == null;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    /**
     * Describe the wildcard, for use in messages
     */

    public String toString() {
        if (allowed != null) {
            StringBuffer sb = new StringBuffer("an element in ");
            // Must be tested before the loop, because an empty list would otherwise return just
            // the "an element in " prefix.
            if (allowed.isEmpty()) {
                return "no element";
            }
            int n = 0;
            for (Iterator iter = allowed.iterator(); iter.hasNext();) {
                String uri = (String)iter.next();
                // n counts entries so that " or " goes only between names.
                sb.append(n++ == 0 ? "" : " or ");
                sb.append(uri.length() == 0 ? "no namespace" : "namespace {" + uri + "}");
            }
            return sb.toString();
        }
        if (disallowed != null) {
            return "an element in any namespace other than " +
                    (disallowed.length() == 0 ? "no namespace" : "{" + disallowed + "}");
        }
        return "any element";
    }
}
