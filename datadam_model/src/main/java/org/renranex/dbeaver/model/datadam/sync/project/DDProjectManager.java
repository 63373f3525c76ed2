/*
 * Keeps workspace projects in step with projects shared through the DataDam service, using a
 * binding file in each project. Status comes from comparing the current file hashes with those the
 * binding recorded, and the server's newest revision time with the recorded one. Status checks,
 * revision listing, sync, conflict resolution, import and sharing all read or make a binding and
 * call the service through the signed-in client. Only upload and download move file content or
 * rewrite the binding: uploads send the files whose SHA-256 differs from a base, encrypted and
 * Base64-encoded, and downloads decrypt and write every server file. A 409 on upload means the
 * base revision is no longer the server's newest.
 */
package org.renranex.dbeaver.model.datadam.sync.project;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.reflect.TypeToken;
import com.renritor.datadam.share.api.model.DDSharedProject;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.app.DBPWorkspace;
import org.renranex.dbeaver.model.datadam.DDServiceClient;
import org.renranex.dbeaver.model.datadam.auth.DDKeyBundle;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.runtime.DBWorkbench;

/**
 * Binds workspace projects to projects shared through DataDam and keeps them in step. A bound
 * project keeps, in its metadata folder, the shared project's id, the server revision it was last
 * synchronized with and the hashes of its files at that moment: comparing the files with those
 * hashes tells the local changes, comparing that revision with the server's newest tells the
 * server changes. Content is encrypted with the key bundle before it is uploaded.
 */
public class DDProjectManager {

    /**
     * Kept in the project's metadata folder, which listFiles skips, so the binding itself is never
     * uploaded or hashed.
     */
    private static final String BINDING_FILE = "datadam.json";

    /**
     * Only one manager exists at a time, tied to the key bundle it was made with.
     */
    private static DDProjectManager instance;

    private final DDKeyBundle keyBundle;

    public record LocalProjectInfo(
        @NotNull DBPProject project,
        @Nullable UUID remoteProjectId,
        @Nullable LocalDateTime lastSyncedRevision
    ) {}

    public record SyncResult(@NotNull DBPProject project, @NotNull ProjectStatus status) {}

    /**
     * A revision on the server: when it was made, by whom, and the files it changed or removed.
     */
    public record Revision(@NotNull LocalDateTime time, @Nullable String author, @NotNull List<String> files) {}

    /**
     * The server revisions of a period and the files changed locally since the last
     * synchronization.
     */
    public record ProjectRevisions(@NotNull List<Revision> serverRevisions, @NotNull List<String> localChanges) {}

    /** What a bound project keeps about its shared project. */
    private static class Binding {
        /**
         * Taken from the shared project when the binding is made; every service path for the
         * project uses it.
         */
        UUID remoteProjectId;
        /**
         * Time of the server revision last synchronized; null until the first successful upload or
         * download.
         */
        LocalDateTime revision;
        /**
         * Maps each '/'-separated path to the SHA-256 hex of the file at the last sync; Map.equals
         * against a fresh hashFiles result finds local changes.
         */
        Map<String, String> files = new TreeMap<>();
    }

    /**
     * The newest revision's time, and each of its files as encrypted bytes in Base64, by path.
     */
    private record Content(LocalDateTime revision, Map<String, String> files) {}

    /**
     * base is the revision the change builds on, null for the first upload; files holds only the
     * changed files, encrypted and Base64-encoded.
     */
    private record Upload(LocalDateTime base, Map<String, String> files, List<String> deleted) {}

    /**
     * The server's time for the new revision, which becomes the binding's revision.
     */
    private record Uploaded(LocalDateTime time) {}

    private record ProjectDetails(String name, String description) {}

    private DDProjectManager(@NotNull DDKeyBundle keyBundle) {
        this.keyBundle = keyBundle;
    }

