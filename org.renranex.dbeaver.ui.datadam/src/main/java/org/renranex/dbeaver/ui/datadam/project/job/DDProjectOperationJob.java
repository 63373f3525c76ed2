package org.renranex.dbeaver.ui.datadam.project.job;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.runtime.AbstractJob;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.datadam.DDDesktopTokenUIManager;
import org.renranex.dbeaver.ui.datadam.project.DDProjectUIManager;

/**
 * Базовий job операції спільного проєкта: перевіряє готовність токена
 * та виконує саму операцію.
 *
 * @param <T> результат операції
 */
public abstract class DDProjectOperationJob<T> extends AbstractJob {

    protected final DDProjectUIManager uiManager = DDProjectUIManager.getInstance();

    private final String errorMessage;
    private T operationResult;

    protected DDProjectOperationJob(
        @NotNull String name,
        @NotNull String errorMessage
    ) {
        super(name);
        this.errorMessage = errorMessage;
    }

    /**
     * Повертає результат операції після її успішного завершення.
     *
     * @return отриманий результат або {@code null}, якщо операцію не завершено успішно
     */
    @Nullable
    public T getOperationResult() {
        return operationResult;
    }

    @Override
    protected IStatus run(DBRProgressMonitor monitor) {
        // Cleared first so a job that is run again never exposes an earlier run's result after
        // failing or being cancelled.
        operationResult = null;
        try {
            // A false from canRun ends the job as cancelled, not failed, so handlers show no
            // error.
            if (!canRun(monitor)) {
                return Status.CANCEL_STATUS;
            }
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            T result = perform(monitor);
            // A cancel that arrives during perform discards the result, even though the
            // operation's effects may already have taken place.
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            operationResult = result;
        } catch (DBException e) {
            // Only DBException becomes an error status. It carries this job's fixed message, with
            // the exception as its cause.
            return Status.error(errorMessage, e);
        }
        return Status.OK_STATUS;
    }

    /**
     * Перевіряє готовність токена перед запуском операції.
     *
     * @param monitor монітор задачі
     * @return {@code true}, якщо можна продовжувати; {@code false}, якщо операцію варто скасувати
     * @throws DBException якщо перевірку не вдалося виконати
     */
    protected boolean canRun(DBRProgressMonitor monitor) throws DBException {
        // By default the desktop token must be ready. Subclasses may override this precondition.
        return DDDesktopTokenUIManager.getInstance().ensureTokenReady(monitor);
    }

    /**
     * Виконує фактичну операцію після успішної перевірки.
     */
    protected abstract T perform(DBRProgressMonitor monitor) throws DBException;
}
