/* Host platform stand-in: the step of a context's invalidation. */
package org.renranex.dbeaver.model.exec;

public enum DBCInvalidatePhase {
    BEFORE_INVALIDATE,
    INVALIDATE,
    AFTER_INVALIDATE
}
