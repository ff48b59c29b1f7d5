/*
 * Describes the DSL's Int type, a 64-bit integer that every conversion holds as a boxed Long. It
 * maps to each target language's long type and to bigint in every warehouse dialect. Literals,
 * JSON values and the default all produce Long objects, which the Avro consumer, the ORC
 * translator and the filter predicates then unbox. Besides ordered comparisons it supports percent
 * filters, which admit a stable share of values chosen by a hash.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.orc.TypeDescription;

/*
    Core types -- long
 */

class IntType extends ParserType {
    protected IntType() {
    }

    @Override
    public String getTypeReference(Language language, boolean boxed) {
        // Only Java distinguishes boxed Long from primitive long; Swift uses Int and GraphQL the
        // non-null Int!. A language without a case throws NotImplementedException.
        switch (language) {
            case TYPESCRIPT:
                return "number";
            case JAVA:
                return boxed ? "Long" : "long";
            case YARD:
                return "Numeric";
            case RUBY:
                return "Integer";
            case KOTLIN:
                return "Long";
            case SWIFT:
                return "Int";
            case GRAPHQL:
                return "Int!";
        }

        throw new NotImplementedException();
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {
        // An empty name means the current element is the number; otherwise the object is indexed
        // by name, so "count" with nullable set gives
        // .jsonObject["count"]?.jsonPrimitive?.longOrNull.
        String nameIndex;
        if (name.isEmpty()) {
            nameIndex = "";
        } else {
            nameIndex = ".jsonObject[\"" + name + "\"]?";
        }
        if (nullable) {
            return nameIndex + ".jsonPrimitive?.longOrNull";
        } else {
            return kotlinRequiredFieldIndex(name) + ".jsonPrimitive.long";
        }
    }

    @Override
    public String getName() {
        return "Int";
    }

    @Override
    public String getWarehouseType(WarehouseDialect dialect) {
        // The same for every dialect.
        return "bigint";
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext value) throws ParseError {
        FeatureDLParser.IntValueContext iv = value.intValue();
        if (iv == null) {
            throw new ParseError("Expecting an integer", value);
        }
        // Parsed as a 64-bit long, so the literal text must fit that range or parseLong throws
        // NumberFormatException.
        return Long.parseLong(iv.getText());
    }

    @Override

    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        if (pojo == null || !(pojo instanceof Long)) {
            throw new ParseErrorNoContext("Expecting an integer");
        }
        // Java gets an L suffix so that 5000000000 compiles as a long literal, giving
        // "5000000000L"; other languages get the bare digits.
        if (language.equals(Language.JAVA)) {
            return pojo.toString() + "L";
        } else {
            return pojo.toString();
        }
    }

    @Override
    public Class<?> pojoClass() {
        return long.class;
    }

    @Override
    public boolean isAssignableFrom(Object o) {
        return (o.getClass() == long.class) || (o.getClass() == Long.class);
    }

    @Override
    protected JsonNode avroType(ObjectMapper mapper, Set<String> definedNames) {
        return mapper.valueToTree("long");
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        // Both int-sized and long-sized JSON integers are widened to Long; doubles such as 3.0 are
        // rejected.
        if (value.isLong() | value.isInt()) {
            return Long.valueOf(value.asLong());
        } else {
            throw new ParseErrorNoContext("Cannot cast " + value.toString() + " to an integer");
        }
    }

    @Override
    public Object defaultPojo() {
        return Long.valueOf(0);
    }

    @Override
    public String pojoParser(String ref) {
        // The generated Java accepts only integer tokens, so a JSON 3.0 raises an ApiException
        // naming the field.
        return "if (_parser.getCurrentToken() != JsonToken.VALUE_NUMBER_INT )\n" +
                " throw new ApiException(\"Expecting an integer for \" + _name);\n" +
                ref + " = _parser.getValueAsLong(); _parser.nextToken();";
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        return "_gen.writeNumber(" + valueExpr + ");";
    }


    @Override
    public ParserType.AvroConsumer avroConsumer(String[] path, DoubleConsumer acc, Schema schema) throws ParseErrorNoContext {
        // Each value, which must be a non-null Long, is widened to double for the accumulator.
        return o -> acc.accept((long) o);
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand) throws ParseErrorNoContext {
        // The operand is converted first, so a non-integer operand fails here, when the checker is
        // built.
        long arg = (long) pojoFromJackson(operand);
        switch (op) {
            case PERCENT:
                // Hashes the filter id together with the value and keeps values whose bucket from
                // 0 to 99 is below the operand. With an operand of 10, buckets 0 to 9 pass, and a
                // given value always gets the same answer for the same id.
                return o -> (Math.abs(Objects.hash(id, o)) % 100) < arg;
            case GE:
                // The remaining predicates unbox their input, which must be a Long.
                return o -> (long) o >= arg;
            case LE:
                return o -> (long) o <= arg;
            case GT:
                return o -> (long) o > arg;
            case LT:
                return o -> (long) o < arg;
            case EQ:
                return o -> (long) o == arg;
            case NE:
                return o -> (long) o != arg;
            default:
                throw new ParseErrorNoContext("Unhandled operation " + op.toString() + " for data type " + getName());
        }
    }


    @Override
    public ObjectNode getPathSpec() {
        // Same shape as the Float path spec, with aggType "numeric" and error code E005.
        ObjectNode root = Parser.m_mapper.createObjectNode();
        root.put("type", "field");
        root.put("aggType", "numeric");
        try {
            root.set("interfaceType", this.getInterfaceType(null));
        } catch (ParseErrorNoContext e) {
            throw new RuntimeException("Parser Internal Error E005", e);
        }
        return root;
    }

    @Override
    public ParserType.AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // A union schema goes to the nullable variant of this type.
        if (avroType.isUnion()) {
            return getNullableType().makeAvroOrcTranslator(avroType);
        }
        // Only a plain Avro long schema is translated; any other type throws.
        if (avroType.getType() != Schema.Type.LONG) {
            throw new NotImplementedException();
        }
        return new AvroOrcTranslator() {
            @Override
            public void accept(int row, ColumnVector columnVector, Object value) {
                // Stores the unboxed value in this row's slot of the long column; a null value
                // fails at unboxing.
                Long aVal = (Long) value;
                ((LongColumnVector) columnVector).vector[row] = aVal;
            }

            @Override
            public TypeDescription getType() {
                return TypeDescription.createLong();
            }
        };
    }

    /**
     * The shared instance; the constructor is protected, not private, so subclasses can still be
     * created.
     */
    static final IntType INSTANCE = new IntType();
}
