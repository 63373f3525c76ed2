/*
 * Host platform stand-in: an SSH tunnel's file transfer. No SSH server is reached: the remote host
 * is the folder named by the system property "host.ssh.root", and remote paths resolve under it.
 */
package org.renranex.dbeaver.model.net.ssh;

import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class SSHImplementation {

    private final Path root = Path.of(System.getProperty("host.ssh.root", System.getProperty("java.io.tmpdir") + "/ssh"));

    public void getFile(String src, OutputStream dst, DBRProgressMonitor monitor) throws IOException {
        Files.copy(resolve(src), dst);
    }

    public void putFile(InputStream src, String dst, DBRProgressMonitor monitor) throws IOException {
        Path target = resolve(dst);
        Files.createDirectories(target.getParent());
        Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private Path resolve(String remotePath) {
        return root.resolve(remotePath.replaceFirst("^/+", ""));
    }
}
