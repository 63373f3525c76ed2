/*
 * Simulates three desktop installs sharing one project through the DataDam service, all in one
 * process. open switches the workspace system property, reloads the shared access singleton and
 * returns a project manager for its key bundle. desk-a shares and edits 'Sales', and desk-b
 * imports it and uploads a new file. For every conflict resolution, both desks then edit
 * report.sql before desk-a resolves. desk-c finally imports and unbinds the project, and helpers
 * print the sync status after each step and read or write files relative to a project's folder.
 */
package com.renritor.example;

import com.renritor.datadam.share.api.model.DDSharedProject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.DDServiceClient;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.sync.project.ConflictResolution;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.datadam.sync.tracking.DDDesktopTrackingService;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.runtime.DBWorkbench;

/**
 * Acts as the host for the DataDam model: opens workspaces under the given folder (each open is a
 * host start), signs in, imports keys and shares, changes, synchronizes, resolves, imports and
 * unbinds a project against the DataDam service.
 * Arguments: FOLDER (new or empty) SERVICE_URL [KEY_PHRASE]
 */
public class DataDamModelExample {

    /**
     * One access service serves every simulated desk, so its sign-in state and key bundle carry
     * over from one open to the next.
     */
    private static final DDDesktopAccessService ACCESS = DDDesktopAccessService.getInstance();
    /**
     * Set once in main and read by open, which resolves each desk's workspace under it.
     */
    private static Path folder;
    /**
     * Key phrase that open passes to importKeys whenever a desk has no key bundle.
     */
    private static String phrase;

    public static void main(String[] args) throws Exception {
        folder = Path.of(args[0]);
        // Refuses a folder that already has entries, so each desk starts from an empty workspace.
        if (Files.isDirectory(folder) && Files.list(folder).findAny().isPresent()) {
            throw new IllegalArgumentException("Give a new or empty folder: " + folder);
        }
        // Must be set before any service client is used, because it is how the service URL is
        // passed to the DataDam client.
        System.setProperty(DDServiceClient.SERVICE_URL_PROPERTY, args[1]);
        phrase = args.length > 2 ? args[2] : "correct horse battery staple";

        DDProjectManager manager = open("desk-a");
        DBPProject sales = DBWorkbench.getPlatform().getWorkspace().createProject("Sales", "Sales reports");
        write(sales, "scripts/report.sql", "select * from orders;\n");
        // The share returns the server-side project, whose id is later used by find to locate it
        // from other desks.
        DDSharedProject shared = manager.shareProject(sales, "Sales", "Sales reports");
        print("share 'Sales' -> shared project " + shared.id() + ", revision " + shared.lastRevision(), manager, sales);
        write(sales, "scripts/report.sql", "select * from orders where total > 100;\n");
        print("change report.sql", manager, sales);
        print("synchronize -> " + manager.synchronizeProject(sales).status(), manager, sales);

        // A second desk imports the project and changes the server copy.
        manager = open("desk-b");
        // desk-b has its own workspace, so the project comes from the server list and not from
        // desk-a's folder.
        DBPProject salesB = manager.importProject(find(manager, shared));
        System.out.println("desk-b: import -> " + salesB.getName() + ", report.sql: " + read(salesB, "scripts/report.sql"));
        write(salesB, "scripts/totals.sql", "select sum(total) from orders;\n");
        System.out.println("desk-b: add totals.sql, synchronize -> " + manager.synchronizeProject(salesB).status());

        // Reopening desk-a points the workspace property back at its folder, where 'Sales' from
        // the first open is found again.
        manager = open("desk-a");
        print("after desk-b's upload", manager, sales);
        print("synchronize -> " + manager.synchronizeProject(sales).status() + ", totals.sql: "
            + read(sales, "scripts/totals.sql").trim(), manager, sales);

        // Runs once per resolution. desk-a edits locally, desk-b catches up and uploads its own
        // edit first, and desk-a's synchronize then meets a server change to the same file.
        for (ConflictResolution resolution : ConflictResolution.values()) {
            write(sales, "scripts/report.sql", "-- desk-a edit before " + resolution + "\n");
            manager = open("desk-b");
            System.out.println("desk-b: catch up, synchronize -> " + manager.synchronizeProject(salesB).status());
            write(salesB, "scripts/report.sql", "-- desk-b edit before " + resolution + "\n");
            System.out.println("desk-b: change report.sql, synchronize -> " + manager.synchronizeProject(salesB).status());
            manager = open("desk-a");
            print("desk-a also changed report.sql", manager, sales);
            System.out.println("desk-a: synchronize -> " + manager.synchronizeProject(sales).status());
            // Lists the server revisions since desk-a's last synced revision together with its
            // local changes, to show both sides before resolving.
            var revisions = manager.getProjectRevisions(sales, manager.getLocalProject(sales).lastSyncedRevision(), null);
            System.out.println("desk-a: server revisions from the last synced one on " + revisions.serverRevisions()
                + ", local changes " + revisions.localChanges());
            System.out.println("desk-a: resolve " + resolution + " -> " + manager.resolveConflict(sales, resolution)
                + ", report.sql: " + read(sales, "scripts/report.sql").trim());
        }

        // A third, empty workspace, so the project must be imported from the server list.
        manager = open("desk-c");
        System.out.println("desk-c: local projects " + manager.getLocalProjects().size());
        DBPProject imported = manager.importProject(find(manager, shared));
        print("import 'Sales', report.sql: " + read(imported, "scripts/report.sql").trim(), manager, imported);
        manager.unbindProject(imported);
        print("unbind", manager, imported);
        // Tracking is stopped before signing out.
        DDDesktopTrackingService.getInstance().stop();
        ACCESS.signOut();
        System.out.println("desk-c: tracking stopped, sign out -> " + ACCESS.getStatus());
    }

