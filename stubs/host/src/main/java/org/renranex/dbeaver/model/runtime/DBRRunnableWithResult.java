/* Host platform stand-in: a progress operation that leaves a result for its caller. */
package org.renranex.dbeaver.model.runtime;

public abstract class DBRRunnableWithResult<T> implements DBRRunnableWithProgress {

    protected T result;

    public T getResult() {
        return result;
    }
}
