/*
 * Builds the set of metric tables from a JSON array of metric definitions, skipping any metric
 * that is not in the "published" state. A single MetricAccumulator sees every published metric and
 * returns the "per" value that picks the table. One Table exists per distinct value, created on
 * first use. Each table collects that metric's partition keys, kept apart by whether a variant id
 * is present, and describes its warehouse columns from the per value. Definitions that fail to
 * parse are kept as errors, invalid arguments are logged and skipped, and a null per skips the
 * metric.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;

import io.seltatro.mustache.WarehouseColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricTable {
  public MetricTable(Parser parser, JsonNode metrics) {
    m_parser = parser;
    // The accumulator is built once from the session Avro type and shared, so metrics are added to
    // it in array order.
    MetricAccumulator accum = new MetricAccumulator(parser, parser.sessionAvroType(true));
    for (JsonNode metric : metrics) {
      String metricId = metric.get("id").asText();
      String state = metric.get("state").asText();
      if (!state.equals("published")) {
        // Ignore metrics that haven't been published.
        continue;
      }
      JsonNode perNode = null;
      try {
        perNode = accum.addMetric(metric);
      } catch (ParseErrorNoContext e) {
        addError(metric, e);
        continue;
      } catch (IllegalArgumentException e) {
        logger.warn("Invalid definition for metric " + metric.get("name") + ", skipping.");
        continue;
      }
      if (perNode == null) {
        continue;
      }
      String per = perNode.asText();
      Table table = m_metricPartitions.get(per);
      if (table == null) {
        table = new Table(per);
        m_metricPartitions.put(per, table);
      }
      // Each entry of "partitions" carries a variantId, which may be JSON null, and an inner
      // "partitions" array; every key in it becomes one partition of this table.
      for (JsonNode partitions : metric.get("partitions")) {
        JsonNode variantId = partitions.get("variantId");
        JsonNode partitionKeys = partitions.get("partitions");
        for (JsonNode key : partitionKeys) {
          table.addPartition(metricId,
            variantId.isNull() ? null : variantId.asText(),
            key.textValue());
        }
      }
    }
  }

  private void addError(JsonNode metric, ParseErrorNoContext error) {
    // The name node is preferred and is concatenated as JSON text, so a name checkout appears
    // quoted as "checkout" in the scope.
    if (metric.get("name") != null) {
      error.addScope("Error while parsing metric " + metric.get("name") + ": ");
    } else {
      error.addScope("Error while parsing metric " + metric.get("id") + ": ");
    }
    m_errors.add(error);
  }

  public List<ParseErrorNoContext> getErrors() {
    return m_errors;
  }

  private ArrayList<ParseErrorNoContext> m_errors = new ArrayList<>();

  public static class Partition {
    private String m_metricId;
    private String m_variantId;
    private String m_timeKeys;

    Partition(String metricId, String variantId, String timeKeys) {
      m_metricId = metricId;
      m_variantId = variantId;
      m_timeKeys = timeKeys;
    }

    public String getPath() {
      // With metric m1 and time keys T, no variant gives "T/metric_id=m1" and variant v1 gives
      // "variant_id=v1/T", which leaves the metric id out.
      if (m_variantId == null) {
        return m_timeKeys + "/metric_id=" + m_metricId;
      }
      return "variant_id=" + m_variantId + "/" + m_timeKeys;
    }

    public String getSpec() {
      return Parser.specGivenPath(getPath());
    }
  }

  public class Table implements io.seltatro.mustache.MetricTable {
    /**
     * Columns are the snake-cased persistent key, session_id, then count for per impression or
     * session and key otherwise, then sum and sumsq for impression and value otherwise; per
     * "session" gives key, session_id, count and value.
     */
    public Table(String per) {
      m_per = per;
      m_sqlPer = Parser.toSnakeCase(m_per);

      m_columns.add(new Column(
        Parser.toSnakeCase(MetricTable.this.m_parser.getPersistentKey().getName()),
        StringType.INSTANCE));
      m_columns.add(new Column("session_id", StringType.INSTANCE));
      if (!m_per.equals("impression") && !m_per.equals("session")) {
        m_columns.add(new Column("key", StringType.INSTANCE));
      } else {
        m_columns.add(new Column("count", IntType.INSTANCE));
      }
      if (m_per.equals("impression")) {
        m_columns.add(new Column("sum", FloatType.INSTANCE));
        m_columns.add(new Column("sumsq", FloatType.INSTANCE));
      } else {
        m_columns.add(new Column("value", FloatType.INSTANCE));
      }
    }

    public void addPartition(String metricId, String variantId, String timeKeys) {
      // Partitions with a variant and without one are kept in separate lists, read through
      // getVariantPartitions and getPartitions.
      if (variantId == null) {
        m_partitions.add(new Partition(metricId, variantId, timeKeys));
      } else {
        m_variantPartitions.add(new Partition(metricId, variantId, timeKeys));
      }
    }

    public int getPerKeyLength() {
      // Measures the snake-cased per name, not the raw per value.
      return m_sqlPer.length();
    }

    @Override
    public Collection<WarehouseColumn> getWarehouseColumns() {
      return m_columns;
    }

    ArrayList<WarehouseColumn> m_columns = new ArrayList<>();
    private final String m_per;
    private final String m_sqlPer;

    class Column implements WarehouseColumn {
      private String m_name;
      private ParserType m_type;

      Column(String name, ParserType type) {
        m_name = name;
        m_type = type;
      }

      @Override
      public String getTableName() {
        return Table.this.getMetricTableName();
      }

      @Override
      public String getColumnName() {
        return m_name;
      }

      @Override
      public String getOrcType() {
        return m_type.getWarehouseType(ParserType.WarehouseDialect.ORC);
      }

      @Override
      public String getRedshiftType() {
        return m_type.getWarehouseType(ParserType.WarehouseDialect.REDSHIFT);
      }

      @Override
      public String getSpectrumType() {
        return m_type.getWarehouseType(ParserType.WarehouseDialect.REDSHIFT_SPECTRUM);
      }

      @Override
      public String getSnowflakeType() {
        return m_type.getWarehouseType(ParserType.WarehouseDialect.SNOWFLAKE);
      }

    }

    public String getVariantTableName() {
      return m_sqlPer + "_variants";
    }

    @Override
    public String getMetricTableName() {
      return m_sqlPer + "_metrics";
    }

    public List<ArrayList<Partition>> getVariantPartitions() {
      return Parser.segmentPartitions(m_variantPartitions);
    }

    public List<ArrayList<Partition>> getPartitions() {
      return Parser.segmentPartitions(m_partitions);
    }

    private ArrayList<Partition> m_variantPartitions = new ArrayList<>();
    private ArrayList<Partition> m_partitions = new ArrayList<>();

  }

  public Collection<Table> getTables() {
    return m_metricPartitions.values();
  }

  /**
   * Keyed by the raw per text; being a HashMap, getTables returns tables in no set order.
   */
  HashMap<String, Table> m_metricPartitions = new HashMap<String, Table>();
  private final Parser m_parser;

  private static final Logger logger = LoggerFactory.getLogger(MetricTable.class);
}
