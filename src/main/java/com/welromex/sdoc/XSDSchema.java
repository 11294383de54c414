package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
  * Schema element node representing an xs:schema element in a schema document
  */

public class XSDSchema extends SchemaElement {
    private SingleNamespaceSchema schema = null;

    private SchemaCompiler compiler;

    // Variables used to maintain state information for schema validation

    private int errorCount = 0;

    /**
     * get the error count: the number of validation errors already encountered during processing of
     * this XSDSchema element, including all its child objects
     * @return the number of errors
     */

    public int getErrorCount() {
        return errorCount;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    // The following attributes represent the ones on the
    // xs:schema element in the schema document
    private String attributeFormDefault = null;
    /**
     * Bitmaps of derivation methods. Zero means none is blocked or final by default.
     */
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;

    /**
     * Null for a top-level document. An XSDInclude or XSDRedefine referrer means the document must
     * match, or take on, the referrer's target namespace.
     */
    private SchemaElement referrer;

    private String targetNamespace;

    /**
     * Method used for validation
     */

    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    /**
     * The schema method needs to be set because it is passed in to the SchemaReader, so must be
     * know before it has been determined. In the case of a chameleon schema, it may then change.
     *
     * @param schema the schema to which the components of this schema document are added
     */

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }


    public void setSchemaCompiler(SchemaCompiler compiler) {
        this.compiler = compiler;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    private boolean isChameleon = false;

    /**
     * Determine whether this schema document has no target namespace of its own and takes
     * the target namespace of the including or redefining schema document
     * @return true if this is a chameleon schema document
     */

    public boolean isChameleon() {
        return isChameleon;
    }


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
        Configuration config = getDocumentRoot().getConfiguration();

        AttributeCollection atts = getAttributeList();

        // check legal attributes

        String[] allowed = {"attributeFormDefault", "blockDefault", "elementFormDefault",
                "finalDefault", "id", "targetNamespace", "version", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        String nsURI = atts.getValue("", "targetNamespace");
        // An empty targetNamespace is reported and then treated as absent, so it follows the
        // no-namespace or chameleon path below.
        if (nsURI != null && nsURI.length() == 0) {
            error("The zero-length string is not a legal namespace URI");
            nsURI = null;
        }

        // An included or redefined schema document may declare a target namespace only if
        // it is the same as the target namespace of the schema document doing the including/redefining

        if (nsURI != null) {
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                String includingNamespace = referrer.getXSDSchema().getTargetNamespace();
                // getTargetNamespace never returns null, so the equals call cannot fail on a
                // missing namespace.
                if (!includingNamespace.equals(nsURI)) {
                    error("The target namespace of the included schema must be the same as the target namespace of the including schema");
                    // Returning here skips processId and all parsing of defaults. targetNamespace
                    // stays null and is later read as "".
                    return;
                }
            }

            // apply the target namespace concept to this schema object
            schema.setTargetNamespace(nsURI);

            // register a surrogate schema for the target namespace
            ((SchemaAwareConfiguration)config).addSurrogateSchema(nsURI);
            targetNamespace = nsURI;

        } else {
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                // Chameleon case: only the field takes the referrer's namespace. The schema
                // object's target namespace is not changed here.
                targetNamespace = referrer.getXSDSchema().getTargetNamespace();
                isChameleon = true;
            } else {
                // Top-level document with no target namespace: the no-namespace "" is used.
                targetNamespace = "";
                ((SchemaAwareConfiguration)config).addSurrogateSchema("");
            }
        }

        processId();

        // Parse the schema attributes

        String form = atts.getValue("", "attributeFormDefault");
        if (form != null) {
            // Matching is exact and case-sensitive. An invalid value leaves the default null.
            if (form.equals("qualified") || form.equals("unqualified")) {
                setAttributeFormDefault(form);
            } else {
                invalidAttributeValue("attributeFormDefault", form, "Must be 'qualified' or 'unqualified'");
            }
        }

        form = atts.getValue("", "elementFormDefault");
        if (form != null) {
            if (form.equals("qualified") || form.equals("unqualified")) {
                setElementFormDefault(form);
            } else {
                invalidAttributeValue("elementFormDefault", form, "Must be 'qualified' or 'unqualified'");
            }
        }

        String attValue = atts.getValue("", "blockDefault");
        if (attValue != null) {
            // 19: the derivation methods that may be blocked
            int v = parseFinalOrBlock("blockDefault", attValue, 19);
            // The parsed bitmap replaces the default of 0.
            setBlockDefault(v);
        }

        attValue = atts.getValue("", "finalDefault");
        if (attValue != null) {
            // 15: the derivation methods that may be final
            int v = parseFinalOrBlock("finalDefault", attValue, 15);
            setFinalDefault(v);
        }