    /**
     * A bundle that differs by value replaces the manager; an equal bundle returns the existing
     * one.
     */
    public static synchronized DDProjectManager getInstance(@NotNull DDKeyBundle keyBundle) {
        if (instance == null || !instance.keyBundle.equals(keyBundle)) {
            instance = new DDProjectManager(keyBundle);
        }
        return instance;
    }

    @NotNull
    public List<DDSharedProject> getRemoteProjects() throws DBException {
        // The TypeToken keeps the List's element type, so Gson builds DDSharedProject records
        // instead of maps.
        return client().call("GET", "/projects", null, new TypeToken<List<DDSharedProject>>() {}.getType());
    }

    @NotNull
    public List<LocalProjectInfo> getLocalProjects() throws DBException {
        List<LocalProjectInfo> projects = new ArrayList<>();
        for (DBPProject project : workspace().getProjects()) {
            projects.add(getLocalProject(project));
        }
        return projects;
    }

    @NotNull
    public LocalProjectInfo getLocalProject(@NotNull DBPProject project) throws DBException {
        // With no binding file the project is unbound, and both remote fields are null.
        Binding binding = readBinding(project);
        return binding == null
            ? new LocalProjectInfo(project, null, null)
            : new LocalProjectInfo(project, binding.remoteProjectId, binding.revision);
    }

    @NotNull
    public ProjectStatus calculateSyncStatus(@NotNull DBPProject project) throws DBException {
        Binding binding = readBinding(project);
        if (binding == null) {
            return ProjectStatus.NOT_SYNC;
        }
        // A 404 for the bound id gives MISSING_ON_SERVER; any other service error propagates.
        DDSharedProject remote = findRemote(binding.remoteProjectId);
        if (remote == null) {
            return ProjectStatus.MISSING_ON_SERVER;
        }
        // Any file added, removed or edited since the last sync makes the two hash maps differ.
        boolean localChanges = !hashFiles(project).equals(binding.files);
        boolean serverChanges = !Objects.equals(remote.lastRevision(), binding.revision);
        // A local edit while the server's newest revision differs from the recorded one gives
        // CONFLICT; the edit alone gives LOCAL_CHANGES.
        if (localChanges) {
            return serverChanges ? ProjectStatus.CONFLICT : ProjectStatus.LOCAL_CHANGES;
        }
        return serverChanges ? ProjectStatus.SERVER_CHANGES : ProjectStatus.UP_TO_DATE;
    }

    /**
     * The server revisions made from {@code startTime} to {@code endTime} (either may be null for
     * no bound), with the local changes since the last synchronization.
     */
    @NotNull
    public ProjectRevisions getProjectRevisions(
        @NotNull DBPProject project,
        @Nullable LocalDateTime startTime,
        @Nullable LocalDateTime endTime
    ) throws DBException {
        Binding binding = requireBinding(project);
        // Builds "&from=...&to=..." with the ISO times URL-encoded, then turns the first '&' into
        // '?': with only endTime the query is "?to=...", with neither it stays empty.
        String query = (startTime == null ? "" : "&from=" + encode(startTime.toString()))
            + (endTime == null ? "" : "&to=" + encode(endTime.toString()));
        List<Revision> revisions = client().call("GET",
            "/projects/" + binding.remoteProjectId + "/revisions" + query.replaceFirst("^&", "?"), null,
            new TypeToken<List<Revision>>() {}.getType());
        Map<String, String> current = hashFiles(project);
        List<String> localChanges = new ArrayList<>();
        // The union also covers files added since the sync (only in current) and removed ones
        // (only in the binding): recorded {a, b}, with a now edited and c new, gives [a, b, c],
        // sorted by the TreeSet.
        for (String path : union(current.keySet(), binding.files.keySet())) {
            if (!Objects.equals(current.get(path), binding.files.get(path))) {
                localChanges.add(path);
            }
        }
        return new ProjectRevisions(revisions, localChanges);
    }

