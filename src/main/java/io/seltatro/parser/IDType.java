/*
 * Describes the DSL's ID type, an identifier that is a string in every target language and maps to
 * ID! in GraphQL. Values are Strings: literals must be string literals, JSON input must be
 * textual, and the default is the empty string. Code emission and the Avro and warehouse types
 * treat it as a string. ORC translation and filter predicates are delegated to StringType's
 * helpers, so IDs are stored and filtered the same way as strings.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.commons.lang3.NotImplementedException;

class IDType extends ParserType {
    @Override
    public String getTypeReference(Language language, boolean boxed) {
        // Any language without a case leaves the switch and reaches NotImplementedException.
        switch (language) {
            case TYPESCRIPT:
                return "string";
            case SWIFT:
            case JAVA:
            case YARD:
            case RUBY:
            case KOTLIN:
                return "String";
            case GRAPHQL:
                return "ID!";
        }
        throw new NotImplementedException();
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {
        // An empty name means the current element holds the ID; otherwise the object is indexed by
        // name, so "user" with nullable set gives
        // .jsonObject["user"]?.jsonPrimitive?.contentOrNull.
        String nameIndex;
        if (name.isEmpty()) {
            nameIndex = "";
        } else {
            nameIndex = ".jsonObject[\"" + name + "\"]?";
        }
        if (nullable) {
            // The trailing "?" makes a missing field null.
            return nameIndex + ".jsonPrimitive?.contentOrNull";
        } else {
            return kotlinRequiredFieldIndex(name) + ".jsonPrimitive.content";
        }
    }

    @Override
    public String getName() {
        return "ID";
    }

    @Override
    public String getWarehouseType(WarehouseDialect dialect) {
        // Redshift, Redshift Spectrum and Snowflake store IDs as varchar; all other dialects use
        // string.
        switch (dialect) {
            case REDSHIFT_SPECTRUM:
            case REDSHIFT:
            case SNOWFLAKE:
                return "varchar";
            default:
                return "string";
        }
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext value) throws ParseError {
        // Rejects a non-string literal with a ParseError at the literal, then decodes the string
        // literal with Parser.stringLiteral.
        FeatureDLParser.StringValueContext sv = value.stringValue();
        if (sv == null) {
            throw new ParseError("Expecting a string.", value);
        }
        return Parser.stringLiteral(value.stringValue());
    }

    @Override
    public Object defaultPojo() {
        return "";
    }

    @Override
    public Class<?> pojoClass() {
        return String.class;
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        // Only textual JSON nodes are accepted, so a numeric ID such as 42 is rejected rather than
        // converted.
        if (value.isTextual()) {
            return value.asText();
        } else {
            throw new ParseErrorNoContext("Cannot cast " + value.toString() + " to an integer");
        }
    }

    @Override
    public String pojoParser(String ref) {
        // The generated Java requires a string token, assigns its text to ref and then advances
        // past it.
        return "if (_parser.getCurrentToken() != JsonToken.VALUE_STRING )\n" +
                " throw new ApiException(\"Expecting a string for \" + _name);\n" +
                ref + " = _parser.getValueAsString(); _parser.nextToken();";
    }

    @Override
    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        if (pojo == null || !(pojo instanceof String)) {
            throw new ParseErrorNoContext("Expecting an ID");
        }
        // Quoting and escaping for the target language are left to Parser.quoteString.
        return Parser.quoteString(pojo.toString(), language);
    }

    @Override
    protected JsonNode avroType(ObjectMapper mapper, Set<String> definedNames) {
        return mapper.valueToTree("string");
    }

    @Override
    public ParserType.AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // A union schema goes to the nullable variant; a plain schema reuses StringType's
        // translator.
        if (avroType.isUnion()) {
            return getNullableType().makeAvroOrcTranslator(avroType);
        }
        return StringType.makeStringTypeAvroConsumer(avroType);
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        return "_gen.writeString(" + valueExpr +");";
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand) throws ParseErrorNoContext {
        // The comparison rules are StringType's, with this type passed along.
        return StringType.stringOpChecker(id, this, op, operand);
    }

    @Override
    public ObjectNode getPathSpec() {
        // Has the same shape as the numeric path specs, but aggType is "none" and the error code
        // is E004.
        ObjectNode root = Parser.m_mapper.createObjectNode();
        root.put("type", "field");
        root.put("aggType", "none");
        try {
            root.set("interfaceType", this.getInterfaceType(null));
        } catch (ParseErrorNoContext e) {
            throw new RuntimeException("Parser Internal Error E004", e);
        }
        return root;
    }

    private IDType() {
    }

    /**
     * The one shared instance; the constructor above is private.
     */
    public static final IDType INSTANCE = new IDType();
}
