/*
 * Gives element kinds whose only permitted child is an xs:annotation a shared child check, plus an
 * empty postValidate, because they build nothing further after validation.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * The base of schema elements whose only permitted child is one xs:annotation
 */

public abstract class AnnotationParent extends SchemaElement {

    /**
     * Check that the only child, if any, is a single xs:annotation
     * @param compiler the schema compiler
     * @throws SchemaException for fatal errors
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            if (child.getFingerprint() == StandardNames.XS_ANNOTATION) {
                // A second annotation is reported but the loop goes on, so later children are
                // still checked.
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else {
                // Any other child, element or text, goes to illegalElement, which chooses its
                // message by node kind.
                illegalElement(child);
            }
        }
    }

    /**
     * Nothing is left to do after validation
     * @param compiler the schema compiler
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
    }
}