    /**
     * Uploads local changes or downloads server changes. A project changed on both sides is left
     * as it is and reported as CONFLICT; one that cannot be synchronized reports its status.
     */
    @NotNull
    public SyncResult synchronizeProject(@NotNull DBPProject project) throws DBException {
        // The status can be out of date by the time of the upload; the server's 409 catches that
        // case.
        ProjectStatus status = calculateSyncStatus(project);
        if (status == ProjectStatus.LOCAL_CHANGES) {
            Binding binding = requireBinding(project);
            // The hashes from the last sync are the base, so only edited or new files are sent,
            // and recorded paths now missing locally are deleted on the server.
            status = upload(project, binding, binding.revision, binding.files, binding.files.keySet())
                ? ProjectStatus.UP_TO_DATE
                : ProjectStatus.CONFLICT;
        } else if (status == ProjectStatus.SERVER_CHANGES) {
            // Local files that the server's newest revision lacks are deleted as well.
            download(project, requireBinding(project));
            status = ProjectStatus.UP_TO_DATE;
        }
        // NOT_SYNC, MISSING_ON_SERVER, CONFLICT and UP_TO_DATE are returned as computed, with
        // nothing sent or written.
        return new SyncResult(project, status);
    }

    /**
     * Makes one side's version the other's: the local files become the server's newest revision,
     * or the server's newest revision replaces the local files.
     */
    @NotNull
    public ProjectStatus resolveConflict(@NotNull DBPProject project, @NotNull ConflictResolution resolution) throws DBException {
        Binding binding = requireBinding(project);
        if (resolution == ConflictResolution.USE_SERVER_VERSION) {
            // Local edits are overwritten without being uploaded.
            download(project, binding);
            return ProjectStatus.UP_TO_DATE;
        }
        // Uploads on top of the server's newest revision: empty base hashes send every local file,
        // and each server path missing locally is deleted, so the server ends up matching the
        // local files; a 409 means yet another revision came in between.
        Content content = fetchContent(binding.remoteProjectId);
        return upload(project, binding, content.revision(), Map.of(), content.files().keySet())
            ? ProjectStatus.UP_TO_DATE
            : ProjectStatus.CONFLICT;
    }

    /**
     * Creates a workspace project from the shared project's newest revision, bound to it.
     */
    @NotNull
    public DBPProject importProject(@NotNull DDSharedProject remoteProject) throws DBException {
        DBPWorkspace workspace = workspace();
        // Checked before anything is created, since the shared project's name becomes the
        // workspace project's name.
        if (workspace.getProject(remoteProject.name()) != null) {
            throw new DBException("The workspace already has a project named '" + remoteProject.name() + "'");
        }
        DBPProject project = workspace.createProject(remoteProject.name(), remoteProject.description());
        // A binding with only the id; download fills in the revision and hashes and writes it.
        Binding binding = new Binding();
        binding.remoteProjectId = remoteProject.id();
        download(project, binding);
        return project;
    }

    /**
     * Shares a local project under the given name and uploads its files as the first revision.
     */
    @NotNull
    public DDSharedProject shareProject(
        @NotNull DBPProject project,
        @NotNull String name,
        @Nullable String description
    ) throws DBException {
        if (readBinding(project) != null) {
            throw new DBException("Project '" + project.getName() + "' is already shared");
        }
        // The service creates the shared project first, and its id then binds the local project.
        DDSharedProject remote = client().call("POST", "/projects", new ProjectDetails(name, description), DDSharedProject.class);
        Binding binding = new Binding();
        binding.remoteProjectId = remote.id();
        // A null base with empty hashes sends every local file and deletes nothing.
        upload(project, binding, null, Map.of(), Set.of());
        // binding.revision now holds the time of the upload just made.
        return new DDSharedProject(remote.id(), remote.name(), remote.description(), binding.revision);
    }

