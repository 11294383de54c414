/* Part of the engine stand-in: an xs:dateTime value. */
package net.sf.saxon.value;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * xs:dateTime.
 */
public class DateTimeValue extends CalendarValue {

    DateTimeValue() {
    }

    /** Parse an xs:dateTime such as 2031-12-31T23:59:00Z */
    public DateTimeValue(String s) throws XPathException {
        parseOrFail(s, BuiltInAtomicType.DATE_TIME, "dateTime");
    }
}
