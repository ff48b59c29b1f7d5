/*
 * Checks --template rendering over the Context built from examples/features.fdl, and
 * --gen-internal. compile copies the example into a fresh directory, puts its path first among the
 * arguments, and runs the Compiler. One test renders a fixture template against fixture params and
 * a pre-cached meta.json and compares the result with a golden file. Another expects a section
 * over a missing parameter to fail. The last checks that the generated templates match
 * src/main/resources by file name and, for EnvironmentQuery.mustache, by content.
 */
package io.seltatro.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beust.jcommander.JCommander;
import com.samskivert.mustache.MustacheException;

import io.seltatro.parser.CompilerArgs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --template over the mustache Context of examples/features.fdl, and --gen-internal.
 */
class TemplateTest {
    /**
     * Holds the fixtures meta.json, walk.mustache, params.json and the expected walk.txt.
     */
    static final Path RES = Path.of("src/test/resources/template");

    @TempDir
    Path m_dir;

    void compile(String... args) throws Exception {
        // Files.copy without REPLACE_EXISTING fails if the file is already there, so compile can
        // run only once per test.
        Path fdl = Files.copy(Path.of("examples/features.fdl"), m_dir.resolve("features.fdl"));
        CompilerArgs compilerArgs = new CompilerArgs();
        JCommander.newBuilder().addObject(compilerArgs).build()
                .parse(Stream.concat(Stream.of(fdl.toString()), Stream.of(args)).toArray(String[]::new));
        new Compiler(compilerArgs).run();
    }

    @Test
    void templateWalksTheContext() throws Exception {
        // A fresh cached meta.json with a published metric gives the metric table; nothing is fetched.
        Files.createDirectories(m_dir.resolve(".causal"));
        // The cache must be in place before compile, because the run reads .causal/meta.json from
        // beside the FDL.
        Files.copy(RES.resolve("meta.json"), m_dir.resolve(".causal/meta.json"));
        Path out = m_dir.resolve("out.txt");
        compile("--token", "t", "--template", RES.resolve("walk.mustache").toString(),
                "--template-params", RES.resolve("params.json").toString(), "--template-out", out.toString());
        assertEquals(Files.readString(RES.resolve("walk.txt")), Files.readString(out));
    }

    @Test
    void missingParamSectionFails() throws Exception {
        // No --template-params is passed, so params.missing has nothing to resolve, and rendering
        // is expected to throw MustacheException.
        Path template = Files.writeString(m_dir.resolve("t.mustache"), "{{#params.missing}}x{{/params.missing}}");
        assertThrows(MustacheException.class, () -> compile("--template", template.toString(),
                "--template-out", m_dir.resolve("out.txt").toString()));
    }

    @Test
    void genInternalWritesTheTemplates() throws Exception {
        Path gen = m_dir.resolve("gen");
        compile("--gen-internal", gen.toString());
        // Compares sorted .mustache names, so extra files of other kinds in either directory do
        // not matter.
        assertEquals(templates(Path.of("src/main/resources")), templates(gen));
        assertEquals(Files.readString(Path.of("src/main/resources/EnvironmentQuery.mustache")),
                Files.readString(gen.resolve("EnvironmentQuery.mustache")));
    }

    static List<String> templates(Path dir) throws IOException {
        // Files.list holds a directory handle until the stream is closed, hence
        // try-with-resources. It lists the top level only.
        try (var files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".mustache")).sorted()
                    .collect(Collectors.toList());
        }
    }
}
