/*
 * Validates the children and text of an element whose complex type holds an xs:all group, counting
 * how often each declared child and each wildcard occurs. startElement maps each child to a
 * counter slot, either through the group's counter map or through the first wildcard that matches,
 * checks maxOccurs, and picks the child's validator. endElement then checks every slot against its
 * minimum. It skips this when the element is nilled, or when the content is empty and the group
 * allows that. The counters array holds the declared particles first, then the wildcards in list
 * order.
 */
package com.welromex.validate;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * AllElementValidator is a ContentValidator for an element whose complex type contains an
 * xs:all compositor.
 */

public class AllElementValidator extends AttributeValidator {

    private ComplexType type;
    private AllModelGroup allGroup;
    boolean mixed;      // type has mixed content
    /**
     * Set to false by any child element, and by character data only in mixed content; whitespace
     * in element-only content leaves it true.
     */
    boolean empty = true;      // current element has no child element, no significant content, nilled=false
    boolean emptiable;  // xs:all group can be empty
    /**
     * A slot set to Integer.MIN_VALUE marks an excess already reported: later increments keep it
     * negative, so neither maxOccurs nor minOccurs is reported again.
     */
    int[] counters;     // current counters associated with each particle
    /**
     * When true, whitespace in element-only content is dropped instead of being passed downstream.
     */
    boolean ignoreIgnorable;

    /**
     * Throws IllegalStateException if the type has no xs:all compositor; unresolved schema
     * references surface as ValidationException.
     */
    protected AllElementValidator(UserComplexType type) throws ValidationException {
        try {
            this.type = type;
            mixed = type.isMixedContent();
            setAnnotation(type.getFingerprint());
            setAttributeGroup(type.getCombinedAttributeGroup());
            ModelGroupParticle allParticle = type.getAllCompositor();
            if (allParticle==null) {
                throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
            }
            allGroup = (AllModelGroup)allParticle.getGroup();
            emptiable = allParticle.isEmptiable();
            // One slot per declared particle plus one per wildcard.
            counters = new int[allGroup.getMinima().length + allGroup.getWildcards().size()];
        } catch (UnresolvedReferenceException e) {
            throw new ValidationException(e);
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Reads the configuration, so it runs after the superclass has stored the pipeline.
        ignoreIgnorable = (getConfiguration().getStripsWhiteSpace() != 0);
    }

    /**
     * Get the SchemaType at the current location in the input document
     */

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Start of an element
      */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        int annotation = -1;
        // The fingerprint (name code masked by FP_MASK) is the key for both the counter map and
        // the declaration map.
        int key = nameCode & NamePool.FP_MASK;
        NamePool pool = getConfiguration().getNamePool();

        // Any child element makes the content non-empty

        empty = false;

        // Look for a declaration in the all-group for this element; if there is none,
        // the element must match one of the wildcards.

        IntToIntMap counterMap = allGroup.getCounterMap();
        int counter = counterMap.get(key);
        // The map returns its default value for names not declared in the group, so only then are
        // wildcards tried.
        if (counter == counterMap.getDefaultValue()) {
            // find a wildcard match
                List wildcards = allGroup.getWildcards();
                String uri = null;
                int w = 0;
                for (Iterator wild = wildcards.iterator(); wild.hasNext();) {
                    // The URI is looked up once, and only if at least one wildcard exists.
                    if (uri == null) {
                        uri = pool.getURI(nameCode);
                    }
                    ElementWildcard wildcard = (ElementWildcard)wild.next();
                    if (wildcard.getWildcard().matches(uri)) {
                        // Wildcard w counts at minima.length + w; with three declared particles,
                        // the second wildcard (w = 1) uses index 4.
                        int found = ++counters[allGroup.getMinima().length+w];
                        int max = wildcard.getMaxOccurs();
                        // A max of -1 means unbounded; with max 1, a second match gives found = 2,
                        // which is reported.
                        if (max != -1 && found > max) {
                            reportExcess(pool, nameCode, locationId, max);
                            counters[allGroup.getMinima().length+w] = Integer.MIN_VALUE;        // Avoid reporting the failure later
                        }
                        annotation = processWildcardTerm(wildcard.getWildcard(), nameCode, locationId);
                        // Only the first matching wildcard counts the element.
                        break;
                    }
                    w++;
                }
                // Annotation stays -1 when no wildcard matched; the child is then reported and
                // validated as xs:anyType.
                if (annotation == -1) {
                    reportNotAllowed(pool, nameCode, locationId, properties, "");
                    childValidator = new AnyTypeValidator();
                    annotation = StandardNames.XS_ANY_TYPE;
                }

        } else {
            // increment the counter and check against maxOccurs

            int count = ++counters[counter];
            // Example: if maxima[counter] is 1, the second occurrence makes count 2 and is
            // reported once.
            int max = allGroup.getMaxima()[counter];
            if (max != -1 && count > max) {
                reportExcess(pool, nameCode, locationId, max);
                counters[counter] = Integer.MIN_VALUE;  // Avoid reporting the failure later
            }
            ElementDecl contextDeterminedDeclaration = (ElementDecl)allGroup.getDeclarationMap().get(key);
            try {
                childValidator =
                        makeValidator(
                        contextDeterminedDeclaration, nameCode, locationId, startTagBuffer, xsiType, 0,
                        getPipelineConfiguration(), getUnderlyingReceiver());
                childValidator.setContainingElement(nameCode & NamePool.FP_MASK, locationId);
            } catch (ValidationException err) {
                reportValidationError(err, true, locationId);
            }
            annotation = childValidator.getAnnotation();
        }

        // The annotation chosen above is passed on as the element's type code.
        super.startElement(nameCode, annotation, locationId, properties);

    }

