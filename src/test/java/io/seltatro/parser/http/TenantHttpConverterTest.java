/*
 * Checks fetching a tenant end to end against two local servers. One is the stubs' ToolsServer,
 * run as a child JVM that answers GraphQL from a temporary copy of the tenant data. The other is
 * an in-process JDK HttpServer that always answers 500. Each test builds a CausalHttpClient for
 * its server's URL, posts through a TenantHttpConverter and stops the server in a finally block.
 */
package io.seltatro.parser.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.seltatro.parser.http.CausalHttpClientBuilder.CausalHttpClient;
import io.seltatro.parser.http.model.Tenant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fetching the tenant as a feature server does: CausalHttpClientBuilder with TenantHttpConverter. */
class TenantHttpConverterTest {
    static final String PRODUCTION = "8c1d6b52-3f0e-4a57-9d1e-2b7f4c9a0e11";

    @Test
    void fetchesTheTenantFromTheToolsServer(@TempDir Path dir) throws Exception {
        // A push rewrites the data file, so the server gets a copy in the temporary directory and
        // the checked-in stub stays unchanged.
        Path data = Files.copy(Path.of("stubs/tenant.json"), dir.resolve("tenant.json"));
        // The test's class path is passed on so the single-file launcher can resolve Jackson; port
        // 0 lets the server choose a free port.
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "stubs/ToolsServer.java", "--port", "0", "--data", data.toString()).start();
        try {
            // The server prints this line only after it has started listening, so this blocking
            // read doubles as the wait for readiness.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            String url = line.replaceAll(".* on (\\S+).*", "$1") + "/api/graphql";
            CausalHttpClient client = new CausalHttpClientBuilder().agentString("test").enableRetries(true)
                    .uri(URI.create(url), "tenant").build();
            Tenant tenant = client.executePost("Bearer token", new TenantHttpConverter(PRODUCTION, TenantHttpConverter.ALL_PARTITIONS));
            assertEquals("production", tenant.getEnvironment().getName());
            assertEquals("High ratings per country", tenant.getMetrics().get(0).getName());
            assertEquals(3, tenant.getMetrics().get(0).getPartitions().get(0).getPartitions().size());
            // The server's errors reach the caller as the converter's IOException.
            IOException e = assertThrows(IOException.class,
                    () -> client.executePost("Bearer token", new TenantHttpConverter("none", TenantHttpConverter.ALL_PARTITIONS)));
            // The text comes from the server's "Unknown environment 'none'" error, which it
            // returns with status 200.
            assertTrue(e.getMessage().contains("Unknown environment"), e.getMessage());
        } finally {
            server.destroy();
        }
    }

    @Test
    void retriesAServerErrorThenFails() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            CausalHttpClient client = new CausalHttpClientBuilder().agentString("test").enableRetries(true)
                    .retryAmount(2).retrySleep(Duration.ofMillis(10))
                    .uri(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "tenant").build();
            IOException e = assertThrows(IOException.class,
                    () -> client.executePost("Bearer token", new TenantHttpConverter(PRODUCTION, TenantHttpConverter.ALL_PARTITIONS)));
            assertTrue(e.getMessage().contains("response code=[500]"), e.getMessage());
            // The count is one first attempt plus the two retries set above.
            assertEquals(3, calls.get());
        } finally {
            server.stop(0);
        }
    }
}
