package io.seltatro.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalConnectionManager implements ConnectionManager {
  public LocalConnectionManager(String warehouseLocation) {
    if (warehouseLocation == null) {
      m_warehousePath = null;
    } else {
      if (!warehouseLocation.startsWith("file://")) {
        throw new RuntimeException("Invalid warehouse_location: '" + warehouseLocation + "'");
      }
      m_warehousePath = Path.of(warehouseLocation.substring("file://".length()));
    }
  }

  @Override
  synchronized public void upload(Path localFile, String remotePath, boolean deleteWhenUploaded) {
    if (m_warehousePath != null) {
      CompletableFuture<Void> f = new CompletableFuture<>();
      CompletableFuture.runAsync(() -> {
        try {
          Path target = m_warehousePath.resolve(remotePath);

          if (!Files.exists(target.getParent())) {
            Files.createDirectories(target.getParent());
          }

          // REPLACE_EXISTING overwrites an earlier object at the same path, and the local source
          // is deleted only after the copy succeeded.
          Files.copy(localFile, m_warehousePath.resolve(remotePath),
            StandardCopyOption.REPLACE_EXISTING);
          if (deleteWhenUploaded) {
            Files.delete(localFile);
          }

          f.complete(null);
        } catch (IOException e){
            logger.error("Failed to upload object " + remotePath, e);
            f.completeExceptionally(e);
        } catch (Exception e){
            logger.error("Failed to upload object " + remotePath, e);
            f.completeExceptionally(new IOException("Error attempting to upload file", e));
        }
      });
      m_uploads.add(f);
    }
  }

  /**
   * Holds every upload future started through this instance, in submission order.
   */
  ArrayList<CompletableFuture<Void>> m_uploads = new ArrayList<>();

  @Override
  synchronized public void waitForUploads() throws InterruptedException, IOException {
    for (CompletableFuture<Void> u : m_uploads) {
      try {
        u.get();
      } catch (ExecutionException e) {
        throw (IOException) e.getCause();
      }
    }
  }

  @Override
  public void finishAndClose() {
    try {
      waitForUploads();
      logger.info("All uploads complete.");
    } catch (IOException | InterruptedException e) {
      logger.error("Error closing connections.", e);
      // The interrupt flag is restored before wrapping so callers can still see the interruption.
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      throw new RuntimeException("Error closing connections.", e);
    }
  }

  @Override
  public List<String> listObjects(String prefix) throws IOException {
    ArrayList<String> result = new ArrayList<>();
    if (m_warehousePath != null) {
      // Path.startsWith compares whole name elements, so prefix "a/b" matches /root/a/b/c but not
      // /root/a/bc.
      String fullPrefix = m_warehousePath.resolve(prefix).toString();
      // Files under the prefix are returned smallest first. Each entry is cut at the first place
      // the prefix text occurs after the warehouse root, so results start at the prefix and not at
      // the warehouse root.
      try (var paths = Files.walk(m_warehousePath)) {
        paths.filter((p) -> p.startsWith(fullPrefix))
          .filter(file -> Files.isRegularFile(file))
          .sorted(Comparator.comparingLong((p) -> (p.toFile().length())))
          .forEach((p) -> {
            String fullPath = p.toString();
            // The search begins after the root text so that a root containing the prefix text is
            // not matched; with root /wh and prefix "t1", /wh/t1/x yields "t1/x".
            int prefixPos = fullPath.indexOf(prefix, m_warehousePath.toString().length());
            result.add(fullPath.substring(prefixPos));
          });
      }
    }
    return result;
  }

  @Override
  public Future<Path> downloadFileLocally(String name) {
    if (m_warehousePath == null) return null;

    // Files.copy without REPLACE_EXISTING fails if the local copy already exists; that IOException
    // comes back through the future wrapped in UncheckedIOException.
    Path finalPath = ConnectionManager.localCopyPath(name);
    return CompletableFuture.supplyAsync(() -> {
      try {
        return Files.copy(m_warehousePath.resolve(name), finalPath);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  @Override
  public InputStream getInputStream(String remotePath) throws IOException {
    return Files.newInputStream(m_warehousePath.resolve(remotePath));
  }

  @Override
  public Reader getOrcReader(String remotePath) throws IOException {
    return OrcFile.createReader(
      new org.apache.hadoop.fs.Path(m_warehousePath.resolve(remotePath).toString()),
      new OrcFile.ReaderOptions(new Configuration()));
  }

  @Override
  public boolean hasUploadTarget() {
    return m_warehousePath != null;
  }

  @Override
  public String uploadTarget() {
    if (m_warehousePath != null) {
      return m_warehousePath.toString();
    }
    return null;
  }

  @Override
  public void deleteObjectsWithPrefix(String prefix) throws IOException {
    if (m_warehousePath != null) {
      Path toDelete = m_warehousePath.resolve(prefix);
      if (Files.exists(toDelete)) {
        try (var paths = Files.walk(toDelete)) {
          // Reverse order puts deeper paths before their parents, so each directory is already
          // empty when it is deleted; File.delete signals failure only through its ignored return
          // value.
          paths.sorted(Comparator.reverseOrder())
            .map(Path::toFile)
            .forEach(File::delete);
        }
      }
    }
  }

  @Override
  public void uploadContent(String content, String remotePath) throws InterruptedException, IOException {
    if (m_warehousePath != null) {
      Path target = m_warehousePath.resolve(remotePath);
      // Unlike upload, this writes synchronously and creates missing parent directories first.
      Files.createDirectories(target.getParent());
      Files.writeString(m_warehousePath.resolve(remotePath), content);
    } else {
      throw new RuntimeException("Misconfigured connection manager");
    }
  }

  @Override
  public List<String> listSubdirs(String uri) throws IOException {
    // A configured root that does not exist yet gives an empty list instead of an exception from
    // Files.list.
    if (m_warehousePath == null || !Files.exists(m_warehousePath)) {
      return List.of();
    }

    ArrayList<String> result = new ArrayList<>();
    if (m_warehousePath != null) {
      Path fullPrefix = m_warehousePath.resolve(uri);
      try (var dirs = Files.list(fullPrefix)) {
        dirs.filter(dir -> Files.isDirectory(dir))
          .forEach((p) -> {
            Path relative = fullPrefix.relativize(p);
            // Only direct subdirectories are listed; uri "events" with subdirectory d yields
            // "events/d/".
            result.add(uri + "/" + relative.toString() + "/");
          });
      }
    }
    return result;
  }

  final static Logger logger = LoggerFactory.getLogger(LocalConnectionManager.class);

  private Path m_warehousePath;
}
