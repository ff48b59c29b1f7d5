/*
 * Describes the DSL's Float type as a single shared ParserType that maps it to a 64-bit double in
 * every role: type names for each target language and warehouse dialect, parsing literals and JSON
 * into Double objects, emitting source text that reads or writes the value, Avro and ORC schema
 * pieces, and filter predicates. The methods are independent lookups, but they share one
 * representation. The predicates, the Avro consumer and the ORC translator all cast and unbox
 * their input as a Double, so they expect values such as those built by pojoFromLiteral,
 * pojoFromJackson or defaultPojo.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;

import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.orc.TypeDescription;

class FloatType extends ParserType {
    /**
     * The one shared instance; the private constructor stops any other from being created.
     */
    public static final ParserType INSTANCE = new FloatType();

    private FloatType() {
    }

    @Override
    public String getName() {
        return "Float";
    }

    @Override
    public String getTypeReference(Language language, boolean boxed) {
        // Only Java distinguishes the boxed and primitive forms, and GraphQL gets the non-null
        // "Float!"; a language without a case throws NotImplementedException.
        switch (language) {
            case TYPESCRIPT:
                return "number";
            case JAVA:
                return boxed ? "Double" : "double";
            case SWIFT:
                return "Double";
            case YARD:
                return "Numeric";
            case RUBY:
                return "Float";
            case KOTLIN:
                return "Double";
            case GRAPHQL:
                return "Float!";
            default:
                throw new NotImplementedException();
        }
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {
        // An empty name means the current element is itself the number; otherwise the object is
        // indexed by name, so "price" with nullable set gives
        // .jsonObject["price"]?.jsonPrimitive?.doubleOrNull.
        String nameIndex;
        if (name.isEmpty()) {
            nameIndex = "";
        } else {
            nameIndex = ".jsonObject[\"" + name + "\"]?";
        }
        if (nullable) {
            return nameIndex + ".jsonPrimitive?.doubleOrNull";
        } else {
            // Required fields take their indexing from kotlinRequiredFieldIndex and end in the
            // non-null double accessor.
            return kotlinRequiredFieldIndex(name) + ".jsonPrimitive.double";
        }
    }

    @Override
    public String getWarehouseType(WarehouseDialect dialect) {
        // Redshift, Redshift Spectrum and Snowflake get "double precision"; every other dialect
        // gets "double".
        switch (dialect) {
            case REDSHIFT_SPECTRUM:
            case REDSHIFT:
            case SNOWFLAKE:
                return "double precision";
            default:
                return "double";

        }
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext value) throws ParseError {
        // A value without a floatValue child raises a ParseError that points at the literal.
        FeatureDLParser.FloatValueContext fv = value.floatValue();
        if (fv == null) {
            throw new ParseError("Expecting a floating point number.", value);
        }
        return Double.parseDouble(fv.getText());
    }

    @Override
    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        if (pojo == null || !(pojo instanceof Double)) {
            throw new ParseErrorNoContext("Expecting a Float");
        }
        // Double.toString supplies the text, so 1.5 becomes "1.5" and 1e10 becomes "1.0E10",
        // whatever the language.
        return pojo.toString();
    }

    @Override
    public Class<?> pojoClass() {
        return double.class;
    }

    @Override
    public boolean isAssignableFrom(Object o) {
        return (o.getClass() == double.class || o.getClass() == Double.class);
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        // Accepts JSON doubles and ints and widens ints, so 3 becomes 3.0; any other node, such as
        // a long-valued or text node, raises ParseErrorNoContext.
        if (value.isDouble()) {
            return Double.valueOf(value.asDouble());
        } else if (value.isInt()) {
            return Double.valueOf(value.asDouble());
        } else {
            throw new ParseErrorNoContext("Cannot cast " + value.toString() + " to a double");
        }
    }

    @Override
    public Object defaultPojo() {
        return Double.valueOf(0.0);
    }

    @Override
    public String pojoParser(String ref) {
        // Returns Java source that accepts an integer or floating token from _parser, assigns its
        // double value to ref and advances one token, so the generated reader ends up just past
        // the value; _name must be in scope there.
        return " if ((_parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) || (_parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT)) {\n" +
                ref + " = _parser.getDoubleValue(); _parser.nextToken(); \n} else throw new ApiException(\"Expecting float for \" + _name );\n";
    }

    @Override
    protected JsonNode avroType(ObjectMapper mapper, Set<String> definedNames) {
        return mapper.valueToTree("double");
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        return "_gen.writeNumber(" + valueExpr + ");";
    }

    @Override
    public ParserType.AvroConsumer avroConsumer(String[] path, DoubleConsumer acc, Schema schema) {
        // Hands each Avro value to the accumulator as a double; the value must be a non-null
        // Double.
        return o -> acc.accept((Double) o);
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand) throws ParseErrorNoContext {
        // The operand goes through pojoFromJackson, so an operand of 5 compares as 5.0, and a
        // non-numeric operand fails here, when the checker is built, rather than during filtering.
        double arg = (double) pojoFromJackson(operand);
        switch (op) {
            case GE:
                // Each predicate unboxes its input, so it must be given Double values.
                return o -> (double) o >= arg;
            case LE:
                return o -> (double) o <= arg;
            case GT:
                return o -> (double) o > arg;
            case LT:
                return o -> (double) o < arg;
            case EQ:
                return o -> (double) o == arg;
            case NE:
                return o -> (double) o != arg;
            // Percent sampling is not offered for floats and reaches the error.
            case PERCENT:
            default:
                throw new ParseErrorNoContext("Unhandled operation " + op.toString() + " for data type " + getName());
        }
    }

    @Override
    public ObjectNode getPathSpec() {
        // Builds {"type":"field","aggType":"numeric","interfaceType":...}; a ParseErrorNoContext
        // from getInterfaceType is rethrown unchecked with code E002.
        ObjectNode root = Parser.m_mapper.createObjectNode();
        root.put("type", "field");
        root.put("aggType", "numeric");
        try {
            root.set("interfaceType", this.getInterfaceType(null));
        } catch (ParseErrorNoContext e) {
            throw new RuntimeException("Parser Internal Error E002", e);
        }
        return root;
    }

    @Override
    public ParserType.AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // A union schema is handed to the nullable variant of this type for translation.
        if (avroType.isUnion()) {
            return getNullableType().makeAvroOrcTranslator(avroType);
        }
        // Only a plain Avro double schema is translated; any other type throws.
        if (avroType.getType() != Schema.Type.DOUBLE) {
            throw new NotImplementedException();
        }
        return new AvroOrcTranslator() {
            @Override
            public void accept(int row, ColumnVector columnVector, Object value) {
                // Stores the unboxed value in this row's slot of the double column; a null value
                // fails at unboxing.
                Double aVal = (Double) value;
                ((DoubleColumnVector) columnVector).vector[row] = aVal;
            }

            @Override
            public TypeDescription getType() {
                return TypeDescription.createDouble();
            }
        };
    }
}