    private void reportExcess(NamePool pool, int nameCode, int locationId, int maxAllowed) throws XPathException {
        ValidationException ve = new ValidationException(
                "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                " exceeds limits defined in xs:all group: maxOccurs() is " +
                maxAllowed);
        // Both the excess and the not-allowed errors cite clause 3 of cvc-model-group.
        ve.setConstraintReference(1, "cvc-model-group", "3");
        reportValidationError(ve, true, locationId);
    }



    private void reportNotAllowed(NamePool pool, int nameCode, int locationId, int properties, String reason)
    throws XPathException {
        ValidationException ve = new ValidationException(
                "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                " is not allowed in the content of the xs:all group" + reason);
        ve.setConstraintReference(1, "cvc-model-group", "3");
        reportValidationError(ve, true, locationId);
        // The element is not allowed, so its content is validated permissively as xs:anyType.
        childValidator = new AnyTypeValidator();
    }

    protected ContentValidator getChildValidator() {
        // Once this element is invalid, every child is validated as xs:anyType, whatever validator
        // was chosen.
        if (isInvalid()) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }

    /**
     * Handle a character event.
     */
    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // In mixed content all text is forwarded, and even whitespace makes the element non-empty.
        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            empty = false;
        } else {
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                     nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                ValidationException ve = new ValidationException(
                        "The content model for the type " +
                        type.getDescription() + " does not allow character content");
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                reportValidationError(ve, true, locationId);
            }
        }
    }

    /**
     * Handle an end-element event.
     */
    public void endElement() throws XPathException {
        // Example: with no children and an emptiable group, nothing is reported; with no children
        // and a non-emptiable group, each declared particle whose count is below its minimum is
        // reported.
        if ((!empty || !emptiable) && !isNil()) {
            int[] minima = allGroup.getMinima();
            for (int i=0; i<minima.length; i++) {
                int found = counters[i];
                // The found >= 0 test skips slots set to Integer.MIN_VALUE after an excess.
                if (found < minima[i] && found >= 0) {
                    String name = getConfiguration().getNamePool().getDisplayName(allGroup.getNameCodes()[i]);
                    String msg = "In content of " + Err.wrap(getNamePool().getDisplayName(getContainingElement()), Err.ELEMENT) + ": " +
                                "element " + Err.wrap(name, Err.ELEMENT) +
                            (found==0 ? " is not present"
                                   : " has " + found + (found==1 ? " occurrence" : " occurrences") + " but minOccurs is " + allGroup.getMinima()[i]);
                    ValidationException ve = new ValidationException(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
            List wildcards = allGroup.getWildcards();
            int w = 0;
            // Here w advances in the loop header, giving the same slot index minima.length + w
            // that startElement used.
            for (Iterator wild = wildcards.iterator(); wild.hasNext();w++) {
                ElementWildcard wildcard = (ElementWildcard)wild.next();
                int found = counters[allGroup.getMinima().length+w];
                int min = wildcard.getMinOccurs();
                if (found < min && found >= 0) {
                    String msg = "In content of " + Err.wrap(getNamePool().getDisplayName(getContainingElement()), Err.ELEMENT) + ": " +
                            (found==0 ? "No" : ("Only " + found)) + " child element" + (found==1 ? "" : "s") +
                            " found to match element wildcard with minOccurs=" + min;
                    ValidationException ve = new ValidationException(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // The end event is forwarded only after all minimum checks have been reported.
        nextReceiver.endElement();
    }

}
