/*
 * Implements saxon:try: evaluates its first argument, and if that raises an XPathException,
 * returns the result of the second argument instead. The compile-time phases apply the same rule:
 * if simplifying, type-checking or optimizing the first argument throws, the whole call is
 * replaced by the processed second argument, and a first argument that reduces to a literal
 * replaces the call. At run time the first argument is evaluated eagerly while the controller's
 * error listener is silenced. A second argument that is a literal FirstClassFunction is called as
 * a catch handler, receiving either nothing or an error document built by callCatchFunction.
 */
package com.welromex.extra;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
 * The saxon:try() function
 */

public class Try extends SystemFunction {

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        try {
            argument[0] = visitor.simplify(argument[0]);
            // A literal can no longer fail at run time, so the try wrapper is dropped and the
            // constant stands in for the whole call.
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (XPathException err) {
            // A static error in the first argument means the call can only ever yield the second
            // argument, so the call is replaced by it.
            return visitor.simplify(argument[1]);
        }
        // The second argument is processed only when the first one got through without error and
        // the call is kept.
        argument[1] = visitor.simplify(argument[1]);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // if there is an error in the first operand: discard it and evaluate the second operand
        try {
            argument[0] = visitor.typeCheck(argument[0], contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (XPathException err) {
            return visitor.typeCheck(argument[1], contextItemType);
        }
        argument[1] = visitor.typeCheck(argument[1], contextItemType);
        // Argument checks run only when the call itself survives type-checking.
        checkArguments(visitor);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        try {
            argument[0] = visitor.optimize(argument[0], contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (XPathException err) {
            return visitor.optimize(argument[1], contextItemType);
        }
        argument[1] = visitor.optimize(argument[1], contextItemType);
        return this;
    }

    public int computeCardinality() {
        // Either argument may supply the result, so the cardinality must allow both.
        return Cardinality.union(argument[0].getCardinality(), argument[1].getCardinality());
    }

    public ItemType getItemType(TypeHierarchy th) {
        return Type.getCommonSuperType(argument[0].getItemType(th), argument[1].getItemType(th), th);
    }


    /**
     * Evaluate the first operand; if no error occurs, return the result.
     * If an error occurs, evaluate the second operand and return that result.
     */

    public Item evaluateItem(XPathContext c) throws XPathException {
        try {
            Controller controller = c.getController();
            // The current listener is saved so that it can be put back whatever the outcome.
            ErrorListener old = controller.getErrorListener();

            // temporarily suppress messages during evaluation of the first argument
            controller.setErrorListener(new ErrorListener(){
                public void warning(TransformerException exception) {
                }

                public void error(TransformerException exception) {
                }

                public void fatalError(TransformerException exception) {
                }
            });
            try {
                // Eager evaluation forces any error to surface here, inside the try, rather than
                // later when a lazily evaluated result is read outside it.
                return Value.asItem(ExpressionTool.eagerEvaluate(argument[0], c));
            } finally {
                // Runs on success and on failure alike, so the shared controller never keeps the
                // silent listener.
                controller.setErrorListener(old);
            }
        } catch (XPathException err) {
            // A function item given as a literal is treated as a catch handler and called with
            // details of the error, rather than being returned as the fallback value.
            if (argument[1] instanceof Literal &&
                    ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
                ValueRepresentation val = callCatchFunction(
                        (FirstClassFunction)((Literal)argument[1]).getValue(), err, c);
                return Value.asItem(val);
            } else {
                // An error raised by the fallback itself is not caught here and propagates to the
                // caller.
                return Value.asItem(ExpressionTool.eagerEvaluate(argument[1], c));
            }
        }
    }


    public SequenceIterator iterate(XPathContext c) throws XPathException {
        try {
            Controller controller = c.getController();
            ErrorListener old = controller.getErrorListener();

            // temporarily suppress messages during evaluation of the first argument
            controller.setErrorListener(new ErrorListener(){
                public void warning(TransformerException exception) {
                }

                public void error(TransformerException exception) {
                }

                public void fatalError(TransformerException exception) {
                }
            });

            // Evaluated eagerly for the same reason as in evaluateItem, so any error is raised
            // before the iterator is returned.
            ValueRepresentation v;
            try {
                v = ExpressionTool.eagerEvaluate(argument[0], c);
            } finally {
                controller.setErrorListener(old);
            }
            // The eager result is either a Value, which can be iterated directly, or a single
            // node, which is wrapped in a one-item iterator.
            if (v instanceof Value) {
                return ((Value)v).iterate();
            } else {
                return SingletonIterator.makeIterator((NodeInfo)v);
            }
        } catch (XPathException err) {
            if (argument[1] instanceof Literal &&
                    ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
                ValueRepresentation val = callCatchFunction(
                        (FirstClassFunction)((Literal)argument[1]).getValue(), err, c);
                return Value.asIterator(val);
            } else {
                // Unlike evaluateItem, the fallback is iterated lazily here, so its errors surface
                // while the caller reads the result.
                return argument[1].iterate(c);
            }
        }

    }

    private ValueRepresentation callCatchFunction(FirstClassFunction fcf, XPathException err, XPathContext context)
        throws XPathException {
        // The handler's arity decides what it receives: zero arguments, or one error document; any
        // higher arity is an error.
        int arity = fcf.getArity();
        if (arity==0) {
            ValueRepresentation[] args = ValueRepresentation.EMPTY_VALUE_ARRAY;
            return fcf.invoke(args, context);
        } else if (arity == 1) {
            // build an error document describing the caught error and pass it to the catch function
            NamePool pool = context.getNamePool();
            // Builds a document of the form error(code, namespace, module, line, column
            // attributes, each optional) containing a message element with the error text, all
            // names in no namespace.
            TinyBuilder builder = new TinyBuilder();
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            pipe.setHostLanguage(getContainer().getHostLanguage());
            builder.setPipelineConfiguration(pipe);
            builder.open();
            builder.startDocument(0);
            int nameCode = pool.allocate("", "", "error");
            builder.startElement(nameCode, StandardNames.XS_UNTYPED,
                    0, 0);
            String aval = err.getErrorCodeLocalPart();
            if (aval != null) {
                nameCode = pool.allocate("", "", "code");
                builder.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, aval, 0, 0);
            }
            aval = err.getErrorCodeNamespace();
            if (aval != null) {
                nameCode = pool.allocate("", "", "namespace");
                builder.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, aval, 0, 0);
            }
            SourceLocator loc = err.getLocator();
            if (loc != null) {
                aval = loc.getSystemId();
                if (aval != null) {
                    nameCode = pool.allocate("", "", "module");
                    builder.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, aval, 0, 0);
                }
                aval = "" + loc.getLineNumber();
                if (!"-1".equals(aval)) {
                    nameCode = pool.allocate("", "", "line");
                    builder.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, aval, 0, 0);
                }
                aval = "" + loc.getColumnNumber();
                if (!"-1".equals(aval)) {
                    nameCode = pool.allocate("", "", "column");
                    builder.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, aval, 0, 0);
                }
            }
            builder.startContent();

            nameCode = pool.allocate("", "", "message");
            builder.startElement(nameCode, StandardNames.XS_UNTYPED,
                    0, 0);
            builder.startContent();
            builder.characters(err.getMessage(), 0, 0);
            builder.endElement();

            builder.endElement();
            builder.endDocument();
            builder.close();

            // The root is read before reset, which clears the builder for any later use, so the
            // document passed to the handler is kept.
            DocumentInfo doc = (DocumentInfo)builder.getCurrentRoot();
            builder.reset();
            ValueRepresentation[] args = new ValueRepresentation[]{doc};
            return fcf.invoke(args, context);
        } else {
            // The error is located at this call so that the message points to the try call rather
            // than to the handler.
            XPathException tooMany = new XPathException("Catch function has too many arguments");
            tooMany.setLocator(this);
            throw tooMany;
        }
    }

}
