/*
 * Drives MetricAccumulator the way a metrics job does: the example FDL is parsed once, session
 * records are built by hand against its session Avro schema, and each run registers metrics and a
 * variant, feeds the sessions and writes one partition. Results land in two places, ORC files
 * under a local file store in the test's temp directory and rows of an in-memory H2 session_stats
 * table. The helpers read both back as short strings for comparison. Each run uses a new
 * accumulator, which is how a rerun of the same partition is tested.
 */
package io.seltatro.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.util.Utf8;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MetricAccumulator as a feature server's metrics job calls it, on the example FDL. */
class MetricAccumulatorTest {
    static final String PARTITION = "ds=2025-06-15/hh=00";
    /**
     * Small least significant bits make stats() print the metrics as 1 to 4 and the variant as 9.
     */
    static final UUID VARIANT = new UUID(9, 9), STARS = new UUID(0, 1), SHOWN = new UUID(0, 2), HIGH = new UUID(0, 3),
            TOP = new UUID(0, 4);
    // Stars per impression; impressions per session; ratings of 4 stars and more per country (a @per field).
    static final Map<UUID, String> DEFINITIONS = Map.of(STARS, "'sum','per':'impression','numerator':[{'path':'RatingBox.Rating.stars'}]",
            SHOWN, "'count','per':'session','numerator':[{'path':'RatingBox'}]",
            HIGH, "'count','per':'country','numerator':[{'path':'RatingBox.Rating','filter':[[{'op':'GE',"
                    + "'path':'RatingBox.Rating.stars','operand':{'constant':4}}]]}]");
    static Parser m_parser;
    static Schema m_schema;

    /**
     * A fresh directory per test serves as the root of the file store.
     */
    @TempDir
    Path m_dir;

    @BeforeAll
    static void parse() throws Exception {
        m_parser = Parser.builder().addString(Files.readString(Path.of("examples/features.fdl")), "f.fdl").build();
        m_schema = m_parser.sessionAvroType(true);
    }

    @Test
    void writesOrcFilesAndSessionStatsAndAReRunReplacesThem() throws Exception {
        ConnectionManager conn = ConnectionManager.makeConnection("file://" + m_dir, null, null, null, null);
        try (Connection db = statsDb("metrics")) {
            // s1 is US in the variant with impressions rated 5 and 3, s2 is DE outside it with one
            // rated 4, and s3 is US in the variant with no RatingBox record.
            GenericRecord s1 = session("s1", "US", List.of(VARIANT), "i1", 5L, "i2", 3L);
            GenericRecord s2 = session("s2", "DE", List.of(), "i3", 4L);
            GenericRecord s3 = session("s3", "US", List.of(VARIANT));
            // The per-impression metric counts impressions, 3 in all and 2 in the variant, with
            // sum 5+3+4 = 12 and squares 25+9+16 = 50. The per-session count is 2, 1 and 0 per
            // session, giving a sum of 3 and squares 2²+1²+0² = 5. The per-country metric has no
            // sum of squares.
            run(conn, db, DEFINITIONS, s1, s2, s3);
            // metric and variant (0 for all) -> count sum sumsq; the zero session s3 counts, in a shared ORC row.
            assertEquals(Map.of("1/0", "3 12.0 50.0", "1/9", "2 8.0 34.0", "2/0", "3 3.0 5.0", "2/9", "2 2.0 4.0",
                    "3/0", "3 2.0 null", "3/9", "2 1.0 null"), stats(db));
            String high = "/metric_id=" + HIGH, highVariant = "tables/country_variants/variant_id=" + VARIANT + high;
            // The impression table holds the three impressions summing to 12, and the session
            // table the three sessions summing to 3.
            assertEquals("3 rows 12.0", orc(conn, "tables/impression_metrics/" + PARTITION + "/metric_id=" + STARS));
            assertEquals("3 rows 3.0", orc(conn, "tables/session_metrics/" + PARTITION + "/metric_id=" + SHOWN));
            assertEquals("3 rows 2.0", orc(conn, "tables/country_metrics/" + PARTITION + high));
            assertEquals("2 rows 1.0", orc(conn, highVariant + "/" + PARTITION));

            // The job run again on the partition, by a new accumulator.
            run(conn, db, DEFINITIONS, s1, s2);
            // Without s3 the session counts drop by one, while the per-impression rows stay the
            // same because s3 had no impressions. The rows are replaced rather than added to, and
            // each prefix still holds a single ORC file.
            assertEquals(Map.of("1/0", "3 12.0 50.0", "1/9", "2 8.0 34.0", "2/0", "2 3.0 5.0", "2/9", "1 2.0 4.0",
                    "3/0", "2 2.0 null", "3/9", "1 1.0 null"), stats(db));
            assertEquals("2 rows 3.0", orc(conn, "tables/session_metrics/" + PARTITION + "/metric_id=" + SHOWN));
            assertEquals("1 rows 1.0", orc(conn, highVariant + "/" + PARTITION));
        }
    }

