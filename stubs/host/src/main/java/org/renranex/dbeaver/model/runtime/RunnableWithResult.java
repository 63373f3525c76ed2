/* Host platform stand-in: a task that returns a value, run on another thread by the caller. */
package org.renranex.dbeaver.model.runtime;

public interface RunnableWithResult<T> {

    T runWithResult();
}
