/*
 * Describes a list type in the feature definition language by wrapping one element type and
 * building each result from the element type's answer for the same question. It covers parsing
 * list literals from the parse tree, naming the type in generated code and warehouse schemas, and
 * turning Jackson JSON into Java lists. It also emits generated code that reads, writes or parses
 * lists, builds the Avro array schema, and fills ORC list columns. Nesting comes from recursion: a
 * list of lists calls back into another ListType as its element.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.avro.Schema;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ListColumnVector;
import org.apache.orc.TypeDescription;

public class ListType extends ParserType {
  private final ParserType m_elementType;

  ListType(ParserType elementType) {
    m_elementType = elementType;
  }

  @Override
  public boolean needsRubyTranslation() {
    return true;
  }

  @Override
  public Object pojoFromLiteral(FeatureDLParser.ValueContext value) throws ParseError {
    if (value.listValue() == null) {
      throw new ParseError("Expecting a list value", value);
    }
    // For a listValue with n children, the first and last are skipped and the n-2 children in
    // between are each cast to ValueContext and parsed by the element type, so the capacity
    // matches the element count.
    ArrayList<Object> result = new ArrayList<Object>(value.listValue().children.size() - 2);
    List<ParseTree> children = value.listValue().children;
    for (int i = 1; i < children.size() - 1; i++) {
      FeatureDLParser.ValueContext v = (FeatureDLParser.ValueContext) children.get(i);
      result.add(m_elementType.pojoFromLiteral(v));
    }
    return result;
  }

  @Override
  public Class<?> pojoClass() {
    return List.class;
  }

  @Override
  public String getWarehouseType(WarehouseDialect dialect) {
    // Snowflake and Redshift get an untyped container column, so the element type is not asked;
    // other dialects nest it, e.g. an element reporting T gives "array<T>".
    if (dialect == WarehouseDialect.SNOWFLAKE) {
      return "array";
    }
    if (dialect == WarehouseDialect.REDSHIFT) {
      return "super";
    }
    return "array<" + m_elementType.getWarehouseType(dialect) + ">";
  }

  @Override
  public boolean isScalar() {
    return false;
  }

  @Override
  public String getTypeReference(Language language, boolean boxed) {
    // Java and Kotlin always ask for the boxed element name because generic arguments must be
    // reference types; Ruby names only Array with no element type; any other language throws
    // NotImplementedException.
    switch (language) {
      case TYPESCRIPT:
        return m_elementType.getTypeReference(language, boxed) + "[]";
      case JAVA:
        return "java.util.List<" + m_elementType.getTypeReference(language, true) + ">";
      case GRAPHQL:
        return "[" + m_elementType.getTypeReference(language, boxed) + "]!";
      case YARD:
        return "Array<" + m_elementType.getTypeReference(language, boxed) + ">";
      case RUBY:
        return "Array";
      case KOTLIN:
        return "List<" + m_elementType.getTypeReference(language, true) + ">";
      case SWIFT:
        return "[" + m_elementType.getTypeReference(language, boxed) + "]";
      default:
        throw new NotImplementedException();
    }
  }

  @Override
  public String getKotlinJsonGetter(boolean nullable, String name) {
    // With a field name such as "tags" this yields .jsonObject["tags"]?.jsonArray?.map {
    // it<element getter>}; with an empty name it applies directly to the current value as
    // .jsonArray.map {...}, which is how the element getter is called here for nested lists.
    String nameIndex = name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]?";
    return nameIndex + ".jsonArray" + (name.isEmpty() ? "" : "?") + ".map { it" + m_elementType.getKotlinJsonGetter(false, "") + "}";
  }

  @Override
  public String getKotlinJsonSetter() {
    // The generated expression expects the list to be bound to it and wraps the mapped element
    // setter results in a JsonArray.
    return "JsonArray(it.map { " + m_elementType.getKotlinJsonSetter() + " })";
  }

  @Override
  public String getName() {
    return "[" + m_elementType.getName() + "]";
  }

  @Override
  public String gqlReference(boolean input) {
    return "[" + m_elementType.gqlReference(input) + "]!";
  }

  @Override
  public void registerUsage(ParserContext context) {
    m_elementType.registerUsage(context);
  }

  @Override
  public String emitLiteralFromPojo(Object pojo, ParserType.Language language) throws ParseErrorNoContext {
    // Null and non-List values are rejected before the unchecked cast below.
    if (pojo == null || !(pojo instanceof List)) {
      throw new ParseErrorNoContext("Expecting a list.");
    }
    StringBuffer output = new StringBuffer();
    // For two elements emitting a and b this gives java.util.Arrays.asList(a, b), listOf(a, b) or
    // [a, b]; an empty list gives asList(), listOf() or [].
    if (language == ParserType.Language.JAVA) {
      // Java and Kotlin have no list literal syntax, so the elements are wrapped in Arrays.asList
      // or listOf; every other language gets bracket syntax.
      output.append("java.util.Arrays.asList(");
    } else if (language == ParserType.Language.KOTLIN) {
      output.append("listOf(");
    } else {
      output.append("[");
    }
    List<Object> children = (List<Object>) pojo;
    for (int i = 0; i < children.size(); i++) {
      output.append(m_elementType.emitLiteralFromPojo(children.get(i), language));
      if (i < children.size() - 1) {
        output.append(", ");
      }
    }
    if (language == ParserType.Language.JAVA || language == ParserType.Language.KOTLIN) {
      output.append(")");
    } else {
      output.append("]");
    }
    return output.toString();
  }

  @Override
  public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
    if (!value.isArray()) {
      throw new ParseErrorNoContext("Cannot cast '" + value.toString() + "' to an array");
    }
    // List.of returns an immutable list and throws NullPointerException if any element type
    // conversion returned null.
    Object[] result = new Object[value.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = m_elementType.pojoFromJackson(value.get(i));
    }
    return List.<Object>of(result);
  }

  @Override
  public Object defaultPojo() {
    // An immutable empty list is shared as the default value.
    return List.of();
  }

  @Override
  public String pojoParser(String ref) {
    HashMap<String, Object> context = new HashMap<String, Object>();
    // The element parser is generated against its own variable from Parser.newVarName, and the
    // template receives the list reference, that variable, the element parser code and this type.
    String elementVar = Parser.newVarName("_element");
    context.put("ref", ref);
    context.put("elementVar", elementVar);
    context.put("elementPojoParser", m_elementType.pojoParser(elementVar));
    context.put("type", this);
    return pojoParser.execute(context);
  }

  @Override
  public String rubyJsonParser(String var) {
    // If the element needs no translation the parsed JSON array is used as it is; otherwise a Ruby
    // map block runs the element's translation on each x.
    if (!m_elementType.needsRubyTranslation()) {
      return var;
    }
    return var + ".map do |x|\n" +
      m_elementType.rubyJsonParser("x") + "\n" +
      "end\n";
  }


  /**
   * Compiled once when the class loads; the leading slash makes the resource path absolute on the
   * classpath.
   */
  private static final Template pojoParser =
    Parser.m_mustacheCompiler.compile(new InputStreamReader(ObjectType.class.getResourceAsStream("/ListPojoParser.mustache")));

  @Override
  protected JsonNode avroType(ObjectMapper mapper, Set<String> definedNames) {
    // Produces {"type": "array", "items": <element schema>}, passing definedNames down to the
    // element unchanged.
    ObjectNode arrayType = mapper.createObjectNode();
    arrayType.put("type", "array");
    arrayType.set("items", m_elementType.avroType(mapper, definedNames));
    return arrayType;
  }

  @Override
  public void writeResult(JsonGenerator gen, Object object) throws IOException {
    gen.writeStartArray();
    List<Object> array = (List<Object>) object;
    for (Object element : array) {
      m_elementType.writeResult(gen, element);
    }
    gen.writeEndArray();
  }

  @Override
  public String emitJsonGenerator(String valueExpr) {

    // The generated Java loops over valueExpr with the unboxed element type name and expects a
    // JsonGenerator named _gen in scope, writing the element output between the array start and
    // end.
    return "_gen.writeStartArray();\n" +
      "   for (" + m_elementType.getTypeReference(Language.JAVA, false) + " element : " + valueExpr +") {\n" +
      m_elementType.emitJsonGenerator("element") + "\n" +
      "}\n" +
      " _gen.writeEndArray();\n";
  }

  @Override
  public ObjectNode getPathSpec() {
    return null;
  }

  @Override
  public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
    // A union schema is handed to the nullable form of this type; only a plain Avro array schema
    // reaches the element translator below.
    if (avroType.isUnion()) {
      // Must be nullable
      return getNullableType().makeAvroOrcTranslator(avroType);
    }

    AvroOrcTranslator baseTrans = m_elementType.makeAvroOrcTranslator(avroType.getElementType());
    return new AvroOrcTranslator() {
      @Override
      public TypeDescription getType() {
        return TypeDescription.createList(baseTrans.getType());
      }

      @Override
      public void initColumnVector(ColumnVector cv)  {
        ListColumnVector lcv = (ListColumnVector) cv;
        // List entries themselves are marked as never null; the child vector is set up by the
        // element translator.
        cv.noNulls = true;
        baseTrans.initColumnVector(lcv.child);
      }

      @Override
      public void accept(int offset, ColumnVector cv, Object value) {
        ListColumnVector lcv = (ListColumnVector) cv;
        List<Object> children = (List<Object>) value;
        // All rows share one child vector: offsets[row] is where the row's elements start and
        // lengths[row] how many there are, while childCount is the running total. Rows [a, b] then
        // [c] give offsets 0 then 2, lengths 2 then 1, and childCount 3. ensureSize with true
        // keeps earlier rows' data when growing.
        lcv.child.ensureSize(lcv.childCount + children.size(), true);
        lcv.offsets[offset] = lcv.childCount;
        lcv.lengths[offset] = children.size();
        for (Object child : children) {
          baseTrans.accept(lcv.childCount++, lcv.child, child);
        }
      }
    };
  }
}