    /** Many sessions of one country in the variant; the top stars per impression where one of two was rated. */
    @Test
    void manySessionsOfOneCountryAndTheTopOfAnUnratedImpression() throws Exception {
        int n = 10000;
        GenericRecord[] sessions = new GenericRecord[n];
        // Only s0 has a RatingBox record, with impression i1 rated 5 and i2 unrated; all other
        // sessions are empty US sessions in the variant.
        sessions[0] = session("s0", "US", List.of(VARIANT), "i1", 5L, "i2", null);
        for (int i = 1; i < sessions.length; i++) {
            sessions[i] = session("s" + i, "US", List.of(VARIANT));
        }
        try (Connection db = statsDb("many")) {
            // The job's thread has half the usual stack, so that fewer sessions reach its end.
            FutureTask<Void> job = new FutureTask<>(() -> {
                run(ConnectionManager.makeConnection("file://" + m_dir, null, null, null, null), db, Map.of(HIGH, DEFINITIONS.get(HIGH),
                        TOP, "'max','per':'impression','numerator':[{'path':'RatingBox.Rating.stars'}]"), sessions);
                return null;
            });
            // 512 << 10 is 524288 bytes; job.get() rethrows any failure of the job, such as a
            // StackOverflowError, wrapped in an ExecutionException.
            new Thread(null, job, "job", 512 << 10).start();
            job.get();
            // Every session counts for the country metric, with one rating of at least 4. TOP
            // counts both impressions of s0, and the unrated one adds nothing to the sum 5 or the
            // squares 25.
            assertEquals(Map.of("3/0", n + " 1.0 null", "3/9", n + " 1.0 null", "4/0", "2 5.0 25.0", "4/9", "2 5.0 25.0"), stats(db));
        }
    }

    @Test
    void aBadDefinitionThrowsForAPublishedMetricOnly() throws Exception {
        MetricAccumulator acc = new MetricAccumulator(m_parser, m_schema);
        // userAgent is given as per, which the accumulator rejects; the last argument decides
        // whether that is a null result or a ParseError.
        JsonNode notPer = Parser.m_mapper.readTree("{\"aggregation\":{\"aggOp\":\"sum\",\"per\":\"userAgent\"}}");
        assertNull(acc.addMetric(STARS, "bad", notPer, false));
        assertThrows(ParseError.class, () -> acc.addMetric(STARS, "bad", notPer, true));
    }

    void run(ConnectionManager conn, Connection db, Map<UUID, String> definitions, GenericRecord... sessions) throws Exception {
        // A new accumulator per call, so a second run starts from no state of the first.
        MetricAccumulator acc = new MetricAccumulator(m_parser, m_schema, conn, new UUID(1, 1), new UUID(2, 2).toString(), db);
        for (Map.Entry<UUID, String> d : definitions.entrySet()) {
            // The tools server's form of a metric.
            acc.addMetric(Parser.m_mapper.createObjectNode().put("id", d.getKey().toString()).put("name", "m")
                    .put("state", "published").put("definition", ("{'aggregation':{'aggOp':" + d.getValue() + "}}").replace('\'', '"')));
            // Every metric is also tracked for VARIANT, which gives the x/9 rows next to the x/0
            // ones.
            acc.addVariant(d.getKey(), VARIANT);
        }
        for (GenericRecord s : sessions) {
            acc.newSession(s);
        }
        acc.writeData(PARTITION);
        // Waits for the uploads so that the ORC files exist before orc() lists them.
        conn.waitForUploads();
    }

