/*
 * Connects the parser to one S3 bucket and key prefix, plus STS, SageMaker and a Lambda URL
 * endpoint. Constructors parse the warehouse location into bucket and prefix with init, then
 * optionally build an STS assume-role credential provider; all AWS clients are created lazily and
 * share that provider, or the SDK default chain when it is null. Uploads are queued on a transfer
 * manager and tracked in m_uploads until waitForUploads drains them, and finishAndClose must be
 * called last to wait for them and shut the transfer manager down. Listing, deleting and
 * downloading go through separate sync and async clients, and every key is given relative to the
 * warehouse prefix.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.FileUpload;

public class AWSConnectionManager implements ConnectionManager {
    /**
     * Milliseconds from starting an upload to its successful completion; failed uploads are only
     * counted in filesUploadFails.
     */
    private static final LongHistogram fileUploadTime = CausalMetrics.longHistogram("causal.aws.s3.uploads.time", "How long did each successful file upload time take");
    private static final LongCounter filesUploadFails = CausalMetrics.longCounter("causal.aws.s3.uploads.fails", "How mainly file errors uploading to S3");
    /**
     * Recorded once per listObjectsV2 page, so a paged listing adds several samples.
     */
    private static final LongHistogram listS3ContentsTime = CausalMetrics.longHistogram("causal.aws.s3.listTime", "How long does each listing operation take.");
    /**
     * Local downloads land directly in the JVM temp directory, using only the object's file name.
     */
    public static final Path TMP_DIR = Path.of(System.getProperty("java.io.tmpdir"));
    private String m_warehouseLocation;

    private S3Client m_s3Client;
    private S3AsyncClient m_s3AsyncClient;

    /**
     * Uses the default AWS credentials of the environment.
     */
    public AWSConnectionManager(String warehouseLocation, Region region) {
        // No credential provider is built, so every client built later falls back to the SDK's
        // default credential chain.
        init(warehouseLocation, region);
        m_credentialProvider = null;
    }

    // Splits an s3://bucket/prefix location into bucket and key prefix.
    private void init(String warehouseLocation, Region region) {
        // A null location is allowed and means no bucket: uploads then throw, while listings
        // return empty and downloads return null.
        m_warehouseLocation = warehouseLocation;
        if (warehouseLocation == null) {
            m_s3Bucket = null;
            m_s3KeyPrefix = "";
        } else {
            if (!warehouseLocation.startsWith("s3://")) throw new RuntimeException("Invalid warehouse_location: '" + warehouseLocation + "'");
            int pos = warehouseLocation.substring(5).indexOf('/');
            if (pos < 0) {
                m_s3Bucket = warehouseLocation.substring(5);
                m_s3KeyPrefix = "";
            } else {
                m_s3Bucket = warehouseLocation.substring(5, pos+5);
                m_s3KeyPrefix = warehouseLocation.substring(pos + 6);
                // Keeps the rule that the key prefix is either empty or ends with "/", so it can
                // be concatenated directly with relative keys everywhere.
                if (!m_s3KeyPrefix.isEmpty() && !m_s3KeyPrefix.endsWith("/")) m_s3KeyPrefix += "/";
            }
        }
        m_region = region;
    }

    /**
     * For an external agent that assumes a cross account role with its own access keys.
     */
    public AWSConnectionManager(String sessionName, String externalAgentAccessKey, String externalAgentSecretKey, String s3BucketLocation, Region region, String awsExternalId, String awsRoleArn) {
        // These must be set before makeCredentialProvider runs, because it reads them to build the
        // STS client. The "= null" field initializers declared below run before the constructor
        // body and do not overwrite them.
        m_externalAgentAccessKey = externalAgentAccessKey;
        m_externalAgentSecretKey = externalAgentSecretKey;

        // init must run first as well, since makeCredentialProvider also reads m_region.
        init(s3BucketLocation, region);
        m_credentialProvider = makeCredentialProvider(sessionName, awsRoleArn, awsExternalId);
    }

    public String getWarehouseLocation() { return m_warehouseLocation; }

    @Override
    public boolean hasUploadTarget() { return m_s3Bucket != null; }

    @Override
    public String uploadTarget() {
        if (m_s3Bucket != null) {
            // Because the prefix already ends with "/", both branches return a location ending in
            // a single slash.
            if (!Objects.equals(m_s3KeyPrefix, "")) return "s3://" + m_s3Bucket + "/" + m_s3KeyPrefix;
            else return "s3://" + m_s3Bucket + "/";
        } else {
            return null;
        }
    }

    public AwsCredentialsProvider getCredentialProvider() { return m_credentialProvider; }

    private S3Client getS3Client() {
        if (m_s3Client != null) return m_s3Client;

        // The sync client backs listing, deleting and getInputStream, with an Apache HTTP pool of
        // up to 500 connections.
        S3ClientBuilder builder = S3Client.builder()
            .httpClientBuilder(ApacheHttpClient.builder().maxConnections(500));
        if (m_credentialProvider != null) builder = builder.credentialsProvider(m_credentialProvider);
        m_s3Client = builder.region(m_region).build();
        return m_s3Client;
    }

    private S3AsyncClient getS3AsyncClient() {
        if (m_s3AsyncClient != null) return m_s3AsyncClient;

        // The one-hour acquisition timeout lets many concurrent downloads queue for a pooled
        // connection instead of failing quickly.
        S3AsyncClientBuilder builder = S3AsyncClient.builder()
                .httpClient(NettyNioAsyncHttpClient.builder()
                        .connectionAcquisitionTimeout(Duration.ofHours(1))
                        .build());
        if (m_credentialProvider != null) {
            builder = builder.credentialsProvider(m_credentialProvider);
        }
        m_s3AsyncClient = builder.region(m_region).build();
        return m_s3AsyncClient;
    }

    /**
     * Uploads use their own async client, separate from the one used for downloads. This manager
     * and its client are closed in finishAndClose.
     */
    private S3TransferManager getManager() {
        if (m_manager != null) return m_manager;
        S3AsyncClientBuilder clientBuilder = S3AsyncClient.builder().region(m_region);
        if (m_credentialProvider != null) clientBuilder.credentialsProvider(m_credentialProvider);
        m_managerClient = clientBuilder.build();
        m_manager = S3TransferManager.builder().s3Client(m_managerClient).build();
        return m_manager;
    }

    @Override
    public synchronized void upload(Path source, String key, boolean deleteWhenUploaded) {
        if (m_s3Bucket != null) {
            doS3Upload(source, key, deleteWhenUploaded);
        } else {
            throw new RuntimeException("No S3 bucket devined for upload.");
        }
    }

    private FileUpload doS3Upload(Path tempFile, String key, boolean deleteWhenUploaded) {
        long startTime = System.currentTimeMillis();
        S3TransferManager m = getManager();
        // The object key is the warehouse prefix plus the relative key, e.g. prefix "wh/" and key
        // "x.orc" give "wh/x.orc".
        FileUpload u = m.uploadFile(b -> b.source(tempFile).putObjectRequest(b2 -> b2.bucket(m_s3Bucket).key(m_s3KeyPrefix + key)));
        // Every upload is tracked so waitForUploads can block on it and report its failure.
        m_uploads.add(u);
        // On failure the source file is left on disk; it is deleted only after a successful upload
        // when deleteWhenUploaded is set.
        u.completionFuture().whenComplete((result, ex) -> { 
            if (ex != null) {
                filesUploadFails.add(1);
                logger.error("Failed to upload '" + tempFile + "' to 's3://" + m_s3Bucket + "/" + m_s3KeyPrefix + key, ex);
            } else {
                try {
                    fileUploadTime.record(System.currentTimeMillis() - startTime);
                    if (deleteWhenUploaded) Files.delete(tempFile);
                } catch (IOException e) {
                    logger.error("Couldn't delete temp file " + tempFile, e);
                }
            }
        });

        return u;
    }

    @Override
    public synchronized void uploadContent(String content, String key) throws InterruptedException, IOException {
        if (m_s3Bucket != null) {
            Path tempFile;
            try {
                // The content goes through a temp file because the transfer manager uploads from a
                // path; that file is deleted once the upload succeeds.
                tempFile = Files.createTempFile("readme", "txt");
                Files.writeString(tempFile, content);
            } catch (IOException e1) {
                throw new RuntimeException("Error while making temp file.", e1);
            }
            FileUpload upload = doS3Upload(tempFile, key, true);
            try {
                // Blocks until this one upload finishes, so callers see its failure at once. It
                // also stays in m_uploads, so waitForUploads will see it again.
                upload.completionFuture().get();
            } catch (ExecutionException e) {
                throw new IOException("Failed to upload to S3", e);
            }
        } else {
            throw new RuntimeException("No S3 bucket devined for upload.");
        }
    }

    @Override
    public void deleteObjectsWithPrefix(String prefix) {
        if (m_s3Bucket != null) {
            // Listing returns full keys that already include the warehouse prefix, so deleteObject
            // uses them unchanged. Objects are deleted one request at a time, page by page.
            ListObjectsV2Response response = listS3Contents(m_s3Bucket, m_s3KeyPrefix + prefix, null, null, null);
            while (true) {
                for (S3Object objectSummary : response.contents()) {
                    getS3Client().deleteObject(b -> b.bucket(m_s3Bucket).key(objectSummary.key()));
                }
                if (response.isTruncated()) {
                    String nextMarker = response.nextContinuationToken();
                    // Later pages are fetched with the continuation token until the response is no
                    // longer truncated.
                    response = listS3Contents(m_s3Bucket, m_s3KeyPrefix + prefix, nextMarker, null, null);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public List<String> listObjects(String prefix) { return listObjects(prefix, null); }

    @Override
    public List<String> listObjects(String prefix, String startingAfter) {
        String fullPrefix = m_s3KeyPrefix + prefix;
        String fullStartAfter = null;
        // startingAfter is relative to prefix: with key prefix "wh/", prefix "logs/" and
        // startingAfter "b", listing starts after "wh/logs/b".
        if (startingAfter != null) fullStartAfter = fullPrefix + startingAfter;

        ArrayList<String> result = new ArrayList<>();
        if (m_s3Bucket != null) {
            ListObjectsV2Response response = listS3Contents(m_s3Bucket, fullPrefix, null, null, fullStartAfter);
            while (true) {
                for (S3Object objectSummary : response.contents()) {
                    // Returned keys are stripped of the warehouse prefix but keep the caller's
                    // prefix, e.g. "wh/logs/c" becomes "logs/c".
                    result.add(objectSummary.key().substring(m_s3KeyPrefix.length()));
                }
                if (response.isTruncated()) {
                    String nextMarker = response.nextContinuationToken();
                    // Continuation pages pass no startAfter, because the token already carries the
                    // listing position.
                    response = listS3Contents(m_s3Bucket, fullPrefix, nextMarker, null, null);
                } else {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<String> listSubdirs(String prefix) {
        ArrayList<String> result = new ArrayList<>();
        if (m_s3Bucket != null) {
            // Appending "/" and using "/" as the delimiter makes S3 return the immediate child
            // "directories" as common prefixes instead of individual objects.
            ListObjectsV2Response response = listS3Contents(m_s3Bucket, m_s3KeyPrefix + prefix + "/", null, "/", null);
            while (true) {
                for (CommonPrefix p : response.commonPrefixes()) {
                    // Each entry keeps its trailing slash and drops the warehouse prefix, e.g.
                    // "wh/data/x/" under prefix "data" becomes "data/x/".
                    result.add(p.prefix().substring(m_s3KeyPrefix.length()));
                }
                if (response.isTruncated()) {
                    String nextMarker = response.nextContinuationToken();
                    response = listS3Contents(m_s3Bucket, m_s3KeyPrefix + prefix + "/", nextMarker, "/", null);
                } else {
                    break;
                }
            }
        }
        return result;
    }

    private ListObjectsV2Response listS3Contents(String s3Bucket, String prefix, String continuationToken, String delimiter, String startAfter) {
        long startTime = System.currentTimeMillis();

        // Only non-null arguments are set on the request, so a null token, delimiter or startAfter
        // leaves those options off.
        ListObjectsV2Response response = getS3Client().listObjectsV2(b -> {
            if (s3Bucket != null) b.bucket(s3Bucket);
            if (prefix != null) b.prefix(prefix);
            if (continuationToken != null) b.continuationToken(continuationToken);
            if (delimiter != null) b.delimiter(delimiter);
            if (startAfter != null) b.startAfter(startAfter);
        });

        listS3ContentsTime.record(System.currentTimeMillis() - startTime);
        return response;
    }

    @Override
    public Future<Path> downloadFileLocally(String name) {
        // Without a bucket there is nothing to download, and callers get null instead of a future.
        if (m_s3Bucket == null) return null;

        // Directories in the name are dropped locally: "a/b/f.orc" is stored as TMP_DIR/f.orc,
        // although the full name is still used as the S3 key.
        Path fileName = Path.of(name).getFileName();

        Path path = TMP_DIR.resolve(fileName);
        if (Files.exists(path)) {
            // An existing file is not overwritten; the new copy gets a millisecond timestamp
            // prefix, as in "<millis>-f.orc".
            Path newPath = TMP_DIR.resolve(System.currentTimeMillis() + "-" + fileName);
            logger.warn("File {} already existed, created {} so it wouldn't get overriden", path, newPath);
            path = newPath;
        }

        Path finalPath = path;
        CompletableFuture<GetObjectResponse> object = getS3AsyncClient().getObject(b -> b.bucket(m_s3Bucket).key(m_s3KeyPrefix + name), finalPath);
        // The future completes with the local path once the async client has written the whole
        // object to it.
        return object.thenApply(response -> finalPath);
    }

    @Override
    public InputStream getInputStream(String name) {
        if (m_s3Bucket != null) {
            // Returns the live response stream from the sync client; the caller must close it to
            // release the pooled connection.
            return getS3Client().getObject(b -> b.bucket(m_s3Bucket).key(m_s3KeyPrefix + name));
        } else {
            return null;
        }
    }

    @Override
    public Reader getOrcReader(String name) throws IOException {
        // ORC readers need a file system path, so the whole object is first copied into a local
        // temp file, which is removed when the JVM exits.
        File tmp = File.createTempFile("buffer", ".orc");
        tmp.deleteOnExit();
        try (InputStream in = getInputStream(name)) {
            FileUtils.copyInputStreamToFile(in, tmp);
        }
    
        return OrcFile.createReader(new org.apache.hadoop.fs.Path(tmp.toString()),
            new OrcFile.ReaderOptions(new Configuration()));
    }

    @Override
    public synchronized void waitForUploads() throws InterruptedException, IOException {
        try {
            // Waits for the uploads in the order they were queued and stops at the first failure,
            // so later uploads are not awaited in that case.
            for (FileUpload upload : m_uploads) {
                try {
                    upload.completionFuture().get();
                } catch (InterruptedException e) {
                    logger.error("Interrupted while uploading data", e);
                    throw e;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Unwraps the transfer failure so callers get the underlying IOException
                    // itself where there is one, and otherwise an IOException that wraps the
                    // cause.
                    if (cause instanceof IOException) throw (IOException)e.getCause();
                    if (cause instanceof UncheckedIOException) throw (IOException)cause.getCause();
                    throw new IOException("Error uploading to S3", e.getCause());
                }
            }
            CompletableFuture.allOf(m_uploads.stream().map(FileUpload::completionFuture).toArray(CompletableFuture[]::new)).join();
        } finally {
            // The list is cleared even when a wait fails, so each call only covers uploads queued
            // since the previous call.
            m_uploads.clear();
        }
    }

    @Override
    public void finishAndClose()  {
        try {
            waitForUploads();
            logger.info("All uploads complete");
        } catch (IOException | InterruptedException e) {
            // Errors are rethrown, and closing still goes on to shut down the transfer manager.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new RuntimeException("Error finishing uploads to S3", e);
        } finally {
            // Runs whether or not waiting succeeded, so the transfer manager and its dedicated
            // async client are always closed; any upload after this needs a new instance.
            if (m_manager != null) m_manager.close();
            if (m_managerClient != null) m_managerClient.close();
        }
    }

    public SageMakerRuntimeClient getSagemakerClient()  {
        // Built once on first use and reused, with the assume-role provider when one exists and
        // the default credential chain otherwise.
        if (m_sageClient == null) {
            if (m_credentialProvider != null) {
                m_sageClient = SageMakerRuntimeClient.builder()
                .credentialsProvider(m_credentialProvider)
                .region(m_region)
                .build();
            } else {
                m_sageClient = SageMakerRuntimeClient.builder()
                .region(m_region)
                .build();
            }
        }

        return m_sageClient;
    }

    @Override
    public String invokeLamdaUrl(String etlUrlId, ObjectNode payload) throws Exception {
        // The function URL is built from the id with a fixed us-east-1 host, independent of
        // m_region.
        URI etlUrl = URI.create("https://"+etlUrlId+".lambda-url.us-east-1.on.aws/");
        String body = payload.toPrettyString();
        HttpRequest req = HttpRequest.newBuilder()
                .uri(etlUrl)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> resp = m_client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 becomes an IOException carrying the response body; otherwise
        // the raw body string is returned.
        if (resp.statusCode() != 200) {
            throw new IOException("Error " + resp.statusCode() + " calling the gateway: " + resp.body());
        }
        return resp.body();
    }
    
    public AwsCredentialsProvider makeCredentialProvider(String sessionName, String awsRoleArn, String awsExternalId) {
        // The same request is reused whenever the provider refreshes its temporary role
        // credentials.
        AssumeRoleRequest roleRequest = AssumeRoleRequest.builder()
            .roleArn(awsRoleArn)
            .roleSessionName(sessionName)
            .externalId(awsExternalId)
            .build();

        StsClient stsClient;
        // With static keys, STS is called as the external agent; otherwise STS itself
        // authenticates with the default credential chain.
        if (m_externalAgentAccessKey != null) {
            StaticCredentialsProvider cred = StaticCredentialsProvider.create(AwsBasicCredentials.create(m_externalAgentAccessKey, m_externalAgentSecretKey));
            stsClient = StsClient.builder().credentialsProvider(cred).region(m_region).build();
        } else {
            stsClient = StsClient.builder().region(m_region).build();
        }

        return StsAssumeRoleCredentialsProvider.builder()  
            .refreshRequest(roleRequest)
            .stsClient(stsClient)
            .build();
    }

    private String m_externalAgentSecretKey = null;
    private String m_externalAgentAccessKey = null;
    /**
     * Null means every client uses the SDK default credentials.
     */
    private final AwsCredentialsProvider m_credentialProvider;
    private Region m_region;
    private S3TransferManager m_manager = null;
    private S3AsyncClient m_managerClient = null;
    /**
     * Uploads queued since the last waitForUploads; only added to or drained while this object's
     * lock is held.
     */
    private final List<FileUpload> m_uploads = new ArrayList<>();
    private SageMakerRuntimeClient m_sageClient = null;
    /**
     * Null when no warehouse location was given; most operations check it first.
     */
    private String m_s3Bucket;
    /**
     * Always empty or ending in "/".
     */
    private String m_s3KeyPrefix;
    private final HttpClient m_client = HttpClient.newHttpClient();
    final static Logger logger = LoggerFactory.getLogger(AWSConnectionManager.class);
}