        attValue = atts.getValue("", "version");
        // version of the schema: not used


        attValue = atts.getValue("", "xpathDefaultNamespace");
        if (attValue != null) {
            // Any value other than "##local" is rejected in validate under XML Schema 1.0. An
            // explicit "##local" cannot be told apart from an absent attribute.
            xpathDefaultNamespace = attValue;
        }


    }

    private String xpathDefaultNamespace = "##local";


    private Set importedNamespaces = null;

    /**
     * Determine whether a given namespace is imported by this schema document
     * @param uri the namespace URI
     * @return true if the namespace is the target namespace of an xs:import child
     * of this schema document
     */

    public boolean isImportedNamespace(String uri) {
        // Built lazily on the first call and never rebuilt, so it reflects the xs:import children
        // present at that moment.
        if (importedNamespaces == null) {
            importedNamespaces = new HashSet(10);
            AxisIterator kids = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo)kids.next();
                if (child == null) break;
                if (child instanceof XSDImport) {
                    importedNamespaces.add(((XSDImport)child).getTargetNamespace());
                }
            }
        }
        return importedNamespaces.contains(uri);
    }

    /**
     * Method to validate a component and its children
     *
     * @param compiler the SchemaCompiler - provides a service to get a list of existing
     * schema documents
     * @throws net.sf.saxon.type.SchemaException
     *         - but only for fatal errors and for rare non-recoverable
     * errors (e.g. underlying IO problems); normally, recoverable errors are reported
     * via the ErrorHandler.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Check that the schema element is the outermost element in the document

        if (getParent().getNodeKind() != Type.DOCUMENT) {
            // Returning here skips the check of permitted children.
            error(Err.wrap(getDisplayName(), Err.ELEMENT) + " must be the outermost element in a schema document");
            return;
        }
        // In XML Schema 1.0, it's an error to use xpathDefaultNamespace

        if (compiler.getLanguageVersion() == Configuration.XSD10 && !xpathDefaultNamespace.equals("##local")) {
            error("The xpathDefaultNamespace attribute cannot be used in XML Schema 1.0");
        }

        // check the permitted kinds of content

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            int childfp = child.getFingerprint();
            // These children are accepted in any order and number. Clashing component names are
            // checked later, in postValidate.
            switch (childfp) {
                case StandardNames.XS_COMPLEX_TYPE:
                case StandardNames.XS_SIMPLE_TYPE:
                case StandardNames.XS_INCLUDE:
                case StandardNames.XS_IMPORT:
                case StandardNames.XS_REDEFINE:
                case StandardNames.XS_ATTRIBUTE:
                case StandardNames.XS_ATTRIBUTE_GROUP:
                case StandardNames.XS_ELEMENT:
                case StandardNames.XS_GROUP:
                case StandardNames.XS_NOTATION_ELEMENT:
                case StandardNames.XS_ANNOTATION:
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }


    /**
     * Method to do further validation etc after references have been resolved.
     * Adds the global components declared in this schema document, and the components of
     * imported, included and redefined schema documents, to the schema.
     * @param compiler the SchemaCompiler - provides a service to get a list of existing
     * schema documents
     * @throws SchemaException  if the node is invalid. This indicates a non-recoverable problem
     * that will cause processing to be abandoned (which isn't necessarily the
     * same as rejecting the stylesheet). For recoverable validation errors, use the
     * ErrorHandler.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_ATTRIBUTE: {
                    AttributeDecl att = ((XSDAttribute)child).getAttributeDeclaration();
                    // A null declaration is skipped. Inside this switch, continue moves to the
                    // next child just as break does.
                    if (att == null) {
                        continue;
                    }
                    if (schema.getAttributeDecl(att.getFingerprint()) != null) {
                        ((SchemaElement)child).duplicate("attribute declaration", att.getDisplayName());
                    } else {
                        schema.addAttributeDecl(att);
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE_GROUP: {
                    AttributeGroupDecl ag = ((XSDAttributeGroup)child).getAttributeGroupDecl();
                    if (ag == null) {
                        continue;
                    }
                    int fp = ag.getFingerprint();
                    if (schema.getAttributeGroup(fp) != null) {
                        ((SchemaElement)child).duplicate("attribute group", ag.getDisplayName());
                    } else {
                        schema.addAttributeGroup(ag);
                    }
                    break;
                }
                case StandardNames.XS_COMPLEX_TYPE: {
                    UserComplexType complexType = ((XSDComplexType)child).getComplexType();
                    int fpt = complexType.getFingerprint();
                    if(schema.getSchemaType(fpt) != null &&
                        fpt > 1023) {
                                ((SchemaElement)child).duplicate("complex type", complexType.getName());
                    } else {
                        schema.addType(complexType);
                    }
                    break;
                }
                case StandardNames.XS_ELEMENT: {
                    ElementDecl element = ((XSDElement)child).getElementDeclaration();
                    String elname = element.getName();
                    if (schema.getElementDecl(element.getFingerprint()) != null) {
                        ((SchemaElement)child).duplicate("element declaration", elname);
                    } else {
                        schema.addElementDecl(element);
                    }
                    break;
                }
                case StandardNames.XS_GROUP: {
                    ModelGroupDefinition group = ((XSDGroup)child).getGroupDeclaration();
                    // groups defined by redefine elements have no name
                    String groupName = group.getName();
                    // Unnamed groups are skipped and never added to the schema.
                    if (groupName == null) continue;

                    int fnp = group.getFingerprint();
                    if (schema.getGroup(fnp) != null) {
                        ((SchemaElement)child).duplicate("group", groupName);
                    } else {
                        schema.addGroup(group);
                    }
                    break;
                }
                case StandardNames.XS_NOTATION_ELEMENT: {
                    Notation n = ((XSDNotation)child).getNotation();
                    int fnp = n.getFingerprint();
                    if (schema.getNotation(fnp) != null) {
                        ((SchemaElement)child).duplicate("notation", getNamePool().getDisplayName(fnp));
                    } else {
                        schema.addNotation(n);
                    }
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: {
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // Returning here abandons all remaining children, unlike the null cases
                        // that skip a single child.
                        return;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    if (schema.getSchemaType(fingerprint) != null &&
                        fingerprint > 1023) {
                            ((SchemaElement)child).duplicate("simple type", getNamePool().getDisplayName(fingerprint));
                    } else {
                        schema.addSimpleType(typeDef);
                    }
                    break;
                }
                case StandardNames.XS_IMPORT: {
                    PreparedSchema importedSchema = ((XSDImport)child).getImportedSchema();

                    if (importedSchema != null) {
                        importedSchema.copyTo(schema, compiler);
                        // This is the compiler's total error count, so an error recorded earlier
                        // also triggers this message.
                        if (compiler.getErrorCount() > 0) {
                            ((XSDImport)child).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                case StandardNames.XS_INCLUDE: {
                    PreparedSchema includedSchema = ((XSDInclude)child).getIncludedSchema();

                    if (includedSchema == null) {
                        continue;
                    }
                    // If any error is already recorded, the included components are not copied at
                    // all.
                    if (compiler.getErrorCount() > 0) {
                        ((XSDInclude)child).error("Errors were found in the included schema document");
                    } else {
                        includedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude)child).error("The included schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                case StandardNames.XS_REDEFINE: {
                    PreparedSchema redefinedSchema = ((XSDRedefine)child).getRedefinedSchema();

                    if (redefinedSchema != null) {
                        redefinedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDRedefine)child).error("The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                default:
                    // Annotations and unlisted children add no components.
                    break;
            }
        }
    }

    /**
     * Get the target namespace of this schema
     * @return the target namespace URI; a zero-length string if there is none
     */

    public String getTargetNamespace() {
        // A null target namespace becomes "" on first read, so callers never get null.
        if(targetNamespace == null) {
           targetNamespace = "";
        }
        return targetNamespace;
    }


    /**
     * Get the default form of attribute declarations for this schema document
     * @return the value of the attribute attributeFormDefault, or null if
     * this was not specified
     */

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    /**
     * Get the default set of prohibited substitutions for element declarations
     * @return an integer whose bits are set to indicate blocked derivation methods
     */

    public int getBlockDefault() {
        return blockDefault;
    }

    /**
     * Get the default set of prohibited derivations to apply to all element declarations
     * @return the integer-encoded setting of the "final" attribute
     */

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * Get the default form of element declarations for this schema document
     * @return the value of the attribute elementFormDefault, or null if
     * this was not specified
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }


    /**
     * Set the value of "attributeFormDefault" for this schema document
     *
     * @param s the value of "attributeFormDefault"
     */

    public void setAttributeFormDefault(String s) {
        attributeFormDefault = s;
    }

    /**
     * Set the value of "blockDefault" for this schema document
     *
     * @param n the value of blockDefault as an integer-encoded bitmap
     */

    public void setBlockDefault(int n) {
        blockDefault = n;
    }

    /**
     * Set the value of "elementFormDefault" for this schema document
     *
     * @param s the value of "elementFormDefault"
     */

    public void setElementFormDefault(final String s) {
        elementFormDefault = s;
    }

    /**
     * Set the value of "finalDefault" for this schema document
     *
     * @param n the value of finalDefault as an integer-encoded bitmap
     */

    public void setFinalDefault(int n) {
        finalDefault = n;
    }

    /**
     * Get the value of xpathDefaultNamespace
     * @return the value to be used, as a namespace URI, or one of the special values ##all, ##local.
     */

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

}

// end of class XSDSchema
