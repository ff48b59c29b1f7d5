/*
 * Builds and runs JSON POST requests to one fixed endpoint, with optional retries and per-endpoint
 * metrics. The fluent builder collects the client, user agent, retry settings, URI and metric
 * name, and build passes them to a new CausalHttpClient. executePost takes the request body from
 * an HttpConverter and sends it through the retry loop. It then records the elapsed time and gives
 * the response body back to the converter for parsing. Retry count and delay default from system
 * properties and can be overridden on the builder before build.
 */
package io.seltatro.parser.http;

import io.seltatro.parser.CausalMetrics;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CausalHttpClientBuilder {
    private static final Logger logger = LoggerFactory.getLogger(CausalHttpClient.class);

    private HttpClient httpClient;
    private String agentString;
    private boolean enableRetries;
    /**
     * Read once per builder from system property causal.http.retry.amount, default 5; a
     * non-numeric value makes construction throw NumberFormatException.
     */
    private int retryAmount = Integer.parseInt(System.getProperty("causal.http.retry.amount", "5"));
    /**
     * Parsed as an ISO-8601 duration from causal.http.retry.delay, default PT1S, one second.
     */
    private Duration retrySleep = Duration.parse(System.getProperty("causal.http.retry.delay", "PT1S"));
    private URI uri;
    private String metricName;

    public CausalHttpClientBuilder httpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public CausalHttpClientBuilder agentString(String agentString) {
        this.agentString = agentString;
        return this;
    }

    public CausalHttpClientBuilder enableRetries(boolean enableRetries) {
        this.enableRetries = enableRetries;
        return this;
    }

    /**
     * The metric name becomes the suffix of both metric names the built client registers, so
     * endpoints given different names get separate metrics.
     */
    public CausalHttpClientBuilder uri(URI uri, String metricName) {
        this.uri = uri;
        this.metricName = metricName;
        return this;
    }

    public CausalHttpClientBuilder retryAmount(int retryAmount) {
        this.retryAmount = retryAmount;
        return this;
    }

    public CausalHttpClientBuilder retrySleep(Duration retrySleep) {
        this.retrySleep = retrySleep;
        return this;
    }

    public CausalHttpClient build() {
        // Without an explicit client, each build call creates a new default HttpClient.
        HttpClient client = this.httpClient != null ? this.httpClient : HttpClient.newHttpClient();
        return new CausalHttpClient(client, this.agentString, this.enableRetries, this.retryAmount, this.retrySleep,
                this.uri, this.metricName);
    }

    public static class CausalHttpClient {
        private final HttpClient httpClient;
        private final boolean enableRetry;
        private final String agentString;
        private final int retryAmount;
        private final Duration retrySleep;
        private final URI uri;
        private final LongHistogram postExecutionTime;
        private final LongCounter retryCount;

        public CausalHttpClient(HttpClient httpClient, String agentString, boolean enableRetry, int retryAmount,
                                Duration retrySleep, URI uri, String metricName) {
            this.httpClient = httpClient;
            this.enableRetry = enableRetry;
            this.agentString = agentString;
            this.retryAmount = retryAmount;
            this.retrySleep = retrySleep;
            this.uri = uri;
            this.postExecutionTime = CausalMetrics.longHistogram("causal.http.post.time." + metricName, "How long does a HTTP post take to " + metricName + ".");
            this.retryCount = CausalMetrics.longCounter("causal.http.post.retries." + metricName, "How many retries were done to post to " + metricName + ".");
        }

        /**
         * The token goes into the Authorization header unchanged, so any scheme prefix has to be
         * part of it.
         */
        public <T> T executePost(String token, HttpConverter<T> converter) throws InterruptedException, IOException {
            long startTime = System.currentTimeMillis();
            var builder = HttpRequest.newBuilder(this.uri)
                    .setHeader("User-Agent", this.agentString)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("Authorization", token);
            // For plain http the request is pinned to HTTP/1.1, so the JDK client does not attempt
            // an HTTP/2 upgrade.
            if (uri.getScheme().equals("http")) {
                builder = builder.version(HttpClient.Version.HTTP_1_1);
            }
            HttpRequest post =  builder.POST(HttpRequest.BodyPublishers.ofString(converter.body)).build();
            // The timing started above covers every attempt and retry sleep, not just the final
            // request.
            String response = this.retry(this.uri, () -> this.httpClient.send(post, HttpResponse.BodyHandlers.ofString()));
            long executionTime = (System.currentTimeMillis() - startTime);
            logger.info("Execution time POST'ing to {} is {} ms ", this.uri, executionTime);
            postExecutionTime.record(executionTime);
            return converter.convert(response);
        }

        /**
         * Only status 200 counts as success; any other status, or any exception from the call, is
         * a failed attempt logged at warn level. Attempts go on until success or until maxRetries
         * retries are spent, and the last error message is then thrown as an IOException. For
         * example, with retries enabled and retryAmount 5 there are at most 6 calls and 5 sleeps,
         * and with retries disabled there is exactly one call.
         */
        private String retry(URI uri, Callable<HttpResponse<String>> callable) throws InterruptedException, IOException {
            int maxRetries = this.retryAmount;
            if (!this.enableRetry) {
                maxRetries = 0;
            }

            int currentTry = 0;
            while (true) {
                String errorMessage;
                try {
                    HttpResponse<String> response = callable.call();
                    int statusCode = response.statusCode();
                    String body = response.body();
                    if (statusCode == 200) {
                        return body;
                    }

                    errorMessage = String.format("Calling %s resulted in response code=[%s], body=[%s]", uri, statusCode, body);
                } catch (Exception e) {
                    errorMessage = String.format("Calling %s resulted in exception %s", uri, e);
                }
                logger.warn(errorMessage);
                if (currentTry >= maxRetries) {
                    throw new IOException(errorMessage);
                }
                retryCount.add(1);
                currentTry++;
                // An interrupt during this sleep ends the loop with InterruptedException.
                Thread.sleep(retrySleep.toMillis());
            }
        }
    }
}
