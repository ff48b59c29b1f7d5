package io.seltatro.parser;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.orc.Reader;

import software.amazon.awssdk.regions.Region;

public interface ConnectionManager {

  void upload(Path file, String s3Key, boolean deleteWhenUploaded);

  /**
   * Waits for pending uploads to finish.
   */
  void waitForUploads() throws IOException, InterruptedException;

  void finishAndClose();

  /**
   * S3 list all the objects with the supplied prefix, as object names, not streams.
   *
   * @return List<String> s3 object pointers
   */
  List<String> listObjects(String prefix) throws IOException;

  /**
   * The names with the given prefix that sort after prefix + startingAfter, as
   * AWSConnectionManager lists them (it asks the store to start there).
   */
  default List<String> listObjects(String prefix, String startingAfter) throws IOException {
    List<String> result = listObjects(prefix);
    if (startingAfter != null) result.removeIf(name -> name.compareTo(prefix + startingAfter) <= 0);
    return result;
  }

  /**
   * Useful to iterate over an entire set of files.
   */
  default List<Path> downloadFiles(String prefix) throws IOException {
    List<String> s3Files = listObjects(prefix);
    List<Future<Path>> futures = new ArrayList<>();
    for (String s3File : s3Files) {
      futures.add(this.downloadFileLocally(s3File));
    }
    // Results are gathered in listing order; the first failed download turns into an IOException,
    // and downloads still running are not cancelled.
    List<Path> localFiles = new ArrayList<>(s3Files.size());
    try {
      for(Future<Path> future : futures) {
        localFiles.add(future.get());
      }
      return localFiles;
    } catch (InterruptedException | ExecutionException e) {
      throw new IOException(e);
    }
  }

  /**
   * Downloads the specified file to the local file system.
   *
   * @return path to local file copy
   */
  Future<Path> downloadFileLocally(String s3File) throws IOException;

  /**
   * Where downloadFileLocally puts a copy, as AWSConnectionManager does: the file name alone in the
   * temp directory, made unique with the current milliseconds when it already exists.
   */
  static Path localCopyPath(String name) {
    Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"));
    Path fileName = Path.of(name).getFileName();
    Path path = tmpDir.resolve(fileName);
    return Files.exists(path) ? tmpDir.resolve(System.currentTimeMillis() + "-" + fileName) : path;
  }

  InputStream getInputStream(String file) throws IOException;

  Reader getOrcReader(String file) throws IOException;

  boolean hasUploadTarget();

  String uploadTarget();

  /**
   * Deletes any objects with the given prefix.
   */
  void deleteObjectsWithPrefix(String prefix) throws IOException;

  void uploadContent(String content, String remotePath) throws InterruptedException, IOException;

  List<String> listSubdirs(String logS3Dir) throws IOException;


  static ConnectionManager makeConnection(String warehouseLocation, Region s3Region, String roleArn, String externalId, String azureSas) {
      // A null location also gives a local manager.
      if (warehouseLocation == null || warehouseLocation.startsWith("file://")) {
          return new LocalConnectionManager(warehouseLocation);
      } else if (warehouseLocation.startsWith("s3://")) {
          String extagentAccess = System.getenv("EXTAGENT_ACCESS");
          String extagentSecret = System.getenv("EXTAGENT_SECRET");
          // The role-assuming form is used only when both environment credentials and a role ARN
          // are present; otherwise the default credentials are used.
          if (extagentAccess != null && extagentSecret != null && roleArn != null) {
              return new AWSConnectionManager("Causal", extagentAccess, extagentSecret, warehouseLocation, s3Region, externalId, roleArn);
          } else {
              return new AWSConnectionManager(warehouseLocation, s3Region);
          }
      } else if (warehouseLocation.startsWith("azure://")) {
        return new AzureConnectionManager(warehouseLocation, azureSas);
      } else {
        throw new IllegalArgumentException("Invalid warehouse location: " + warehouseLocation);
    }
  }

  /**
   * Invoke the lambda function at the given URL with the provided JSON payload and return the
   * stringified JSON output.
   */
  default String invokeLamdaUrl(String etlUrlId, ObjectNode payload) throws Exception {
      // Default for managers that cannot call lambdas; override to support them.
      throw new Exception("Lambda functions are not supported by this connection manager.");
  }
}
