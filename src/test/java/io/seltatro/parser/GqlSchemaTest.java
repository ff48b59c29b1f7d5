/*
 * Compiles a small FDL source with the --gql option into a GraphQL schema file, then has Node's
 * graphql library build, validate and print that file. The test passes only when node exits with 0
 * and the printed schema holds each expected line. It therefore checks both that the output is
 * valid GraphQL and how each FDL construct maps onto it.
 */
package io.seltatro.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import io.seltatro.compiler.Compiler;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GqlSchemaTest {

    /**
     * Covers an escaped quote in a description and deprecation on an enum value, a field, an
     * argument and a feature. It also covers lists, and an abstract feature whose args and output
     * Rate takes in through import.
     */
    private static final String FDL = """
        namespace "t"
        "A \\"quoted\\" colour" enum Color { RED "old" BLUE @deprecated(reason: "cold") }
        "An item" type Item { name: String!  ok: Boolean  color: Color  old: Int! @deprecated(reason: "gone") }
        type Cart { items: [Item!]!  spare: Item }
        abstract feature Base { args { id: ID! } output { n: String! = "" } }
        "Rates a cart" feature Rate @deprecated(reason: "x") {
          import Base
          args { cart: Cart!  tags: [String] @deprecated(reason: "unused") }
          output { stars: Int! = 0  labels: [String!] = null }
        }
        """;

    // buildSchema parses the SDL, assertValidSchema checks it as a whole (a Query, no required
    // deprecated input, every referenced type defined); printSchema shows what the parser read.
    private static final String CHECK = "const g = require('graphql');"
            + "const s = g.buildSchema(require('fs').readFileSync(process.argv[1], 'utf8'));"
            + "g.assertValidSchema(s); console.log(g.printSchema(s));";

    @Test
    void gqlWritesASchemaThatGraphqlAccepts(@TempDir Path dir) throws Exception {
        Path fdl = Files.writeString(dir.resolve("t.fdl"), FDL);
        Path out = dir.resolve("t.graphql");
        CompilerArgs args = new CompilerArgs();
        JCommander.newBuilder().addObject(args).build().parse(fdl.toString(), "--gql", out.toString());
        new Compiler(args).run();

        // Merging stderr into stdout puts any node error into schema, which then serves as the
        // failure message of the exit-code check.
        Process node = new ProcessBuilder("node", "-e", CHECK, out.toString()).redirectErrorStream(true).start();
        String schema = new String(node.getInputStream().readAllBytes());
        assertEquals(0, node.waitFor(), schema);
        for (String line : new String[] {
                "enum Color {", "  RED", "  BLUE @deprecated(reason: \"cold\")",
                "type Item {", "  ok: Boolean", "  color: Color", "  old: Int! @deprecated(reason: \"gone\")",
                "input Item_in {", "  old: Int!",
                "type Cart {", "  items: [Item!]!", "  spare: Item",
                "input Cart_in {", "  items: [Item_in!]!", "  spare: Item_in",
                "type Rate {", "  n: String!", "  stars: Int!", "  labels: [String!]",
                "  Rate(cart: Cart_in!, tags: [String] @deprecated(reason: \"unused\"), id: ID!): Rate @deprecated(reason: \"x\")"}) {
            // The trailing newline makes each expectation a whole line: "  old: Int!" must match a
            // line of Item_in without the directive, not the start of Item's deprecated line.
            assertTrue(schema.contains(line + "\n"), line + " missing from\n" + schema);
        }
    }
}
