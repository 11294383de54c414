package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
  * Schema element node representing an xs:redefine in a schema document
  */

public class XSDRedefine extends SchemaElement {
    private SingleNamespaceSchema externalSchema;  // The schema as loaded containing the components to be redefined
    private SingleNamespaceSchema redefinedSchema; // The schema constructed after adding redefinitions

    public XSDRedefine() {}

    /**
     * Hook to prepare all attributes for this node. Called once only, before validation,
     * for all nodes in a schema document, using a pre-order traversal of the document tree.
     * Copy all the attributes of the node to attribute fields in the node itself.
     * This method also establishes class bindings for the class of the node, and performs
     * any other initialisation required.
     * @throws net.sf.saxon.type.SchemaException
     * - but only for fatal errors and for rare non-recoverable
     * errors (e.g. underlying IO problems); normally, recoverable errors are reported
     * via the ErrorHandler.
     */

    public void prepareAttributes() throws SchemaException {
        // Load the redefined schema document into a separate schema.

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();
        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            // A missing schemaLocation is fatal. There is no document to redefine, so processing
            // stops here instead of reporting a recoverable error.
            throw new SchemaException("Processing abandoned");
        }
        String documentBase = getBaseURI();
        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();
        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);
        // Guards against recursion: a document still being read must not be loaded again through
        // its own redefine chain.
        if (manager.isBeingRead(source.getSystemId())) {
            error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
            // Returning here leaves externalSchema null, so validate and postValidate do nothing
            // for this element.
            return;
        }

        // The lookup uses the raw schemaLocation and the including document's target namespace,
        // not the resolved system id.
        if (manager.getExistingSchemaDocument(schemaLocation, getXSDSchema().getTargetNamespace()) != null) {
            error("Saxon can't handle redefinition of a schema document that has already been loaded by a different route");
            return;
        }
        try {
            // compile the loaded schema
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            // This element is passed to the reader. XSDSchema applies its include/redefine
            // namespace rules when its referrer is an XSDRedefine.
            SchemaDocument schemaDoc = SchemaReader.read(source, compiler, pipe, this);
            externalSchema = schemaDoc.getXSDSchema().getSchema();
        } catch (SchemaException e) {
            Throwable cause = e.getException();
            // Only I/O failures are downgraded to a warning. An empty no-namespace schema takes
            // the loaded schema's place, so later phases have nothing to copy. Any other
            // SchemaException is rethrown.
            if (cause instanceof IOException) {
                warning("Failed to locate redefined schema document " + schemaLocation);
                externalSchema = new SingleNamespaceSchema((SchemaAwareConfiguration) getConfiguration(), "");
            } else {
                throw e;
            }
        }
    }

    /**
     * Get the schema which is result of adding the redefined components
     * @return the schema document which is the result of performing the redefinition
     */

    public SingleNamespaceSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    /**
     * Get the schema which was loaded from the schemaLocation attribute of the xs:redefine event
     *
     * @return the loaded schema document (before any redefinition)
     */

    public SingleNamespaceSchema getExternalSchema() {
        return externalSchema;
    }

    /**
     * Check that the XSRedefine element is valid. This is called once all attributes have been
     * read and validated. Note that we don't actually process the redefinitions at this stage,
     * because they might refer to types or groups that have not yet been explicitly prepared.
     * At this stage we check only that the children are permitted and that no type, attribute
     * group or named model group is redefined more than once.
     *
     * @param compiler the SchemaCompiler - provides a service to get the name code of prefixes
     */


    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (externalSchema==null) {
            // this happens if the redefined schema cannot be loaded
            return;
        }
        // Sets of redefined local names, taken from @name. Simple and complex types share one set,
        // so a simpleType and a complexType with the same name conflict. Attribute groups and
        // model groups are checked separately.
        HashSet redefinedTypes = new HashSet();
        HashSet redefinedAttributeGroups = new HashSet();
        HashSet redefinedModelGroups = new HashSet();
        // Fingerprint of the unprefixed "name" attribute, used to read each child's name.
        int nameFP = getNamePool().allocate("", "", "name");
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION:
                    break;
                case StandardNames.XS_SIMPLE_TYPE:   // CHECK THAT TYPES NOT DUPLICATED
                case StandardNames.XS_COMPLEX_TYPE: {
                    String typeName = child.getAttributeValue(nameFP);
                    // Set.add returns false for a name already present. Children without a name
                    // are never counted.
                    if (typeName!=null && !redefinedTypes.add(typeName)) {
                        error("Attempting to redefine the same type more than once");

                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE_GROUP: {
                    // CHECK THAT ATTRIBUTEGROUP NOT DUPLICATED
                    String attributeGroupName = child.getAttributeValue(nameFP);
                    if (attributeGroupName!=null && !redefinedAttributeGroups.add(attributeGroupName)) {
                        error("Attempting to redefine the same attribute group more than once");
                    }
                    break;
                }
                case StandardNames.XS_GROUP: {
                    // CHECK THAT MODEL GROUP NOT DEFINED TWICE
                    String modelGroupName = child.getAttributeValue(nameFP);
                    if (modelGroupName!=null && !redefinedModelGroups.add(modelGroupName)) {
                        error("Attempting to redefine the same named model group more than once");
                    }
                    break;
                }
                default:
                    illegalElement(child);
                    break;
            }

        }

        // Finally, create the "redefined" schema, and copy the original schema content
        redefinedSchema = new SingleNamespaceSchema(
                externalSchema.getConfiguration(), externalSchema.getTargetNamespace());
        // The loaded components are copied into a fresh schema with the same target namespace. The
        // redefinitions themselves are not applied at this stage.
        externalSchema.copyTo(redefinedSchema, compiler);

    }


    /**
     * Method to do further validation etc after references have been resolved, and after attributes
     * have been prepared for all elements in the subtree rooted at this element in the schema
     * document.
     * <p/>
     * This method does not return anything, as it makes use of a side-effect to the <code>SingleNamespaceSchema</code>
     * data structure.
     *
     * @param compiler the SchemaCompiler - provides a service to get the name code of prefixes
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Null if loading failed or was refused in prepareAttributes, or if validate did not get
        // past its first check.
        if (redefinedSchema!=null) {
            AxisIterator iter = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo)iter.next();
                if (child == null) break;
                if (child instanceof XSDGroup || child instanceof XSDAttributeGroup) {
                    redefineGroup(child);
                } else {
                    redefineType(child);
                }
            }
            redefinedSchema.copyTo(getSchema(), compiler);
        }
    }

    /**
     * Replace a model group or attribute group of the redefined schema by its redefinition, in which
     * a reference to its own name means the original group
     */

    private void redefineGroup(NodeInfo child) {
        if (child instanceof XSDAttributeGroup) {
            AttributeGroupDecl group = ((XSDAttributeGroup)child).getAttributeGroupDecl();
            if (group != null) {
                group.redefine(redefinedSchema.getAttributeGroup(group.getFingerprint()));
                redefinedSchema.addAttributeGroup(group);
            }
            return;
        }
        ModelGroupDefinition group = ((XSDGroup)child).getGroupDeclaration();
        ModelGroupDefinition original = redefinedSchema.getGroup(group.getFingerprint());
        AxisIterator iter = child.iterateAxis(Axis.DESCENDANT);
        for (NodeInfo ref = (NodeInfo)iter.next(); ref != null; ref = (NodeInfo)iter.next()) {
            Particle p = (ref instanceof XSDGroup ? ((XSDGroup)ref).getParticle() : null);
            if (p != null && original != null && p.getFingerprint() == group.getFingerprint()) {
                p.setTarget(original);
            }
        }
        redefinedSchema.addGroup(group);
    }

    /**
     * Replace a type of the redefined schema by its redefinition (an xs:simpleType or
     * xs:complexType child), whose base is the original type of the same name
     */

    private void redefineType(NodeInfo child) throws SchemaException {
        UserDefinedType type = (child instanceof XSDComplexType ? (UserDefinedType)((XSDComplexType)child).getComplexType() :
                child instanceof XSDSimpleType ? ((XSDSimpleType)child).getSimpleTypeDefinition() : null);
        if (type == null) {
            return;
        }
        TypeReference base = type.getBaseTypeReference();
        SchemaType original = redefinedSchema.getSchemaType(type.getFingerprint());
        if (original == null || base == null || base.getFingerprint() != type.getFingerprint()) {
            ((SchemaElement)child).error("A redefined type must be derived from the type of the same name " +
                    "in the redefined schema document");
        } else {
            base.setTarget(original);
            if (type instanceof SimpleTypeDefinition) {
                redefinedSchema.addSimpleType((SimpleTypeDefinition)type);
            } else {
                redefinedSchema.addType(type);
            }
        }
    }
}

// end of class XSDRedefine
