/*
 * Rewrites an FDL source file in a fixed layout by walking its parse tree, writing tokens to a
 * temporary file and then copying that file over the original. The visit methods write through
 * emit, emitToken and emitCr, which share three pieces of layout state: indent depth, whether
 * output is at the start of a line, and whether a blank line already comes before it. Feature and
 * event visits look up the matching context or event on the parser, so field visits can find model
 * fields for deprecation comments and stored defaults. Writer failures are wrapped as runtime
 * exceptions inside the walk and turned back into IOException by run.
 */
package io.seltatro.parser;

import io.seltatro.antlr.FeatureDLBaseVisitor;
import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.mustache.Description;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public class SourceReformatter extends FeatureDLBaseVisitor<Void> {
  public static void reformat(Parser parser, Path file, FeatureDLParser.FdlDocumentContext ast)
      throws IOException {
    new SourceReformatter(parser, file, ast).run();
  }

  private SourceReformatter(Parser parser, Path file, FeatureDLParser.FdlDocumentContext ast) {
    m_file = file;
    m_ast = ast;
    m_parser = parser;
  }

  /**
   * The original file is replaced only after the whole tree is written and the writer closed; if
   * the walk throws, the original file is left as it was.
   */
  private void run() throws IOException {
    m_outputFile = Files.createTempFile("reformat", ".fdl");
    m_writer = Files.newBufferedWriter(m_outputFile);

    try {
      this.visitFdlDocument(m_ast);
    } catch (RuntimeException e) {
      e.printStackTrace();
      // Only the message emit uses for writer failures is unwrapped to its IOException cause; any
      // other runtime exception is rethrown unchanged.
      if ("IO error writing FDL".equals(e.getMessage())) {
        throw (IOException) e.getCause();
      }
      throw e;
    } finally {
      m_writer.close();
    }

    Files.delete(m_file);
    Files.copy(m_outputFile, m_file);
    Files.delete(m_outputFile);
  }

  /**
   * The generated parser has no visitor dispatch (no accept methods: it is built without the
   * visitor, which is committed beside it), so the document's and type definitions' children are
   * handed to their visit methods here.
   */
  @Override
  public Void visitChildren(RuleNode node) {
    // Children of any other kind, such as plain tokens, produce no output.
    for (int i = 0; i < node.getChildCount(); i++) {
      ParseTree c = node.getChild(i);
      if (c instanceof FeatureDLParser.NamespaceDeclarationContext n) {
        visitNamespaceDeclaration(n);
      } else if (c instanceof FeatureDLParser.FdlTypeDefinitionContext t) {
        visitFdlTypeDefinition(t);
      } else if (c instanceof FeatureDLParser.FdlObjectTypeDefinitionContext o) {
        visitFdlObjectTypeDefinition(o);
      } else if (c instanceof FeatureDLParser.FdlEnumTypeDefinitionContext e) {
        visitFdlEnumTypeDefinition(e);
      } else if (c instanceof FeatureDLParser.EventDefinitionContext e) {
        visitEventDefinition(e);
      } else if (c instanceof FeatureDLParser.FeatureDefinitionContext f) {
        visitFeatureDefinition(f);
      }
    }
    return null;
  }

  @Override
  public Void visitNamespaceDeclaration(FeatureDLParser.NamespaceDeclarationContext ctx) {
    emit("namespace ");
    visitStringValue(ctx.stringValue());
    emitCr();
    return null;
  }

  @Override
  public Void visitFeatureDefinition(FeatureDLParser.FeatureDefinitionContext ctx) {
    // A feature definition without a name is the session block, so it takes the parser's session
    // context instead of a named feature.
    if (ctx.name() == null) {
      m_currentContext = m_parser.m_sessionContext;
    } else {
      m_currentContext = m_parser.getFeature(ctx.name().getText());
    }

    ensureLeadingSpace();
    visitDescription(ctx.description());
    // The deprecation comment comes from the parsed model's description, not from the source text
    // of the description.
    deprecationComment(m_currentContext.getDescription());
    ensureNewLine();
    visitFeatureModifier(ctx.featureModifier());
    if (ctx.name() != null) {
      emitToken("feature");
      visitName(ctx.name());
    } else {
      emitToken("session");
    }
    visitDirectives(ctx.directives());
    emitToken("{");

    // Sections are written grouped by kind in a fixed order (imports, args, plugins, outputs,
    // events), so sections interleaved in the source come out reordered.
    indent();
    ctx.importSection().stream().forEach(this::visitImportSection);
    ctx.argsSection().stream().forEach(this::visitArgsSection);
    ctx.pluginDefinition().stream().forEach(this::visitPluginDefinition);
    ctx.outputSection().stream().forEach(this::visitOutputSection);
    ctx.eventDefinition().stream().forEach(this::visitEventDefinition);
    unindent();

    ensureNewLine();
    emit("}");
    // Cleared so that later top-level event definitions look their events up on the parser rather
    // than on this feature.
    m_currentContext = null;
    return null;
  }

  /**
   * emit clears m_leadingSpace, so it is restored after the comment; when a description has just
   * set it, the declaration that follows still gets no blank line between it and the comment.
   */
  private void deprecationComment(Description description) {
    boolean leadingSpace = m_leadingSpace;

    if (description.isDeprecated()) {
      ensureNewLine();
      emit("# Deprecated: " + description.getDeprecatedReason());
      ensureNewLine();
      m_leadingSpace = leadingSpace;
    }
  }

  /**
   * Same as the overload above but for a possibly null block, and the comment also names what the
   * item is deprecated by.
   */
  private void deprecationComment(DescriptionBlock descriptionBlock) {
    if (descriptionBlock == null) {
      return;
    }
    boolean leadingSpace = m_leadingSpace;

    if (descriptionBlock.isDeprecated()) {
      ensureNewLine();
      emit(
          "# Deprecated by "
              + descriptionBlock.m_deprecatedBy
              + ": "
              + descriptionBlock.m_deprecatedReason);
      ensureNewLine();
      m_leadingSpace = leadingSpace;
    }
  }

  @Override
  public Void visitFeatureModifier(FeatureDLParser.FeatureModifierContext ctx) {
    if (ctx == null) {
      return null;
    }

    // Only the presence of the modifier node matters; it is always written as abstract.
    emitToken("abstract");
    return null;
  }

  @Override
  public Void visitImportSection(FeatureDLParser.ImportSectionContext ctx) {
    ensureNewLine();
    emitToken("import");
    visitName(ctx.name());
    return null;
  }

  @Override
  public Void visitArgsSection(FeatureDLParser.ArgsSectionContext ctx) {
    ensureNewLine();
    // The block opens on the same line as args, and its fields go one indent level deeper.
    emitToken("args {");
    indent();
    ctx.argFieldsDefinition().fdlFieldDefinition().stream().forEach(this::visitFdlFieldDefinition);
    unindent();
    ensureNewLine();
    emitToken("}");
    return null;
  }

  @Override
  public Void visitPluginDefinition(FeatureDLParser.PluginDefinitionContext ctx) {
    visitDescription(ctx.description());
    ensureLeadingSpace();

    emitToken("plugin");
    if (ctx.pluginType() != null) {
      // The trailing space in "java " plus the space emitToken puts before it gives a wider gap
      // than between other tokens; the quoted string is written by emit, with no separator of its
      // own.
      emitToken("java ");
      visitStringValue(ctx.pluginType().stringValue());
    }
    emitToken("{");
    indent();
    ctx.outFieldsDefinition().fdlFieldDefinition().stream().forEach(this::visitFdlFieldDefinition);
    unindent();
    ensureNewLine();
    emitToken("}");

    return null;
  }

  @Override
  public Void visitOutputSection(FeatureDLParser.OutputSectionContext ctx) {
    ensureLeadingSpace();
    emitToken("output {");
    indent();
    ctx.outFieldsDefinition().fdlFieldDefinition().stream().forEach(this::visitFdlFieldDefinition);
    unindent();
    ensureNewLine();
    emitToken("}");

    return null;
  }

  @Override
  public Void visitFdlFieldDefinition(FeatureDLParser.FdlFieldDefinitionContext ctx) {
    String name = ctx.name().getText();
    if (m_currentEvent != null) {
      m_currentEventField = m_currentEvent.getInput(name);
      if (m_currentEventField == null) {
        m_currentEventField = m_currentEvent.getOutput(name);
      }
    } else {
      m_currentField = m_currentContext.getField(name);
    }

    visitDescription(ctx.description());
    if (m_currentEventField != null) {
      deprecationComment(m_currentEventField.getDescription());
    }
    if (m_currentField != null) {
      deprecationComment(m_currentField.getDescription());
    }

    ensureNewLine();

    visitName(ctx.name());
    emitToken(":");
    visitType_(ctx.type_());

    // An output field with a stored default prints that default regenerated from its value in
    // GraphQL syntax; every other field copies its default from the source text, if any.
    if (m_currentField != null && m_currentField instanceof ParserContext.Output) {
      ParserContext.Output out = (ParserContext.Output) m_currentField;
      if (out.m_default == null) {
        // If there's no POJO default but there is an antlr parse, use that.
        this.visitDefaultValue(ctx.defaultValue());
      } else {
        // Otherwise, print the POJO.
        emitToken("=");
        try {
          emitToken(out.m_type.emitLiteralFromPojo(out.m_default, ParserType.Language.GRAPHQL));
        } catch (ParseErrorNoContext e) {
          // This message differs from the writer-failure message, so run rethrows it as a runtime
          // exception rather than as IOException.
          throw new RuntimeException("Internal parser error", e);
        }
      }
    } else {
      this.visitDefaultValue(ctx.defaultValue());
    }
    visitDirectives(ctx.directives());
    // Both are cleared so the next field starts with no leftover lookup from this one.
    m_currentEventField = null;
    m_currentField = null;

    return null;
  }

  @Override
  public Void visitType_(FeatureDLParser.Type_Context ctx) {
    // getText joins the tokens without the white space between them, so a type written with inner
    // spaces comes out without them.
    emitToken(ctx.getText());
    return null;
  }

  @Override
  public Void visitDefaultValue(FeatureDLParser.DefaultValueContext ctx) {
    if (ctx == null) {
      return null;
    }
    emitToken("=");
    // The value is copied from the source as written, keeping inner spacing and commas.
    emitToken(sourceText(ctx.value()));
    return null;
  }

  @Override
  public Void visitFdlEnumTypeDefinition(FeatureDLParser.FdlEnumTypeDefinitionContext ctx) {
    visitDescription(ctx.description());
    ensureLeadingSpace();
    emitToken("enum");
    visitName(ctx.name());
    visitDirectives(ctx.directives());
    visitFdlEnumValuesDefinition(ctx.fdlEnumValuesDefinition());

    return null;
  }

  @Override
  public Void visitFdlEnumValuesDefinition(FeatureDLParser.FdlEnumValuesDefinitionContext ctx) {
    emitToken("{");
    indent();
    for (FeatureDLParser.FdlEnumValueDefinitionContext n : ctx.fdlEnumValueDefinition()) {
      visitFdlEnumValueDefinition(n);
    }
    unindent();
    ensureNewLine();
    emit("}");

    return null;
  }

  @Override
  public Void visitFdlEnumValueDefinition(FeatureDLParser.FdlEnumValueDefinitionContext ctx) {
    ensureNewLine();
    visitDescription(ctx.description());
    ensureNewLine();
    visitName(ctx.enumValue().name());
    visitDirectives(ctx.directives());
    return null;
  }

  @Override
  public Void visitFdlObjectTypeDefinition(FeatureDLParser.FdlObjectTypeDefinitionContext ctx) {
    visitDescription(ctx.description());
    ensureLeadingSpace();
    emitToken("type");
    visitName(ctx.name());
    visitDirectives(ctx.directives());
    emitToken("{");
    indent();

    ctx.objFieldsDefinition().objFieldDefinition().stream().forEach(this::visitObjFieldDefinition);

    unindent();
    ensureNewLine();
    emitToken("}");

    return null;
  }

  @Override
  public Void visitObjFieldDefinition(FeatureDLParser.ObjFieldDefinitionContext ctx) {
    visitDescription(ctx.description());
    ensureNewLine();
    visitName(ctx.name());
    emitToken(":");
    visitType_(ctx.type_());
    visitDirectives(ctx.directives());

    return null;
  }

  @Override
  public Void visitEventDefinition(FeatureDLParser.EventDefinitionContext ctx) {
    // Inside a feature the event comes from that feature's context; at top level, offline events
    // come from the parser's offline table and others from its event table.
    if (m_currentContext != null) {
      m_currentEvent = m_currentContext.getEvent(ctx.name().getText());
    } else if (ctx.offlineKeyword() != null) {
      m_currentEvent = m_parser.getOfflineEvent(ctx.name().getText());
    } else {
      m_currentEvent = m_parser.getEvent(ctx.name().getText());
    }

    ensureLeadingSpace();

    visitDescription(ctx.description());
    deprecationComment(m_currentEvent.m_description);

    if (ctx.offlineKeyword() != null) {
      emitToken("offline");
    }
    emitToken("event");
    visitName(ctx.name());
    visitDirectives(ctx.directives());
    // Unlike features and types, an event's opening brace goes on its own line.
    ensureNewLine();
    emitToken("{");
    indent();
    ctx.importSection().stream().forEach(this::visitImportSection);
    ctx.fdlFieldDefinition().stream().forEach(this::visitFdlFieldDefinition);
    ctx.pluginDefinition().stream().forEach(this::visitPluginDefinition);
    unindent();
    ensureNewLine();
    emitToken("}");
    m_currentEvent = null;

    return null;
  }

  @Override
  public Void visitDescription(FeatureDLParser.DescriptionContext ctx) {
    if (ctx == null) {
      return null;
    }
    // A blank line is ensured before the description; after it, m_leadingSpace is set so the
    // described declaration's ensureLeadingSpace adds no blank line between the two.
    ensureLeadingSpace();
    visitStringValue(ctx.stringValue());
    ensureNewLine();
    m_leadingSpace = true;
    return null;
  }

  @Override
  public Void visitDirectives(FeatureDLParser.DirectivesContext ctx) {
    if (ctx == null) {
      return null;
    }
    // Directives are indented one level below their owner, and visitDirective puts each one on its
    // own line.
    indent();
    ctx.directive().stream().forEach(this::visitDirective);
    unindent();
    return null;
  }

  @Override
  public Void visitDirective(FeatureDLParser.DirectiveContext ctx) {
    ensureNewLine();
    emit("@");
    emit(ctx.name().getText());
    if (ctx.arguments() == null) {
      return null;
    }

    emit("(");

    ctx.arguments().argument().stream().forEach(this::visitArgument);

    emit(")");
    return null;
  }

  @Override
  public Void visitArgument(FeatureDLParser.ArgumentContext ctx) {
    // Each token gets a space before it and every argument ends with a comma, the last one too, so
    // a(x 1) with arguments a: 1, b: 2 prints as @a( a : 1 , b : 2 ,).
    emitToken(ctx.name().getText());
    emitToken(":");
    emitToken(sourceText(ctx.value()));
    emitToken(",");
    return null;
  }

  /** The text of a parse tree as it stands in the source; getText() would join its tokens without the skipped white space and commas. */
  private static String sourceText(ParserRuleContext ctx) {
    // Takes the characters from the first token's start to the last token's stop in the input
    // stream, so skipped text between tokens is kept.
    return ctx.start.getInputStream().getText(Interval.of(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
  }

  @Override
  public Void visitStringValue(FeatureDLParser.StringValueContext ctx) {
    // Written with emit rather than emitToken, so no space is put before the string.
    emit(ctx.getText());
    return null;
  }

  @Override
  public Void visitName(FeatureDLParser.NameContext ctx) {
    emitToken(ctx.getText());
    return null;
  }

  /**
   * Writes a line break plus two spaces per indent level; the blank-line flag is saved and
   * restored around the writes, because emit clears it and a single line break must not change it.
   */
  private void emitCr() {
    boolean leading = m_leadingSpace;
    emit("\n");
    for (int i = 0; i < m_indent; i++) {
      emit("  ");
    }
    m_onNewLine = true;
    m_leadingSpace = leading;
  }

  /**
   * From mid-line this writes two line breaks: the first ends the line, and since emit left the
   * flag false the second makes a blank line. At a fresh line after a description or an indent it
   * writes nothing.
   */
  private void ensureLeadingSpace() {
    ensureNewLine();
    if (m_leadingSpace) {
      return;
    }
    emitCr();
    m_leadingSpace = true;
  }

  private void ensureNewLine() {
    // Nothing is written when already at the start of a line, so repeated calls add no empty
    // lines.
    if (m_onNewLine) {
      return;
    }
    emitCr();
  }

  private void emit(String s) {
    try {
      m_writer.write(s);
    } catch (IOException e) {
      // run looks for this exact message to unwrap the IOException again.
      throw new RuntimeException("IO error writing FDL", e);
    }
    // Any written text, even a bare space, leaves the start of a line and cancels the blank-line
    // flag.
    m_onNewLine = false;
    m_leadingSpace = false;
  }

  private void emitToken(String s) {
    // Tokens are separated by one space except at the start of a line.
    if (!m_onNewLine) {
      emit(" ");
    }
    emit(s);
  }

  private void indent() {
    m_indent++;
    // Setting the flag keeps the first member after an opening brace from getting a blank line
    // before it.
    m_leadingSpace = true;
  }

  private void unindent() {
    // Does not touch the blank-line flag; each indent must be matched by one unindent before the
    // closing brace.
    m_indent--;
  }

  private ParserContext m_currentContext = null;
  private ParserContext.Field m_currentField = null;
  private ParserEvent m_currentEvent = null;
  private ParserEvent.EventField m_currentEventField = null;
  private Path m_outputFile;
  private Writer m_writer;

  private Path m_file;
  private FeatureDLParser.FdlDocumentContext m_ast;
  private Parser m_parser;
  private int m_indent = 0;
  /**
   * Both start true, so the output file does not begin with a line break or a blank line.
   */
  private boolean m_onNewLine = true;
  private boolean m_leadingSpace = true;
}
