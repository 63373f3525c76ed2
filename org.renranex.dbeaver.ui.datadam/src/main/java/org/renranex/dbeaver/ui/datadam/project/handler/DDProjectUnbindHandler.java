/*
 * Handles the unbind command. It asks the user to confirm unbinding the selected project, naming
 * it in the prompt, and returns a DDProjectUnbindJob for the base handler to schedule only after
 * confirmation. A successful run shows a fixed success message.
 */
package org.renranex.dbeaver.ui.datadam.project.handler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.handlers.HandlerUtil;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectUnbindJob;

/**
 * Обробник команди розв'язки шаред-проєкта.
 */
public class DDProjectUnbindHandler extends DDProjectHandler<DDProjectUnbindJob> {

    @Override
    @Nullable
    protected DDProjectUnbindJob createJob(ExecutionEvent event, DBPProject project) {
        var confirmed = UIUtils.confirmAction(
            HandlerUtil.getActiveShell(event),
            DDTrackingUIMessages.project_sync_unbind_confirm_title,
            NLS.bind(DDTrackingUIMessages.project_sync_unbind_confirm_message, project.getName())
        );
        // Returning null tells the base handler to schedule nothing, so declining leaves the
        // project untouched.
        if (!confirmed) {
            return null;
        }
        return new DDProjectUnbindJob(project);
    }

    @Override
    protected void onSuccess(@NotNull DDProjectUnbindJob job) {
        showMessage(DDTrackingUIMessages.project_sync_unbind_success);
    }
}
