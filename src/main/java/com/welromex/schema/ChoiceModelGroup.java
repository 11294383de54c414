/*
 * Models an xs:choice compositor, which can match empty content when at least one of its particles
 * can.
 */
package com.welromex.schema;

import java.util.Iterator;

/**
 * An xs:choice compositor
 */

public class ChoiceModelGroup extends ModelGroup {

    public ChoiceModelGroup() {
    }

    /**
     * A choice is emptiable if any of its particles is emptiable (an empty choice matches nothing)
     */

    public boolean isEmptiable() {
        // Example: choice(a, b?) is emptiable because b? is, while choice(a, b) is not; a choice
        // with no particles returns false.
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            if (((Particle)iter.next()).isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    public String getCompositorName() {
        return "choice";
    }
}
