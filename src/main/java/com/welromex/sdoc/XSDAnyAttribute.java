/*
 * Turns an xs:anyAttribute element in a schema document into an AttributeWildcard.
 * prepareAttributes creates the wildcard, checks the attribute names, parses the namespace list
 * and validates processContents, reusing the keyword constants and isProcessName from XSDAny;
 * there are no occurrence attributes here.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeWildcard;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for anyAttribute in the schema for schemas
 */

public class XSDAnyAttribute extends AnnotationParent {

    /**
     * Null until prepareAttributes runs, which is when getWildcard starts returning a value.
     */
    private AttributeWildcard wildcard;

    public XSDAnyAttribute() {
        wildcard = null;
    }
  
    public void prepareAttributes() throws SchemaException {
        wildcard = new AttributeWildcard();
        wildcard.setLocator(this);

        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[]{"id", "namespace", "processContents"};
        allowAttributes(atts, allowed);

        String namespaceAtt = atts.getValue("", "namespace");
        if (namespaceAtt != null) {
            // Split on XML whitespace; an empty or all-whitespace value gives zero tokens and a
            // wildcard allowing no namespaces.
            StringTokenizer tokenizer = new StringTokenizer(namespaceAtt, " \t\n\r", false);
            int count = tokenizer.countTokens();
            if (count == 0) {
                wildcard.getWildcard().setNoNamespacesAllowed();
            } else {
                while (tokenizer.hasMoreTokens()) {
                    String ns = tokenizer.nextToken();
                    // When more than one token is listed, ##any or ##other ends processing with an
                    // error, so processContents and id are not handled for that element.
                    if (count > 1 &&
                            (XSDAny.NAMESPACE_ANY.equals(ns) || XSDAny.NAMESPACE_OTHER.equals(ns))) {
                        error(ns + " is not valid when multiple namespaces are listed.");
                        return;
                    }
                    // Same mapping as for xs:any: target namespace, empty string for ##local, a
                    // disallowed target namespace for ##other, no constraint for ##any, error for
                    // other ## tokens, else a literal URI.
                    if (ns.equals(XSDAny.NAMESPACE_TARGET)) {
                        wildcard.getWildcard().addAllowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (ns.equals(XSDAny.NAMESPACE_LOCAL)) {
                        wildcard.getWildcard().addAllowedNamespace("");
                    } else if (ns.equals(XSDAny.NAMESPACE_OTHER)) {
                        wildcard.getWildcard().setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (ns.equals(XSDAny.NAMESPACE_ANY)) {
                        // no constraint applies
                    } else if (ns.indexOf("##") >= 0) {
                        error("Invalid namespace URI " + Err.wrap(ns));
                    } else {
                        wildcard.getWildcard().addAllowedNamespace(ns);
                    }
                }
            }
        }

        String processContentsAtt = atts.getValue("", "processContents");
        if (processContentsAtt != null) {
            // Only lax, skip or strict are accepted; anything else is reported and leaves the
            // wildcard's processContents unchanged.
            if (XSDAny.isProcessName(processContentsAtt)) {
                wildcard.getWildcard().setProcessContents(processContentsAtt);
            } else {
                invalidAttributeValue("processContents", processContentsAtt, null);
            }
        }

        processId();
    }

    public AttributeWildcard getWildcard() {
        return wildcard;
    }
}
