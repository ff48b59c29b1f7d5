/*
 * Runs the generated FDL lexer and parser directly on sample texts and counts syntax errors
 * through a listener instead of printing them. One test parses a document that mixes many
 * constructs, plus two built-in snippets, and checks tree shapes that later code relies on. The
 * other test checks that malformed input is counted as an error.
 */
package io.seltatro.antlr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.junit.jupiter.api.Test;

class FeatureDLGrammarTest {

    /**
     * Covers comments, triple-quoted and plain descriptions, directives with and without
     * arguments, a trailing comma inside directive arguments, an offline event, the nameless
     * session block, an abstract feature with an import, and nested object and list defaults.
     */
    private static final String DOCUMENT = """
        # a comment
        namespace "com.acme.features"
        \"""Colors.\"""
        enum Color @deprecated(reason: "use Palette") { "Warm" RED, GREEN, OBJECT }
        type Product { sku: String!, tags: [String!]!, type: Color @deprecated }
        event Click { x: Int, y: Int = 0 }
        offline event Purchase { orderId: ID! @split_key }
        session {
          args { deviceId: ID! @persistent_key, country: String @hint(length: 2 ,) }
          event Heartbeat { seq: Int }
        }
        abstract feature Base { args { id: ID! } output { name: String! = "" } }
        "A feature"
        feature Box @no_gate @external(values: ["a", "b"]) {
          import Base
          args { price: Float! = -1.5e2, product: Product = { sku: "a", tags: ["x", "y"] } }
          output { label: String! = "Rate!" @is_default(out: "label"), flag: Boolean = null }
          event Rating { import Click stars: Int! plugin java "a.B" { score: Float } }
          plugin { on: Boolean = true }
        }
        """;

    /**
     * Counts the syntax errors seen by parse; JUnit makes a new test instance per test method by
     * default, so each test starts at zero.
     */
    private int m_errors;

    /**
     * Builds a fresh lexer, token stream and parser for the text and applies the chosen start
     * rule, so any single rule can be tested alone.
     */
    private <T extends ParserRuleContext> T parse(String text, Function<FeatureDLParser, T> rule) {
        // Like Parser.java, only the parser gets the listener.
        FeatureDLParser parser = new FeatureDLParser(
                new CommonTokenStream(new FeatureDLLexer(CharStreams.fromString(text))));
        // Drops the default console listener so that errors are only counted, not printed.
        parser.removeErrorListeners();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                    int charPositionInLine, String msg, RecognitionException e) {
                m_errors++;
            }
        });
        return rule.apply(parser);
    }

    @Test
    void parsesEveryConstructAndTheBuiltInTexts() {
        FeatureDLParser.FdlDocumentContext doc = parse(DOCUMENT, FeatureDLParser::fdlDocument);
        parse("type ImpressionTime { impressionId : ID!, impressionTime: Timestamp! }",
                FeatureDLParser::fdlTypeDefinition);
        parse("session { args { deviceId : ID! @persistent_key } }", FeatureDLParser::featureDefinition);
        assertEquals(0, m_errors);

        // The session block has no name, '!' is a direct child of type_, and commas leave no
        // tokens in a list value: the parser relies on all three.
        assertNull(doc.featureDefinition(0).name());
        // The second top-level event is Purchase, the offline one; Heartbeat sits inside the
        // session block and is not counted here.
        assertNotNull(doc.eventDefinition(1).offlineKeyword());
        FeatureDLParser.ArgFieldsDefinitionContext args =
                doc.featureDefinition(2).argsSection(0).argFieldsDefinition();
        // The first arg, price: Float!, gives type_ exactly two children: the type name and the
        // '!'.
        assertEquals(2, args.fdlFieldDefinition(0).type_().getChildCount());
        // The tags list ["x", "y"] has four children: two brackets and two values, and no token
        // for the comma.
        assertEquals(4, args.fdlFieldDefinition(1).defaultValue().value().objectValue()
                .objectField(1).value().listValue().getChildCount());
    }

    @Test
    void reportsSyntaxErrors() {
        parse("feature F { args { x Int } }", FeatureDLParser::fdlDocument);
        assertTrue(m_errors > 0);
        // Reset so that the next case is judged on its own errors.
        m_errors = 0;
        // A stray character reaches the parser as a token, so it is counted too.
        parse("type T { x: Int % }", FeatureDLParser::fdlDocument);
        assertTrue(m_errors > 0);
    }
}
