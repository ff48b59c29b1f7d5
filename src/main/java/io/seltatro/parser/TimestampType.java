/*
 * Describes a timestamp column whose values are milliseconds since the epoch. Its Avro schema is a
 * long with the local-timestamp-millis logical type. Its translator copies each such long into an
 * ORC timestamp column vector, split into whole-second milliseconds and a non-negative nanosecond
 * remainder. Union Avro schemas are handed to the nullable variant of this type.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;

import org.apache.avro.Schema;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.TimestampColumnVector;
import org.apache.orc.TypeDescription;

/**
 * The timestamp type.
 * Time is in milliseconds since Jan. 1, 1970
 */
public class TimestampType extends IntType {
    @Override
    public String getName() {
        return "Timestamp";
    }

    @Override
    public String getWarehouseType(ParserType.WarehouseDialect dialect) {
        return "timestamp";
    }

    @Override
    protected JsonNode avroType(ObjectMapper mapper, Set<String> definedNames) {
        // The schema does not depend on the instance, so the work is done in a static method,
        // which ignores definedNames.
        return staticAvroType(mapper, definedNames);
    }

    public static JsonNode staticAvroType(ObjectMapper mapper,
                                          Set<String> definedNames) {
        ObjectNode result = mapper.createObjectNode();
        result.put("type", "long");
        result.put("logicalType", "local-timestamp-millis");
        return result;
    }

    @Override
    public ParserType.AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        if (avroType.isUnion()) {
            // A union schema is translated by the nullable type's translator instead of this one.
            return getNullableType().makeAvroOrcTranslator(avroType);
        } else return new ParserType.AvroOrcTranslator() {
            @Override
            public TypeDescription getType() {
                return TypeDescription.createTimestamp();
            }

            @Override
            public void accept(int row, ColumnVector cv, Object value) {
                Long longValue = (Long) value;
                // local timestamp millis is just milliseconds since 1/1/1970
                long time = (longValue / 1000) * 1000;
                // Java's / and % truncate toward zero, so a negative input leaves a negative
                // remainder; for example -1500 gives time -1000 and nanos -500000000.
                int nanos = (int) (longValue % 1000) * 1000000;
                // we need the normalized value for the timestamp,
                // which has a non-negative nanos value
                if (nanos < 0) {
                    // Borrow one second: -1500 becomes time -2000 plus nanos 500000000, which
                    // still sums to -1500 ms.
                    nanos = 1000000000 + nanos;
                    time = ((time / 1000) - 1) * 1000;
                }
                TimestampColumnVector vector = (TimestampColumnVector) cv;
                vector.time[row] = time;
                vector.nanos[row] = nanos;
            }
        };
    }

    @Override
    public ObjectNode getPathSpec() {
        return null;
    }

    private TimestampType() {

    }

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    final static TimestampType INSTANCE = new TimestampType();
}
