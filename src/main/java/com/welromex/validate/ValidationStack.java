package com.welromex.validate;

import com.welromex.schema.Assertion;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.functions.Existence;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.om.VirtualCopy;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Whitespace;

/**
 * Filter to validate elements' content and attributes against the schema.
 *
 * <p>A stack of content validators is maintained, one for each open element. Each
 * level of the stack validates the attributes and children of its element, and
 * supplies the validator for each child element.</p>
 */

public class ValidationStack extends ValidatingFilter {

    private Stack stack = new Stack();
    private boolean contentStarted = false;
    private Receiver outputReceiver;
    private SchemaType xsiType;
    private ConstraintChecker constraintChecker;
    private StartTagBuffer startTagBuffer;
    private List xsiValidationErrors;
    private int initialValidationMode;
    private SchemaType initialType;
    private boolean isNilled = false;
    private int topLevelElement = -1;

    // used to build a tree for an element whose type has assertions, so that
    // the assertions can be tested when the element ends

    private TinyBuilder builder;
    private int builderDepth;



    /**
     * Create a validation stack.
     * @param out receiver to receive the post-validation events
     * @param initialValidationMode the validation mode used for the top-level element
     * @param initialType type against which the top-level element is to be validated, or null
     */

    public ValidationStack(Receiver out, int initialValidationMode, SchemaType initialType) {

        outputReceiver = out;
        setUnderlyingReceiver(out);
        this.initialValidationMode = initialValidationMode;
        this.initialType = initialType;
    }

    /**
     * Set the name code of the top-level element to be accepted.
     * If set to -1 (the default), any top-level element is accepted
     * @param nameCode the name of the required top-level element.
     */

    public void setTopLevelElement(int nameCode) {
        this.topLevelElement = nameCode;
    }

    /**
     * Get the name code of the top-level element to be accepted
     * @return the namecode of the required top-level element, or -1
     * if there is no requirement
     */

    public int getTopLevelElement() {
        return topLevelElement;
    }

    /**
     * Set an additional filter, to be applied after validation (but before sending output to the
     * final result)
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Set the type given by xsi:type for the next element, before its startElement
     * is notified.
     *
     * @param type the type to be used for the next element
     */

    public void setXSIType(SchemaType type) {
        this.xsiType = type;
    }

    /**
    * Variant method to set the nilled property for the current element before the startElement
    * is started.
    *
    * @param nilled indicates whether the element is to be marked as nilled or not
    */

   public void setIsNilled(boolean nilled) {
       this.isNilled = nilled;
   }

    /**
     * Set a buffer to be used to resolve default values for attributes. This buffer is passed
     * to the content validators.
     */

    public void setStartTagBuffer(StartTagBuffer resolver) {
        startTagBuffer = resolver;
    }


    /**
     * Set a list of validation errors detected while processing the element start tag. The
     * errors are reported when validation of the element starts, unless the element is
     * being skipped.
     */

    public void setXsiValidationErrors(List errors) {
        this.xsiValidationErrors = errors;
    }

