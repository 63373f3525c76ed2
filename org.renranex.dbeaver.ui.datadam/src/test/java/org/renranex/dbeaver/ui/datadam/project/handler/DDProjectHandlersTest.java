/*
 * Drives the DataDam update and unbind command handlers against one project, "Beta" with b.sql,
 * which the class setup creates and shares once for both tests. Each command gets an event
 * selecting that project; runCommand then waits for the expected number of recorded dialog texts
 * and compares them in order, with any answers queued beforehand. Each test then checks the status
 * the UI manager calculates for the project.
 */
package org.renranex.dbeaver.ui.datadam.project.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.renranex.dbeaver.ui.datadam.DataDamUITestSupport.*;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;
import org.renranex.dbeaver.ui.datadam.project.DDProjectUIManager;

class DDProjectHandlersTest {

    /**
     * Text of the update command's dialog when there is nothing to synchronize; the update test
     * expects it both alone and after a resolved conflict.
     */
    private static final String UP_TO_DATE = "DataDam projects: The project is up to date.";
    private static DBPProject project;

    @BeforeAll
    static void shareProject() throws Exception {
        start(Duration.ofHours(1));
        signInWithKeys();
        project = createProject("Beta", "b.sql", "select 1;");
        DDProjectUIManager.getInstance().getProjectManager().shareProject(project, "Beta", null);
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    /** The command's event as the host hands it in, with the project selected in the navigator. */
    private static ExecutionEvent selecting(DBPProject project) {
        EvaluationContext context = new EvaluationContext(null, project);
        // The project is also the current selection, given as a one-element structured selection.
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(project));
        return new ExecutionEvent(null, Map.of(), null, context);
    }

    private static void runCommand(DDProjectHandler<?> handler, String... dialogs) {
        // Cleared first so that only this command's dialogs are counted and compared.
        DIALOGS.clear();
        handler.execute(selecting(project));
        waitUntil(() -> DIALOGS.size() == dialogs.length);
        // Joined by newlines, so a mismatch shows both whole sequences, and both the texts and
        // their order must match.
        assertEquals(String.join("\n", dialogs), String.join("\n", DIALOGS));
    }

    @Test
    void updateReportsUpToDateOrResolvesTheConflict() throws Exception {
        runCommand(new DDProjectUpdateHandler(), UP_TO_DATE);

        // Changing the same file differently on the server and on this device makes both sides
        // diverge, and the queued answer keeps the local text.
        changeOnServer("Beta", "b.sql", "server");
        write(project, "b.sql", "local");
        answer(pressing("Keep local version"));
        runCommand(new DDProjectUpdateHandler(),
            "Project changed on both sides: Project \"Beta\" has changed on this device and on the server since the last synchronization."
                + " | Server revisions from the last synchronized one on: | Files changed on this device:",
            UP_TO_DATE);
        assertEquals(ProjectStatus.UP_TO_DATE, DDProjectUIManager.getInstance().calculateStatus(project));
        // Keeping the local version leaves b.sql holding "local", not "server".
        assertEquals("local", Files.readString(project.getAbsolutePath().resolve("b.sql")));
    }

    @Test
    void unbindAsksFirst() throws Exception {
        String question = "Unbind project: Unbind project \"Beta\" from DataDam? The local copy stays on this device.";
        // Answering "No" declines the unbind, so only the question appears and the project stays
        // bound and up to date.
        answer(pressing("No"));
        runCommand(new DDProjectUnbindHandler(), question);
        assertEquals(ProjectStatus.UP_TO_DATE, DDProjectUIManager.getInstance().calculateStatus(project));

        answer(pressing("Yes"));
        runCommand(new DDProjectUnbindHandler(), question, "DataDam projects: The project is no longer bound to DataDam.");
        assertEquals(ProjectStatus.NOT_SYNC, DDProjectUIManager.getInstance().calculateStatus(project));
    }
}
