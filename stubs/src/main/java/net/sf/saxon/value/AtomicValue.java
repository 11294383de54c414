/* Part of the engine stand-in: a single atomic value with its type. */
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;

/**
 * An atomic value: an item and a one-item sequence at once.
 */
public abstract class AtomicValue extends Value implements Item, GroundedValue, ConversionResult {

    protected AtomicType typeLabel;

    public AtomicType getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(AtomicType type) {
        typeLabel = type;
    }

    /** The built-in primitive type of the value (xs:decimal for integers) */
    public BuiltInAtomicType getPrimitiveType() {
        SchemaType t = typeLabel;
        while (t != null && !(t instanceof BuiltInAtomicType)) {
            t = t.getBaseType();
        }
        return t == null ? BuiltInAtomicType.ANY_ATOMIC : ((BuiltInAtomicType)t).getPrimitive();
    }

    public abstract String getStringValue();

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    /** A key that is equal for values equal in XML Schema terms, and ordered as they are */
    public Comparable getSchemaComparable() {
        return getStringValue();
    }

    /** A key for XPath comparisons (strings use the collation) */
    public Object getXPathComparable(boolean ordered, StringCollator collator, XPathContext context) {
        return getSchemaComparable();
    }

    /**
     * Convert (cast) the value to an atomic type
     * @return the new value, or a ValidationFailure
     */
    public ConversionResult convert(AtomicType targetType, boolean validate, XPathContext context) {
        // The validate and context arguments are never read in this stub; in Saxon, validate set
        // to false means the caller vouches that the result is valid for the target type, so that
        // check may be skipped.
        if (targetType == BuiltInAtomicType.NUMERIC) {
            // xs:numeric: a number stays as it is, another value is cast to xs:double
            if (this instanceof NumericValue) {
                return this;
            }
            targetType = BuiltInAtomicType.DOUBLE;
        }
        if (targetType == typeLabel || targetType == BuiltInAtomicType.ANY_ATOMIC) {
            return this;
        }
        if (!(targetType instanceof BuiltInAtomicType)) {
            try {
                return (AtomicValue)targetType.getTypedValue(getStringValueCS(), null, null).next();
            } catch (XPathException e) {
                return new ValidationFailure(e.getMessage());
            }
        }
        BuiltInAtomicType target = (BuiltInAtomicType)targetType;
        BuiltInAtomicType p = target.getPrimitive();
        if (this instanceof NumericValue && (p == BuiltInAtomicType.FLOAT || p == BuiltInAtomicType.DOUBLE)) {
            return new DoubleValue(((NumericValue)this).getDoubleValue(), target);
        }
        if (this instanceof NumericValue && p == BuiltInAtomicType.DECIMAL) {
            double d = ((NumericValue)this).getDoubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return new ValidationFailure("Cannot convert " + getStringValue() + " to " + target.getDisplayName());
            }
            BigDecimal b = ((NumericValue)this).getDecimalValue();
            return target.isSubTypeOf(BuiltInAtomicType.INTEGER)
                    ? target.makeValue(b.toBigInteger().toString(), null, null)
                    : new DecimalValue(b, target);
        }
        if (this instanceof BooleanValue && (p == BuiltInAtomicType.DECIMAL || p == BuiltInAtomicType.FLOAT ||
                p == BuiltInAtomicType.DOUBLE)) {
            return target.makeValue(((BooleanValue)this).getBooleanValue() ? "1" : "0", null, null);
        }
        if (this instanceof NumericValue && p == BuiltInAtomicType.BOOLEAN) {
            double d = ((NumericValue)this).getDoubleValue();
            return BooleanValue.get(d != 0 && !Double.isNaN(d));
        }
        return target.makeValue(getStringValueCS(), null, null);
    }

    public AtomicValue asAtomic() {
        return this;
    }

    public SequenceIterator iterate() {
        return SingletonIterator.makeIterator(this);
    }

    public Item itemAt(int n) {
        return n == 0 ? this : null;
    }

    public int getLength() {
        return 1;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return typeLabel;
    }

    public String toString() {
        return getStringValue();
    }
}