    /**
     * Start an element. This validates the element according to the current content model,
     * and starts validation of the content of the element.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        if (isNilled) {
            properties |= 0x10;
        }
        try {
            if (stack.isEmpty()) {

                // outermost element: set up the initial validator

                if (topLevelElement != -1 && (topLevelElement&NamePool.FP_MASK) != (nameCode&NamePool.FP_MASK)) {
                    // report a failure. Use the display names, or the Clark names if the
                    // display names look the same
                    String required = Err.wrap(getNamePool().getDisplayName(topLevelElement), Err.ELEMENT);
                    String actual = Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT);
                    // Two names can have the same display name but different namespaces. Clark
                    // names include the namespace URI, so they tell the two apart.
                    if (required.equals(actual)) {
                        required = getNamePool().getClarkName(topLevelElement);
                        actual = getNamePool().getClarkName(nameCode);
                    }
                    ValidationException ve = new ValidationException(
                        "Top-level element name is " + actual + ", required name is " + required);
                    reportValidationError(ve, false, locationId);
                }

                ContentValidator initial;
                Receiver initialReceiver = getUnderlyingReceiver();
                if (xsiType != null) {

                    // an xsi:type attribute on the top-level element determines the type
                    // used to validate it

                    if (initialReceiver instanceof EmptyContentValidator ||
                            initialReceiver instanceof AnyTypeValidator ||
                            initialReceiver instanceof LaxValidator) {

                        // make a fresh validator for the xsi:type
                        initial = ContentValidator.makeValidatorForType(null, xsiType, getPipelineConfiguration(), outputReceiver);
                    } else if (initialReceiver instanceof SimpleContentValidator) {
                        // check that the xsi:type is derived from the declared type, then use it
                        SchemaType type = ((SimpleContentValidator)initialReceiver).getSchemaType();
                        // A failed derivation check is rethrown as an XPathException rather than
                        // reported as a validation error.
                        try {
                            getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                        } catch (SchemaException e) {
                            throw new XPathException(e);
                        }
                        ((SimpleContentValidator)initialReceiver).setSchemaType(xsiType);
                        initial = (ContentValidator)getUnderlyingReceiver();
                    } else if (initialReceiver instanceof ComplexContentValidator) {
                        // check that the xsi:type is derived from the declared type, then use it
                        SchemaType type = ((ComplexContentValidator)initialReceiver).getSchemaType();
                        try {
                            getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                        } catch (SchemaException e) {
                            throw new XPathException(e);
                        }
                        ((ComplexContentValidator)initialReceiver).setSchemaType((UserComplexType)xsiType);
                        initial = (ContentValidator) getUnderlyingReceiver();
                    } else {
                        ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nameCode & NamePool.FP_MASK);
                        initial = ContentValidator.makeValidator(decl, nameCode, locationId, startTagBuffer,
                                xsiType, initialValidationMode, getPipelineConfiguration(), outputReceiver);
                    }
                } else if (initialReceiver instanceof ContentValidator) {
                    initial = (ContentValidator)getUnderlyingReceiver();
                } else if (initialType != null) {
                    initial = ContentValidator.makeValidatorForType(null, initialType, getPipelineConfiguration(), outputReceiver);
                } else {
                    ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nameCode & NamePool.FP_MASK);
                    initial = ContentValidator.makeValidator(decl, nameCode, locationId, startTagBuffer,
                            xsiType, initialValidationMode, getPipelineConfiguration(), outputReceiver);
                }
                // This applies to whichever validator was chosen above.
                initial.setStartTagBuffer(startTagBuffer);
                initial.setErrorCode(getErrorCode());
                int annot = initial.getAnnotation();

                // See if the element is nilled
                if (isNilled) {
                    annot |= 0x20000000;
                }

                // report the errors that were registered while processing the element header

                if (!(initial instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
                    for (int i=0; i<xsiValidationErrors.size(); i++) {
                        ValidationException err = (ValidationException)xsiValidationErrors.get(i);
                        reportValidationError(err, false, locationId);
                    }
                }

                // Kludge to allow output of subsequent startElement to be intercepted
                // for assertion testing

                SchemaType type = initial.getSchemaType();
                // Assertions are tested when the element ends, so from now on the element's events
                // are also copied into a tree.
                if (type instanceof UserComplexType &&
                        ((UserComplexType)type).hasAssertions()) {
                    builder = new TinyBuilder();
                    builder.setPipelineConfiguration(getPipelineConfiguration());
                    builder.setLineNumbering(true);
                    builder.open();
                    builderDepth = 0;
                }

                // When a constraint checker is present, it sits between validation and the output.
                // It receives the events instead of outputReceiver.
                if (constraintChecker != null) {
                    ElementDecl element = initial.getElementDeclaration();
                    if (element != null) {
                        constraintChecker.setElementDeclaration(element);
                    }
                    constraintChecker.startElement(nameCode, annot, locationId, properties);
                } else {
                    outputReceiver.startElement(nameCode, annot, locationId, properties);
                }

                // Now push the new ContentValidator on to the stack.

                stack.push(initial);
            } else {
                // A child element start implicitly ends the parent's attribute list. The parent
                // validator must see startContent before it sees the child element.
                if (!contentStarted) {
                    startContent();
                }

                // get the validator for the parent element
                ContentValidator current = (ContentValidator)stack.peek();
                // and pass the new element on to this validator

                current.setXSIType(xsiType);
                current.setStartTagBuffer(startTagBuffer);
                current.startElement(nameCode, typeCode, locationId, properties);

                // get the validator for the new element that has been created. Initialise it with the
                // correct error code, underlying receiver, error details. Then
                // notify it as the current receiver

                ContentValidator child = current.getChildValidator();
                child.setStartTagBuffer(startTagBuffer);
                child.setUnderlyingReceiver(outputReceiver);
                child.setPipelineConfiguration(getPipelineConfiguration());
                child.setErrorCode(getErrorCode());

                // From here on, events for this element pass through the child validator.
                // endElement restores the parent validator, or outputReceiver once the stack is
                // empty.
                setUnderlyingReceiver(child);
                // then push it on the stack
                stack.push(child);
                // Reset after the push so the new element's attributes reach its own validator.
                // Its startContent is then triggered lazily by the first child element, text or
                // end tag.
                contentStarted = false;

                // report the errors that were registered while processing the element header

                if (!(child instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
                    for (int i=0; i<xsiValidationErrors.size(); i++) {
                        ValidationException err = (ValidationException)xsiValidationErrors.get(i);
                        reportValidationError(err, false, locationId);
                    }
                }

                // Kludge to allow output of subsequent startElement and endElement events
                // to be intercepted for assertion testing

                if (builder == null) {
                    SchemaType type = child.getSchemaType();
                    if (type instanceof UserComplexType &&
                            ((UserComplexType)type).hasAssertions()) {
                        builder = new TinyBuilder();
                        builder.setPipelineConfiguration(getPipelineConfiguration());
                        builder.open();
                        builderDepth = 0;
                    }
                }
            }
            // The xsi:type applies only to the element it was set for, so it is cleared after each
            // start tag. The caller must call setXSIType again before every element that carries
            // one.
            xsiType = null; // ensure that xsi:type is used once only per validator
            // Every start tag inside the subtree being captured is also copied into the tree.
            // builderDepth counts the elements currently open in it.
            if (builder != null) {
                builder.startElement(nameCode, typeCode, locationId, properties);
                builderDepth++;
            }
        } catch (ValidationException ve) {
            // if a validation error occurs here, and the error has not been reported
            // already, we report it now.
            if (!ve.hasBeenReported()) {
                reportValidationError(ve, true, locationId);
                ve.setHasBeenReported();
            }
            throw ve;
        }
    }

    /**
     * Set the initial content validator. This must be set up to receive events
     * and pass them on to the receiver specified in the constructor.
     */