    /** A session with one RatingBox record of the impressions given (id, the stars of its rating or null for none). */
    GenericRecord session(String id, String country, List<UUID> variants, Object... ratings) {
        Schema box = m_schema.getField("RatingBox").schema().getElementType();
        List<Object> ids = new ArrayList<>(), events = new ArrayList<>(), boxes = new ArrayList<>();
        // ratings alternates an impression id and its stars; ids.get(i / 2) is the id just added,
        // and null stars add the id without an event.
        for (int i = 0; i < ratings.length; i += 2) {
            ids.add(new Utf8((String) ratings[i]));
            if (ratings[i + 1] != null) events.add(new GenericRecordBuilder(box.getField("Rating").schema().getElementType()).set("eventTime", 1L)
                    .set("impressionId", ids.get(i / 2)).set("stars", ratings[i + 1]).build());
        }
        // A session with no impressions gets an empty RatingBox array instead of a record with no
        // ids.
        if (!ids.isEmpty()) {
            boxes.add(new GenericRecordBuilder(box).set("impressionIds", array(box, "impressionIds", ids))
                    .set("impressionCount", (long) ids.size()).set("firstTime", 1L)
                    .set("Rating", array(box, "Rating", events)).build());
        }
        return new GenericRecordBuilder(m_schema).set("sessionId", new Utf8(id)).set("deviceId", new Utf8("d" + id))
                .set("country", new Utf8(country)).set("startTime", 1L)
                .set("variants", array(m_schema, "variants", variants.stream().map(v -> new Utf8(v.toString())).toList()))
                .set("RatingBox", array(m_schema, "RatingBox", boxes)).build();
    }

    static GenericData.Array<Object> array(Schema record, String field, List<?> values) {
        // Each array takes the schema of the named field, with the values copied into a new list.
        return new GenericData.Array<>(record.getField(field).schema(), new ArrayList<>(values));
    }

    static Connection statsDb(String name) throws Exception {
        // A named in-memory H2 database, a different name per test, set up by running
        // session_stats.sql from the accumulator's resources as one statement.
        Connection db = DriverManager.getConnection("jdbc:h2:mem:" + name);
        db.createStatement().execute(new String(MetricAccumulator.class.getResourceAsStream("/session_stats.sql").readAllBytes()));
        return db;
    }

    static Map<String, String> stats(Connection db) throws Exception {
        Map<String, String> result = new TreeMap<>();
        ResultSet rs = db.createStatement().executeQuery("select metric_id, variant_id, count, sum, sumsq from session_stats");
        while (rs.next()) {
            // Keys use the UUIDs' least significant bits, as in "1/9"; assertNull on put fails on
            // a second row for the same pair, and getObject keeps a null sumsq as null.
            String key = rs.getObject(1, UUID.class).getLeastSignificantBits() + "/"
                    + rs.getObject(2, UUID.class).getLeastSignificantBits();
            assertNull(result.put(key, rs.getLong(3) + " " + rs.getDouble(4) + " " + rs.getObject(5)), key + " twice");
        }
        return result;
    }

    /** The one file under the prefix, read back: its number of rows and the sum of its value column. */
    static String orc(ConnectionManager conn, String prefix) throws Exception {
        List<String> files = conn.listObjects(prefix);
        assertEquals(1, files.size(), files.toString());
        Reader reader = conn.getOrcReader(files.get(0));
        VectorizedRowBatch batch = reader.getSchema().createRowBatch();
        double sum = 0;
        try (RecordReader rows = reader.rows()) {
            while (rows.nextBatch(batch)) {
                for (int r = 0; r < batch.size; r++) {
                    // Column 3 of the row batch is taken as the value column, and the sum runs
                    // over every batch the reader returns.
                    sum += ((DoubleColumnVector) batch.cols[3]).vector[r];
                }
            }
        }
        return reader.getNumberOfRows() + " rows " + sum;
    }
}
