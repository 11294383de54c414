package com.welromex.validate;

import com.welromex.schema.KeyRef;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

public class RefSelectorWatch extends SelectorWatch {

    public RefSelectorWatch(ConstraintChecker checker, KeyRef constraint) {
        super(checker, constraint);
    }

    /**
    * Method called when a row of values is encountered for the selector key
    */

    public void notifyActualKey(Value[] values, int locationId) throws ValidationException {
        // Rows are passed to checkRow with the flag set to true.
        checkRow(values, true, locationId);
    }

    /**
     * Called when checking is complete, to perform any actions
     * that require the full set of values to be available.
     */

    public void close() throws ValidationException {
        // Check that every selector row of the ref table refers to exactly one key value;
        // report a validation error for each row that refers to none or to more than one
        int count = 0;
        Iterator i1 = table.values().iterator();
        scan:
        while (i1.hasNext()) {
            List list = (List)i1.next();
            Iterator i2 = list.iterator();
            while (i2.hasNext()) {
                ValueEntry entry = (ValueEntry)i2.next();
                // Only entries whose lowest flag bit is set are checked here; other entries are
                // skipped.
                if ((entry.flags & 1) != 0) {
                    // the upper 16 bits of the flags hold the number of matching key values
                    int rows = entry.flags >> 16;
                    if (rows==0) {
                        ValidationException ve = new ValidationException("No referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) + ": " + displayRow(entry.values));
            	        // Only the "no referenced value" error cites clause 4.3 of
            	        // cvc-identity-constraint.
            	        ve.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                        ExpressionLocation loc = new ExpressionLocation();
                        loc.setSystemId(entry.systemId);
                        loc.setLineNumber(entry.lineNumber);
                        reportValidationError(ve, loc);
                        count++;
                        // The break leaves both loops, so at most 102 errors are reported.
                        if (count > 101) {
                            break scan;  // stop after too many errors
                        }

                    } else if (rows > 1) {
                        ValidationException ve = new ValidationException("More than one referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) + ": " + displayRow(entry.values));
                        ExpressionLocation loc = new ExpressionLocation();
                        loc.setSystemId(entry.systemId);
                        loc.setLineNumber(entry.lineNumber);
                        reportValidationError(ve, loc);
                        count++;
                        if (count > 101) {
                            break scan;  // stop after too many errors
                        }
                    }
                }
            }
        }
    }


}