    public void setInitialValidator(ContentValidator validator) {
        // The validator must write to the final receiver, and this filter must feed the validator.
        // The stack stays empty until the first startElement.
        validator.setUnderlyingReceiver(outputReceiver);
        setUnderlyingReceiver(validator);
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before
     * any children.
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Attributes go to the validator of the innermost open element. An empty stack makes peek
        // throw EmptyStackException.
        ContentValidator current = (ContentValidator)stack.peek();
        current.attribute(nameCode, typeCode, value, locationId, properties);
        if (builder != null) {
            builder.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * Notify the start of the content, that is, the end of all attributes.
     */

    public final void startContent() throws XPathException {
        contentStarted = true;
        ContentValidator current = (ContentValidator)stack.peek();
        current.startContent();
        if (builder != null) {
            builder.startContent();
        }
    }

    /**
     * Intercept the character data, validate it as appropriate, and pass it on.
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        if (!contentStarted) {
            startContent();
        }
        ContentValidator current = (ContentValidator)stack.peek();
        current.characters(chars, locationId, properties);
        if (builder != null) {
            builder.characters(chars, locationId, properties);
        }

    }

    /**
     * Notify end of element
     */

    public void endElement()
            throws XPathException {
        if (!contentStarted) {
            startContent();
        }

        // The validator is popped before its endElement. As a result, the stack top is then the
        // parent, or the stack is empty for the outermost element.
        ContentValidator current = (ContentValidator)stack.pop();

        current.endElement();

        // Invalidity is sticky: once set from any element or from the constraint checker, it is
        // never cleared here.
        if (current.isInvalid()) {
            setInvalid(true);
        }

        if (builder != null) {
            builder.endElement();
            builderDepth--;
            SchemaType type = current.getSchemaType();
            if (type instanceof UserComplexType &&
                    ((UserComplexType)type).hasAssertions()) {
                NodeInfo root = builder.getLastCompletedElement();
                // A nonzero depth means this element sits inside an enclosing element whose tree
                // is still open. The assertions are then tested against a copy rooted at this
                // element, not against the enclosing tree.
                if (builderDepth != 0) {
                    root = VirtualCopy.makeVirtualCopy(root, root);
                }
                testAssertions(root, (UserComplexType)type);
            }
            // One builder serves the whole subtree of the first element that has assertions.
            // Nested elements with assertions reuse it, and it is discarded only when that
            // outermost element ends.
            if (builderDepth == 0) {
                builder.close();
                builder = null;
            }
        }

        if (constraintChecker != null) {
            if (constraintChecker.isInvalid()) {
                setInvalid(true);
            }
        }

        // Later events go back to the parent's validator, or straight to the output after the
        // outermost element.
        if (!stack.isEmpty()) {
            setUnderlyingReceiver((ContentValidator)stack.peek());
        } else {
            setUnderlyingReceiver(outputReceiver);
        }
    }

    /**
     * Notify end of document
     */

    public void endDocument() throws XPathException {
        // Invalidity is reported before end of document is passed on.
        reportIfInvalid();
        nextReceiver.endDocument();
    }

    /**
     * Test assertions for the element that has just ended
     */

    public void testAssertions(NodeInfo root, UserComplexType type) throws XPathException {

        Set assertions = type.getAssertions();
        ValueRepresentation value = null;
        // For simple content, the typed value is computed once and bound to each assertion's value
        // variable. For other content types no value variable is set.
        if (type.isSimpleContent()) {
            CharSequence s = root.getStringValueCS();
            SimpleType st = type.getSimpleContentType();
            NamespaceResolver ns =
                st.isNamespaceSensitive() ? new InscopeNamespaceResolver(root) : null;
            NameChecker nc = getConfiguration().getNameChecker();
            value = SequenceExtent.makeSequenceExtent(
                    st.getTypedValue(s, ns, nc));
        }

        Iterator iter = assertions.iterator();
        while (iter.hasNext()) {
            Assertion assertion = (Assertion)iter.next();
            XPathExpression condition = assertion.getCondition();
            XPathDynamicContext context = condition.createDynamicContext(root);
            if (value != null && assertion.getValueVariable() != null) {
                context.setVariable(assertion.getValueVariable(), value);
            }
            boolean ok = false;
            List offendingItems = null;
            try {
                // Special case when the condition is "empty(expression)": collect the offending items
                Expression exp = condition.getInternalExpression();
                // For a condition of the form empty(expr), expr is evaluated directly rather than
                // the whole condition, so the offending items can be listed in the message.
                if (exp instanceof Existence &&
                        ((Existence)exp).getFunctionName().getLocalName().equals("empty")) {
                    Expression sequence = ((Existence)exp).getArguments()[0];
                    SequenceIterator nodes = sequence.iterate(context.getXPathContextObject());
                    Item item;
                    int i = 0;
                    while ((item = nodes.next()) != null) {
                        // At most 100 offending items are collected, and the message shows at most
                        // 50. For example, with 120 matches the loop stops once 100 have been
                        // collected, and the message lists items 1-50.
                        if (i++ < 100) {
                            if (offendingItems == null) {
                                offendingItems = new ArrayList(20);
                            }
                            offendingItems.add(item);
                        } else {
                            break;
                        }
                    }
                    // The condition holds only when the argument sequence yields no item at all.
                    ok = offendingItems == null;  // satisfied only if the sequence is empty
                } else {
                    ok = ExpressionTool.effectiveBooleanValue(condition.iterate(context));
                }
            } catch (XPathException err) {
                // A dynamic error while evaluating an assertion is passed to the listener as a
                // warning. ok stays false, so the assertion is then also reported as not
                // satisfied.
                ErrorListener listener = getPipelineConfiguration().getErrorListener();
                try {
                    listener.warning(err);
                } catch (TransformerException err2) {
                    // If the listener escalates the warning, the exception propagates as a
                    // ValidationException, wrapping it if needed.
                    if (err2 instanceof ValidationException) {
                        throw ((ValidationException)err2);
                    } else {
                        throw new ValidationException(err2);
                    }
                }
            }

            if (!ok) {
                String message = "Element " + root.getDisplayName() +
                        " does not satisfy assertion " +
                        Whitespace.collapseWhitespace(assertion.getConditionText());
                // There are no offending items when the condition was not of the empty(...) form,
                // or when its evaluation failed.
                if (offendingItems == null) {
                    ValidationException error = new ValidationException(
                            message, root);
                    reportValidationError(error, true, 0);
                } else {
                    message += ". Offending items are: ";
                    int limit = offendingItems.size();
                    if (limit > 50) {
                        limit = 50;
                        message += "(1-50)";
                    }
                    for (int i=0; i<limit; i++) {
                        Item item = (Item)offendingItems.get(i);
                        if (item instanceof NodeInfo) {
                            message += ("\n    " + Navigator.getPath((NodeInfo)item));
                        } else {
                            message += ("\n    " + item.getStringValue());
                        }
                    }
                    ValidationException error = new ValidationException(
                            message, root);
                    reportValidationError(error, true, 0);
                }
            }
        }
    }

}
