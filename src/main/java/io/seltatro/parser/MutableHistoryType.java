/*
 * Describes a history of values of a base type, where each entry has a start time, an end time and
 * a value that may be null. Only the storage side is built: an Avro schema, an ORC translator that
 * turns Avro records into list-of-struct column vectors, warehouse column types, a Java type
 * reference and a new MutableHistory as the default value. Name and base-type lookups go to the
 * wrapped type. Most code-generation and literal-parsing operations throw NotImplementedException.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.runtime.MutableHistory;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ListColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.StructColumnVector;
import org.apache.orc.TypeDescription;

public class MutableHistoryType extends ParserType {
    /**
     * The type of each entry's value; the name, base-type lookups, warehouse type and type
     * references are all derived from it.
     */
    ParserType m_baseType;
    ParserRuleContext m_ctx;

    @Override
    public boolean needsRubyTranslation() {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public String rubyJsonParser(String var) {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public ObjectNode getPathSpec() {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand)
            throws ParseErrorNoContext {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public ParserType getListType() {
        throw new RuntimeException("Parser Internal Error E009");
    }

    public MutableHistoryType(ParserRuleContext ctx, ParserType base) {
        m_baseType = base;
        m_ctx = ctx;
    }

    @Override
    public <T> T getBaseType(Class<T> type) {
        return m_baseType.getBaseType(type);
    }

    @Override
    public boolean isScalar() {
        return false;
    }

    @Override
    public boolean isNullable() {
        // A history is not nullable itself, so NullableType's constructor accepts it as a base and
        // a nullable history can be formed.
        return false;
    }

    @Override
    public String getTypescriptDefinition() throws ParseError {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext valueContext) throws ParseError {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public Object defaultPojo() {
        // Each call creates a new MutableHistory, so fields that take their default from here
        // never share one instance.
        return new MutableHistory();
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public String pojoParser(String ref) {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    @Override
    public Class<?> pojoClass() {
        throw new NotImplementedException("Mutable histories are only represented in the impression server");
    }

    /**
     * Builds an Avro array whose items are a record named after the base type plus ".history",
     * with start_time, end_time and value fields. definedNames holds the names already defined in
     * the schema being built. Avro allows a named type to be defined only once, so the first use
     * writes the record inline and later uses refer to it by name.
     */
    @Override
    protected JsonNode avroType(ObjectMapper m, Set<String> definedNames) {
        ObjectNode arrayType = m.createObjectNode();
        arrayType.put("type", "array");
        // A list's name, e.g. "[String]", is no valid Avro name: its other characters become "_".
        String itemTypeName = m_baseType.getName().replaceAll("\\W", "_") + ".history";
        // For example, a base named "[String]" gives "_String_.history". A second history of that
        // base finds the name here and emits {"type":"array","items":"_String_.history"}.
        if (definedNames.contains(itemTypeName)) {
            arrayType.put("items", itemTypeName);
            return arrayType;
        }
        // The name is recorded before the fields are built, so nested avroType calls that share
        // definedNames already see it as defined.
        definedNames.add(itemTypeName);
        ObjectNode itemType = m.createObjectNode();
        arrayType.set("items", itemType);
        itemType.put("name", itemTypeName);
        itemType.put("type", "record");
        ArrayNode fields = m.createArrayNode();
        itemType.set("fields", fields);
        ObjectNode startTime = m.createObjectNode();
        startTime.put("name", "start_time");
        startTime.set("type", TimestampType.staticAvroType(m, definedNames));
        fields.add(startTime);
        ObjectNode endTime = m.createObjectNode();
        endTime.put("name", "end_time");
        endTime.set("type", TimestampType.staticAvroType(m, definedNames));
        fields.add(endTime);
        ObjectNode value = m.createObjectNode();
        value.put("name", "value");
        // The value field uses the nullable form of the base type, so an entry may hold null;
        // NullableType writes it as a union with "null".
        value.set("type", m_baseType.getNullableType().avroType(m, definedNames));
        fields.add(value);
        return arrayType;
    }

    @Override
    public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // A union schema means a nullable history, so it is handed to the nullable form of this
        // type to build the translator for that union.
        if (avroType.isUnion()) {
            return getNullableType().makeAvroOrcTranslator(avroType);
        }
        // Otherwise the schema is the array itself. The three fields of its element record become
        // the columns of an ORC struct, giving list<struct<start_time,end_time,value>>.
        Schema structType = avroType.getElementType();
        StructScope mutableScope = new StructScope();
        mutableScope.addColumn(structType.getField("start_time"), TimestampType.INSTANCE);
        mutableScope.addColumn(structType.getField("end_time"), TimestampType.INSTANCE);
        mutableScope.addColumn(structType.getField("value"), m_baseType.getNullableType());
        final TypeDescription historyType = TypeDescription.createList(mutableScope.getStructType());
        return new AvroOrcTranslator() {
            @Override
            public TypeDescription getType() {
                return historyType;
            }

            @Override
            public void initColumnVector(ColumnVector cv) {
                ListColumnVector lcv = (ListColumnVector) cv;
                // The list vector is marked as having no nulls; NullableType's translator sets
                // noNulls back to false after calling this.
                cv.noNulls = true;
                StructColumnVector eventSchema = (StructColumnVector) lcv.child;
                // The struct's child vectors are set up by the same StructScope that later
                // translates the entries into them.
                mutableScope.initCols(eventSchema.fields);
            }

            @Override
            public void accept(int offset, ColumnVector cv, Object value) {
                ListColumnVector lcv = (ListColumnVector) cv;
                StructColumnVector eventSchema = (StructColumnVector) lcv.child;
                List<Object> children = (List<Object>) value;
                // The entries of every row share one child vector. It grows to hold the new
                // entries and keeps existing data, and this row's slice starts at the current
                // childCount. Example: childCount 5 and 3 entries give capacity 8,
                // offsets[offset]=5 and lengths[offset]=3, and childCount ends at 8.
                lcv.child.ensureSize(lcv.childCount + children.size(), true);
                lcv.offsets[offset] = lcv.childCount;
                lcv.lengths[offset] = children.size();
                for (Object child : children) {
                    // childCount is advanced for each entry, so it points at the next free child
                    // row for the next accept call.
                    mutableScope.translate(lcv.childCount++, (GenericRecord) child, eventSchema.fields);
                }

            }

        };
    }

    @Override
    public String getWarehouseType(WarehouseDialect d) {
        // Snowflake stores the history as a semi-structured variant. Other dialects get a typed
        // array; for example, a base type of "string" gives
        // array<struct<start_time:timestamp,end_time:timestamp,value:string>>.
        if (d == WarehouseDialect.SNOWFLAKE) {
            return "variant";
        } else {
            return "array<struct<start_time:timestamp,end_time:timestamp,value:" + m_baseType.getWarehouseType(d) + ">>";
        }
    }

    @Override
    public String getTypeReference(Language l, boolean boxed) {
        switch (l) {
        case JAVA:
            // The base reference is requested boxed because it is a generic type argument, and a
            // Java generic type argument cannot be a primitive.
            return "io.seltatro.runtime.MutableHistory<" + m_baseType.getTypeReference(Language.JAVA, true) + ">";
        default:
            throw new NotImplementedException("Mutable types are not represented in non-java languages");
        }

    }

    @Override
    public String getName() {
        // A history shares its base type's name; avroType derives its record name from this.
        return m_baseType.getName();
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        throw new NotImplementedException("Mutable types are only represented in the impression server");
    }

}
