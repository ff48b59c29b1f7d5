/*
 * Models one object type from a FeatureDL definition and turns it into Java classes, literals,
 * schemas and column layouts. The constructor builds the field list in declaration order. It also
 * registers two callbacks: one writes a Java class from a Mustache template, the other loads that
 * class and reflects its constructor and getters. Everything that builds or reads POJOs goes
 * through that reflected constructor and those getters, so they only work after the compile
 * callback has run. The same field list, always walked in declaration order, drives the GraphQL,
 * TypeScript, Kotlin, Swift, Ruby, Avro, warehouse and ORC output.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLParser.FdlObjectTypeDefinitionContext;
import io.seltatro.antlr.FeatureDLParser.ObjFieldDefinitionContext;
import io.seltatro.antlr.FeatureDLParser.ObjectFieldContext;
import io.seltatro.antlr.FeatureDLParser.ObjectValueContext;
import io.seltatro.antlr.FeatureDLParser.ValueContext;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.StructColumnVector;
import org.apache.orc.TypeDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectType extends ParserType implements DirectiveTarget {
  /**
   * Field indexes come from list position, so they line up with the reflected constructor's
   * parameter order and with the Avro record's field order. Each field's directives are applied
   * before it is added.
   */
  ObjectType(Parser parser, FdlObjectTypeDefinitionContext context, CodeGenerator cg) throws ParseError {
    m_context = context;
    m_parser = parser;
    m_descriptionBlock = DescriptionBlock.of(context.description());

    // A definition with no field block leaves m_fields empty, and the generated constructor then
    // takes no arguments.
    if (m_context.objFieldsDefinition() != null)
      for (ObjFieldDefinitionContext f: m_context.objFieldsDefinition().objFieldDefinition()) {
        // The index is read before the add, so it is zero-based: the first field gets 0, the
        // second 1.
        Field field = new Field(parser, f, m_fields.size());
        Parser.applyDirectives(f.directives(), field);
        m_fields.add(field);
      }

    // Writes <Name>.java into the given directory and returns that path to the generator.
    cg.onGenerate(dir -> {
      Path path = dir.resolve(getName() + ".java");
      emitPluginClass(parser, path);
      return path;
    });

    // Loads the class by its namespace-qualified name and sets up reflection. Until this runs,
    // m_class, m_constructor and m_default stay unset.
    cg.onCompile(cl -> {
      m_class = cl.loadClass(m_parser.m_namespace + "." + getName());
      initReflection(cl);
    });

    // Reserves the "_in" suffix, which gqlReference(true) uses for the GraphQL input form, so no
    // other definition can claim it.
    parser.m_reservedNames.reserveName(getName() + "_in", "a previously defined GQL input type", context);
  }

  /**
   * Per-type set of field names; each Field constructor reserves its name here, so a duplicate
   * field name in one object fails.
   */
  ReservedNameHandler m_reservedNames = new ReservedNameHandler();

  @Override
  public boolean needsRubyTranslation() {
    return true;
  }

  @Override
  public String getTypeReference(Language language, boolean boxed) {
    return getName();
  }

  @Override
  public String getKotlinJsonGetter(boolean nullable, String name) {
    // An empty name means the JSON value itself is the object. Otherwise the code indexes into it;
    // for example, name "pos" on type Point gives .jsonObject["pos"]?.let { Point(it) }.
    String nameIndex = name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]?";
    return nameIndex + ".let { " + getName() + "(it) }";
  }

  @Override
  public String getKotlinJsonSetter() {
    return "it.toJson()";
  }

  @Override
  public boolean isScalar() {
    return false;
  }

  @Override
  public void setDeprecated(String reason, String deprecatedBy) {
    // Creates a block carrying only the deprecation when the definition had no description.
    if (m_descriptionBlock == null)
      m_descriptionBlock = DescriptionBlock.deprecated(reason, deprecatedBy);
    else
      m_descriptionBlock.deprecate(reason, deprecatedBy);
  }

  @Override
  public DescriptionBlock getDescriptionBlock() {
    return m_descriptionBlock;
  }

  DescriptionBlock m_descriptionBlock = null;

  /**
   * Constructor parameter types are each field's pojoClass in field order; each getter is "get"
   * plus the capitalized field name. Throws if the loaded class has no exactly matching
   * constructor or getter.
   */
  private void initReflection(ClassLoader cl) throws NoSuchFieldException, SecurityException, NoSuchMethodException {

    Class<?>[] initArgs = m_fields.stream().map(field -> field.m_type.pojoClass()).toArray(Class<?>[]::new);
    m_constructor = m_class.getConstructor(initArgs);

    for (Field f: m_fields)
      f.m_javaField = m_class.getMethod("get" + Parser.capitalize(f.getName()));

    // One default instance is built from every field's defaultPojo and shared by all callers of
    // defaultPojo().
    Object[] args = new Object[m_fields.size()];
    for (int i = 0; i < m_fields.size(); i++)
      args[i] = m_fields.get(i).m_type.defaultPojo();

    try {
      m_default = m_constructor.newInstance(args);
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new RuntimeException("Error calling default during initialization", e);
    }
  }

  Object m_default = null;

  @Override
  public String toString() {
    return "<ObjectType: " + getName() + ">";
  }

  @Override
  public void registerUsage(ParserContext feature) {
    for (Field field: m_fields)
      field.m_type.registerUsage(feature);
  }

  /**
   * An inner, non-static class, so each field reserves its name in its enclosing type's
   * m_reservedNames.
   */
  public class Field implements DirectiveTarget {

    final ObjFieldDefinitionContext m_fieldContext;

    public Field(Parser parser, ObjFieldDefinitionContext f, int index) throws ParseError {
      m_fieldContext = f;
      m_type = parser.getType(f.type_());
      m_name = m_fieldContext.name().getText();
      m_descriptionBlock = DescriptionBlock.of(f.description());
      try {
        // The name clash has no parse context here, so the field definition is attached before
        // rethrowing.
        ObjectType.this.m_reservedNames.reserveName(m_name, "a previously defined field");
      } catch (ParseErrorNoContext e) {
        throw e.addContext(f);
      }
      m_index = index;
    }

    public int getAvroIndex() {
      return m_index;
    }

    /**
     * Uses the getter found by initReflection; before compile, m_javaField is still null.
     */
    public final Object getField(Object o) {
      try {
        return m_javaField.invoke(o);
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        throw new RuntimeException("Error accessing POJO field", e);
      }
    }

    public final String getName() {
      return m_name;
    }

    public final ParserType getType() {
      return m_type;
    }

    /**
     * For field "x" this asks the field type for a parser statement that assigns _val_x.
     */
    public String getFieldPojoParser() {
      return m_type.pojoParser("_val_" + m_name);
    }

    /**
     * Reads the field from a Ruby hash named json, for example json['count'] for field count.
     */
    public String getRubyJsonParser() {
      return m_type.rubyJsonParser("json['"+getName()+"']");
    }

    public String getKotlinJsonNullableGetter() {
      return m_type.getKotlinJsonNullableGetter(m_name);
    }

    public final String getCapitalName() {
      return Parser.capitalize(m_name);
    }

    public final String getUppercaseName() {
      return m_name.toUpperCase(Locale.ENGLISH);
    }

    public final String getInputReference() {
      return m_type.gqlReference(true);
    }

    public final String getOutputReference() {
      return m_type.gqlReference(false);
    }

    @Override
    public void setDeprecated(String reason, String deprecatedBy) {
      if (m_descriptionBlock != null)
        m_descriptionBlock.deprecate(reason, deprecatedBy);
      else
        m_descriptionBlock = DescriptionBlock.deprecated(reason, deprecatedBy);
    }

    @Override
    public DescriptionBlock getDescriptionBlock() {
      return m_descriptionBlock;
    }

    public String getSnakeName() {
      return Parser.toSnakeCase(getName());
    }

    /**
     * The suffix after the field's Ruby keyword argument: ":nil" gives nullable fields a nil
     * default, and a bare ":" leaves the keyword required.
     */
    public String getRubyInitDefault() {
      if (m_type.isNullable())
        return ":nil";
      return ":";
    }

    DescriptionBlock m_descriptionBlock = null;

    private final String m_name;
    public final ParserType m_type;
    /**
     * Set by initReflection; until then getField and writeResult cannot read values.
     */
    public Method m_javaField;
    /**
     * Zero-based position, used both as the constructor argument slot and as the Avro record
     * position.
     */
    public final int m_index;
  }

  public List<Field> getFields() {
    return m_fields;
  }

  private final ArrayList<Field> m_fields = new ArrayList<>();

  FdlObjectTypeDefinitionContext m_context;

  /**
   * Snowflake and Redshift use their semi-structured column types. Other dialects get a struct of
   * snake_case names with recursively derived field types, for example struct<user_id:T1,tags:T2>;
   * with no fields the result is struct<>.
   */
  @Override
  public String getWarehouseType(WarehouseDialect dialect) {
    if (dialect == WarehouseDialect.SNOWFLAKE) return "object";
    if (dialect == WarehouseDialect.REDSHIFT) return "super";

    StringBuilder builder = new StringBuilder();
    builder.append("struct<");
    boolean first = true;
    for (Field f : getFields()) {
      if (!first) {
        builder.append(",");
      } else {
        first = false;
      }

      builder.append(f.getSnakeName());
      builder.append(":");
      builder.append(f.m_type.getWarehouseType(dialect));
    }
    builder.append(">");
    return builder.toString();
  }

  @Override
  public String getTypescriptDefinition() throws ParseError {
    StringWriter sw = new StringWriter();
    PrintWriter output = new PrintWriter(sw);
    Parser.emitJSDoc(output, 0, m_descriptionBlock);
    output.print("export interface ");
    output.print(getTypeReference(Language.TYPESCRIPT, false));
    output.println(" {");

    for (Field field: m_fields) {
      Parser.emitJSDoc(output, 3, field.getDescriptionBlock());
      output.print("   ");
      output.print(field.getName());
      if (field.m_type.isNullable())
        output.print("?: ");
      else
        output.print(": ");
      output.print(field.m_type.getTypeReference(Language.TYPESCRIPT, false));
      output.println(";");
    }
    output.print("}\n\n");

    output.close();
    return sw.toString();
  }

  /**
   * The caller must pass an existing field name, because getField returns null for unknown names.
   */
  public ParserType getFieldType(String name) {
    return getField(name).m_type;
  }

  /**
   * Linear search by exact name; returns null when no field matches.
   */
  public Field getField(String name) {
    for (Field field: m_fields)
      if (field.getName().equals(name))
        return field;
    return null;
  }

  @Override
  public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
    if (pojo == null || (!m_class.isInstance(pojo)))
      throw new ParseErrorNoContext("Expecting an object of type " + m_class.getName());

    boolean first = true;
    StringBuffer output = new StringBuffer();
    switch(language) {
    case JAVA:
      output.append("new " + getName() + "( ");
      first = true;
      for (Field f: m_fields) {
        if (first) first = false;
        else
          output.append(", ");
        output.append(f.m_type.emitLiteralFromPojo(f.getField(pojo), language));
      }
      output.append(" )");
      break;
    case KOTLIN:
      output.append(getName() + "( ");
      first = true;
      for (Field f: m_fields) {
        if (first) first = false;
        else
          output.append(", ");
        output.append(f.m_type.emitLiteralFromPojo(f.getField(pojo), language));
      }
      output.append(" )");
      break;
    case SWIFT:
      output.append(getName() + "(");
      first = true;
      for (Field f: m_fields) {
        if (first) first = false;
        else
          output.append(", ");
        output.append(f.getName());
        output.append(": ");
        output.append(f.m_type.emitLiteralFromPojo(f.getField(pojo), language));
      }
      output.append(")");
      break;
    case YARD:
    case RUBY:
      output.append(getName() + ".new(");
      first = true;
      for (Field f: m_fields) {
        if (first) first = false;
        else
          output.append(", ");
        output.append(f.getSnakeName());
        output.append(": ");
        output.append(f.m_type.emitLiteralFromPojo(f.getField(pojo), language));
      }
      output.append(" )");
      break;
    case GRAPHQL:
    case TYPESCRIPT:
      output.append("{ ");
      first = true;
      for (Field f: m_fields) {
        if (first) first = false;
        else
          output.append(", ");
        output.append(f.getName());
        output.append(": ");
        output.append(f.m_type.emitLiteralFromPojo(f.getField(pojo), language));
      }
      output.append(" } ");
      break;
    default:
      output.append("{ ");
      first = true;
      for (Field f: m_fields) {
        if (first) first = false;
        else
          output.append(", ");
        output.append('"');
        output.append(f.getName());
        output.append('"');
        output.append(": ");
        output.append(f.m_type.emitLiteralFromPojo(f.getField(pojo), language));
      }
      output.append(" } ");
      break;
    }

    return output.toString();
  }

  @Override
  public Object pojoFromLiteral(ValueContext v) throws ParseError {
    if (m_class == null)
      throw new ParseError("Attempt to make a POJO for a class that has not been compiled.", v);
    ObjectValueContext o = v.objectValue();
    if (o == null)
      throw new ParseError("Expecting an object", v);

    // A first pass rejects any literal key that is not a declared field before any value is
    // converted.
    for (ObjectFieldContext fieldCtx: o.objectField()) {
      Field field = getField(fieldCtx.name().getText());
      if (field == null)
        throw new ParseError("Unknown field '" + fieldCtx.name().getText() + "'", fieldCtx);
    }

    // The array length equals the field count, because the constructor was chosen from exactly one
    // parameter per field.
    Object[] args = new Object[m_constructor.getGenericParameterTypes().length];
    for (Field field: m_fields) {

      ObjectFieldContext context = null;
      // If a key appears twice in the literal, the break makes the first occurrence win.
      for (ObjectFieldContext f: o.objectField()) {
        if (f.name().getText().equals(field.getName())) {
          context = f;
          break;
        }
      }
      // A missing nullable field becomes null and a missing required field is an error. With
      // required x and nullable y, {x: 1} yields args [pojo(1), null].
      if (context == null && !field.m_type.isNullable())
        throw new ParseError("No default specified for required field '" + field.getName() + "'", v);

      if (context == null) {
        args[field.m_index] = null;
      } else {
        args[field.m_index] = field.m_type.pojoFromLiteral(context.value());
      }
    }

    try {
      return m_constructor.newInstance(args);
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ParseError("Error calling constructor", v, e);
    }
  }

  @Override
  public Class<?> pojoClass() {
    return m_class;
  }

  @Override
  public boolean isJavaObject() {
    return true;
  }

  @Override
  public String getName() {
    return m_context.name().getText();
  }

  public String getCapitalName() {
    return Parser.capitalize(m_context.name().getText());
  }

  @Override
  public void emitGQLDefinition(PrintWriter writer) {
    gqlPluginTemplate.execute(this, writer);
  }

  private static final Template gqlPluginTemplate = Parser.m_mustacheCompiler
      .compile(new InputStreamReader(ObjectType.class.getResourceAsStream("/GQLObject.mustache")));

  @Override
  public String gqlReference(boolean input) {
    if (input)
      return getName() + "_in!";
    return getName() + "!";
  }

  /**
   * The template sees the parser under "parser" and this type under "type".
   */
  public void emitPluginClass(Parser parser, Path filename) throws IOException {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("parser", parser);
    data.put("type", this);

    try (FileWriter classFile = new FileWriter(filename.toFile())) {

      javaPluginTemplate.execute(data, classFile);

    }
  }

  private static final Template javaPluginTemplate = Parser.m_mustacheCompiler
      .compile(new InputStreamReader(ObjectType.class.getResourceAsStream("/PluginObject.mustache")));
  private final Parser m_parser;

  /**
   * Starts with an empty name set, so this type is written out in full at the root. The JSON is
   * then escaped as a Java string literal so generated code can embed it.
   */
  public String getAvroSchemaJson() throws ParseErrorNoContext {
    ObjectNode schema = (ObjectNode) avroType(Parser.m_mapper, new HashSet<String>());
    try {
      return Parser.javaStringLiteral(Parser.m_mapper.writeValueAsString(schema));
    } catch (JsonProcessingException e) {
      throw new ParseError("Internal error generating avro", m_context);
    }
  }

  @Override
  protected JsonNode avroType(ObjectMapper mapper, Set<String> definedNames) {
    if (definedNames.contains(getName())) {
      return mapper.valueToTree(m_parser.m_namespace + "." + getName());
    }
    definedNames.add(getName());

    ObjectNode type = mapper.createObjectNode();
    type.put("name", getName());
    type.put("namespace", m_parser.m_namespace);
    type.put("type", "record");
    ArrayNode fields = mapper.createArrayNode();

    for (Field field: m_fields) {
      ObjectNode f = mapper.createObjectNode();
      f.put("name", field.getName());
      f.set("type", field.m_type.avroType(mapper, definedNames));
      fields.add(f);
    }

    type.set("fields", fields);
    return type;
  }

  @Override
  public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
    // Each field starts from its default, and only keys present in the JSON override it. Unknown
    // keys are logged and skipped. For fields x and y, {"x":3} yields [pojo(3), default of y].
    if (value == null)
      return null;

    Object[] args = new Object[m_fields.size()];
    for (int i = 0; i < m_fields.size(); i++)
      args[i] = m_fields.get(i).m_type.defaultPojo();

    Iterator<Entry<String, JsonNode>> iter = value.fields();
    while (iter.hasNext()) {
      Entry<String, JsonNode> entry = iter.next();
      Field field = getField(entry.getKey());
      if (field == null) {
        logger.warn("Attempt to set unknown field '" + getName() + "." + entry.getKey() + "'");
        continue;
      }
      args[field.m_index] = field.m_type.pojoFromJackson(entry.getValue());
    }

    try {
      return m_constructor.newInstance(args);
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ParseErrorNoContext("Error calling constructor", e);
    }
  }

  @Override
  public Object defaultPojo() {
    return m_default;
  }

  @Override
  public String pojoParser(String ref) {
    // Emits a Java statement, for example "_val_pos = new Point(_parser);\n" for ref _val_pos.
    return ref + " = new " + getName() + "(_parser);\n";
  }

  @Override
  public String rubyJsonParser(String var) {
    return getName() + ".from_json("+ var + ")";
  }

  @Override
  public void writeResult(JsonGenerator gen, Object object) throws IOException {
    gen.writeStartObject();
    for (Field f : m_fields) {
      gen.writeFieldName(f.getName());
      try {
        f.m_type.writeResult(gen, f.m_javaField.invoke(object));
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        throw new IOException("Couldn't read from pojo", e);
      }
    }
    gen.writeEndObject();

  }

  @Override
  public String emitJsonGenerator(String valueExpr) {
    // Generated code hands serialization of a nested object to that object's own serializeValue.
    return valueExpr + ".serializeValue(_gen);";
  }


  /**
   * Builds Java source that writes a JSON object, taking each field's value from its getter
   * expression, such as getPos(), in declaration order.
   */
  public String emitGeneratorImpl() {
    StringBuffer buf = new StringBuffer();
    buf.append("\n_gen.writeStartObject();");
    for (Field field: getFields()) {
      buf.append("\n_gen.writeFieldName(\"" + field.getName() + "\");\n");
      buf.append(field.m_type.emitJsonGenerator("get" + field.getCapitalName() + "()"));
    }
    buf.append("\n_gen.writeEndObject();");
    return buf.toString();
  }

  @Override
  public AvroConsumer avroConsumer(String[] path, DoubleConsumer acc, Schema schema) throws ParseErrorNoContext {
    if (path.length == 0) {
      return o -> {
        if (o != null)
          acc.accept(1.0);
      };
    }

    Field field = getField(path[0]);
    // A union schema is read as a nullable wrapper whose second branch, at index 1, is the record.
    Schema.Field avroField = schema.isUnion() ? schema.getTypes().get(1).getField(path[0]) : schema.getField(path[0]);
    if (field == null)
      throw new ParseErrorNoContext("Unknown field: " + path[0]);
    ParserType.AvroConsumer sub = field.m_type.avroConsumer(Arrays.copyOfRange(path, 1, path.length),
                                                            acc, avroField.schema());

    // Null records contribute nothing; for other records, the value at the schema field's position
    // is fed to the sub-consumer.
    return o -> {
      if (o != null)
        sub.accept(((IndexedRecord) o).get(avroField.pos()));
    };
  }

  @Override
  public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op, JsonNode operand) throws ParseErrorNoContext {
    if (path.length == 0)
      return super.getOpChecker(id, path, op, operand);

    Field field = getField(path[0]);
    if (field == null)
      throw new ParseErrorNoContext("Unknown field: " + path[0]);

    Predicate<Object> sub = field.m_type.getOpChecker(id, Arrays.copyOfRange(path, 1, path.length), op, operand);
    int pos = field.getAvroIndex();

    return o -> {
      if (o != null)
        return sub.test(((IndexedRecord) o).get(pos));
      else
        return false;
    };
  }

  @Override
  public ObjectNode getPathSpec() {
    ObjectNode root = Parser.m_mapper.createObjectNode();
    root.put("aggType", "none");
    root.put("type", "none");

    ObjectNode children = Parser.m_mapper.createObjectNode();
    for (Field field: getFields()) {
      ObjectNode spec = field.m_type.getPathSpec();
      if (spec != null)
        children.set(field.getName(), spec);
    }

    if (children.size() > 0)
      root.set("children", children);
    return root;
  }

  @Override
  public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
    if (avroType.isUnion()) {
      return getNullableType().makeAvroOrcTranslator(avroType);
    }

    return new ObjectOrcTranslator(avroType);
  }

  /**
   * Columns are added only for declared fields that the Avro schema also has by name, so other
   * fields get no ORC column.
   */
  class ObjectOrcTranslator extends StructScope implements AvroOrcTranslator {

    public ObjectOrcTranslator(Schema avroType) {
      for (Field field: ObjectType.this.getFields()) {
        Schema.Field avroField = avroType.getField(field.getName());
        if (avroField != null)
          addColumn(avroField, field.m_type);
      }
    }

    @Override
    public TypeDescription getType() {
      return getStructType();
    }

    @Override
    public void initColumnVector(ColumnVector v) {
      StructColumnVector cv = (StructColumnVector) v;
      initCols(cv.fields);
    }

    @Override
    public void accept(int row, ColumnVector v, Object value) {
      StructColumnVector cv = (StructColumnVector) v;
      GenericRecord record = (GenericRecord) value;
      translate(row, record, cv.fields);
    }

  }

  /**
   * Stays null until the compile callback loads the generated class; pojoFromLiteral checks it
   * explicitly.
   */
  private Class<?> m_class = null;
  private Constructor<?> m_constructor;
  private static final Logger logger = LoggerFactory.getLogger(ObjectType.class);
}