    @NotNull
    public DDSharedProject updateProject(
        @NotNull DDSharedProject project,
        @NotNull String name,
        @Nullable String description
    ) throws DBException {
        // Only the name and description change; no binding is read or written.
        return client().call("PUT", "/projects/" + project.id(), new ProjectDetails(name, description), DDSharedProject.class);
    }

    /**
     * Ends the project's binding; the project and the shared project both stay.
     */
    public void unbindProject(@NotNull DBPProject project) throws DBException {
        try {
            // Deleting the binding file is all that unbinding does; a missing file is not an
            // error.
            Files.deleteIfExists(bindingFile(project));
        } catch (IOException e) {
            throw new DBException("Cannot unbind project '" + project.getName() + "'", e);
        }
    }

    /**
     * Uploads the local files whose hash differs from {@code baseHashes}, and removes the
     * {@code basePaths} that are no longer local, as a new revision on top of {@code base}.
     * Returns false when the server has moved past {@code base}.
     */
    private boolean upload(
        DBPProject project,
        Binding binding,
        LocalDateTime base,
        Map<String, String> baseHashes,
        Set<String> basePaths
    ) throws DBException {
        // These hashes become the binding's file list once the upload is accepted.
        Map<String, String> hashes = hashFiles(project);
        Map<String, String> files = new TreeMap<>();
        for (Map.Entry<String, String> entry : hashes.entrySet()) {
            // A path missing from baseHashes yields null, which no hash equals, so new files are
            // sent too.
            if (!entry.getValue().equals(baseHashes.get(entry.getKey()))) {
                byte[] data = read(project.getAbsolutePath().resolve(entry.getKey()));
                // Each file is encrypted with its own nonce, then Base64-encoded to fit in the
                // JSON body.
                files.put(entry.getKey(), Base64.getEncoder().encodeToString(keyBundle.encrypt(data)));
            }
        }
        // A base path counts as deleted only when no local file has that path now.
        List<String> deleted = basePaths.stream().filter(path -> !hashes.containsKey(path)).sorted().toList();
        Uploaded uploaded;
        try {
            uploaded = client().call("POST", "/projects/" + binding.remoteProjectId + "/revisions",
                new Upload(base, files, deleted), Uploaded.class);
        } catch (DDServiceClient.ServiceException e) {
            // On 409 the binding stays as it was, so the next status check sees changes on both
            // sides and reports CONFLICT.
            if (e.getStatus() == 409) {
                return false;
            }
            throw e;
        }
        // The binding moves forward only once the server has accepted the revision.
        binding.revision = uploaded.time();
        binding.files = hashes;
        writeBinding(project, binding);
        return true;
    }

    /**
     * Replaces the local files with the shared project's newest revision.
     */
    private void download(DBPProject project, Binding binding) throws DBException {
        Content content = fetchContent(binding.remoteProjectId);
        Path folder = project.getAbsolutePath();
        try {
            // Local files the server's revision lacks are deleted before the server's files are
            // written.
            for (String path : listFiles(project).keySet()) {
                if (!content.files().containsKey(path)) {
                    Files.delete(folder.resolve(path));
                }
            }
            for (Map.Entry<String, String> entry : content.files().entrySet()) {
                Path file = folder.resolve(entry.getKey()).normalize();
                // normalize resolves '..', so a path like "a/../../x" lands outside the folder and
                // is refused, as is any path into the metadata folder, where the binding lives.
                if (!file.startsWith(folder) || file.startsWith(project.getMetadataFolder())) {
                    throw new DBException("Shared project holds a file outside the project: " + entry.getKey());
                }
                // Parent folders of nested paths are created as needed.
                Files.createDirectories(file.getParent());
                // Content encrypted with a different key fails to decrypt here and ends as a
                // DBException.
                Files.write(file, keyBundle.decrypt(Base64.getDecoder().decode(entry.getValue())));
            }
        } catch (IOException e) {
            throw new DBException("Cannot write the files of project '" + project.getName() + "'", e);
        }
        binding.revision = content.revision();
        // Hashed from the files just written, so the next status check compares against what is on
        // disk.
        binding.files = hashFiles(project);
        writeBinding(project, binding);
    }

