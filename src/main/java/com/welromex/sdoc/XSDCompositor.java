/*
 * Builds a sequence, choice or all model group from a compositor element and wraps it in a
 * particle that carries its occurrence limits. prepareAttributes chooses the group kind from the
 * element's local name and reads minOccurs and maxOccurs. validate adds the particles of the
 * permitted children to the group in document order, applying the xs:all limits of the schema
 * language version. validate reads the group field of nested compositors directly, so their
 * prepareAttributes must already have run.
 */
package com.welromex.sdoc;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SequenceModelGroup;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:sequence, xs:choice or xs:all in a schema document
 */

public class XSDCompositor extends SchemaElement {

    private ModelGroup group;
    private ModelGroupParticle particle;

    public XSDCompositor() {}

    /**
     * Read the occurrence limits and create the model group. A compositor that is the child
     * of a model group definition takes no occurrence limits.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Inside a model group definition only @id is allowed, and the particle keeps its default
        // limits.
        boolean inGroup = getParent() instanceof XSDGroup;
        String[] allowed = (inGroup ? new String[]{"id"} : new String[]{"id", "maxOccurs", "minOccurs"});
        allowAttributes(atts, allowed);
        processId();
        String local = getLocalPart();
        // Any local name other than "all" or "choice" gives a sequence.
        group = (local.equals("all") ? new AllModelGroup() :
                local.equals("choice") ? (ModelGroup)new ChoiceModelGroup() : new SequenceModelGroup());
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        group.setConfiguration(config);
        group.setLocator(this);
        particle = new ModelGroupParticle(group, config);
        if (!inGroup) {
            processOccurs(atts, particle);
        }
        // Checked after processOccurs: for example maxOccurs="2" or minOccurs="2" fails, while
        // minOccurs="0" with maxOccurs="1" passes.
        if (group instanceof AllModelGroup && (particle.getMaxOccurs() != 1 || particle.getMinOccurs() > 1)) {
            error("xs:all must have minOccurs 0 or 1 and maxOccurs 1");
        }
    }

    /**
     * Check the content and add the particles to the group: (annotation?, (element | group |
     * choice | sequence | any)*), or for xs:all (annotation?, element*), in XSD 1.1 (annotation?,
     * (element | any)*) with no limit on maxOccurs
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean all = (group instanceof AllModelGroup);
        // The stricter rules apply only to xs:all under XSD 1.0.
        boolean limited = all && compiler.getLanguageVersion() == Configuration.XSD10;
        boolean first = true;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            Particle p = null;
            if (child.getFingerprint() == StandardNames.XS_ANNOTATION) {
                if (!first) {
                    mustBeFirstElement("annotation");
                }
            } else if (child instanceof XSDElement) {
                p = ((XSDElement)child).getParticle();
                // Under XSD 1.0 an element in xs:all may have maxOccurs 0 or 1; the error is
                // reported on the element itself.
                if (limited && p != null && p.getMaxOccurs() != 0 && p.getMaxOccurs() != 1) {
                    ((XSDElement)child).error("An element within xs:all must have maxOccurs 0 or 1");
                }
            } else if (!limited && child instanceof XSDAny) {
                // xs:any is accepted everywhere except in an XSD 1.0 xs:all.
                p = ((XSDAny)child).getWildcard();
            } else if (!all && (child instanceof XSDGroup ||
                    (child instanceof XSDCompositor && !(((XSDCompositor)child).group instanceof AllModelGroup)))) {
                // Group references and nested sequence or choice are allowed only outside xs:all,
                // and a nested xs:all is never allowed.
                p = ((SchemaElement)child).getParticle();
            } else {
                illegalElement(child);
            }
            // Annotations, illegal children and elements whose particle is null add nothing to the
            // group.
            if (p != null) {
                group.addParticle(p);
            }
            first = false;
        }
    }

    /**
     * Get the model group built from this element
     * @return the sequence, choice or all group
     */

    public ModelGroup getModelGroup() {
        return group;
    }

    /**
     * Get the particle holding the model group, with its occurrence limits
     * @return the particle
     */

    public Particle getParticle() {
        return particle;
    }
}