    /** Starts the host on the workspace "folder/name": loads access, signs in and imports keys when needed. */
    private static DDProjectManager open(String name) throws Exception {
        // Stops the previous desk's tracking before the workspace property changes; this is done
        // only while signed in.
        if (ACCESS.getStatus() == DDDesktopAccessService.Status.SIGNED_IN) {
            DDDesktopTrackingService.getInstance().stop();
        }
        // The workspace must be chosen before load, because load reads access state for the
        // current workspace.
        System.setProperty("host.workspace", folder.resolve(name).toString());
        ACCESS.load();
        System.out.print(name + ": open workspace, access " + ACCESS.getStatus());
        // Signs in only when the loaded state is not already signed in.
        if (ACCESS.getStatus() != DDDesktopAccessService.Status.SIGNED_IN) {
            ACCESS.signIn(new ProgressMonitor());
            System.out.print(", sign in -> " + ACCESS.getStatus() + " as " + ACCESS.getLoggedUserView());
        }
        // Imports keys from the phrase only when none are loaded; otherwise the existing bundle is
        // kept.
        if (ACCESS.getKeyBundle() == null) {
            ACCESS.importKeys(phrase);
            System.out.print(", import keys -> account " + ACCESS.getKeyBundle().accountId());
        } else {
            System.out.print(", keys of account " + ACCESS.getKeyBundle().accountId() + " kept");
        }
        DDDesktopTrackingService.getInstance().start();
        System.out.println(", tracking started");
        // The manager is obtained for the current key bundle, so it belongs to the desk just
        // opened.
        return DDProjectManager.getInstance(ACCESS.getKeyBundle());
    }

    private static DDSharedProject find(DDProjectManager manager, DDSharedProject shared) throws Exception {
        // Matches on id; orElseThrow throws if the server list does not contain the shared
        // project.
        return manager.getRemoteProjects().stream().filter(remote -> remote.id().equals(shared.id())).findFirst().orElseThrow();
    }

    private static void print(String step, DDProjectManager manager, DBPProject project) throws Exception {
        // The workspace folder's name, such as "desk-a", prefixes each line, identifying which
        // desk printed it.
        System.out.println(DBWorkbench.getPlatform().getWorkspace().getAbsolutePath().getFileName() + ": " + step
            + "; status of '" + project.getName() + "' -> " + manager.calculateSyncStatus(project));
    }

    private static void write(DBPProject project, String path, String text) throws Exception {
        Path file = project.getAbsolutePath().resolve(path);
        // Creates missing parents such as "scripts" so that the first write to a new path
        // succeeds.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static String read(DBPProject project, String path) throws Exception {
        // Reads the whole file as text, using the same project-relative path as write.
        return Files.readString(project.getAbsolutePath().resolve(path));
    }
}
