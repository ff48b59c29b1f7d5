/*
 * Generates Hive, Snowflake and Redshift DDL and tools SQL from examples/features.fdl. The
 * environment comes from a .causal/meta.json that run writes before each Compiler run, with no
 * server involved. That file names the chosen environment and lists only PROD, with its warehouse
 * location and three tables whose partitions and ORC field types drive which partitions the DDL
 * adds. The tests check key fragments of each output, the argument and environment errors, and the
 * rejection of a non-UUID environment id for --tools-sql.
 */
package io.seltatro.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import io.seltatro.parser.CompilerArgs;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --hive, --snowflake, --redshift and --tools-sql on the README's example, with an environment from .causal/meta.json. */
class WarehouseDdlTest {
    /**
     * PROD is the only environment the written meta.json lists, while OTHER is never listed.
     */
    static final String PROD = "8c1d6b52-3f0e-4a57-9d1e-2b7f4c9a0e11";
    static final String OTHER = "5f2a9e37-7c44-4b1a-8e6d-0d3c2b1a9f22";

    @TempDir
    Path dir;

    /** Writes the example and a meta.json whose chosen environment is envId; environments lists only PROD. */
    void run(String envId, String... args) throws Exception {
        // REPLACE_EXISTING is needed because a test can call run more than once.
        Files.copy(Path.of("examples/features.fdl"), dir.resolve("features.fdl"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(dir.resolve(".causal"));
        // In the session table, click is recorded as array<string> for partition hh=00 only.
        // RatingBox and Purchase have one partition each and no field types.
        Files.writeString(dir.resolve(".causal/meta.json"), """
            {"data": {"authedTenant": {"environment": {"id": "%s", "name": "e", "fdlOrder": []},
              "environments": [{"id": "%s", "name": "production", "isProduction": true, "warehouseLocation": "s3://wh/prod",
                "warehouseTables": [
                  {"name": "session", "partitions": ["ds=2025-06-14/hh=00", "ds=2025-06-14/hh=01"], "fields": [{"name": "click",
                    "types": [{"orcType": "array<string>", "firstPartition": "ds=2025-06-14/hh=00", "lastPartition": "ds=2025-06-14/hh=00"}]}]},
                  {"name": "RatingBox", "partitions": ["ds=2025-06-15/hh=00"], "fields": []},
                  {"name": "Purchase", "partitions": ["ds=2025-06-16/hh=02"], "fields": []}]}]}}}
            """.formatted(envId, PROD));
        CompilerArgs compilerArgs = new CompilerArgs();
        JCommander.newBuilder().addObject(compilerArgs).build().parse(args);
        // The FDL file is set after parsing, so args never carry a positional file.
        compilerArgs.files = java.util.List.of(dir.resolve("features.fdl"));
        new Compiler(compilerArgs).run();
    }

    String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void warehouseDdl() throws Exception {
        run(PROD, "--environment", PROD, "--hive", dir + "/h.sql", "--snowflake", dir + "/s.sql",
                "--redshift", dir + "/r.sql", "--redshift-schema", "ext");
        String hive = read("h.sql");
        // Feature names become snake_case table names, so RatingBox becomes rating_box.
        assertTrue(hive.contains("CREATE EXTERNAL TABLE `rating_box` (\n  `impression_ids` array<string>,"), hive);
        assertTrue(hive.contains("  `price` double,\n  `color` string,"));
        assertTrue(hive.contains("  `rating` array<struct<event_time:timestamp,impression_id:string,event_id:string,stars:bigint>>\n"));
        // Hive partition locations are the warehouse location plus /tables/<table>/<partition>,
        // with no trailing slash.
        assertTrue(hive.contains("ALTER TABLE `rating_box` ADD IF NOT EXISTS\n"
                + "  PARTITION (ds='2025-06-15', hh='00') LOCATION 's3://wh/prod/tables/rating_box/ds=2025-06-15/hh=00'\n;"));
        assertTrue(hive.contains("ALTER TABLE `purchase` ADD IF NOT EXISTS\n  PARTITION (ds='2025-06-16', hh='02')"));
        // The session partition whose click column can't be read as the FDL's type is left out.
        assertTrue(hive.contains("ALTER TABLE `session` ADD IF NOT EXISTS\n  PARTITION (ds='2025-06-14', hh='01')"));
        assertFalse(hive.contains("hh='00') LOCATION 's3://wh/prod/tables/session"));
        assertFalse(hive.contains("product_info"));
        assertTrue(hive.contains("CREATE VIEW `click` AS\nSELECT 'Session' AS feature_name, e.`event_time`, e.`event_id`, e.`x`, e.`y`, ds, hh\n"
                + "FROM `session` LATERAL VIEW explode(`click`) t AS e\n"));

        String snowflake = read("s.sql");
        // Snowflake reaches the tables through a single stage at the warehouse location's tables/
        // folder.
        assertTrue(snowflake.contains("CREATE STAGE IF NOT EXISTS warehouse_tables URL = 's3://wh/prod/tables/';"));
        assertTrue(snowflake.contains("  price double precision AS (value:price::double precision),\n"));
        assertTrue(snowflake.contains("  amount double precision AS (value:amount::double precision)\n) PARTITION BY (ds, hh) LOCATION = @warehouse_tables/purchase/"));

        String redshift = read("r.sql");
        // The --redshift-schema value prefixes every table name.
        assertTrue(redshift.contains("CREATE EXTERNAL TABLE ext.session (\n  \"device_id\" varchar,"));
        assertTrue(redshift.contains("  \"cart\" array<varchar>,\n"));
        assertTrue(redshift.contains("ALTER TABLE ext.rating_box ADD IF NOT EXISTS\n"
                + "  PARTITION (ds='2025-06-15', hh='00') LOCATION 's3://wh/prod/tables/rating_box/ds=2025-06-15/hh=00/'\n;"));
    }

    @Test
    void warehouseDdlErrors() {
        var e = assertThrows(IllegalArgumentException.class, () -> run(PROD, "--redshift", dir + "/r.sql"));
        assertEquals("You must specify --redshift-schema along with --redshift", e.getMessage());
        // The chosen environment is not among the environments the server listed.
        e = assertThrows(IllegalArgumentException.class, () -> run(OTHER, "--environment", OTHER, "--hive", dir + "/h.sql"));
        assertEquals("Unknown environment " + OTHER, e.getMessage());
        // The cache is for another environment, and without a token it can't be fetched anew.
        assertThrows(IllegalStateException.class, () -> run(PROD, "--environment", OTHER, "--hive", dir + "/h.sql"));
    }

    @Test
    void toolsSql() throws Exception {
        run(PROD, "--environment", PROD, "--tools-sql", dir + "/t.sql");
        String sql = read("t.sql");
        // The row is expected to carry PROD's id and the FDL files as a JSON list of name and
        // content.
        assertTrue(sql.contains("VALUES ('00000000-0000-0000-0000-000000000000', '" + PROD + "', '[{\"name\":\"features.fdl\",\"content\":\"# An example FDL"), sql);
        assertTrue(sql.contains("', '{\"Session\":{\"type\":\"session\""));
        // The row is expected to end with the per-field array and the device id field.
        assertTrue(sql.contains("}}}}}', ARRAY['country']::text[], 'deviceId')\n"));

        var e = assertThrows(IllegalArgumentException.class, () -> run("prod", "--environment", "prod", "--tools-sql", dir + "/u.sql"));
        // The message is the one UUID.fromString gives, so ids for --tools-sql must parse as
        // UUIDs.
        assertEquals("Invalid UUID string: prod", e.getMessage());
    }
}
