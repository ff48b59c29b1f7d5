/*
 * Turns parsed sessions into per-metric statistics for one tenant and environment. addMetric reads
 * a metric's aggregation spec and creates one accumulator, chosen by its "per" value: impression,
 * session, or a session field with a @per directive. Each accumulator registers its numerator
 * terms with its own PathRules. newSession hands each record to every accumulator; the rules call
 * back addValue, addEventValue and finishImpression, and then the session is closed on one counter
 * per registered variant plus one counter for all sessions. After the last session, writeData
 * clears the partition's session_stats rows, and then each counter inserts its totals and uploads
 * its ORC file.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import it.unimi.dsi.fastutil.doubles.DoubleBinaryOperator;
import it.unimi.dsi.fastutil.objects.Object2DoubleArrayMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMap;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Data;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.util.Utf8;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricAccumulator {

	static {
		System.setProperty("javax.xml.accessExternalDTD", "");
		System.setProperty("javax.xml.accessExternalSchema", "");
	}

	/**
	 * Needed whenever output is written: writeData, finishPartition and uploadData use the JDBC
	 * connection, connection manager, tenant and environment set here. environmentId must parse as
	 * a UUID, or fromString throws before any field is set.
	 */
	public MetricAccumulator(Parser parser, Schema avroSchema, ConnectionManager conn, UUID tenantId,
	                         String environmentId, Connection jdbcConnection) {
		m_tenantId = tenantId;
		m_environmentId = UUID.fromString(environmentId);
		m_parser = parser;
		m_schema = avroSchema;
		m_conn = conn;
		m_jdbcConn = jdbcConnection;
	}

	/**
	 * Leaves tenant, environment and both connections null, so only metric registration and
	 * session accumulation can run; writing output needs the other constructor.
	 */
	public MetricAccumulator(Parser parser, Schema avroSchema) {
		m_parser = parser;
		m_schema = avroSchema;
		m_tenantId = null;
		m_environmentId = null;
		m_conn = null;
		m_jdbcConn = null;
	}

	/**
	 * One is built for each variant counter of a session-field metric that holds rows at partition
	 * end, and it is passed to every listener added through onVariantRollup. Being an inner class,
	 * it is created through the enclosing MetricAccumulator.
	 */
	@Data
	public class VariantPartition {
		public final String fieldName;
		public final UUID metricId;
		public final UUID variantId;
		public final AggOp op;
	}

	/**
	 * Listeners fire from SessionFieldCounter.finishPartition, after the variant's rows are sorted
	 * by key and before the file is uploaded.
	 */
	public void onVariantRollup(Consumer<VariantPartition> vp) {
		m_onRollup.add(vp);
	}

	ArrayList<Consumer<VariantPartition>> m_onRollup = new ArrayList<>();

	/**
	 * Returns the "per" node when an accumulator was created, otherwise null. A missing
	 * definition, aggregation or per throws for a published metric and returns null for an
	 * unpublished one. For example, a def without "aggregation" and isPublished false gives null,
	 * and no accumulator is added.
	 */
	public JsonNode addMetric(UUID metricId, String metricName, JsonNode def, boolean isPublished)
			throws ParseError {
		JsonNode aggregation = null;
		JsonNode perNode = null;
		try {
			if (def == null) {
				if (!isPublished) {
					return null;
				}
				throw new ParseErrorNoContext("no definition defined for metric");
			}
			aggregation = def.get("aggregation");
			if (aggregation == null) {
				if (!isPublished) {
					return null;
				}
				throw new ParseErrorNoContext("no aggregation defined for published metric");
			}
	
			perNode = aggregation.get("per");
			if (perNode == null) {
				if (!isPublished) {
					return null;
				}
				throw new ParseErrorNoContext("no per defined for metric aggregation for published metric");
			}
			// The whole aggregation node is passed on, and addAggMetric reads "aggOp", "per" and
			// "numerator" from it.
			addAggMetric(metricId, metricName, aggregation);
			return perNode;
		} catch (ParseErrorNoContext e) {
			// Errors from addAggMetric land here as well, so an unpublished metric with an unknown
			// operator or field is only warned about on stderr and skipped.
			ParseError e1 = e.addContext("Defining Metric " + metricName);
			if (isPublished) {
				throw e1;
			} else {
				System.err.println("WARNING: " + e1.getMessage());
				return null;
			}
		}
	}
	
	/**
	 * Treats the metric as unpublished, so spec errors never throw from this overload.
	 */
	public JsonNode addMetric(UUID metricId, String metricName, JsonNode def) throws ParseError {
		return addMetric(metricId, metricName, def, false);
	}

	/**
	 * Only state "published" makes errors throw. The metric object must carry "state", "name" and
	 * "id", since their values are read without a null check. "definition" holds JSON text that is
	 * parsed a second time into the spec.
	 */
	public JsonNode addMetric(JsonNode metric) throws ParseErrorNoContext {
		boolean shouldThrow = metric.get("state").asText().equals("published");
		String metricName = metric.get("name").asText();
		String metricId = metric.get("id").asText();
		JsonNode rawDef = metric.get("definition");
		if (rawDef == null) {
			if (!shouldThrow) {
				return null;
			}
			throw new ParseErrorNoContext(makeMessage(metricId, metricName, null) + "no definition defined for metric");
		}
		JsonNode def = null;
		try {
			def = Parser.m_mapper.readTree(rawDef.asText());
			if (def == null) {
				if (shouldThrow) {
					throw new ParseErrorNoContext(
							makeMessage(metricId, metricName, null) + ": no definition defined for metric");
				} else {
					return null;
				}
			}
		} catch (JsonProcessingException ex) {
			if (!shouldThrow) {
				return null;
			}
			throw new ParseErrorNoContext(
					makeMessage(metricId, metricName, null) + ": no definition defined for audience '", ex);
		}

		try {
			// The id text must be a UUID, or fromString throws an IllegalArgumentException, which
			// is not caught here.
			return addMetric(UUID.fromString(metricId), metricName, def, shouldThrow);
		} catch (ParseErrorNoContext ex) {
			// Rewraps the contextual error with the id and name prefix. Unpublished metrics only
			// log the warning and return null.
			String message = makeMessage(metricId, metricName, ex);
			if (shouldThrow) {
				throw new ParseErrorNoContext(message, ex);
			}
			System.err.println("WARNING: " + message);
			return null;
		}

	}

	/**
	 * For example, name "Clicks", id "42" and a cause message "bad" give "Error while parsing
	 * metric 'Clicks', 42: bad". The cause's message is used only when the exception's own message
	 * is null.
	 */
	private String makeMessage(String id, String name, Exception ex) {
		String message = "Error while parsing metric '" + name + "', " + id;
		if (ex != null && ex.getMessage() != null) {
			message = message + ": " + ex.getMessage();
		} else if (ex != null && ex.getCause() != null && ex.getCause().getMessage() != null) {
			message = message + ": " + ex.getCause().getMessage();
		}
		return message;
	}

	/**
	 * Registers the variant on every accumulator of that metric. getCounter creates a counter only
	 * for registered variants, so a session seen before registration is not counted for that
	 * variant.
	 */
	public void addVariant(UUID metricId, UUID variant) {
		for (Accumulator acc : m_accumulators) {
			if (acc.m_metricId.equals(metricId)) {
				acc.addVariant(variant);
			}
		}
	}

	/**
	 * The operator text must match an AggOp constant exactly, such as "sum". The per value is
	 * resolved in this order: "impression", "session", a session output, then a session argument.
	 * The resulting accumulator is appended only after all its numerator terms register without
	 * error.
	 */
	private void addAggMetric(UUID metricId, String metricName, JsonNode perDefinition) throws ParseErrorNoContext {
		AggOp aggOp;
		try {
			aggOp = AggOp.valueOf(perDefinition.get("aggOp").asText());
		} catch (IllegalArgumentException e) {
			throw new ParseErrorNoContext("Unknown aggregation operator '" + perDefinition.get("aggOp").asText() + "'");
		}
		Accumulator acc;
		if (!perDefinition.has("per")) {
			throw new ParseErrorNoContext("Invalid metric spec, missing 'per' in aggregation: " + metricId);
		}
		// An output is looked up first, so an output and an argument with the same name resolve to
		// the output.
		String perType = perDefinition.get("per").asText();
		if (perType.equals("impression")) {
			acc = new ImpressionAccumulator(metricId, metricName, aggOp);
		} else if (perType.equals("session")) {
			acc = new SessionAccumulator(metricId, metricName, aggOp);
		} else {
			ParserContext.Output out = m_parser.m_sessionContext.getOutput(perType);
			if (out != null) {
				if (!out.isPer()) {
					throw new ParseErrorNoContext(
							"Invalid metric spec, " + metricName + ": " + out.getName() + " is does not have a @per directive");
				}
				acc = new SessionFieldAccumulator(metricId, metricName, out, aggOp);
			} else {
				// "device" is an alias for the parser's persistent key, which then must exist as
				// an argument with @per.
				if (perType.equals("device")) {
					perType = m_parser.getPersistentKey().getName();
				}
				ParserContext.Argument arg = m_parser.m_sessionContext.getArgument(perType);
				if (arg == null) {
					throw new ParseErrorNoContext("Invalid metric spec, " + metricName + ": Unknown field " + perType);
				}
				if (!arg.isPer()) {
					throw new ParseErrorNoContext(
							"Invalid metric spec, " + metricName + ": " + arg.getName() + " is does not have a @per directive");
				}
				acc = new SessionFieldAccumulator(metricId, metricName, arg, aggOp);
			}
		}
		// Each term is handed to this accumulator's own PathRules with the accumulator as
		// consumer; a term the rules reject stops the metric before it is added.
		for (JsonNode term : perDefinition.get("numerator")) {
			acc.addTerm(term);
		}
		m_accumulators.add(acc);
	}

	/**
	 * Sessions without a persistent id are logged and skipped entirely, so no accumulator sees
	 * them and no counter totals include them.
	 */
	public void newSession(IndexedRecord session) throws IOException {
		List<UUID> variants = m_parser.m_sessionContext.getVariants(session);
		Utf8 sessionId = m_parser.m_sessionContext.getSessionId(session);
		Utf8 persistentId = m_parser.m_sessionContext.getPersistentId(session);
		if (persistentId == null) {
			logger.error("Session without persistent key is dropped");
			return;
		}
		for (Accumulator acc : m_accumulators) {
			acc.newSession(sessionId, persistentId, variants, session);
		}
	}

	/**
	 * The delete runs before any counter inserts, so rows from an earlier run of the same
	 * partition are replaced rather than doubled. Reversing the order would delete the rows just
	 * written.
	 */
	public void writeData(String partition) throws IOException, SQLException {
		try (PreparedStatement stmt = m_jdbcConn
				.prepareStatement("delete from session_stats where tenant_id = ? and environment_id = ? and partition_key = ?")) {
			stmt.setObject(1, m_tenantId);
			stmt.setObject(2, m_environmentId);
			stmt.setString(3, partition);
			stmt.execute();
		}

		// Each accumulator uploads its variant counters first and its all-sessions counter last.
		for (Accumulator acc : m_accumulators) {
			acc.writeData(partition);
		}
	}

	/**
	 * The constant names are matched literally against the spec's "aggOp" text, so they stay lower
	 * case.
	 */
	public static enum AggOp {
		count, sum, min, max
	}

	/**
	 * Receives term values from PathRules and fans each value out to the counters of the session's
	 * variants and to m_allCounter. Each subclass supplies a Counter type that defines how values
	 * become rows and totals.
	 */
	private abstract class Accumulator implements PathRules.TermAccumulator {

		Accumulator(UUID metricId, String metricName) {
			m_metricId = metricId;
			m_metricName = metricName;
		}

		/**
		 * For impression metrics the flag is true, so the rules accept only terms that can be tied
		 * to an impression.
		 */
		void addTerm(JsonNode term) throws ParseErrorNoContext {
			// Impression metrics only accept feature-scoped terms.
			m_rules.registerTermConsumer(term, m_metricId, this instanceof ImpressionAccumulator, this);
		}

		/**
		 * A null variant makes the counter that covers every session; such counters are the only
		 * ones that write rows in the session and impression tables.
		 */
		protected abstract Counter makeCounter(UUID variant);

		/**
		 * Holds one ORC row batch and, once the first batch fills, a writer to a temporary file.
		 * Columns 0 and 1 are always the persistent id and the session id; subclasses add their
		 * own columns after them.
		 */
		abstract class Counter {

			Counter(UUID metricId, UUID variantId, TypeDescription schema, String fieldName) {
				m_metricId = metricId;
				m_variantId = variantId;
				m_orcSchema = schema;
				m_batch = m_orcSchema.createRowBatch();
				m_persistentIdVector = (BytesColumnVector) (m_batch.cols[0]);
				m_sessionVector = (BytesColumnVector) (m_batch.cols[1]);
				m_fieldName = fieldName;
			}

			/**
			 * Called lazily, so a counter that never fills a batch creates its file only at upload
			 * time. The random UUID keeps temporary files from different counters apart.
			 */
			void createWriter() throws IOException {
				m_tempFile = Path.of("/tmp", UUID.randomUUID().toString() + "-session.orc");
				m_writer = OrcFile.createWriter(new org.apache.hadoop.fs.Path(m_tempFile.toString()),
						OrcFile.writerOptions(new Configuration()).setSchema(m_orcSchema).useUTCTimestamp(true));
			}

			abstract void addValue(long count, double v);

			abstract void addEventValue(Utf8 impressionId, double v);

			private String m_fieldName;
			protected UUID m_metricId;
			protected UUID m_variantId;
			protected TypeDescription m_orcSchema;
			protected BytesColumnVector m_sessionVector;
			protected BytesColumnVector m_persistentIdVector;
			protected Path m_tempFile;
			protected VectorizedRowBatch m_batch;
			protected Writer m_writer;

			/**
			 * Subclasses fill their own columns at index m_batch.size before calling this, so
			 * every column of a row shares the index taken here.
			 */
			void writeRow(Utf8 sessionId, Utf8 persistentId, IndexedRecord session) throws IOException {
				int row = m_batch.size++;
				m_sessionVector.setVal(row, sessionId.getBytes(), 0, sessionId.getByteLength());
				m_persistentIdVector.setVal(row, persistentId.getBytes(), 0, persistentId.getByteLength());
				// Flushing as soon as the batch is full leaves at least one free row after every
				// call, which finishPartition relies on when it appends its summary row.
				if (m_batch.size == m_batch.getMaxSize()) {
					batchOutOfRoom();
				}
			}

			protected void batchOutOfRoom() throws IOException {
				if (m_writer == null) {
					createWriter();
				}
				m_writer.addRowBatch(m_batch);
				m_batch.reset();
			}

			protected void finishImpression(long impressionCount) {
				// noop
			}

			void finishPartition(String partition) throws SQLException {
				// noop
			}

			/**
			 * finishPartition runs first, so the stats row is inserted even when there are no ORC
			 * rows to upload. A counter with no rows and no writer returns before a file is
			 * created.
			 */
			void uploadData(String partition) throws IOException, SQLException {
				finishPartition(partition);

				if (m_writer == null && m_batch.size == 0) {
					return;
				}

				if (m_writer == null) {
					createWriter();
				} 
				if (m_batch.size > 0) {
					m_writer.addRowBatch(m_batch);
				}
				m_writer.close();
				String uploadPath;
				// For example, field "session", partition "p1" and no variant give
				// "tables/session_metrics/p1/metric_id=<id>". A variant counter puts the partition
				// last, after variant_id and metric_id.
				if (m_variantId == null) {
					uploadPath = "tables/" + m_fieldName + "_metrics/" + partition + "/" + "metric_id=" +
					        m_metricId.toString();
				} else {
					uploadPath = "tables/" + m_fieldName + "_variants/" + "variant_id=" + m_variantId.toString() +
					        "/metric_id=" + m_metricId.toString() + "/" + partition;
				}
				// The same path is used as the prefix passed to deleteObjectsWithPrefix and as the
				// folder of the uploaded file.
				m_conn.deleteObjectsWithPrefix(uploadPath);
				m_conn.upload(m_tempFile, uploadPath + "/" + m_tempFile.getFileName().toString(), true);
			}

		}

		/**
		 * m_allCounter is created here on first use because the callbacks from m_rules write to it
		 * without a null check.
		 */
		private void newSession(Utf8 sessionId, Utf8 persistentId, List<UUID> variants, IndexedRecord session)
				throws IOException {
			if (m_allCounter == null) {
				m_allCounter = makeCounter(null);
			}
			// Set before the rules run, because addValue, addEventValue and finishImpression read
			// it to find this session's variants.
			m_currentVariants = variants;
			// Session-level consumers run once per session, and their result is closed off as one
			// impression; feature consumers close one per impression record.
			m_rules.newSession(session);

			// writeRow closes the session on each counter and resets its per-session value, so it
			// must follow m_rules.newSession. Unregistered variants give a null counter and are
			// skipped.
			for (UUID variant : variants) {
				Counter counter = getCounter(variant);
				if (counter != null) {
					counter.writeRow(sessionId, persistentId, session);
				}
			}
			m_allCounter.writeRow(sessionId, persistentId, session);
		}

		private void addVariant(UUID variant) {
			m_applicableVariants.add(variant);
		}

		/**
		 * Creates counters lazily and keeps them by variant id, so a registered variant that never
		 * appears in any session gets no counter and no stats row.
		 */
		protected Counter getCounter(UUID variantId) {
			Counter counter = m_counters.get(variantId);
			if (counter == null && m_applicableVariants.contains(variantId)) {
				counter = makeCounter(variantId);
				m_counters.put(variantId, counter);
			}
			return counter;
		}

		/**
		 * The value goes to each registered variant of the current session and also to the
		 * all-sessions counter, so one value can count in several counters.
		 */
		@Override
		public void addValue(ParserContext context, long ts, long count, double v) {
			for (UUID variant : m_currentVariants) {
				Counter counter = getCounter(variant);
				if (counter != null) {
					counter.addValue(count, v);
				}
			}
			m_allCounter.addValue(count, v);
		}

		/**
		 * Carries an impression id, so impression counters can keep the value with that impression
		 * while other counters fold it into the session value.
		 */
		@Override
		public void addEventValue(long ts, Utf8 impressionId, double v) {
			for (UUID variant : m_currentVariants) {
				Counter counter = getCounter(variant);
				if (counter != null) {
					counter.addEventValue(impressionId, v);
				}
			}
			m_allCounter.addEventValue(impressionId, v);
		}

		/**
		 * Creating m_allCounter here ensures a stats row is inserted for the metric even when the
		 * partition had no sessions.
		 */
		private void writeData(String partition) throws IOException, SQLException {
			if (m_allCounter == null) {
				m_allCounter = makeCounter(null);
			}

			for (Counter counter : m_counters.values()) {
				counter.uploadData(partition);
			}
			m_allCounter.uploadData(partition);
		}

		/**
		 * Only the number of impressions is passed on; the timing data is not used.
		 */
		@Override
		public void finishImpression(List<PathRules.ImpressionTime> impressions) {
			finishImpression(impressions.size());
		}

		/**
		 * Only ImpressionAccumulator overrides this; session-level accumulators ignore impression
		 * boundaries.
		 */
		protected void finishImpression(long impressionCount) {
			// noop
		}

		/**
		 * Built from the outer parser and schema when the accumulator is created, so each metric
		 * keeps its own rules and term consumers.
		 */
		private final PathRules m_rules = new PathRules(m_parser, m_schema);

		protected List<UUID> m_currentVariants;

		/**
		 * Filled by addVariant, and checked by getCounter before a variant counter is made.
		 */
		private final HashSet<UUID> m_applicableVariants = new HashSet<>();

		private final HashMap<UUID, Counter> m_counters = new HashMap<>();

		protected Counter m_allCounter;
		protected final UUID m_metricId;
		private final String m_metricName;

	}

	/**
	 * The snake-case name of the first session key, used as the name of column 0 in every counter
	 * schema.
	 */
	String persistentIdName() {
		return Parser.toSnakeCase(m_parser.getSessionKeys().get(0).getName());
	}

	/**
	 * Reduces each session to one value per counter and keeps the count, sum and sum of squares of
	 * those values for the stats row.
	 */
	private class SessionAccumulator extends Accumulator {

		private AggOp m_aggOp;

		public SessionAccumulator(UUID metricId, String metricName, AggOp aggOp) {
			super(metricId, metricName);
			m_aggOp = aggOp;
		}

		private class SessionCounter extends Counter {
			SessionCounter(UUID metricId, UUID variant) {
				super(metricId, variant,
						TypeDescription.fromString("struct<" + persistentIdName() + ":string,session_id:string,count:int,value:double>"),
						"session");
				m_countVector = (LongColumnVector) m_batch.cols[2];
				m_valueVector = (DoubleColumnVector) m_batch.cols[3];
				// Runs after the field initializers, so the min and max sentinels set here are not
				// overwritten by m_value's 0.0.
				resetValue();
			}

			/**
			 * For count and sum the value is weighted by count; for example v 2.0 with count 3
			 * adds 6.0. Min and max ignore count.
			 */
			void addValue(long count, double v) {
				switch (m_aggOp) {
					case count:
					case sum:
						m_value += v * count;
						break;
					case max:
						m_value = Double.max(v, m_value);
						break;
					case min:
						m_value = Double.min(v, m_value);
						break;
				}
			}

			void addEventValue(Utf8 impressionId, double v) {
				switch (m_aggOp) {
					case count:
					case sum:
						m_value += v;
						break;
					case max:
						m_value = Double.max(v, m_value);
						break;
					case min:
						m_value = Double.min(v, m_value);
						break;
				}
			}

			/**
			 * Every session counts toward the totals for count and sum, even at zero. For min and
			 * max, a session still at its sentinel had no value and is skipped.
			 */
			@Override
			void writeRow(Utf8 sessionId, Utf8 persistentId, IndexedRecord session) throws IOException {
				switch (m_aggOp) {
					case count:
					case sum:
						m_countTotal++;
						m_valueTotal += m_value;
						m_valueSqTotal += m_value * m_value;
						// A zero session is only tallied, not written as a row; its value is
						// already 0.0, so returning before resetValue leaves the counter ready for
						// the next session.
						if (m_value == 0.0) {
							m_nZeroRows++;
							return;
						}
						break;
					case max:
						if (m_value == -Double.MAX_VALUE) {
							return;
						}
						m_countTotal++;
						m_valueTotal += m_value;
						m_valueSqTotal += m_value * m_value;
						break;
					case min:
						if (m_value == Double.MAX_VALUE) {
							return;
						}
						m_countTotal++;
						m_valueTotal += m_value;
						m_valueSqTotal += m_value * m_value;
						break;
				}

				// Only the all-sessions counter writes rows; variant counters keep totals alone
				// and upload no file.
				if (m_variantId == null) {
					m_countVector.vector[m_batch.size] = 1;
					m_valueVector.vector[m_batch.size] = m_value;
					super.writeRow(sessionId, persistentId, session);
				}
				resetValue();
			}

			private void resetValue() {
				switch (m_aggOp) {
					case count:
					case sum:
						m_value = 0.0;
						break;
					case max:
						m_value = -Double.MAX_VALUE;
						break;
					case min:
						m_value = Double.MAX_VALUE;
						break;
				}
			}

			@Override
			void finishPartition(String partition) throws SQLException {
				// One summary row stands for all zero sessions, with empty ids, count m_nZeroRows
				// and value 0.0. For example, 40 zero sessions become one row with count 40.
				if (m_nZeroRows != 0 && m_variantId == null) {
					int row = m_batch.size++;
					m_sessionVector.setRef(row, blank, 0, 0);
					m_persistentIdVector.setRef(row, blank, 0, 0);
					m_countVector.vector[row] = m_nZeroRows;
					m_valueVector.vector[row] = 0.0;
				}
				
				// Totals cover every counted session, including the zero ones that were not
				// written as rows.
				try (PreparedStatement stmt = m_jdbcConn
						.prepareStatement("insert into session_stats (tenant_id, environment_id, metric_id, variant_id, partition_key, count, sum, sumsq) values (?,?,?,?,?,?,?,?)")) {
					stmt.setObject(1, m_tenantId);
					stmt.setObject(2, m_environmentId);
					stmt.setObject(3, m_metricId);
					stmt.setObject(4, m_variantId == null ? NULL_VARIANT : m_variantId);
					stmt.setString(5, partition);
					stmt.setInt(6, m_countTotal);
					stmt.setDouble(7, m_valueTotal);
					stmt.setDouble(8, m_valueSqTotal);
					stmt.execute();
				}
			}

			int m_nZeroRows = 0;
			protected LongColumnVector m_countVector;
			protected DoubleColumnVector m_valueVector;
			double m_value = 0.0;
			int m_countTotal = 0;
			double m_valueTotal = 0.0;
			double m_valueSqTotal = 0.0;
		}

		@Override
		protected Counter makeCounter(UUID variant) {
			return new SessionCounter(m_metricId, variant);
		}
	}

	private class SessionFieldAccumulator extends Accumulator {

		SessionFieldAccumulator(UUID metricId, String metricName, ParserContext.Field field, AggOp aggOp) {
			super(metricId, metricName);
			m_field = field;
			m_fieldName = Parser.toSnakeCase(m_field.getName());
			m_type = TypeDescription
					.fromString("struct<" + persistentIdName() + ":string,session_id:string,key:string,value:double>");
			m_aggOp = aggOp;
		}

		private String m_fieldName;
		private AggOp m_aggOp;
		private ParserContext.Field m_field;
		private TypeDescription m_type;

		/**
		 * Unlike the other counters, variant counters here also keep rows, which finishPartition
		 * sorts by key before upload.
		 */
		private class SessionFieldCounter extends Counter {

			SessionFieldCounter(UUID metricId, UUID variant, TypeDescription type, String tableName) {
				super(metricId, variant, type, tableName);
				// Runs after the field initializers, so m_cur keeps the min or max sentinel.
				resetValue();
			}

			protected DoubleColumnVector m_valueVector = (DoubleColumnVector) m_batch.cols[3];

			/**
			 * Count and sum weight v by count, as SessionCounter does; min and max ignore count.
			 */
			void addValue(long count, double v) {
				switch (m_aggOp) {
					case count:
					case sum:
						m_cur += v * count;
						break;
					case max:
						m_cur = Double.max(v, m_cur);
						break;
					case min:
						m_cur = Double.min(v, m_cur);
						break;
				}
			}

			void addEventValue(Utf8 impressionId, double v) {
				switch (m_aggOp) {
					case count:
					case sum:
						m_cur += v;
						break;
					case max:
						m_cur = Double.max(v, m_cur);
						break;
					case min:
						m_cur = Double.min(v, m_cur);
						break;
				}
			}

			// variant rows stay in memory so they can be sorted, so the batch doubles in size instead of being flushed
			protected void batchOutOfRoom() throws IOException {
				if (m_variantId == null) {
					super.batchOutOfRoom();
					return;
				}
				// A full batch of n rows grows to 2n and keeps its data, so a variant counter
				// never creates its file before the end of the partition.
				int newSize = m_batch.size * 2;
				for (ColumnVector column : m_batch.cols) {
					column.ensureSize(newSize, true);
				}
				m_batch.updateSelected(newSize);
			}

			/**
			 * The field value is read from the session record at the field's Avro index and cast
			 * to Utf8. A nullable field whose value is null drops the session and clears the
			 * pending value.
			 */
			void writeRow(Utf8 sessionId, Utf8 persistentId, IndexedRecord session) throws IOException {
				Utf8 fieldVal = (Utf8) session.get(m_field.getAvroIndex());
				if (m_field.m_type.isNullable()) {
					if (fieldVal == null) {
						resetValue();
						return;
					}
				}
				// Unlike SessionCounter, a zero sum still becomes a row. Min and max sessions
				// still at the sentinel write nothing.
				switch (m_aggOp) {
					case count:
					case sum:
						m_countTotal++;
						m_sumTotal += m_cur;
						m_valueVector.vector[m_batch.size] = m_cur;
						break;
					case max:
						if (m_cur == -Double.MAX_VALUE) {
							return;
						}
						m_countTotal++;
						m_sumTotal += m_cur;
						m_valueVector.vector[m_batch.size] = m_cur;
						break;
					case min:
						if (m_cur == Double.MAX_VALUE) {
							return;
						}
						m_countTotal++;
						m_sumTotal += m_cur;
						m_valueVector.vector[m_batch.size] = m_cur;
						break;
				}
				// The value is already stored in the value column, so it is reset here before the
				// key and ids complete the row.
				resetValue();
				m_fieldVector.setVal(m_batch.size, fieldVal.getBytes(), 0, fieldVal.getByteLength());
				super.writeRow(sessionId, persistentId, session);
			}

			private void resetValue() {
				switch (m_aggOp) {
					case count:
					case sum:
						m_cur = 0.0;
						break;
					case max:
						m_cur = -Double.MAX_VALUE;
						break;
					case min:
						m_cur = Double.MAX_VALUE;
						break;
				}
			}

			/**
			 * Sorting happens only for variant counters, whose rows stay in memory; the
			 * all-sessions counter has flushed earlier batches and keeps its order. Listeners are
			 * told only when rows exist.
			 */
			void finishPartition(String partition) throws SQLException {
				if (m_variantId != null) {
					sortData(0, m_batch.size);
					if (m_batch.size > 0) {
						for (Consumer<VariantPartition> c : m_onRollup) {
							VariantPartition vp = new VariantPartition(m_fieldName, m_metricId, m_variantId, m_aggOp);
							c.accept(vp);
						}
					}
				}
				
				// This insert has no sumsq column, so only count and sum are stored for
				// session-field metrics.
				try (PreparedStatement stmt = m_jdbcConn
						.prepareStatement("insert into session_stats (tenant_id, environment_id, metric_id, variant_id, partition_key, count, sum) values (?,?,?,?,?,?,?)")) {
					stmt.setObject(1, m_tenantId);
					stmt.setObject(2, m_environmentId);
					stmt.setObject(3, m_metricId);
					stmt.setObject(4, m_variantId == null ? NULL_VARIANT : m_variantId);
					stmt.setString(5, partition);
					stmt.setInt(6, m_countTotal);
					stmt.setDouble(7, m_sumTotal);
					stmt.execute();
				}
			}

			/**
			 * Quicksort by key with the last row as pivot. All four columns are swapped in step,
			 * so each row's ids, key and value stay together.
			 */
			private void sortData(int lo, int hi) {
				// The smaller side is sorted by a nested call and the larger one by the next turn of
				// the loop, so the depth stays logarithmic even when many rows share a key.
				while (lo < hi - 1) {
					int pivotptr = hi - 1;
					int partitionptr = lo - 1;
					for (int ptr = lo; ptr < hi; ptr++) {
						// Rows whose key sorts strictly before the pivot's key move to the left
						// part; equal keys stay to the right of the pivot slot.
						if (compare(m_fieldVector, ptr, pivotptr) < 0) {
							partitionptr++;
							swap(m_persistentIdVector, ptr, partitionptr);
							swap(m_sessionVector, ptr, partitionptr);
							swap(m_fieldVector, ptr, partitionptr);
							swap(m_valueVector, ptr, partitionptr);
						}
					}
					// The pivot row moves to just after the smaller keys, its final place, and the
					// two sides around it are then sorted separately.
					partitionptr++;
					swap(m_persistentIdVector, partitionptr, pivotptr);
					swap(m_sessionVector, partitionptr, pivotptr);
					swap(m_fieldVector, partitionptr, pivotptr);
					swap(m_valueVector, partitionptr, pivotptr);
					if (partitionptr - lo < hi - partitionptr) {
						sortData(lo, partitionptr);
						lo = partitionptr + 1;
					} else {
						sortData(partitionptr + 1, hi);
						hi = partitionptr;
					}
				}

			}

			private void swap(DoubleColumnVector v, int a, int b) {
				double d = v.vector[a];
				v.vector[a] = v.vector[b];
				v.vector[b] = d;
			}

			/**
			 * Swaps the buffer reference, offset and length without copying bytes, which is enough
			 * because ORC string cells are read through these three arrays.
			 */
			private void swap(BytesColumnVector v, int a, int b) {
				byte[] d = v.vector[a];
				int start = v.start[a];
				int len = v.length[a];

				v.vector[a] = v.vector[b];
				v.start[a] = v.start[b];
				v.length[a] = v.length[b];

				v.vector[b] = d;
				v.start[b] = start;
				v.length[b] = len;

			}

			/**
			 * Bytes are compared as unsigned, so 0x80 and above sort after ASCII.
			 */
			private int compare(BytesColumnVector v, int left, int right) {
				byte[] leftBytes = v.vector[left];
				byte[] rightBytes = v.vector[right];

				// rules are:
				// 1) Compare by value
				// 2) If values are equal but of different length, smaller is 1st
				int i = v.start[left];
				int j = v.start[right];
				int leftEnd = i + v.length[left];
				int rightEnd = j + v.length[right];
				while (i < leftEnd && j < rightEnd) {
					int a = (leftBytes[i] & 0xff);
					int b = (rightBytes[j] & 0xff);
					if (a != b) {
						return a - b;
					}
					i++;
					j++;
				}
				// Reached when one key is a prefix of the other; for example "ab" and "abc" give 2
				// - 3 = -1, so "ab" sorts first.
				return v.length[left] - v.length[right];
			}

			double m_cur = 0.0;
			double m_sumTotal;
			int m_countTotal;
			private BytesColumnVector m_fieldVector = (BytesColumnVector) m_batch.cols[2];
		}

		@Override
		protected Counter makeCounter(UUID variant) {
			return new SessionFieldCounter(m_metricId, variant, m_type, m_fieldName);
		}
	}

	/**
	 * Computes a value per impression, then stores the per-session count, sum and sum of squares
	 * of those values, with partition totals for the stats row.
	 */
	private class ImpressionAccumulator extends Accumulator {

		private AggOp m_aggOp;

		ImpressionAccumulator(UUID metricId, String metricName, AggOp aggOp) {
			super(metricId, metricName);
			m_aggOp = aggOp;
		}

		/**
		 * Within a session, m_cur collects values for the current impression that have no
		 * impression id, and m_eventValues holds per-impression-id values.
		 */
		private class ImpressionCounter extends Counter {

			ImpressionCounter(UUID metricId, UUID variantId) {
				super(metricId, variantId,
						TypeDescription.fromString(
						"struct<" + persistentIdName() + ":string,session_id:string,count:int,sum:double,sumsq:double>"),
						"impression");

				m_countVector = (LongColumnVector) m_batch.cols[2];
				m_sumVector = (DoubleColumnVector) m_batch.cols[3];
				m_sumSqVector = (DoubleColumnVector) m_batch.cols[4];
				resetSession();
				// Combines two values for the same impression id: max or min for those operators,
				// addition for count and sum.
				switch (m_aggOp) {
					case max:
						m_remappingFn = (x, y) -> Double.max(x, y);
						break;
					case min:
						m_remappingFn = (x, y) -> Double.min(x, y);
						break;
					default:
						m_remappingFn = (x, y) -> x + y;
						break;
				}
			}

			/**
			 * Clears the session totals and the pending impression, and runs after each session in
			 * writeRow.
			 */
			private final void resetSession() {
				m_sum = 0.0;
				m_sumSq = 0.0;
				m_count = 0;
				resetImpression();
			}

			private final void resetImpression() {
				switch (m_aggOp) {
					case count:
					case sum:
						m_cur = 0.0;
					break;
					case max:
						m_cur = -Double.MAX_VALUE;
					break;
					case min:
						m_cur = Double.MAX_VALUE;
					break;
				}
				m_eventValues.clear();
			}

			/**
			 * The count argument is ignored, so each call adds v once for count and sum.
			 */
			void addValue(long count, double v) {
				switch (m_aggOp) {
					case count:
					case sum:
						m_cur += v;
						break;
					case max:
						m_cur = Double.max(v, m_cur);
						break;
					case min:
						m_cur = Double.min(v, m_cur);
						break;
				}
			}

			private final DoubleBinaryOperator m_remappingFn;

			/**
			 * Repeated values for the same impression id are merged with m_remappingFn, so each id
			 * keeps one value.
			 */
			void addEventValue(Utf8 impressionId, double v) {
				m_eventValues.mergeDouble(impressionId, v, m_remappingFn);
			}

			/**
			 * Closes a group of impressions. Each impression with events gets its event value
			 * combined with m_cur, and the rest get m_cur as handled below. For example, with sum,
			 * m_cur 1.0 and events {a: 3.0}, impression a contributes 4.0.
			 */
			@Override
			protected void finishImpression(long impressionCount) {
				switch (m_aggOp) {
					case max:
						// For min and max, a group that saw no value at all adds nothing and is
						// not counted.
						if (m_cur == -Double.MAX_VALUE && m_eventValues.isEmpty()) {
							return;
						}
						break;
					case min:
						if (m_cur == Double.MAX_VALUE && m_eventValues.isEmpty()) {
							return;
						}
						break;
					default:
						break;
				}
				// Added before the loop below decrements impressionCount, so m_count holds the
				// full number of impressions.
				m_count += impressionCount;

				for (Iterator<Object2DoubleMap.Entry<Utf8>> iterator = m_eventValues.object2DoubleEntrySet().iterator(); iterator
						.hasNext();) {
					Object2DoubleMap.Entry<Utf8> entry = iterator.next();
					impressionCount--;
					double cur = entry.getDoubleValue();
					switch (m_aggOp) {
						case count:
						case sum:
							cur += m_cur;
							break;
						case max:
							cur = Double.max(m_cur, cur);
							break;
						case min:
							cur = Double.min(m_cur, cur);
							break;
					}
					m_sum += cur;
					m_sumSq += cur * cur;
				}

				// For count and sum, the impressions without events each carry m_cur, so it is
				// weighted by the remainder. For example, m_cur 2.0 with 3 impressions and one
				// event of 5.0 gives 7.0 + 2.0 * 2 = 11.0. For min and max, m_cur is added once
				// however many impressions remain, unless it is still the sentinel.
				if (impressionCount > 0) {
					switch (m_aggOp) {
						case count:
						case sum:
							m_sum += m_cur * impressionCount;
							m_sumSq += m_cur * m_cur * impressionCount;
							break;
						case max:
						case min:
							if (m_cur == (m_aggOp == AggOp.max ? -Double.MAX_VALUE : Double.MAX_VALUE)) {
								break;
							}
							m_sum += m_cur;
							m_sumSq += m_cur * m_cur;
							break;
					}
				}								

				resetImpression();
			}

			/**
			 * For min and max, a session whose impression groups were all empty is dropped without
			 * touching the partition totals.
			 */
			void writeRow(Utf8 sessionId, Utf8 persistentId, IndexedRecord session) throws IOException {
				switch (m_aggOp) {
					case max:
					case min:
						if (m_count == 0) {
							resetSession();
							return;
						}
						break;
					default:
						break;
				}
				m_partitionCount += m_count;
				m_partitionSum += m_sum;
				m_partitionSumSq += m_sumSq;
				// Zero-sum sessions still count in the partition totals but are only tallied, and
				// they are written at partition end as one summary row.
				if (m_sum == 0.0) {
					m_nZeroRows++;
					resetSession();
					return;
				}
				// As in SessionCounter, only the all-sessions counter writes rows.
				if (m_variantId == null) {
					m_countVector.vector[m_batch.size] = m_count;
					m_sumVector.vector[m_batch.size] = m_sum;
					m_sumSqVector.vector[m_batch.size] = m_sumSq;
					super.writeRow(sessionId, persistentId, session);
				}
				resetSession();
			}

			/**
			 * There is always room for the summary row, because writeRow flushes a full batch. The
			 * count is bound as a long because it sums impressions, not sessions.
			 */
			void finishPartition(String partition) throws SQLException {
				if (m_nZeroRows != 0 && m_variantId == null) {
					int row = m_batch.size++;
					m_sessionVector.setRef(row, blank, 0, 0);
					m_persistentIdVector.setRef(row, blank, 0, 0);
					m_countVector.vector[row] = m_nZeroRows;
					m_sumVector.vector[row] = 0.0;
					m_sumSqVector.vector[row] = 0.0;
				}
				
				try (PreparedStatement stmt = m_jdbcConn
						.prepareStatement("insert into session_stats (tenant_id, environment_id, metric_id, variant_id, partition_key, count, sum, sumsq) values (?,?,?,?,?,?,?,?)")) {
					stmt.setObject(1, m_tenantId);
					stmt.setObject(2, m_environmentId);
					stmt.setObject(3, m_metricId);
					stmt.setObject(4, m_variantId == null ? NULL_VARIANT : m_variantId);
					stmt.setString(5, partition);
					stmt.setLong(6, m_partitionCount);
					stmt.setDouble(7, m_partitionSum);
					stmt.setDouble(8, m_partitionSumSq);
					stmt.execute();
				}
			}

			Object2DoubleArrayMap<Utf8> m_eventValues = new Object2DoubleArrayMap<>();
			int m_nZeroRows;
			protected LongColumnVector m_countVector;
			protected DoubleColumnVector m_sumVector;
			protected DoubleColumnVector m_sumSqVector;
			int m_count = 0;
			double m_cur = 0.0;
			double m_sum = 0.0;
			double m_sumSq = 0.0;
			private long m_partitionCount = 0;
			private double m_partitionSum = 0.0;
			private double m_partitionSumSq = 0.0;
		}

		@Override
		protected Counter makeCounter(UUID variant) {
			return new ImpressionCounter(m_metricId, variant);
		}

		/**
		 * Called through Accumulator.finishImpression(List) when the rules close impressions, and
		 * reaches the same counters as addValue.
		 */
		@Override
		protected void finishImpression(long impressionCount) {
			for (UUID variant : m_currentVariants) {
				Accumulator.Counter counter = getCounter(variant);
				if (counter != null) {
					counter.finishImpression(impressionCount);
				}
			}
			m_allCounter.finishImpression(impressionCount);
		}
	}

	/**
	 * Written as variant_id for counters that have no variant, so the all-sessions stats row has a
	 * non-null variant id.
	 */
	static final UUID NULL_VARIANT = new UUID(0, 0);
	private final UUID m_environmentId;
	/**
	 * Backing array for the summary rows' id cells, which are set with length 0.
	 */
	private final byte[] blank = "".getBytes();
	private Schema m_schema;
	private final Parser m_parser;
	/**
	 * Filled by addAggMetric in registration order, which is also the order in which sessions and
	 * writeData reach the accumulators.
	 */
	private ArrayList<Accumulator> m_accumulators = new ArrayList<>();
	private ConnectionManager m_conn;
	private Connection m_jdbcConn;
	private final UUID m_tenantId;
	private final static Logger logger = LoggerFactory.getLogger(MetricAccumulator.class);

}
