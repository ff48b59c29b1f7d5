package io.seltatro.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.regions.Region;

/** The work a metrics job leaves to a ConnectionManager, on a local folder and on an S3-compatible server. */
class ConnectionManagerTest {
    @TempDir
    Path m_dir;

    @Test
    void localFolder() throws Exception {
        roundTrip(ConnectionManager.makeConnection("file://" + m_dir.resolve("warehouse"), null, null, null, null));
    }

    /** npm's s3rver stands in for S3; the AWS SDK's own settings point AWSConnectionManager at it. */
    @Test
    void s3CompatibleServer() throws Exception {
        // The test is skipped, not failed, when s3rver is not installed.
        assumeTrue(Files.isDirectory(Path.of("node_modules/s3rver")), "npm s3rver is not installed");
        // With port 0, the bound address is read from the server's output.
        Process s3 = new ProcessBuilder("node", "node_modules/s3rver/bin/s3rver.js", "-d", m_dir.toString(),
                "-a", "127.0.0.1", "-p", "0", "--silent", "--configure-bucket", "warehouse").start();
        // The SDK reads these as system properties or as the variables AWS_ENDPOINT_URL, AWS_ACCESS_KEY_ID, ...
        Map<String, String> settings = Map.of("aws.accessKeyId", "S3RVER", "aws.secretAccessKey", "S3RVER",
                "aws.requestChecksumCalculation", "when_required");
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(s3.getInputStream()));
            String line = out.readLine();
            // Reads stdout up to the "listening on" line; the text after " on " is the host and
            // port.
            while (!line.contains(" listening on ")) {
                line = out.readLine();
            }
            System.setProperty("aws.endpointUrl", "http://" + line.replaceAll(".* on ", ""));
            // The SDK's endpoint and credentials are set as system properties. They are cleared in
            // finally so other tests don't inherit them.
            settings.forEach(System::setProperty);
            roundTrip(ConnectionManager.makeConnection("s3://warehouse/prod", Region.US_EAST_1, null, null, null));
            // A failed upload: the bucket is not on the server.
            ConnectionManager conn = ConnectionManager.makeConnection("s3://missing/prod", Region.US_EAST_1, null, null, null);
            // upload does not throw; the failure is reported only by finishAndClose.
            conn.upload(m_dir.resolve("upload.txt"), "logs/two.txt", false);
            assertThrows(RuntimeException.class, conn::finishAndClose);
        } finally {
            System.clearProperty("aws.endpointUrl");
            settings.keySet().forEach(System::clearProperty);
            s3.destroy();
        }
    }

    /** Without the Azure host, only the blob names' prefix of the location can be read. */
    @Test
    void azureKeyPrefixEndsInASlash() throws Exception {
        // m_keyPrefix is private and is read by reflection.
        var prefix = AzureConnectionManager.class.getDeclaredField("m_keyPrefix");
        prefix.setAccessible(true);
        assertEquals("prod/", prefix.get(ConnectionManager.makeConnection("azure://acct/c/prod", null, null, null, "sv=x")));
    }

    /** An upload while another thread waits for the uploads; a failed upload (of a missing file, so without the host). */
    @Test
    void azureUploadWhileWaitingAndAFailedUpload() throws Exception {
        var conn = (AzureConnectionManager) ConnectionManager.makeConnection("azure://acct/c", null, null, null, "sv=x");
        // A pending upload that completes after one second keeps waitForUploads blocked.
        conn.m_uploads.add(CompletableFuture.supplyAsync(() -> "", CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS)));
        FutureTask<Void> waiting = new FutureTask<>(() -> { conn.waitForUploads(); return null; });
        Thread thread = new Thread(waiting);
        thread.start();
        while (thread.getState() != Thread.State.WAITING && thread.isAlive()) Thread.onSpinWait();
        // The file does not exist, so this upload fails without reaching any host.
        conn.upload(m_dir.resolve("missing.txt"), "logs/missing.txt", false);
        // get() rethrows whatever waitForUploads threw, so the wait must end normally while the
        // failure waits for finishAndClose.
        waiting.get();
        assertThrows(RuntimeException.class, conn::finishAndClose);
    }

    void roundTrip(ConnectionManager conn) throws Exception {
        Path file = Files.writeString(m_dir.resolve("upload.txt"), "uploaded");
        conn.upload(file, "logs/b/two.txt", false);
        conn.uploadContent("content", "logs/a/one.txt");
        conn.waitForUploads();
        // listObjects gives no fixed order, hence the TreeSet.
        assertEquals(List.of("logs/a/one.txt", "logs/b/two.txt"), List.copyOf(new TreeSet<>(conn.listObjects("logs"))));
        // With "a/one.txt" as the second argument, logs/a/one.txt is not returned.
        assertEquals(List.of("logs/b/two.txt"), conn.listObjects("logs/", "a/one.txt"));
        // Subdirectories are listed with a trailing slash.
        assertEquals(List.of("logs/a/", "logs/b/"), List.copyOf(new TreeSet<>(conn.listSubdirs("logs"))));
        // Downloads go to local files, which are deleted after checking.
        for (Path local : conn.downloadFiles("logs/a")) {
            assertEquals("content", Files.readString(local));
            Files.delete(local);
        }
        // Only keys under logs/a go; logs/b/two.txt stays.
        conn.deleteObjectsWithPrefix("logs/a");
        assertEquals(List.of("logs/b/two.txt"), conn.listObjects("logs"));
        conn.finishAndClose();
    }
}
