/*
 * Models xs:sequence, which is emptiable only when every particle is emptiable, so a sequence with
 * no particles is emptiable.
 */
package com.welromex.schema;

import java.util.Iterator;

/**
 * An xs:sequence compositor
 */

public class SequenceModelGroup extends ModelGroup {

    public SequenceModelGroup() {
    }

    /**
     * A sequence is emptiable if all its particles are emptiable
     */

    public boolean isEmptiable() {
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            if (!((Particle)iter.next()).isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    public String getCompositorName() {
        return "sequence";
    }
}
