package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/*
This class collects information used for checking constraint validation.
It checks the constraits for the selector path, which is used for the targets
of both unique constraints and keyrefs.
 */


public class KeySelectorWatch extends SelectorWatch {


    /**
     * Keyrefs that refer to this key. Every row checked here is passed to each of them.
     */
    private List keyrefs = new ArrayList(4);

    public KeySelectorWatch(ConstraintChecker checker,
            IdentityConstraint constraint) {
        // used for unique and key,depending on the constraint category
        super(checker, constraint);
    }


    /**
     * Provide aa KeyRef that refers to this Key
     * @param watch the associated KeyRef checker
     */

    public void addKeyRef(RefSelectorWatch watch) {
        keyrefs.add(watch);
    }

    /**
     * This method is called from endElement when the element being ended is
     * one of the chosen target elements; so we know that the value of the key/unique is now present.
     * @param currentRow values of the fields in the constraint
     * @param isTarget true if the constraint applies to this element
     */


    protected void checkRow(Value[] currentRow, boolean isTarget, int locationId) throws ValidationException {
        // The superclass checks the row first; if that throws, the keyrefs are not notified of the
        // row.
        super.checkRow(currentRow, isTarget, locationId);
        Iterator iter = keyrefs.iterator();
        while (iter.hasNext()) {
            RefSelectorWatch watch = (RefSelectorWatch)iter.next();
            watch.notifyActualKey(currentRow, locationId);
        }
    }

}
