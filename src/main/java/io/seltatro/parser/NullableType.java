/*
 * Wraps a non-nullable parser type so that its values may also be null. Each operation handles
 * null itself and passes non-null values, or the code that handles them, on to the base type. This
 * covers generated code and literals for each target language, conversion from literals and JSON,
 * Avro unions with a null branch, ORC null flags and filter predicates. avroType writes null first
 * and the base type second, and avroConsumer and makeAvroOrcTranslator rely on that layout when
 * they read the base type back from index 1.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.orc.TypeDescription;

public class NullableType extends ParserType {
    /**
     * Never nullable, because the constructor enforces it, so one NullableType is never wrapped
     * directly inside another.
     */
    private final ParserType m_baseType;

    public NullableType(final ParserType parserType) {
        // Rejecting a nullable base stops double wrapping, which would, for example, give Kotlin
        // "T??" or strip two characters from a GraphQL reference.
        if (parserType.isNullable()) {
            throw new RuntimeException("Parser Internal Error E0010");
        }
        m_baseType = parserType;
    }

    @Override
    public ParserType getNonNullableType() {
        return m_baseType;
    }

    @Override
    public <T> T getBaseType(Class<T> type) {
        return m_baseType.getBaseType(type);
    }

    @Override
    public String getName() {
        return m_baseType.getName();
    }

    @Override
    public boolean isScalar() {
        return m_baseType.isScalar();
    }

    @Override
    public String getWarehouseType(WarehouseDialect dialect) {
        return m_baseType.getWarehouseType(dialect);
    }

    @Override
    public String getTypeReference(Language l, boolean boxed) {
        // The boxed form is requested because the resulting reference must be able to hold null.
        String base = m_baseType.getTypeReference(l, true);
        // YARD lists "nil" as an extra allowed type, Kotlin and Swift add the "?" optional marker,
        // and GraphQL drops the non-null "!" suffix, so "String!" becomes "String". Other
        // languages keep the base reference unchanged.
        if (l == Language.YARD) {
            return base + ", nil";
        } else if (l == Language.KOTLIN || l == Language.SWIFT) {
            return base + "?";
        } else if (l == Language.GRAPHQL) {
            // This relies on every base GraphQL reference ending in "!". With assertions disabled,
            // the last character is dropped whatever it is.
            assert base.endsWith("!");
            return base.substring(0, base.length() - 1);
        } else {
            return base;
        }

    }

    @Override
    public String gqlReference(boolean input) {
        // As in getTypeReference: the base reference less its "!", so "Item_in!" becomes "Item_in".
        String base = m_baseType.gqlReference(input);
        return base.substring(0, base.length() - 1);
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {

        // An empty name means the JSON element itself is read, rather than a named member. A JSON
        // null gives null; any other value is read by the base type.
        final String nameIndex = name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]?";
        // For example, the name "age" generates .jsonObject["age"]?.takeIf { it !is JsonNull
        // }?.let { it…base getter… }. The base getter is called with an empty name, so it reads
        // `it` itself.
        return nameIndex + ".takeIf { it !is JsonNull }?.let { it" + m_baseType.getKotlinJsonGetter(false, "") + " }";
    }

    @Override
    public String getKotlinJsonSetter() {
        // In the generated Kotlin setter, a null value becomes JsonNull and any other value is
        // converted by the base setter.
        return "it?.let { " + m_baseType.getKotlinJsonSetter() + " } ?: JsonNull";
    }

    @Override
    public String rubyJsonParser(String var) {
        // When the base needs no conversion, the raw value is passed through unchanged, including
        // nil.
        if (!m_baseType.needsRubyTranslation()) {
            return var;
        }
        // The base conversion is wrapped in a Ruby nil check, so it only runs on non-nil values.
        return var + ".nil? ? nil : begin \n" + m_baseType.rubyJsonParser(var) + "\nend\n";
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public boolean needsRubyTranslation() {
        return m_baseType.needsRubyTranslation();
    }

    @Override
    public void registerUsage(ParserContext f) {
        m_baseType.registerUsage(f);
    }

    @Override
    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        // A null literal is spelled differently in each language: undefined in TypeScript, nil in
        // Ruby, YARD and Swift, and null everywhere else.
        if (pojo == null) {
            switch (language) {
            case TYPESCRIPT:
                return "undefined";
            case YARD:
            case RUBY:
            case SWIFT:
                return "nil";
            default:
                return "null";

            }
        }
        return m_baseType.emitLiteralFromPojo(pojo, language);
    }

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext o) throws ParseError {
        // A missing value context and an explicit null literal both give null; anything else is
        // parsed by the base type.
        if ((o != null) && (o.nullValue() == null)) {
            return m_baseType.pojoFromLiteral(o);
        } else {
            return null;
        }
    }

    @Override
    public String pojoParser(String ref) {
        // In the generated Java parser, a JSON null token sets the reference to null and advances
        // past the token. Otherwise the base parser handles the current token.
        return "if (_parser.getCurrentToken() == JsonToken.VALUE_NULL) {\n" + ref + " = null;\n_parser.nextToken();\n} else {\n"
                        + m_baseType.pojoParser(ref) + "}\n";
    }

    @Override
    public Class<?> pojoClass() {
        Class<?> base = m_baseType.pojoClass();
        // Primitives cannot hold null, so primitive long, double and boolean map to their wrapper
        // classes. Any other primitive throws.
        if (base.isPrimitive()) {
            if (base.equals(Long.TYPE)) {
                return Long.class;
            } else if (base.equals(Double.TYPE)) {
                return Double.class;
            } else if (base.equals(Boolean.TYPE)) {
                return Boolean.class;
            } else {
                throw new RuntimeException("Parse Error E0011: Unknown nullable type for primitive: " + base.getName());
            }
        }
        return base;
    }

    @Override
    public boolean isJavaObject() {
        // Nullable values are always held as Java objects, never as primitives, as pojoClass
        // shows.
        return true;
    }

    @Override
    public boolean isAssignableFrom(Object o) {
        // null is accepted for a nullable type; any other value must suit the base type.
        if (o == null) {
            return true;
        } else {
            return m_baseType.isAssignableFrom(o);
        }
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        // A missing node (Java null) and a JSON null both give null.
        if ((value == null) || value.isNull()) {
            return null;
        } else {
            return m_baseType.pojoFromJackson(value);
        }
    }

    @Override
    public Object defaultPojo() {
        // A nullable field's default value is null.
        return null;
    }

    @Override
    protected JsonNode avroType(ObjectMapper m, Set<String> definedNames) {
        // Gives an Avro union such as ["null", <base>]. The null branch comes first, and the
        // readers below take the base type from index 1.
        JsonNode baseType = m_baseType.avroType(m, definedNames);
        ArrayNode union = m.createArrayNode();
        union.add("null");
        union.add(baseType);
        return union;
    }

    @Override
    public void writeResult(JsonGenerator gen, Object object) throws IOException {
        if (object == null) {
            gen.writeNull();
        } else {
            m_baseType.writeResult(gen, object);
        }
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        // The generated Java writes a JSON null for a null value and otherwise uses the base
        // type's generator code.
        return "if (" + valueExpr + " == null)\n _gen.writeNull();\n else {\n " + m_baseType.emitJsonGenerator(valueExpr) + "\n}\n";
    }

    @Override
    public AvroConsumer avroConsumer(String path[], DoubleConsumer acc, Schema schema) throws ParseErrorNoContext {
        // This assumes the union layout from avroType, with the base schema at index 1. Null
        // values are skipped, so the accumulator receives nothing for them.
        AvroConsumer sub = m_baseType.avroConsumer(path, acc, schema.getTypes().get(1));
        return o -> {
            if (o != null) {
                sub.accept(o);
            }
        };
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand)
            throws ParseErrorNoContext {
        // NULL and NOTNULL only test for null. Other operators treat null as lower than every
        // non-null value: negated operators (NE, NOTCONTAINS, NOTSTARTSWITH, NOTIN) are true for
        // it and matching ones are false.
        switch (op) {
        case NULL:
            return o -> (o == null);
        case NOTNULL:
            return o -> (o != null);
        default:
            // a missing or null operand compares against null
            boolean operandIsNull = operand == null ? true : operand.isNull();
            // With a null operand, EQ and LE match only null values, GT matches only non-null
            // values, GE matches everything and LT matches nothing.
            if (operandIsNull) {
                return o -> {
                    switch (op) {
                    case EQ:
                        return (o == null);
                    case NE:
                        return (o != null);
                    case GE:
                        return true;
                    case LE:
                        return (o == null);
                    case GT:
                        return (o != null);
                    case LT:
                        return false;
                    case CONTAINS:
                        return false;
                    case NOTCONTAINS:
                        return true;
                    case STARTSWITH:
                        return false;
                    case NOTSTARTSWITH:
                        return true;
                    case IN:
                        return false;
                    case NOTIN:
                        return true;
                    case PERCENT:
                        return false;
                    case REGEX:
                        return false;
                    default:
                        throw new IllegalArgumentException("Unknown filter op");
                    }
                };
            } else {
                // The base checker is built once and only called for non-null values. Example: GT
                // with operand 5 gives false for null, and the base decides for 7.
                Predicate<Object> sub = m_baseType.getOpChecker(id, path, op, operand);
                return o -> {
                    if (o != null) {
                        return sub.test(o);
                    } else {
                        switch (op) {
                        case EQ:
                            return false;
                        case NE:
                            return true;
                        case GE:
                            return false;
                        case LE:
                            return true;
                        case GT:
                            return false;
                        case LT:
                            return true;
                        case CONTAINS:
                            return false;
                        case NOTCONTAINS:
                            return true;
                        case STARTSWITH:
                            return false;
                        case NOTSTARTSWITH:
                            return true;
                        case IN:
                            return false;
                        case NOTIN:
                            return true;
                        case PERCENT:
                            return false;
                        case REGEX:
                            return false;
                        default:
                            throw new IllegalArgumentException("Unknown filter op");
                        }
                    }
                };
            }
        }
    }

    @Override
    public ObjectNode getPathSpec() {
        // Reuses the base type's path spec, replacing its interfaceType entry with this type's
        // own. A base with no spec gives null.
        ObjectNode base = m_baseType.getPathSpec();
        if (base == null) {
            return null;
        }
        try {
            if (base.has("interfaceType")) {
                base.set("interfaceType", getInterfaceType(null));
            }
            return base;
        } catch (ParseErrorNoContext e) {
            // The checked parse error is rethrown unchecked, because getPathSpec declares no
            // checked exceptions.
            throw new RuntimeException("Parser Internal Error E006");
        }
    }

    @Override
    public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // Only a nullable union of exactly two alternatives is supported; the
        // second alternative is taken as the base type. Anything else throws.
        List<Schema> alternatives = avroType.getTypes();
        // This expects the layout avroType writes, a nullable union of two alternatives with the
        // base type at index 1.
        if ((alternatives.size() == 2) && avroType.isNullable()) {
            AvroOrcTranslator baseTranslator = m_baseType.makeAvroOrcTranslator(alternatives.get(1));
            return new AvroOrcTranslator() {
                @Override
                public void initColumnVector(ColumnVector cv) {
                    baseTranslator.initColumnVector(cv);
                    // noNulls is set after the base initialises the vector, because a base such as
                    // MutableHistoryType sets it to true.
                    cv.noNulls = false;
                }

                @Override
                public TypeDescription getType() {
                    return baseTranslator.getType();
                }

                @Override
                public void accept(int offset, ColumnVector cv, Object value) {
                    if (value == null) {
                        // The null flag is written explicitly for both cases, so no earlier flag
                        // at this offset remains. A null value skips the base translator entirely.
                        cv.isNull[offset] = true;
                        return;
                    } else {
                        cv.isNull[offset] = false;
                        baseTranslator.accept(offset, cv, value);
                    }
                }

            };
        } else {
            throw new NotImplementedException("unknown union type");
        }
    }

}
