/*
 * Runs the Azure identity provider the way the host would. The first argument becomes the sign-in
 * service URL property. The second names a workspace folder, which is created if missing; without
 * it a new temporary folder is used. A session is then acquired for that workspace. Success prints
 * the session id, and a DBException prints its message followed by each cause in turn.
 */
package com.renritor.example;

import com.renritor.ui.auth.ad.AzureIdentityProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPWorkspace;
import org.renranex.dbeaver.model.auth.SMSession;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

/**
 * Acts as the host: points the Azure identity provider at the sign-in service and acquires the
 * application session for a workspace.
 * Usage: AzureIdentityExample SERVICE_URL [WORKSPACE_FOLDER]
 */
public class AzureIdentityExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("dbeaver.auth.azure.service_url", args.length > 0 ? args[0] : "");
        Path folder = args.length > 1 ? Files.createDirectories(Path.of(args[1])) : Files.createTempDirectory("workspace");
        DBPWorkspace workspace = new DBPWorkspace(folder);
        System.out.println("Workspace metadata folder: " + workspace.getMetadataFolder());
        try {
            SMSession session = new AzureIdentityProvider()
                .acquireApplicationSession(new ProgressMonitor(), "Azure", null, workspace, null);
            System.out.println("Session: " + session.getSessionId());
        } catch (DBException e) {
            System.out.println("Sign-in failed: " + e.getMessage());
            // The whole cause chain is printed so that the underlying failure shows, not just the
            // wrapper's message.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("  caused by " + cause);
            }
        }
    }
}
