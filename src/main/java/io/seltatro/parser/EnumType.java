/*
 * Models a user-declared enum type and links it to the Java enum that is generated and compiled
 * from it. The constructor records one Value per declared value in source order and registers two
 * callbacks: generation writes the Java class from a Mustache template, and compilation loads that
 * class and pairs its constants with the Values by index. Only after that second step can literals
 * and JSON text be turned into JVM constants. The remaining methods render the type for each
 * target language, warehouse, Avro/ORC and GraphQL schema, all treating the value as its constant
 * name.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.parser.http.model.EnumValue;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.orc.TypeDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumType extends ParserType implements DirectiveTarget {
    /**
     * Field initialisers have already run when this body starts, so m_values and
     * m_reservedNameHandler exist before the first Value is built and its directives applied.
     */
    public EnumType(FeatureDLParser.FdlEnumTypeDefinitionContext fdlEnumTypeDefinitionContext, String pckg, CodeGenerator cg) throws ParseError {
        m_package = pckg;
        ctx = fdlEnumTypeDefinitionContext;
        m_description = DescriptionBlock.of(fdlEnumTypeDefinitionContext.description());
        for ( FeatureDLParser.FdlEnumValueDefinitionContext val : ctx.fdlEnumValuesDefinition().fdlEnumValueDefinition() ) {
            Value v = new Value(val);
            Parser.applyDirectives(val.directives(), v);
            m_values.add(v);
        }

        // Runs later at generation time: writes <Name>.java into the given directory and returns
        // that path to the code generator.
        cg.onGenerate( dir -> {
            Path path = dir.resolve(getName() + ".java");
            try (FileWriter writer = new FileWriter(path.toFile())) {
                emitPluginClass(writer);
            }
            return path;
        });

        // Runs after compilation; until then m_class is null and no Value holds a JVM constant.
        cg.onCompile( cl -> {
            m_class = cl.loadClass(m_package + "." + getName());
            attachValueObjects();
        });
    }

    @Override
    public String getTypeReference(Language l
    , boolean boxed) {
        // GraphQL enum fields are non-null, so an enum named Color becomes Color!; every other
        // language gets the bare name, and boxed is ignored.
        if ( l == Language.GRAPHQL ) {
            return getName() + "!";
        }
        return getName();
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {
        // For name "color" and type Color, the nullable form is
        // .jsonObject["color"]?.jsonPrimitive?.contentOrNull?.let { Color.valueOf(it) }; an empty
        // name drops the index, so the expression starts at .jsonPrimitive.
        String nameIndex = name.isEmpty() ? "" : ".jsonObject[\"" + name+ "\"]?" ;
        if ( nullable ) {
            return nameIndex + ".jsonPrimitive?.contentOrNull?.let { " + getName() + ".valueOf(it) }";
        }
        return kotlinRequiredFieldIndex(name) + ".jsonPrimitive.content.let { " + getName() + ".valueOf(it) }";
    }

    @Override
    public String getKotlinJsonSetter() {
        // Serialises by constant name, the same text that valueOf reads back in the getter.
        return "JsonPrimitive(it.name)";
    }

    public String sqlDescription() {
        return DescriptionBlock.getSqlDescription(m_description);
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    /**
     * Pairs by position: the i-th constant of the compiled class goes to the i-th Value, so the
     * generated enum must keep the declared order; setJavaValue throws on any name mismatch.
     */
    private void attachValueObjects() {
        Object[] jvmVals = m_class.getEnumConstants();
        for ( int i = 0; i< jvmVals.length; i++) {
            m_values.get(i).setJavaValue((java.lang.Enum)jvmVals[i]);
        }
    }

    class Value implements DirectiveTarget {

        public Value(FeatureDLParser.FdlEnumValueDefinitionContext val) throws ParseError {
            ctx = val;
            m_description = DescriptionBlock.of(val.description());
            // Reserves the value's name in the enclosing type's shared handler.
            m_reservedNameHandler.reserveName(getName(), val);
        }

        /**
         * Save the JVM enum object for the value represented by this instance
         * @param o the JVM enum value
         */
        private void setJavaValue(java.lang.Enum<?> o) {
            // Guards the positional pairing in attachValueObjects, so a reordered or renamed
            // constant throws here instead of linking the wrong Value.
            if ( !o.toString().equals(getName()) ) {
                throw new RuntimeException("Unmatched enum values");
            }
            // Each Value is meant to be linked once; this check runs only when JVM assertions are
            // enabled.
            assert(m_javaVal == null);
            m_javaVal = o;
        }

        /**
         * Returns a JVM enum value for this name
         */
        public java.lang.Enum<?> getJavaValue() {
            return m_javaVal;
        }

        public String getName() {
            return ctx.enumValue().name().getText();
        }

        public String getEnumTypeName() {
            return EnumType.this.getName();
        }

        public DescriptionBlock getDescription() { return m_description; }
        public String sqlDescription() {
            return DescriptionBlock.getSqlDescription(m_description);
        }
        public void setDeprecated(String reason, String deprecatedBy) {
            m_description.deprecate(reason, deprecatedBy);
        }

        private java.lang.Enum<?> m_javaVal = null;
        private FeatureDLParser.FdlEnumValueDefinitionContext ctx;
        private DescriptionBlock  m_description = DescriptionBlock.nullBlock();
    }

    /**
     * Copies deprecation from the server-side model onto this type and its values. Values with a
     * null name or a name not declared here are skipped, and server entries that are not
     * deprecated leave local state unchanged.
     */
    public void applyServersideFeatures(io.seltatro.parser.http.model.EnumType enumType) {
        if ( enumType.getIsDeprecated() ) {
            String reason = enumType.getDeprecatedReason();
            String by = enumType.getDeprecatedBy();
            setDeprecated(reason, by);
        }
        for (EnumValue value : enumType.getValues()) {
            String rawNameVal = value.getName();
            if (rawNameVal != null) {
                Value enumValue = getValue(rawNameVal);
                if ( enumValue != null && value.getIsDeprecated()) {
                    String reason = value.getDeprecatedReason();
                    String by = value.getDeprecatedBy();
                    enumValue.setDeprecated(reason, by);
                }
            }
        }
    }

    @Override
    public String getTypescriptDefinition() {
        return tsDeclaration.execute(this);
    }

    @Override
    public String getWarehouseType(WarehouseDialect d) {
        // The Redshift variants and Snowflake take varchar; every other dialect gets string.
        switch ( d ) {
            case REDSHIFT_SPECTRUM:
            case REDSHIFT:
            case SNOWFLAKE:
                return "varchar";
            default:
                 return "string";
        }
    }

    @Override
    public void emitGQLDefinition(PrintWriter writer) {
        // For enum Color with RED and BLUE this prints enum Color {, one indented line per value
        // carrying any deprecation suffix, }, then a blank line, with descriptions written above
        // the type and above each value.
        Parser.emitGQLDescription(writer, "", m_description);
        writer.println("enum " + getName() + " {");
        for (Value v : m_values) {
            Parser.emitGQLDescription(writer, "  ", v.getDescription());
            writer.println("  " + v.getName() + v.getDescription().getGqlDeprecated());
        }
        writer.println("}");
        writer.println();
    }

    private static final Template tsDeclaration = Parser.m_mustacheCompiler.compile(
            new InputStreamReader(ObjectType.class.getResourceAsStream("/TSEnum.mustache"))
    );

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext valueContext) throws ParseError {
        FeatureDLParser.EnumValueContext ev = valueContext.enumValue();
        if (ev == null ) throw new ParseError("Expected an enum.", valueContext);

        // The constant returned below exists only once the onCompile callback has linked the
        // Values, so an uncompiled type is reported as an error.
        if ( m_class == null ) throw new ParseError("Attempt to make a POJO that has not been compiled.", valueContext);
        String name= ev.getText();
        for ( Value v : m_values ) {
            if ( v.getName().equals(name)) {
                return v.getJavaValue();
            }
        }

        throw new ParseError("'" + name + "' is not a valid value for a " + getName(), valueContext);
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        // textValue() is null for any non-text node, such as a number or an object, so those are
        // rejected before the lookup; matching against the declared names is exact and
        // case-sensitive.
        String name = value.textValue();
        if ( name == null ) {
            throw new ParseErrorNoContext("was expecting a string value for " + getName());
        }
        for ( Value v : m_values ) {
            if ( v.getName().equals(name)) {
                return v.getJavaValue();
            }
        }
        throw new ParseErrorNoContext(name + " is not a valid option for " + getName() + ". Using default.");
    }

    @Override
    public Object defaultPojo() {
        // The first declared value serves as the default.
        return m_values.get(0).getJavaValue();
    }

    @Override
    public String pojoParser(String ref) {
        // Returns Java source, not a value: the emitted code rejects any token that is not a JSON
        // string with ApiException, converts through valueOf on the generated enum, and then
        // advances the parser past the consumed token.
        return "if (_parser.getCurrentToken() != JsonToken.VALUE_STRING )\n" +
                " throw new ApiException(\"Expecting a string for \" + _name);\n"
                 + ref + " = " + getJavaName() + ".valueOf(_parser.getValueAsString()); _parser.nextToken();";
    }

    @Override
    public String getName() {
        return ctx.name().getText();
    }

    public DescriptionBlock getDescription() { return m_description; }
    public void setDeprecated(String reason, String deprecatedBy) {
        m_description.deprecate(reason, deprecatedBy);
    }

    DescriptionBlock  m_description = DescriptionBlock.nullBlock();


    @Override
    public void registerUsage(ParserContext f) {
        // Abstract contexts are not recorded; the HashSet keeps each concrete context once however
        // often it registers.
        if ( !f.isAbstract() ) {
            m_usedInFeatures.add(f);
        }
    }

    @Override
    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        // For constant RED of type Color: TypeScript, Java, YARD, Ruby and Kotlin give Color.RED,
        // Swift gives .RED, JavaScript gives "RED" as a string, and GraphQL gives RED. Any other
        // language, or a pojo that is not an enum, throws ParseErrorNoContext.
        if ( pojo != null && pojo instanceof  Enum ) {
            Enum<?> e = (Enum<?>) pojo;
            StringBuffer output = new StringBuffer();
            switch (language) {
                case TYPESCRIPT:
                case JAVA:
                case YARD:
                case RUBY:
                case KOTLIN:
                    output.append(getTypeReference(language, false));
                    output.append('.');
                    output.append(e.name());
                    break;
                case SWIFT:
                    output.append('.');
                    output.append(e.name());
                    break;
                case JAVASCRIPT:
                    output.append("\"");
                    output.append(e.name());
                    output.append("\"");
                    break;
                case GRAPHQL:
                    output.append(e.name());
                    break;
                default:
                    throw new ParseErrorNoContext("Not implemented");
            }
            return output.toString();
        }
        throw new ParseErrorNoContext("Expecting an enum");
    }

    private static final Template javaPluginTemplate = Parser.m_mustacheCompiler.compile(
            new InputStreamReader(ObjectType.class.getResourceAsStream("/PluginEnum.mustache"))
    );

    public void emitPluginClass(Parser parser, Path filename) throws IOException {

        try (FileWriter classFile = new FileWriter(filename.toFile())) {
            emitPluginClass(classFile);
        }
    }

    /**
     * The template reads the package name and this EnumType itself; closing the writer is left to
     * the caller.
     */
    private void emitPluginClass(Writer writer) {
        Map<String, Object> data = new HashMap<>();
        data.put("package", m_package);
        data.put("type", this);

        javaPluginTemplate.execute(data, writer);
    }

    public Class<?> pojoClass() {
        return m_class;
    }

    @Override
    public boolean isJavaObject() {
        return true;
    }

    @Override
    protected JsonNode avroType(ObjectMapper m, Set<String> definedNames) {
        // Avro carries the value as a plain string, which matches writeResult writing the
        // constant's toString.
        return m.valueToTree("string");
    }

    @Override
    public void writeResult(JsonGenerator gen, Object object) throws IOException {
        gen.writeString(object.toString());
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        return "_gen.writeString(" + valueExpr + ".toString());";
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand) throws ParseErrorNoContext {
        // Filter operations compare enum values as strings, reusing the string type's checker.
        return StringType.stringOpChecker(id, this, op, operand);
    }

    @Override
    public ObjectNode getPathSpec() {
        // Produces {"type":"field","aggType":"none","interfaceType":...}; the checked parse error
        // is wrapped because this method declares no exceptions.
        ObjectNode root = Parser.m_mapper.createObjectNode();
        root.put("type","field");
        root.put("aggType","none");
        try {
            root.set("interfaceType", getInterfaceType(null));
        } catch (ParseErrorNoContext e) {
            throw new RuntimeException("Parser Internal Error E008", e);
        }
        return root;
    }

    List<Value> getValues() {
        return m_values;
    }

    /**
     * Linear search by exact name; returns null when no declared value matches.
     */
    private Value getValue(String name) {
        for (Value v: m_values) {
            if ( v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // A union schema is the nullable form, so translation is handed to the nullable wrapper
        // type.
        if ( avroType.isUnion() ) {
            return getNullableType().makeAvroOrcTranslator(avroType);
        }
        return new AvroOrcTranslator() {
            @Override
            public TypeDescription getType() {
                return TypeDescription.createString();
            }
            @Override
            public void accept(int row, ColumnVector v, Object value) {
                // ORC stores the constant's toString as bytes in the platform default charset;
                // setRef keeps a reference to the array rather than copying it.
                byte aVal[] = value.toString().getBytes();
                ((BytesColumnVector)v).setRef(row, aVal, 0, aVal.length);
            }
        };
    }


    /**
     * Concrete contexts that use this enum, filled through registerUsage.
     */
    public HashSet<ParserContext> m_usedInFeatures = new HashSet<>();
    ReservedNameHandler m_reservedNameHandler = new ReservedNameHandler();
    /**
     * Declared order is significant: attachValueObjects and defaultPojo depend on it.
     */
    public ArrayList<Value> m_values = new ArrayList<>();
    private Class<?> m_class = null;
    private final FeatureDLParser.FdlEnumTypeDefinitionContext ctx;
    private final String m_package;
    private static final Logger logger = LoggerFactory.getLogger(EnumType.class);
}
