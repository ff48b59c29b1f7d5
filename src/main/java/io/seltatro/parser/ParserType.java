/*
 * Abstract base for the parser's data types. Each type renders its name and literals for several
 * target languages through getTypeReference, converts values between parsed literals, Jackson
 * trees and plain Java objects, and maps itself to Avro, ORC and warehouse column types. List and
 * nullable wrappers are built lazily and cached on the instance, so repeated requests return the
 * same wrapper object. getInterfaceType builds a JSON description of the type from its runtime
 * class name, and getSqlInterfaceType turns that description into a jsonb SQL literal. Many hooks
 * default to a no-op, an empty result or an exception, and subclasses override the ones they
 * support.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.orc.TypeDescription;

public abstract class ParserType {
    /**
     * Cached list wrapper, set by the first getListType call; it is protected, so subclasses can
     * read or replace it.
     */
    protected ParserType m_listType = null;
    /**
     * Cached nullable wrapper; it stays null for types that report isNullable, because
     * getNullableType returns those directly.
     */
    private NullableType m_nullableType = null;

    public ParserType getListType() {
        if(m_listType == null) {
            m_listType = new ListType(this);
        }
        return m_listType;
    }

    public ParserType getNullableType () {
        // A type that already reports isNullable is returned as is, so a nullable type is never
        // wrapped a second time.
        if(isNullable()) {
            return this;
        }
        if(m_nullableType == null) {
            m_nullableType = new NullableType(this);
        }
        return m_nullableType;
    }

    /**
     * Returns itself here, matching the default isNullable of false.
     */
    public ParserType getNonNullableType () { return this; }

    /**
     * Returns this cast to the requested class when it is an instance of it, otherwise null; at
     * this level getBaseType(ParserType.class) always yields this.
     */
    public <T> T getBaseType(Class<T> type) {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return null;
    }

    public void registerUsage(ParserContext ctx){
    }

    public abstract String getTypeReference(Language language, boolean boxed);
    public abstract String getKotlinJsonGetter(boolean nullable, String name);

    public String getKotlinJsonNullableGetter(String name) {
        return getKotlinJsonGetter(true, name);
    }
    public String getKotlinJsonNonnullGetter(String name) {
        return getKotlinJsonGetter(false, name);
    }
    public String getKotlinJsonSetter() {
        return "JsonPrimitive(it)";
    }

    /** The Kotlin index of a named field that must be present; empty for the current element. */
    static String kotlinRequiredFieldIndex(String name) {
        // For name "id" this yields .jsonObject["id"]!!, which fails at Kotlin runtime if the
        // field is absent.
        return name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]!!";
    }

    public String getTypescriptDefinition() throws ParseError {
        return "";
    }

    /**
     * These getters are final, so every language name comes from getTypeReference with boxed
     * false; only getBoxedJavaName passes true.
     */
    public final String getTypescriptName() {
        return getTypeReference(Language.TYPESCRIPT, false);
    }
    public final String getJavaName() {
        return getTypeReference(Language.JAVA, false);
    }
    public final String getYardName() {
        return getTypeReference(Language.YARD, false);
    }
    public final String getRubyClass() {
        return getTypeReference(Language.RUBY, false);
    }
    public final String getBoxedJavaName() {
        return getTypeReference(Language.JAVA, true);
    }
    public final String getSwiftName() {
        return getTypeReference(Language.SWIFT, false);
    }
    public final String getKotlinName() {
        return getTypeReference(Language.KOTLIN, false);
    }

    public boolean isNullable() {
        return false;
    }
    public abstract boolean isScalar();
    public boolean needsRubyTranslation() {
        return false;
    }
    public abstract String getName();
    public abstract String emitLiteralFromPojo(Object value, Language language)
        throws ParseErrorNoContext;
    public abstract Object pojoFromLiteral(FeatureDLParser.ValueContext context)
        throws ParseError;
    public abstract Object pojoFromJackson(JsonNode value)
            throws ParseErrorNoContext;
    public abstract Object defaultPojo();
    public abstract String pojoParser(String node);
    public enum Language {
        TYPESCRIPT,
        JAVASCRIPT,
        YARD,
        RUBY,
        JAVA,
        SWIFT,
        KOTLIN,
        GRAPHQL
    }

    /**
     * Returns the expression unchanged when no translation is needed; a subclass that returns true
     * from needsRubyTranslation must override this or the call throws.
     */
    public String rubyJsonParser(String name) {
        if (!needsRubyTranslation()) {
            return name;
        }
        throw new RuntimeException("Ruby parser not implemented.");
    }
    public abstract Class<?> pojoClass();

    public boolean isAssignableFrom(Object other){
        // A null value is never assignable; otherwise the value's runtime class is checked against
        // pojoClass.
        if (other == null) {
            return false;
        }
        return pojoClass().isAssignableFrom(other.getClass());
    }

    public boolean isJavaObject() {
        // True unless pojoClass is a primitive class such as int.class.
        return !pojoClass().isPrimitive();
    }

    /**
     * The caller supplies definedNames; getInterfaceType starts each call with a fresh empty set.
     */
    protected abstract JsonNode avroType(
            ObjectMapper mapper,
            Set<String> definedNames);

    public abstract String getWarehouseType(WarehouseDialect dialect);

    public enum WarehouseDialect {
        ORC,
        REDSHIFT_SPECTRUM,
        REDSHIFT,
        SNOWFLAKE
    }

    /**
     * Each of these convenience getters fixes one dialect and defers to getWarehouseType.
     */
    public String getOrcType() {
        return getWarehouseType(WarehouseDialect.ORC);
    }

    public String getSpectrumType() {
        return getWarehouseType(WarehouseDialect.REDSHIFT_SPECTRUM);
    }

    public String getSnowflakeType() {
        return getWarehouseType(WarehouseDialect.SNOWFLAKE);
    }

    public interface AvroOrcTranslator {
        TypeDescription getType();
        default void initColumnVector(ColumnVector cv) {
            // The default declares that the column holds no null entries; a translator that writes
            // nulls has to override this.
            cv.noNulls = true;
        }
        void accept(int row, ColumnVector cv, Object value);
    }

    interface AvroConsumer {
        void accept(Object value);
    }

    /**
     * The base type has no ORC conversion and throws; types that support one override this.
     */
    public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        throw new NotImplementedException();
    }

    public JsonNode getInterfaceType(List<String> external)
            throws ParseErrorNoContext {
        // getBaseType(ParserType.class) returns this, so simpleName is the object's own runtime
        // class name.
        ParserType noModifiers = this.getBaseType(ParserType.class);
        ObjectNode result = Parser.m_mapper.createObjectNode();
        result.put("isNullable", isNullable());
        String simpleName = noModifiers.getClass().getSimpleName();
        // Dispatch is on the simple class name, so renaming or subclassing a type class changes
        // the branch taken. Any name not listed throws ParseErrorNoContext.
        switch (simpleName) {
            case "FloatType":
            case "IntType":
            case "StringType":
            case "BoolType":
            case "IDType":
            case "TimestampType":
                result.put("type", simpleName);
                break;
            case "EnumType":
                result.put("type", "EnumType");
                // The cast relies on getNonNullableType yielding the EnumType itself, which the
                // base implementation does by returning this.
                EnumType e = (EnumType) this.getNonNullableType();
                result.put("name", e.getName());

                ArrayNode usage = result.arrayNode();
                // Feature names are sorted so the usage array has a stable order whatever order
                // the collection iterates in.
                e.m_usedInFeatures
                        .stream()
                        .map(x -> x.getName())
                        .sorted()
                        .forEach(name -> usage.add(name));
                result.set("usage", usage);

                ArrayNode values = result.arrayNode();
                for (EnumType.Value v : e.getValues()) {
                    ObjectNode vNode = values.objectNode();
                    vNode.put("name",  v.getName());
                    // Values without a description still get description "" and isDeprecated
                    // false, so every value node has those two keys. deprecatedReason and
                    // deprecatedBy appear only for deprecated values, and a null deprecatedBy is
                    // written as "".
                    if(v.getDescription().hasDescription()) {
                        vNode.put("description", v.getDescription().getDescription());
                        vNode.put("isDeprecated", v.getDescription().isDeprecated());
                        if (v.getDescription().isDeprecated()) {
                            vNode.put("deprecatedReason", v.getDescription().m_deprecatedReason);
                            String deprecatedBy = v.getDescription().m_deprecatedBy;
                            vNode.put("deprecatedBy", deprecatedBy == null ? "" : deprecatedBy);
                        }
                    } else {
                        vNode.put("description", "");
                        vNode.put("isDeprecated", false);
                    }
                    values.add(vNode);
                }
                result.set("values", values);
                break;
            case "ListType":
            case "ObjectType":
                result.put("type", "JsonType");
                // A fresh set is used for each call, so nothing carries over between interface
                // types.
                HashSet<String> definedNames = new HashSet<String>();
                JsonNode avroType = avroType(
                        Parser.m_mapper,
                        definedNames);
                result.set("avroType", avroType);
                break;
            default:
                throw new ParseErrorNoContext(
                        "Can't generate an interface type for "
                                + simpleName);
        }
        // A null list leaves the externalValues key out; an empty list writes an empty array.
        if (external != null) {
            ArrayNode externalArray = result.arrayNode();
            for(String e: external) {
                externalArray.add(e);
            }
            result.set("externalValues", externalArray);
        }
        return result;
    }

    public String getSqlInterfaceType()
            throws ParseErrorNoContext {
        // Passing null omits externalValues. For a non-null IntType the tree is
        // {"isNullable":false,"type":"IntType"}; it is written to text, quoted by
        // sqlStringLiteral, and suffixed with a ::jsonb cast.
        JsonNode node = this.getInterfaceType(null);
        return Parser.sqlStringLiteral(Parser.writeTreeToString(node))
                + "::jsonb";
    }

    public  void writeResult( JsonGenerator gen, Object object)
            throws IOException {
        // By default the generator's own object serialization is used; subclasses can override
        // this to control the output.
        gen.writeObject(object);
    }

    public abstract String emitJsonGenerator(String name);

    public JsonNode writeResult(Object object)
            throws IOException {
        StringWriter w = new StringWriter();
        JsonGenerator gen = Parser.m_mapper.getFactory().createGenerator(w);
        writeResult(gen, object);
        // Closing the generator flushes its buffered output into the writer. Reading the string
        // before this point could give incomplete JSON.
        gen.close();
        w.close();
        // The written text is parsed back, so the returned tree matches exactly what
        // writeResult(gen, object) produces.
        return Parser.m_mapper.readTree(w.toString());
    }

    public AvroConsumer avroConsumer(
            String[] path,
            DoubleConsumer consumer,
            Schema schema)
            throws ParseErrorNoContext {
        // Types without term support fail here, and the message names the type through getName.
        throw new ParseErrorNoContext(
                "terms not implemented for the '" + getName() + "' datatype");
    }

    public Predicate<Object> getOpChecker(
            UUID feature,
            String[] field,
            PathRules.FilterOp op,
            JsonNode value
            )
            throws ParseErrorNoContext  {
        // The base type rejects every filter operation; types that support filters override this.
        throw new ParseErrorNoContext(
                "Operation " + op.toString()
                        + " not implementeed for data type "
                        + getName());
    }

    public ObjectNode getPathSpec() {
        // Null means the type has no path specification.
        return null;
    }

    /**
     * The GraphQL type reference, "!" marking it non-null; input types may name another variant.
     */
    public String gqlReference(boolean input) {
        // The base ignores the input flag and uses the same GraphQL reference for input and
        // output.
        return getTypeReference(Language.GRAPHQL, false);
    }

    /**
     * Types with no GraphQL definition of their own (scalars) write nothing.
     */
    public void emitGQLDefinition(PrintWriter writer) {
    }

}
