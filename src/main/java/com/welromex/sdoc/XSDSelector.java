/*
 * Compiles the xpath of an xs:selector or xs:field into a Selection, first working out which
 * namespace unprefixed names in the path belong to. prepareAttributes does the work and
 * getSelection returns the result, which XSDIdentityConstraint reads during its own validate.
 */
package com.welromex.sdoc;

import com.welromex.schema.Selection;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:selector or xs:field in a schema document
 */

public class XSDSelector extends AnnotationParent {

    private Selection selection;

    public XSDSelector() {}

    /**
     * Read and compile the path. A selector must select elements.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "xpath", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);
        processId();
        String path = atts.getValue("", "xpath");
        if (path == null) {
            missingAttribute("xpath");
            return;
        }
        String ns = atts.getValue("", "xpathDefaultNamespace");
        // Without the attribute, the schema's xpathDefaultNamespace applies. The special values
        // then map to the target namespace, the default namespace in scope, or no namespace, and
        // any other value is used as given.
        if (ns == null) {
            ns = getXSDSchema().getXPathDefaultNamespace();
        }
        if (ns.equals("##targetNamespace")) {
            ns = getXSDSchema().getTargetNamespace();
        } else if (ns.equals("##defaultNamespace")) {
            ns = getURIForPrefix("", true);
        } else if (ns.equals("##local")) {
            ns = "";
        }
        try {
            selection = new Selection(path, makeNamespaceContext(), ns, getNamePool());
        } catch (XPathException err) {
            error("Invalid @xpath of " + getDisplayName() + ": " + err.getMessage());
            return;
        }
        // Only xs:selector is restricted here; an xs:field may select attributes.
        if (getLocalPart().equals("selector") && selection.selectsAttributes()) {
            error("The @xpath of xs:selector must select elements, not attributes");
            selection = null;
        }
    }

    /**
     * Get the compiled path
     * @return the path, or null after an error
     */

    public Selection getSelection() {
        return selection;
    }
}
