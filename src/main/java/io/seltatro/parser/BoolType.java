/*
 * Singleton that describes the boolean field type for every target the parser handles. It supplies
 * type names for generated languages and for the warehouse, a Kotlin JSON getter, and Java
 * streaming-parser and generator snippets. It also parses literals from the grammar and JSON into
 * java Boolean values and emits them back as literals. Further, it builds EQ/NE filter predicates,
 * feeds values to numeric consumers as 1.0 or 0.0, and writes ORC columns as 1/0 longs.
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
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.orc.TypeDescription;

class BoolType extends ParserType {
    /**
     * Private so that INSTANCE is the only object of this type.
     */
    private BoolType() {
    }

    public static final ParserType INSTANCE = new BoolType();

    @Override
    public String getWarehouseType(WarehouseDialect dialect) {
        return "boolean";
    }

    @Override
    public String getName() {
        return "Boolean";
    }

    @Override
    public String getTypeReference(Language l, boolean boxed) {
        // For JAVA, an unboxed request falls through to default and gets "boolean", while a boxed
        // one gets "Boolean". Languages not listed, such as TYPESCRIPT, also get "boolean".
        // GraphQL marks the type non-null with "!".
        switch (l) {
        case RUBY:
        case YARD:
            return "Boolean";
        case KOTLIN:
            return "Boolean";
        case SWIFT:
            return "Bool";
        case GRAPHQL:
            return "Boolean!";
        case JAVA:
            if (boxed)
                return "Boolean";
        default:
            return "boolean";
        }
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {

        // An empty name reads the current element itself. With name "flag" and nullable set, the
        // result is ".jsonObject["flag"]?.jsonPrimitive?.booleanOrNull".
        String nameIndex = name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]?";

        if (nullable) {
            return nameIndex + ".jsonPrimitive?.booleanOrNull";
        } else {
            return kotlinRequiredFieldIndex(name) + ".jsonPrimitive.boolean";
        }
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext value) throws ParseError {
        // Only the grammar's booleanValue rule is accepted. Boolean.parseBoolean yields true only
        // for the text "true", ignoring case.
        FeatureDLParser.BooleanValueContext bv = value.booleanValue();
        if (bv == null) {
            throw new ParseError("Expecting a boolean.", value);
        } else {
            return Boolean.parseBoolean(bv.getText());
        }
    }

    @Override
    public Class<?> pojoClass() {
        return boolean.class;
    }

    @Override
    public boolean isAssignableFrom(Object o) {
        return o.getClass() == boolean.class || o.getClass() == Boolean.class;
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        // Only JSON true/false is accepted. The string "true" and the number 1 are both rejected.
        if (!value.isBoolean()) {
            throw new ParseErrorNoContext("Cannot cast " + value.toString() + " to a boolean");
        }
        return value.asBoolean();
    }

    @Override
    public Object defaultPojo() {
        return Boolean.FALSE;
    }

    @Override
    public String pojoParser(String ref) {
        // The generated Java expects _parser, _name, JsonToken and ApiException in scope, and
        // advances past the token once it is consumed.
        return "if (_parser.getCurrentToken() == JsonToken.VALUE_TRUE ) {\n" + //
                ref + " = true; _parser.nextToken(); }\n" + //
                "else if (_parser.getCurrentToken() == JsonToken.VALUE_FALSE ) {\n" + //
                ref + " = false; _parser.nextToken(); }\n" + //
                "else\n" + //
                " throw new ApiException(\"Expecting a boolean for \" + _name);\n";
    }

    @Override
    protected JsonNode avroType(ObjectMapper m, Set<String> definedNames) {
        // Avro's primitive "boolean" defines no named type, so definedNames is left untouched.
        return m.valueToTree("boolean");
    }

    @Override
    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        // GRAPHQL writes FDL's lowercase literals, and any language not listed falls to the internal
        // error below.
        if (pojo == null || ! (pojo instanceof Boolean))
            throw new ParseErrorNoContext("Expecting a boolean");
        if (Boolean.TRUE.equals(pojo)) {
            switch (language) {
                case JAVA:
                case KOTLIN:
                case SWIFT:
                case RUBY:
                case YARD:
                case TYPESCRIPT:
                case JAVASCRIPT:
                    return "true";
                case GRAPHQL:
                    return "true";
                default:
                    throw new RuntimeException("Internal Error");
            }
        } else {
            switch (language) {
                case JAVA:
                case KOTLIN:
                case SWIFT:
                case RUBY:
                case YARD:
                case TYPESCRIPT:
                case JAVASCRIPT:
                    return "false";
                case GRAPHQL:
                    return "false";
                default:
                    throw new RuntimeException("Internal Error");
            }
        }
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        // The generated code must have a Jackson generator in scope as _gen.
        return "_gen.writeBoolean(" + valueExpr +");";
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand) throws ParseErrorNoContext {
        // The operand must be a JSON boolean, otherwise pojoFromJackson throws while the predicate
        // is being built. Only EQ and NE are supported, and any other op is rejected up front.
        Boolean arg = (Boolean) pojoFromJackson(operand);
        switch (op) {
            case EQ:
                return (o) -> ((Boolean)o) == arg;
            case NE: 
                return (o) -> ((Boolean)o) != arg;
            default:
                throw new ParseErrorNoContext("Unhandled operation " + op.toString() + " for data type " + getName());
        }    
    }
    
    @Override
    public ObjectNode getPathSpec() {
        ObjectNode root = Parser.m_mapper.createObjectNode();
        root.put("type", "field");
        root.put("aggType", "none");
        try {
            // The checked error is converted to an unchecked internal error, since getPathSpec
            // declares no exceptions.
            root.set("interfaceType", getInterfaceType(null));
        } catch (ParseErrorNoContext e) {
            throw new RuntimeException("Parser Internal Error E003", e);
        }
        return root;
    }

    @Override
    public AvroConsumer avroConsumer(String[] path, DoubleConsumer consumer, Schema schema) throws ParseErrorNoContext {
        return (o) -> {
            // For numeric aggregation, true is sent as 1.0 and false as 0.0.
            if ((Boolean)o) {
                consumer.accept(1.0);
            } else {
                consumer.accept(0.0);
            }
        };     
    }
    
    @Override
    public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // A union schema (the nullable form) is handed to the nullable type's translator.
        if (avroType.isUnion())
            return getNullableType().makeAvroOrcTranslator(avroType);
        
        return new AvroOrcTranslator() {
            @Override
            public TypeDescription getType() { return  TypeDescription.createBoolean(); }

            @Override
            public void accept(int row, ColumnVector cv, Object value) {
                Boolean aVal = (Boolean)value;
                LongColumnVector bv = (LongColumnVector)cv;
                // ORC stores booleans in a LongColumnVector, with 1 for true and 0 for false at
                // the given row.
                bv.vector[row] = aVal ? 1 : 0;            
            }};
    }
}
