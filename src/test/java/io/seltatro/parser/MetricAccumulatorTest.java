package io.seltatro.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
    static final UUID VARIANT = UUID.fromString("c0ffee00-1111-4222-8333-444455556666");
    static final UUID STARS = new UUID(0, 1), IMPRESSIONS = new UUID(0, 2);
    static final UUID HIGH = UUID.fromString("1b4e28ba-2fa1-4d3b-9a5c-3e8f1d2c4b61");

    @TempDir
    Path m_dir;
    static Parser m_parser;
    static Schema m_schema;

    @BeforeAll
    static void parse() throws Exception {
        m_parser = Parser.builder().addString(Files.readString(Path.of("examples/features.fdl")), "f.fdl").build();
        m_schema = m_parser.sessionAvroType(true);
    }

    @Test
    void writesOrcFilesAndSessionStatsAndAReRunReplacesThem() throws Exception {
        ConnectionManager conn = ConnectionManager.makeConnection("file://" + m_dir, null, null, null, null);
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:metrics")) {
            db.createStatement().execute(new String(
                    MetricAccumulator.class.getResourceAsStream("/session_stats.sql").readAllBytes()));
            GenericRecord s1 = session("s1", "d1", "US", List.of(VARIANT), "i1", 5L, "i2", 3L);
            GenericRecord s2 = session("s2", "d2", "DE", List.of(), "i3", 4L);
            GenericRecord s3 = session("s3", "d3", "US", List.of(VARIANT));
            run(conn, db, s1, s2, s3);
            // metric/variant -> count sum sumsq; the zero session s3 counts, but only in a shared row.
            assertEquals(Map.of("IMPRESSIONS/all", "3 3.0 5.0", "IMPRESSIONS/variant", "2 2.0 4.0",
                    "STARS/all", "3 12.0 50.0", "STARS/variant", "2 8.0 34.0",
                    "HIGH/all", "3 2.0 null", "HIGH/variant", "2 1.0 null"), stats(db));
            assertEquals("3 rows 12.0", orc(conn, "tables/impression_metrics/" + PARTITION + "/metric_id=" + STARS, 3));
            assertEquals("3 rows 3.0", orc(conn, "tables/session_metrics/" + PARTITION + "/metric_id=" + IMPRESSIONS, 3));
            assertEquals("3 rows 2.0", orc(conn, "tables/country_metrics/" + PARTITION + "/metric_id=" + HIGH, 3));
            assertEquals("2 rows 1.0", orc(conn,
                    "tables/country_variants/variant_id=" + VARIANT + "/metric_id=" + HIGH + "/" + PARTITION, 3));

            // The metrics job run again for the partition, with a new accumulator.
            run(conn, db, s1, s2);
            assertEquals(Map.of("IMPRESSIONS/all", "2 3.0 5.0", "IMPRESSIONS/variant", "1 2.0 4.0",
                    "STARS/all", "3 12.0 50.0", "STARS/variant", "2 8.0 34.0",
                    "HIGH/all", "2 2.0 null", "HIGH/variant", "1 1.0 null"), stats(db));
            assertEquals("2 rows 3.0", orc(conn, "tables/session_metrics/" + PARTITION + "/metric_id=" + IMPRESSIONS, 3));
            assertEquals("1 rows 1.0", orc(conn,
                    "tables/country_variants/variant_id=" + VARIANT + "/metric_id=" + HIGH + "/" + PARTITION, 3));
        }
    }

    @Test
    void aPublishedMetricWithABadDefinitionThrowsAndAnUnpublishedOneIsSkipped() throws Exception {
        MetricAccumulator acc = new MetricAccumulator(m_parser, m_schema);
        String bad = "{\"aggregation\":{\"aggOp\":\"sum\",\"per\":\"userAgent\",\"numerator\":[{\"path\":\"RatingBox\"}]}}";
        assertEquals(null, acc.addMetric(STARS, "bad", Parser.m_mapper.readTree(bad), false));
        assertThrows(ParseError.class, () -> acc.addMetric(STARS, "bad", Parser.m_mapper.readTree(bad), true));
    }

    void run(ConnectionManager conn, Connection db, GenericRecord... sessions) throws Exception {
        MetricAccumulator acc = new MetricAccumulator(m_parser, m_schema, conn, new UUID(1, 1),
                new UUID(2, 2).toString(), db);
        acc.addMetric(STARS, "stars", Parser.m_mapper.readTree(
                "{\"aggregation\":{\"aggOp\":\"sum\",\"per\":\"impression\",\"numerator\":[{\"path\":\"RatingBox.Rating.stars\"}]}}"), true);
        acc.addMetric(IMPRESSIONS, "impressions", Parser.m_mapper.readTree(
                "{\"aggregation\":{\"aggOp\":\"count\",\"per\":\"session\",\"numerator\":[{\"path\":\"RatingBox\"}]}}"), true);
        // The tools server's form of a metric: high ratings per country, a @per session field.
        acc.addMetric(Parser.m_mapper.readTree("{\"id\":\"" + HIGH + "\",\"name\":\"high\",\"state\":\"published\","
                + "\"definition\":\"{\\\"aggregation\\\":{\\\"aggOp\\\":\\\"count\\\",\\\"per\\\":\\\"country\\\","
                + "\\\"numerator\\\":[{\\\"path\\\":\\\"RatingBox.Rating\\\",\\\"filter\\\":[[{\\\"op\\\":\\\"GE\\\","
                + "\\\"path\\\":\\\"RatingBox.Rating.stars\\\",\\\"operand\\\":{\\\"constant\\\":4}}]]}]}}\"}"));
        for (UUID metric : List.of(STARS, IMPRESSIONS, HIGH)) {
            acc.addVariant(metric, VARIANT);
        }
        for (GenericRecord s : sessions) {
            acc.newSession(s);
        }
        acc.writeData(PARTITION);
        conn.waitForUploads();
    }

    /** A session with one RatingBox record holding the impressions (id, stars of one rating) given. */
    GenericRecord session(String id, String device, String country, List<UUID> variants, Object... ratings) {
        Schema box = m_schema.getField("RatingBox").schema().getElementType();
        Schema rating = box.getField("Rating").schema().getElementType();
        List<Object> ids = new ArrayList<>(), events = new ArrayList<>();
        for (int i = 0; i < ratings.length; i += 2) {
            ids.add(new Utf8((String) ratings[i]));
            events.add(new GenericRecordBuilder(rating).set("eventTime", 1L).set("impressionId", ids.get(i / 2))
                    .set("stars", ratings[i + 1]).build());
        }
        List<Object> boxes = new ArrayList<>();
        if (!ids.isEmpty()) {
            boxes.add(new GenericRecordBuilder(box).set("impressionIds", array(box.getField("impressionIds"), ids))
                    .set("impressionCount", (long) ids.size()).set("firstTime", 1L)
                    .set("Rating", array(box.getField("Rating"), events)).build());
        }
        return new GenericRecordBuilder(m_schema).set("sessionId", new Utf8(id)).set("deviceId", new Utf8(device))
                .set("country", new Utf8(country)).set("startTime", 1L)
                .set("variants", array(m_schema.getField("variants"), variants.stream().map(v -> new Utf8(v.toString())).toList()))
                .set("RatingBox", array(m_schema.getField("RatingBox"), boxes)).build();
    }

    static GenericData.Array<Object> array(Schema.Field field, List<?> values) {
        return new GenericData.Array<>(field.schema(), new ArrayList<>(values));
    }

    static Map<String, String> stats(Connection db) throws Exception {
        Map<String, String> result = new TreeMap<>();
        ResultSet rs = db.createStatement().executeQuery(
                "select metric_id, variant_id, count, sum, sumsq from session_stats where partition_key = '" + PARTITION + "'");
        while (rs.next()) {
            UUID metric = rs.getObject(1, UUID.class);
            String name = metric.equals(STARS) ? "STARS" : metric.equals(IMPRESSIONS) ? "IMPRESSIONS" : "HIGH";
            String key = name + (rs.getObject(2, UUID.class).equals(VARIANT) ? "/variant" : "/all");
            String old = result.put(key, rs.getLong(3) + " " + rs.getDouble(4) + " " + rs.getObject(5));
            assertEquals(null, old, key + " twice");
        }
        return result;
    }

    /** The one file under the prefix, read back: its number of rows and the sum of the column. */
    static String orc(ConnectionManager conn, String prefix, int column) throws Exception {
        List<String> files = conn.listObjects(prefix);
        assertEquals(1, files.size(), files.toString());
        Reader reader = conn.getOrcReader(files.get(0));
        VectorizedRowBatch batch = reader.getSchema().createRowBatch();
        double sum = 0;
        try (RecordReader rows = reader.rows()) {
            while (rows.nextBatch(batch)) {
                for (int r = 0; r < batch.size; r++) {
                    sum += ((DoubleColumnVector) batch.cols[column]).vector[r];
                }
            }
        }
        return reader.getNumberOfRows() + " rows " + sum;
    }
}
