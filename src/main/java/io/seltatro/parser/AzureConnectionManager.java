package io.seltatro.parser;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureConnectionManager implements ConnectionManager {

    public AzureConnectionManager(String warehouseLocation, String sasToken) {
        if (!warehouseLocation.startsWith("azure://")) {
            throw new RuntimeException("Invalid warehouse_location: '" + warehouseLocation + "'");
        }
        
        // azure://<storage account>/<container>/<optional key prefix...>
        String[] parsed = warehouseLocation.split("/");
        String storageAccount = parsed[2];
        String containerName = parsed[3];
        if (parsed.length > 4) {
            // The trailing "/" lets m_keyPrefix + remotePath form a full key such as "a/b/" +
            // "x.orc".
            m_keyPrefix = String.join("/", Arrays.copyOfRange(parsed, 4, parsed.length)) + "/";
        } else {
            m_keyPrefix = "";
        }
        
        m_serviceClient = new BlobServiceClientBuilder()
                .endpoint("https://" + storageAccount + ".blob.core.windows.net/")
                .sasToken(sasToken)
                .buildClient();
        m_containerClient = m_serviceClient.getBlobContainerClient(containerName);
    }
    
    /**
     * Static, so uploads from every instance run one at a time in submission order. The thread is
     * a daemon, so it won't keep the JVM alive, and uploads still queued at exit are lost unless
     * someone waits on them.
     */
    private static final ExecutorService m_executor = 
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "causal-azure-background-thread");
                    t.setDaemon(true);
                    return t;
                }
            });
    
    @Override
    public synchronized void upload(Path tempLocalFile, String remotePath, boolean deleteWhenUploaded) {
        var client = m_containerClient.getBlobClient(m_keyPrefix + remotePath);
        var task = new CompletableFuture<String>();
        m_executor.execute(() -> {
            try {
                client.uploadFromFile(tempLocalFile.toString(), true);
                if (deleteWhenUploaded)
                    Files.delete(tempLocalFile);
                task.complete(remotePath);
            } catch (IOException e) {
                // In this try block the only checked IOException comes from Files.delete, so
                // reaching here means the upload finished but the temp file was left behind.
                logger.error("Error deleting temp file {}", tempLocalFile.toString());
                task.completeExceptionally(e);
            } catch (UncheckedIOException ex) {
                logger.error("Error uploading to Azure " + remotePath, ex);
                // The IOException is unwrapped so that waitForUploads can cast the cause to
                // IOException.
                task.completeExceptionally(ex.getCause());
            } catch (Throwable e) {
                // Other failures are wrapped in IOException for the same cast in waitForUploads,
                // then rethrown onto the executor thread.
                task.completeExceptionally(new IOException("Error uploading to azure.", e));
                throw e;
            }
        });
        
        // upload and waitForUploads are both synchronized, so the list is not changed while it is
        // read.
        m_uploads.add(task);
    }
        
    /**
     * Pending upload futures for this instance. Access is guarded by the instance lock through the
     * synchronized methods.
     */
    ArrayList<Future<String>> m_uploads = new ArrayList<>();
    @Override
    public synchronized void waitForUploads() throws IOException, InterruptedException {
        // Waits in submission order. The first failure throws at once and leaves the list
        // uncleared.
        for (var future : m_uploads) {
            try {
                future.get();
            } catch (InterruptedException e) {
                logger.error("Interrupted while uploading data", e);
                throw e;
            } catch (ExecutionException e) {
                throw (IOException) e.getCause();
            }
        }
        // Reached only when every queued upload succeeded.
        m_uploads.clear();            
    }

    @Override
    public void finishAndClose() {
        try {
            waitForUploads();
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag, since the exception is rethrown wrapped in an unchecked
            // one.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new RuntimeException("Error finishing uploads to Azure", e);
        }
    }
    
    @Override
    public List<String> listObjects(String prefix) throws IOException {
        ArrayList<String> result = new ArrayList<>();
        PagedIterable<BlobItem> response = m_containerClient.listBlobs(
                new ListBlobsOptions().setPrefix(m_keyPrefix + prefix), Duration.ofMinutes(5));
        for (BlobItem x : response) {
            result.add(x.getName().substring(m_keyPrefix.length()));
        }
        return result;
    }

    @Override
    public Future<Path> downloadFileLocally(String name) {
        // supplyAsync without an executor runs on the common ForkJoinPool. A download failure
        // surfaces from get() as an ExecutionException.
        Path finalPath = ConnectionManager.localCopyPath(name);
        var bc = m_containerClient.getBlobClient(m_keyPrefix + name);
        return CompletableFuture.supplyAsync(() -> {
            bc.downloadToFile(finalPath.toString());
            return finalPath;
        });
    }

    @Override
    public InputStream getInputStream(String remotePath) {
        var bc = m_containerClient.getBlobClient(m_keyPrefix + remotePath);
        // The caller owns the returned stream and must close it.
        return bc.openInputStream();
    }

    @Override
    public boolean hasUploadTarget() {
        return true;
    }

    @Override
    public String uploadTarget() { return m_containerClient.getBlobContainerUrl(); }

    @Override
    public void deleteObjectsWithPrefix(String uploadPath) throws IOException {
        for (String obj : listObjects(uploadPath)) {
            m_containerClient.getBlobClient(m_keyPrefix + obj).delete();
        }
    }

    @Override
    public void uploadContent(String content, String remotePath) throws InterruptedException, IOException {
        var bc = m_containerClient.getBlobClient(m_keyPrefix + remotePath);
        bc.upload(BinaryData.fromString(content), true);
    }

    @Override
    public List<String> listSubdirs(String directory) throws IOException {
        ArrayList<String> result = new ArrayList<>();
        // A hierarchical listing with the "/" delimiter returns direct children only, and isPrefix
        // entries mark virtual subdirectories. isPrefix is a Boolean that can be null, hence the
        // null check.
        for (var file : m_containerClient.listBlobsByHierarchy(m_keyPrefix + directory + "/")) {
            if (file.isPrefix() != null && file.isPrefix()) {
                result.add(file.getName().substring(m_keyPrefix.length()));
            }
        }
        return result;
    }

    private BlobServiceClient m_serviceClient;
    private BlobContainerClient m_containerClient;
    private String m_keyPrefix;
    private final static Logger logger = LoggerFactory.getLogger(AzureConnectionManager.class);
    @Override
    public Reader getOrcReader(String remotePath) throws IOException {
        // The whole blob is copied to a local temp file because the ORC reader opens a Hadoop
        // Path. The file is removed only when the JVM exits.
        File tmp = File.createTempFile("buffer", ".orc");
        tmp.deleteOnExit();
        FileUtils.copyInputStreamToFile(getInputStream(remotePath), tmp);
        return OrcFile.createReader(new org.apache.hadoop.fs.Path(tmp.toString()), new OrcFile.ReaderOptions(new Configuration()));
    }
}
