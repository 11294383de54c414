/* Part of the engine stand-in: an xs:date value. */
package net.sf.saxon.value;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * xs:date.
 */
public class DateValue extends CalendarValue {

    DateValue() {
    }

    /** Parse an xs:date such as 2031-12-31 or 2031-12-31Z */
    public DateValue(String s) throws XPathException {
        parseOrFail(s, BuiltInAtomicType.DATE, "date");
    }
}
