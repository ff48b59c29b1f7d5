/*
 * Compiles examples/features.fdl with src/test/resources/typescript.fdl into a TypeScript client
 * and a React split, then type-checks the output with the project's local tsc in strict mode. A
 * small use.ts must compile against the generated classes, and a call missing a required argument
 * must fail. The test then re-parses the same files and checks that each concrete feature's
 * explicit arguments and client outputs appear in the emitted text, along with a deprecation
 * comment. Last, it calls emitTypescriptClient directly with a base path relative to the working
 * directory, and the result must also pass tsc.
 */
package io.seltatro.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;

import io.seltatro.parser.CompilerArgs;
import io.seltatro.parser.Parser;
import io.seltatro.parser.ParserContext;
import io.seltatro.parser.ParserFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --typescript and --ts-react-split through Compiler, checked with tsc --strict. */
class TypescriptTest {
    @TempDir
    Path m_dir;

    /** The exit status and output of tsc --strict --noEmit on the files */
    private static String tsc(Path... files) throws Exception {
        // Uses the tsc installed under node_modules.
        List<String> command = new ArrayList<>(List.of("node_modules/.bin/tsc", "--strict", "--noEmit"));
        for (Path f : files) command.add(f.toString());
        // The output is read to the end before waitFor, so a full pipe can't block tsc. The result
        // is "status output", so "0 " means exit 0 with nothing printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() + " " + out;
    }

    @Test
    void typescriptAndReactSplitPassStrictTsc() throws Exception {
        Path example = Files.copy(Path.of("examples/features.fdl"), m_dir.resolve("features.fdl"));
        Path more = Files.copy(Path.of("src/test/resources/typescript.fdl"), m_dir.resolve("typescript.fdl"));
        Path out = m_dir.resolve("out/features.ts");
        CompilerArgs args = new CompilerArgs();
        JCommander.newBuilder().addObject(args).build().parse(example.toString(), more.toString(),
                "--typescript", out.toString(), "--ts-react-split", m_dir.resolve("split/features.ts").toString());
        new Compiler(args).run();

        // Imports from ./features, which resolves to out/features.ts. It checks that price is
        // typed as a number and that Banner takes no arguments.
        Path use = Files.writeString(m_dir.resolve("out/use.ts"), "import { RatingBox, Banner } from \"./features\";\n"
                + "const n: number = new RatingBox({ productId: \"p\" }).price;\nnew Banner();\n");
        // The split's server file is checked alongside the use file.
        assertEquals("0 ", tsc(use, m_dir.resolve("split/features.server.ts")));
        Files.writeString(use, "import { RatingBox } from \"./features\";\nnew RatingBox({});\n");
        // Omitting the required productId must be a type error.
        assertTrue(tsc(use).contains("'productId' is missing"));

        String ts = Files.readString(out);
        Parser parser = Parser.builder().setRootPath(m_dir).addFile(example).addFile(more).build();
        for (ParserFeature f : parser.getFeatures()) {
            if (f.isAbstract()) continue;
            // An argument with a default appears as "name: default," and one without as "name:
            // type;". Each output appears as "name: control value,".
            for (ParserContext.Argument a : f.getExplicitArgs())
                assertTrue(ts.contains(a.hasDefault() ? a.getName() + ": " + a.tsDefaultValue() + ",\n"
                        : a.getName() + ": " + a.getType().getTypescriptName() + ";\n"), a.getName());
            for (ParserContext.Output o : f.getClientOutputs())
                assertTrue(ts.contains(o.getName() + ": " + o.tsControlValue() + ",\n"), o.getName());
        }
        // Banner's JSDoc must mark it deprecated in favour of RatingBox.
        assertTrue(ts.contains("  * @deprecated replaced by RatingBox\n  */\nexport class Banner {"));

        // A split client whose base file is given relative to the working directory, the others absolute
        Path mixed = m_dir.resolve("mixed");
        // Only the base path is relative, built against the absolute working directory; the server
        // and client paths stay absolute.
        parser.emitTypescriptClient(Path.of("").toAbsolutePath().relativize(mixed.resolve("features.ts")),
                mixed.resolve("features.server.ts"), mixed.resolve("features.client.ts"));
        assertEquals("0 ", tsc(mixed.resolve("features.server.ts")));
    }
}
