// Stand-in for the host platform: the file service, on a local folder (setting fileservice.dir).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.host.HostConfig;

public class FileService {

    private static Path root() {
        return Paths.get(HostConfig.get("fileservice.dir", System.getProperty("java.io.tmpdir") + "/kd-fileservice"));
    }

    private static Path file(String path) {
        Path file = root().resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root().normalize())) {
            throw new IllegalArgumentException("Path outside the file service: " + path);
        }
        return file;
    }

    /** Stores the file at its path; gives the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            Path file = file(item.getPath());
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the stored file to the stream. */
    public void download(String path, OutputStream out, String userAgent) {
        try {
            Files.copy(file(path), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