    private Content fetchContent(UUID remoteProjectId) throws DBException {
        // Holds every file of the newest revision, each one encrypted and Base64-encoded.
        return client().call("GET", "/projects/" + remoteProjectId + "/content", null, Content.class);
    }

    @Nullable
    private DDSharedProject findRemote(UUID remoteProjectId) throws DBException {
        try {
            return client().call("GET", "/projects/" + remoteProjectId, null, DDSharedProject.class);
        } catch (DDServiceClient.ServiceException e) {
            // 404 means the shared project no longer exists on the server.
            if (e.getStatus() == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * The project's content files by their path relative to the project, with '/' between names;
     * its metadata folder is left out.
     */
    private static Map<String, Path> listFiles(DBPProject project) throws DBException {
        Path folder = project.getAbsolutePath();
        Map<String, Path> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.filter(Files::isRegularFile)
                .filter(path -> !path.startsWith(project.getMetadataFolder()))
                .forEach(path -> files.put(folder.relativize(path).toString().replace('\\', '/'), path));
        } catch (IOException e) {
            throw new DBException("Cannot list the files of project '" + project.getName() + "'", e);
        }
        return files;
    }

    private static Map<String, String> hashFiles(DBPProject project) throws DBException {
        Map<String, String> hashes = new TreeMap<>();
        try {
            for (Map.Entry<String, Path> entry : listFiles(project).entrySet()) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The whole file is read into memory and its digest written as lowercase hex, 64
                // characters per file.
                hashes.put(entry.getKey(), HexFormat.of().formatHex(digest.digest(read(entry.getValue()))));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new DBException("SHA-256 is not available", e);
        }
        return hashes;
    }

    private static byte[] read(Path file) throws DBException {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new DBException("Cannot read " + file, e);
        }
    }

    private static Path bindingFile(DBPProject project) {
        return project.getMetadataFolder().resolve(BINDING_FILE);
    }

    @Nullable
    private static Binding readBinding(DBPProject project) throws DBException {
        Path file = bindingFile(project);
        try {
            // No file means unbound; Gson returns null for an empty file, which also reads as
            // unbound.
            return Files.exists(file) ? DDServiceClient.GSON.fromJson(Files.readString(file), Binding.class) : null;
        } catch (IOException e) {
            throw new DBException("Cannot read the DataDam binding of project '" + project.getName() + "'", e);
        }
    }

    private static Binding requireBinding(DBPProject project) throws DBException {
        Binding binding = readBinding(project);
        if (binding == null) {
            throw new DBException("Project '" + project.getName() + "' is not shared through DataDam");
        }
        return binding;
    }

    private static void writeBinding(DBPProject project, Binding binding) throws DBException {
        try {
            // A newly created project may have no metadata folder yet.
            Files.createDirectories(project.getMetadataFolder());
            Files.writeString(bindingFile(project), DDServiceClient.GSON.toJson(binding));
        } catch (IOException e) {
            throw new DBException("Cannot save the DataDam binding of project '" + project.getName() + "'", e);
        }
    }

    private static Set<String> union(Set<String> first, Set<String> second) {
        Set<String> all = new TreeSet<>(first);
        all.addAll(second);
        return all;
    }

    /**
     * Escapes the ':' in ISO times so they fit in a query parameter.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static DBPWorkspace workspace() {
        return DBWorkbench.getPlatform().getWorkspace();
    }

    /**
     * Fetched on every call, so each service request fails with a DBException unless the access
     * service is signed in and the token has not expired.
     */
    private static DDServiceClient client() throws DBException {
        return DDDesktopAccessService.getInstance().getServiceClient();
    }
}
