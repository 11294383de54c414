package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
  * Schema element node representing an xs:list in a schema document
  * List is a constructor for simple types. The simple type's
  * name is owned by the enclosing simpleType element.
  */

public class XSDList extends SchemaElement {

    /**
     * The simple type definition owned by the enclosing simpleType element. This element only
     * records the derivation method and the item type on it.
     */
    private SimpleTypeDefinition typeDefinition;
    /**
     * Set in prepareAttributes and read in validate, so prepareAttributes must run first.
     */
    private boolean foundItemType = false;


    /**
     * Hook to prepare all attributes for this node. Called once only, before validation,
     * for all nodes in a schema document, using a pre-order traversal of the document tree.
     * Copy all the attributes of the node to attribute fields in the node itself.
     * This method also establishes class bindings for the class of the node, and performs
     * any other initialisation required.
     *  @throws net.sf.saxon.type.SchemaException
     *         - but only for fatal errors and for rare non-recoverable
     * errors (e.g. underlying IO problems); normally, recoverable errors are reported
     * via the ErrorHandler.
     */

    public void prepareAttributes() throws SchemaException {
        // Precondition: the list must be inside a simpleType. The derivation method is recorded
        // before any attribute checks, so it is set even if itemType is absent or cannot be
        // resolved.
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("list");
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "itemType"};
        allowAttributes(atts, allowed);
        processId();

        String itemTypeName = atts.getValue("", "itemType");
        if (itemTypeName != null) {
            // Set before the name is resolved, so an unresolvable itemType still counts as
            // present. validate then raises no missing-itemType error, and it still reports a
            // simpleType child as conflicting.
            foundItemType = true;
            int itemTypeFingerprint;
            try {
                itemTypeFingerprint = getFingerprint(itemTypeName, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                // No type reference is recorded for an itemType name that cannot be resolved.
                return;
            }

            // some built-in types are accepted with a warning, others are rejected as item types
            if (itemTypeFingerprint==StandardNames.XS_YEAR_MONTH_DURATION ||
                    itemTypeFingerprint==StandardNames.XS_DAY_TIME_DURATION) {
                // A warning does not stop processing, and the type reference below is still
                // created.
                warning("Type " + itemTypeName + " is recognized by Saxon but is not interoperable");
            } else if (itemTypeFingerprint==StandardNames.XS_ANY_ATOMIC_TYPE ||
                    itemTypeFingerprint==StandardNames.XS_UNTYPED) {
                error("Type " + itemTypeName + " cannot be used as an item type");
            }

            // Only the fingerprint is recorded here. Unlike the reference built in postValidate,
            // no target is set on it.
            TypeReference typeRef = new TypeReference(itemTypeFingerprint, (SchemaAwareConfiguration)getConfiguration(), this);
            typeDefinition.setItemTypeReference(typeRef);
        }
    }

    /**
     * Check that the XSList is acceptable.
     * @param compiler the SchemaCompiler - provides a service to get a list of existing
     * schema documents
     * @throws SchemaException  if the node is invalid. This indicates a non-recoverable problem
     * that will cause processing to be abandoned (which isn't necessarily the
     * same as rejecting the stylesheet). For recoverable validation errors, use the
     * ErrorHandler.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Rules for children: at most one annotation, and it must come before the simpleType. At
        // most one simpleType, which may not appear together with @itemType. Any other child is
        // illegal.
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION:
                    if (foundSimpleType) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    if (foundItemType) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                    }
                    if (foundSimpleType) {
                        duplicateElement("simpleType");
                    }
                    foundSimpleType = true;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
        // Either the attribute or the child must be present. If both are present, that was already
        // reported in the loop.
        if (!(foundItemType || foundSimpleType)) {
            error("A <list> element must either have an @itemType attribute or a <simpleType> child");
        }
    }

    /**
     * Method to do further validation etc after references have been resolved
     * @param compiler the SchemaCompiler - provides a service to get a list of existing
     * schema documents
     * @throws SchemaException  if the node is invalid. This indicates a non-recoverable problem
     * that will cause processing to be abandoned (which isn't necessarily the
     * same as rejecting the stylesheet). For recoverable validation errors, use the
     * ErrorHandler.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // an anonymous simpleType child becomes the item type of the list
        AxisIterator iter = iterateAxis(Axis.CHILD);
        // Each simpleType child installs its own reference and replaces any reference built from
        // @itemType. validate limits this to one child.
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                SimpleTypeDefinition itemType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                TypeReference typeRef =
                        new TypeReference(itemType.getFingerprint(), (SchemaAwareConfiguration)getConfiguration(), child);
                // The target is bound directly to the child's definition rather than left to a
                // lookup by fingerprint.
                typeRef.setTarget(itemType);
                typeDefinition.setItemTypeReference(typeRef);
            }
        }
    }
}

// end of class XSDList
