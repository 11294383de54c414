/* Part of the engine stand-in: copy-of, making new trees that are copies of the selected nodes. */
package net.sf.saxon.instruct;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.LinkedTreeBuilder;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Copies each selected node (element or document) into a new, updatable tree; other items are
 * passed on unchanged. Annotations are kept only with validation PRESERVE.
 */
public class CopyOf extends Expression {

    private Expression select;
    private boolean copyNamespaces;
    private int validation;
    private SchemaType schemaType;
    private boolean requireDocumentOrElement;
    private boolean copyForUpdate = false;

    public CopyOf(Expression select, boolean copyNamespaces, int validation,
                  SchemaType schemaType, boolean requireDocumentOrElement) {
        this.select = select;
        this.copyNamespaces = copyNamespaces;
        this.validation = validation;
        this.schemaType = schemaType;
        this.requireDocumentOrElement = requireDocumentOrElement;
        adoptChildExpression(select);
    }

    /** Say that the copy is made for a transform (copy/modify) expression */
    public void setCopyForUpdate(boolean forUpdate) {
        copyForUpdate = forUpdate;
    }

    public boolean isCopyForUpdate() {
        return copyForUpdate;
    }

    public Expression getSelectExpression() {
        return select;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return select.getItemType(th);
    }

    protected int computeCardinality() {
        return select.getCardinality();
    }

    public Iterator iterateSubExpressions() {
        return new MonoIterator(select);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (select == original) {
            select = replacement;
            return true;
        }
        return false;
    }

    public SequenceIterator iterate(final XPathContext context) throws XPathException {
        return new MappingIterator(select.iterate(context), new MappingFunction() {
            public SequenceIterator map(Item item) throws XPathException {
                return SingletonIterator.makeIterator(copyItem(item, context));
            }
        });
    }

    private Item copyItem(Item item, XPathContext context) throws XPathException {
        if (!(item instanceof NodeInfo)) {
            return item;
        }
        NodeInfo node = (NodeInfo)item;
        int kind = node.getNodeKind();
        // Attribute, text, comment and other non-element nodes come back unchanged here, keeping
        // their identity and parent, whereas Saxon's copy-of makes new parentless copies of them.
        if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
            return node;
        }
        // schemaType and requireDocumentOrElement are ignored and strict or lax validation is
        // never run in this stub, unlike Saxon, which validates the copy when asked.
        LinkedTreeBuilder builder = new LinkedTreeBuilder();
        builder.setPipelineConfiguration(context.getConfiguration().makePipelineConfiguration());
        builder.open();
        node.copy(builder, copyNamespaces ? NodeInfo.ALL_NAMESPACES : NodeInfo.NO_NAMESPACES,
                validation == Validation.PRESERVE, locationId);
        builder.close();
        return builder.getCurrentRoot();
    }

    public Expression copy() {
        CopyOf c = new CopyOf(select.copy(), copyNamespaces, validation, schemaType, requireDocumentOrElement);
        c.copyForUpdate = copyForUpdate;
        return c;
    }
}
