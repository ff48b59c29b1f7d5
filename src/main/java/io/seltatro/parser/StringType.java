/*
 * String scalar of the FDL type system, kept as a single shared instance. It maps the type to its
 * name in each target language and warehouse dialect, and converts values between parse-tree
 * literals, JSON nodes and Java strings. It also produces code snippets that read and write the
 * value in generated Java and Kotlin, builds filter predicates that accept both Java strings and
 * Avro Utf8 values, and supplies a translator that copies Avro strings into ORC string columns.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.avro.Schema;
import org.apache.avro.util.Utf8;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.orc.TypeDescription;

class StringType extends ParserType {
  @Override
  public String getTypeReference(Language language, boolean boxed) {
    switch (language) {
      case JAVA:
        return "String";
      case GRAPHQL:
        // The GraphQL form always carries the non-null marker, whatever boxed is.
        return "String!";
      case KOTLIN:
        return "String";
      case TYPESCRIPT:
        return "string";
      case YARD:
      case RUBY:
      case SWIFT:
        return "String";
      default:
        throw new NotImplementedException();
    }
  }

  @Override
  public String getKotlinJsonGetter(boolean nullable, String name) {
    // With an empty name the getter applies to the current element. Otherwise it indexes the named
    // key of a JSON object.
    String nameIndex = name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]?";
    if (nullable) {
      return nameIndex + ".jsonPrimitive?.contentOrNull";
    }
    return kotlinRequiredFieldIndex(name) + ".jsonPrimitive.content";
  }

  @Override
  public String getName() {
    return "String";
  }

  @Override
  public String getWarehouseType(WarehouseDialect dialect) {
    // These three dialects take varchar; every other dialect takes string.
    switch (dialect) {
      case SNOWFLAKE:
      case REDSHIFT:
      case REDSHIFT_SPECTRUM:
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
    FeatureDLParser.StringValueContext sv = value.stringValue();
    // Any literal that is not a string, such as a number, is rejected with the parse position of
    // the value.
    if (sv == null) {
      throw new ParseError("Expecting a string.", value);
    }
    return Parser.stringLiteral(value.stringValue());
  }

  @Override
  public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
    // A null or non-String value is rejected; quoting and escaping are left to Parser.quoteString
    // for the given language.
    if (pojo == null || !(pojo instanceof String)) {
      throw new ParseErrorNoContext("Expecting a string");
    }
    return Parser.quoteString(pojo.toString(), language);
  }

  @Override
  public Class<?> pojoClass() {
    return String.class;
  }

  @Override
  protected JsonNode avroType(ObjectMapper mapper, Set<String> definedNames) {
    return mapper.valueToTree("string");
  }

  @Override
  public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
    if (!value.isTextual()) {
      throw new ParseErrorNoContext("Cannot cast " + value.toString() + " to a string");
    }
    return value.asText();
  }

  @Override
  public Object defaultPojo() {
    return "";
  }

  @Override
  public String pojoParser(String ref) {
    // The generated Java requires the current JSON token to be a string, assigns it to ref, then
    // advances the parser past it; it expects _parser and _name to be in scope.
    return "if (_parser.getCurrentToken() != JsonToken.VALUE_STRING )\n"
        + " throw new ApiException(\"Expecting a string for \" + _name);\n"
        + ref
        + " = _parser.getValueAsString(); _parser.nextToken();";
  }

  @Override
  public String emitJsonGenerator(String valueExpr) {
    return "_gen.writeString(" + valueExpr + ");";
  }

  @Override
  public Predicate<Object> getOpChecker(
      UUID id, String[] pathParts, PathRules.FilterOp op, JsonNode operand) throws ParseErrorNoContext {
    return stringOpChecker(id, this, op, operand);
  }

  /**
   * Shared by other types through the type argument, which converts the operand. Each predicate
   * accepts a Java String or an Avro Utf8 and compares it with an operand of the same kind, since
   * Utf8 is not equal to String.
   */
  public static Predicate<Object> stringOpChecker(
      UUID id, ParserType type, PathRules.FilterOp op, JsonNode operand)
      throws ParseErrorNoContext {
    if (op.equals(PathRules.FilterOp.PERCENT)) {
      // A value passes when its bucket from 0 to 99, hashed together with id, is below the
      // operand; an operand of 25 lets about a quarter of the values through, and the same value
      // and id always land in the same bucket.
      long arg = (long) IntType.INSTANCE.pojoFromJackson(operand);
      // Hash the value together with the id to put it in one of 100 stable buckets.
      return (o) -> Math.abs(Objects.hash(id, o)) % 100 < arg;
    } else if (op.equals(PathRules.FilterOp.REGEX)) {
      String arg = (String) StringType.INSTANCE.pojoFromJackson(operand);
      try {
        Pattern p = Pattern.compile(arg);
        // matches needs the whole value to match the pattern, not just a part; both String and
        // Utf8 are CharSequence, so either can be matched.
        return (o) -> p.matcher((CharSequence) o).matches();
      } catch (PatternSyntaxException e) {
        throw new ParseErrorNoContext("Invalid regular expression: " + arg + ", " + e.getMessage(),
            e);
      }
    } else if (op == PathRules.FilterOp.IN || op == PathRules.FilterOp.NOTIN) {
      // The operand is iterated as a JSON array, and each element is stored both as a converted
      // value and as a Utf8, so a lookup hits whichever form the record holds.
      Set<Object> matchSet = new HashSet<>();
      Set<Utf8> utfMatchSet = new HashSet<>();
      for (JsonNode v : operand) {
        matchSet.add(type.pojoFromJackson(v));
        utfMatchSet.add(new Utf8(type.pojoFromJackson(v).toString()));
      }
      if (op == PathRules.FilterOp.IN) {
        return (o) -> o instanceof Utf8 ? utfMatchSet.contains(o) : matchSet.contains(o);
      } else {
        return (o) -> o instanceof Utf8 ? !utfMatchSet.contains(o) : !matchSet.contains(o);
      }
    } else {
      // The remaining operators take a single operand, also kept as a Utf8 for comparing Avro
      // values; an unsupported operator fails when the checker is built, not when it is applied.
      Object arg = type.pojoFromJackson(operand);
      Utf8 utfArg = new Utf8(arg.toString());
      switch (op) {
        case EQ:
          return (o) -> (o instanceof Utf8) ? utfArg.equals(o) : arg.equals(o);
        case NE:
          return (o) -> (o instanceof Utf8) ? !utfArg.equals(o) : !arg.equals(o);
        case GE:
          return (o) ->
              ((o instanceof Utf8) ? ((Utf8) o).compareTo(utfArg) : ((String) o).compareTo((String) arg))
                  >= 0;
        case GT:
          return (o) ->
              ((o instanceof Utf8) ? ((Utf8) o).compareTo(utfArg) : ((String) o).compareTo((String) arg))
                  > 0;
        case LT:
          return (o) ->
              ((o instanceof Utf8) ? ((Utf8) o).compareTo(utfArg) : ((String) o).compareTo((String) arg))
                  < 0;
        case LE:
          return (o) ->
              ((o instanceof Utf8) ? ((Utf8) o).compareTo(utfArg) : ((String) o).compareTo((String) arg))
                  <= 0;
        case CONTAINS:
          return (o) ->
              (o instanceof Utf8) ? ((Utf8) o).toString().contains(utfArg) : ((String) o).contains((String) arg);
        case NOTCONTAINS:
          return (o) ->
              (o instanceof Utf8) ? !((Utf8) o).toString().contains(utfArg) : !((String) o).contains((String) arg);
        case STARTSWITH:
          // Prefix tests on Avro values convert the Utf8 to a String first and compare against the
          // original operand.
          return (o) ->
              (o instanceof Utf8) ? ((Utf8) o).toString().startsWith((String) arg) : ((String) o).startsWith((String) arg);
        case NOTSTARTSWITH:
          return (o) ->
              (o instanceof Utf8) ? !((Utf8) o).toString().startsWith((String) arg) : !((String) o).startsWith((String) arg);
        default:
          throw new ParseErrorNoContext("Unhandled operation " + op.toString() + " for string data types.");
      }
    }
  }

  @Override

  public ObjectNode getPathSpec() {
    // Describes the type for path rules as a plain field with no aggregation; a checked error from
    // the interface-type lookup is turned into a runtime exception.
    ObjectNode root = Parser.m_mapper.createObjectNode();
    root.put("type", "field");
    root.put("aggType", "none");
    try {
      root.set("interfaceType", this.getInterfaceType(null));
    } catch (ParseErrorNoContext e) {
      throw new RuntimeException("Parser Internal Error E007", e);
    }
    return root;
  }

  @Override
  public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
    // A union schema, as used for nullable fields, is handed to the nullable form of this type.
    if (avroType.isUnion()) {
      return this.getNullableType().makeAvroOrcTranslator(avroType);
    }
    return makeStringTypeAvroConsumer(avroType);
  }

  static AvroOrcTranslator makeStringTypeAvroConsumer(Schema avroType) {
    // Only an Avro string schema is supported; any other schema throws.
    if(avroType.getType() != Schema.Type.STRING) {
      throw new NotImplementedException();
    }

    return new ParserType.AvroOrcTranslator() {
      @Override
      public TypeDescription getType() {
        return TypeDescription.createString();
      }

      @Override
      public void accept(int row, ColumnVector v, Object value) {
        // The value must be a non-null Utf8; its bytes from 0 to its byte length are stored at the
        // given row.
        Utf8 a_val = (Utf8)value;
        ((BytesColumnVector)v).setVal(row, a_val.getBytes(), 0, a_val.getByteLength());
      }
    };
  }

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final StringType INSTANCE = new StringType();

  private StringType() {}
}
