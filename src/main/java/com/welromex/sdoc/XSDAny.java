/*
 * Turns an xs:any element in a schema document into an ElementWildcard. prepareAttributes creates
 * the wildcard, checks the attribute names, then parses the namespace list into allowed or
 * disallowed namespaces, reads minOccurs and maxOccurs and checks their order, and validates
 * processContents. The keyword constants and isProcessName are shared with XSDAnyAttribute, and
 * getWildcard returns null until prepareAttributes has run.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementWildcard;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:any elements in schema document
 */

public class XSDAny extends AnnotationParent {

    /**
     * Created afresh by each prepareAttributes call; null before that.
     */
    private ElementWildcard wildcard;

    public XSDAny() {
        wildcard = null;
    }

    /**
     * Keywords recognised in the namespace attribute; XSDAnyAttribute reads them too, so renaming
     * or changing them affects both handlers.
     */
    protected static final String NAMESPACE_ANY = "##any";
    protected static final String NAMESPACE_LOCAL = "##local";
    protected static final String NAMESPACE_OTHER = "##other";
    protected static final String NAMESPACE_TARGET = "##targetNamespace";

    public void prepareAttributes() throws SchemaException {
        wildcard = new ElementWildcard();
        wildcard.setLocator(this);
        wildcard.setConfiguration(getSchema().getConfiguration());
        AttributeCollection atts = getAttributeList();

        String[] allowed = new String[]{"id", "maxOccurs", "minOccurs", "namespace", "processContents"};
        allowAttributes(atts, allowed);

        String namespaceAtt = atts.getValue("", "namespace");
        if (namespaceAtt != null) {
            // Tokens are split on space, tab, newline and carriage return; an empty or
            // all-whitespace attribute gives a count of zero and therefore a wildcard that allows
            // no namespaces.
            StringTokenizer tokenizer = new StringTokenizer(namespaceAtt, " \t\n\r", false);
            int count = tokenizer.countTokens();
            if (count == 0) {
                wildcard.getWildcard().setNoNamespacesAllowed();
            } else {
                while (tokenizer.hasMoreTokens()) {
                    String ns = tokenizer.nextToken();
                    // ##any and ##other must stand alone; e.g. "##other urn:a" gives count 2, so
                    // the error is raised and the method returns, skipping the occurrence,
                    // processContents and id handling.
                    if (count > 1 &&
                            (NAMESPACE_ANY.equals(ns) || NAMESPACE_OTHER.equals(ns))) {
                        error(ns + " is not valid when multiple namespaces are listed.");
                        return;
                    }
                    // ##targetNamespace adds the schema's target namespace, ##local adds the empty
                    // string, ##other disallows the target namespace, ##any adds nothing, other ##
                    // tokens are errors, and anything else is a literal URI; e.g. "##local urn:a"
                    // allows "" and "urn:a".
                    if (ns.equals(NAMESPACE_TARGET)) {
                        wildcard.getWildcard().addAllowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (ns.equals(NAMESPACE_LOCAL)) {
                        wildcard.getWildcard().addAllowedNamespace("");
                    } else if (ns.equals(NAMESPACE_OTHER)) {
                        wildcard.getWildcard().setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (ns.equals(NAMESPACE_ANY)) {
                        // no constraint applies
                    } else if (ns.indexOf("##") >= 0) {
                        error("Invalid namespace URI " + Err.wrap(ns));
                    } else {
                        wildcard.getWildcard().addAllowedNamespace(ns);
                    }
                }
            }
        }

        String maxOccursAtt = atts.getValue("", "maxOccurs");
        if (maxOccursAtt != null) {
            wildcard.setMaxOccurs(processMaxOccurs(maxOccursAtt));
        }

        String minOccursAtt = atts.getValue("", "minOccurs");
        if (minOccursAtt != null) {
            wildcard.setMinOccurs(processMinOccurs(minOccursAtt));
        }

        // The comparison uses the wildcard's current values, so defaults apply when attributes are
        // absent; a maxOccurs of -1 skips it, while e.g. minOccurs 3 with maxOccurs 2 is reported.
        int maxO = wildcard.getMaxOccurs();
        if (maxO != -1 && wildcard.getMinOccurs() > maxO) {
            error("maxOccurs must not be less than minOccurs");
        }

        String processContentsAtt = atts.getValue("", "processContents");
        if (processContentsAtt != null) {
            // Any value other than the three exact keywords is reported as invalid and the
            // wildcard keeps its existing setting.
            if (isProcessName(processContentsAtt)) {
                wildcard.getWildcard().setProcessContents(processContentsAtt);
            } else {
                invalidAttributeValue("processContents", processContentsAtt, null);
            }
        }

        processId();
    }

    /**
     * Case-sensitive exact match; a null argument returns false.
     */
    protected static boolean isProcessName(String s) {
        return "lax".equals(s) ||
                "skip".equals(s) ||
                "strict".equals(s);
    }

    public ElementWildcard getWildcard() {
        return wildcard;
    }

}
