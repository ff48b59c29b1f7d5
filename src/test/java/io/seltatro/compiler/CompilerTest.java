/*
 * Drives Compiler as the command line would, with CompilerArgs parsed by JCommander, on small FDL
 * files written to a temporary folder and on the example files. It checks the exit status and
 * output of main in a separate JVM and the file and line in each parse error. It also checks that
 * generated Java compiles against the project, the effect of --compiler-classpath, and the default
 * session keys. Finally, with --load-dao, it checks that the loaded generated classes parse JSON
 * arguments, record impressions and build events.
 */
package io.seltatro.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.beust.jcommander.JCommander;

import io.seltatro.parser.CodeGenerator;
import io.seltatro.parser.CompilerArgs;
import io.seltatro.parser.ParseErrorNoContext;
import io.seltatro.parser.Parser;
import io.seltatro.parser.ParserContext;
import io.seltatro.parser.ParserFeature;
import io.seltatro.parser.ParserType.Language;
import io.seltatro.runtime.ApiException;
import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.Requested;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The check job, --java, --load-dao and --compiler-classpath through Compiler, and the rules they rest on. */
class CompilerTest {
    @TempDir
    Path m_dir;

    /** The options, then the example and src/test/resources/plugins.fdl copied side by side (files lie under the first one's folder) */
    private String[] withExample(String... options) throws Exception {
        Files.copy(Path.of("examples/features.fdl"), m_dir.resolve("features.fdl"));
        Files.copy(Path.of("src/test/resources/plugins.fdl"), m_dir.resolve("plugins.fdl"));
        return Stream.concat(Stream.of(options), Stream.of(m_dir.resolve("features.fdl").toString(), m_dir.resolve("plugins.fdl").toString()))
                .toArray(String[]::new);
    }

    private Path write(String name, String fdl) throws Exception {
        // Names may include a subfolder, as session/session.fdl does.
        Files.createDirectories(m_dir.resolve(name).getParent());
        return Files.writeString(m_dir.resolve(name), fdl);
    }

    /**
     * Runs in process, so errors surface as exceptions; the Compiler is returned for tests that
     * inspect it.
     */
    private static Compiler run(String... args) throws Exception {
        CompilerArgs compilerArgs = new CompilerArgs();
        JCommander.newBuilder().addObject(compilerArgs).build().parse(args);
        Compiler compiler = new Compiler(compilerArgs);
        compiler.run();
        return compiler;
    }

    /** The exit status and the output of Compiler.main in its own JVM */
    private static String main(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Compiler.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // For example "1 ERROR: ..." for a failed check: the exit status comes first, then the
        // output.
        return process.waitFor() + " " + output;
    }

    @Test
    void mainExitsWithTheStatusOfTheCheck() throws Exception {
        // An unclosed type block fails parsing, so the process exits with status 1.
        String broken = main(write("bad.fdl", "type T {").toString());
        assertTrue(broken.startsWith("1 ") && broken.contains("ERROR: "), broken);
        // --version prints the version line and exits with status 0.
        assertTrue(main("--version").startsWith("0 Causal Compiler Version " + Parser.version()));
    }

    static Stream<Arguments> errors() {
        return Stream.of(
                arguments(List.of("type T {\n  x Int\n}"), "File a.fdl Line 2", "Parsing a.fdl"),
                arguments(List.of("type T {\n  x: Foo\n}"), "File a.fdl, Line 2", "Unknown type: 'Foo'"),
                arguments(List.of("type A { x: Int }\nenum A { B }"), "File a.fdl, Line 2", "'A' conflicts with the definition at File a.fdl, Line 1"),
                arguments(List.of("type T {\n  x: Int @foo\n}"), "File a.fdl, Line 2", "Unknown directive '@foo'."),
                arguments(List.of("type T {\n  x: Int @no_gate\n}"), "File a.fdl, Line 2", "@no_gate does not apply here."),
                arguments(List.of("type P { a: Int! }\nfeature F {\n  args { p: P = { b: 1 } }\n}"), "File a.fdl, Line 3", "Unknown field 'b'"),
                arguments(List.of("type P { a: Int! }\nfeature F {\n  args { p: P = { } }\n}"), "File a.fdl, Line 3", "required field 'a'"),
                arguments(List.of("enum C { R }\nfeature F {\n  args { c: C = G }\n}"), "File a.fdl, Line 3", "'G' is not a valid value for a C"),
                arguments(List.of("session {\n  args { a: ID! @persistent_key\n    b: ID! @persistent_key }\n}"), "File a.fdl, Line 3",
                        "@persistent_key on more than one argument"),
                arguments(List.of("session {\n  args { deviceId: ID! }\n}"), "File a.fdl, Line 1", "deviceId field is not marked as @persistent_key"),
                arguments(List.of("namespace \"a.b\"", "namespace \"c\""), "File b.fdl, Line 1", "Namespace can only be declared in the first FDL file."));
    }

    @ParameterizedTest
    @MethodSource("errors")
    void reportsErrorsWithTheirFileAndLine(List<String> files, String location, String message) throws Exception {
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            // 'a' + i names the files a.fdl, b.fdl and so on, matching the expected locations.
            paths[i] = write((char) ('a' + i) + ".fdl", files.get(i)).toString();
        }
        // Each error reaches the caller of run as a ParseErrorNoContext, with the location in its
        // message.
        String error = assertThrows(ParseErrorNoContext.class, () -> run(paths)).getMessage();
        assertTrue(error.contains(location) && error.contains(message), error);
    }

    @Test
    void javaSourcesCompileAgainstTheProject() throws Exception {
        // Both runs write into the same java folder, so the example's classes and the session
        // plugin's classes sit side by side.
        run(withExample("--java", m_dir.resolve("java").toString()));
        // This file declares no namespace, so its SessionPluginBase lands in the default
        // io.seltatro.generated package.
        run("--java", m_dir.resolve("java").toString(), write("session/session.fdl",
                "session {\n  args { userId: ID! @persistent_key }\n  plugin java \"SessionPlugin\" { region: String @mutable }\n}").toString());
        assertTrue(Files.exists(m_dir.resolve("java/com/example/features/RatingBoxImpl.java")));
        assertTrue(Files.exists(m_dir.resolve("java/io/seltatro/generated/SessionPluginBase.java")));

        // All generated sources are compiled together against the test class path; javac returns 0
        // only when every file compiles, and its messages are shown otherwise.
        List<String> args = new ArrayList<>(List.of("-d", m_dir.resolve("bin").toString(), "-cp", System.getProperty("java.class.path")));
        try (Stream<Path> files = Files.walk(m_dir.resolve("java"))) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, err, args.toArray(String[]::new)), err.toString());
    }

    @Test
    void compilerClasspathIsTheClassPathOfTheInProcessCompile() throws Exception {
        try {
            // A folder with no compiler classes in it makes the in-process compile fail with this
            // message.
            String[] args = withExample("--compiler-classpath", m_dir.toString());
            assertTrue(assertThrows(RuntimeException.class, () -> run(args)).getMessage().startsWith("Unable to call system compiler"));
        } finally {
            // setClasspath is static, so the class path is put back for later tests in the same
            // JVM.
            CodeGenerator.setClasspath(System.getProperty("java.class.path"));
        }
    }

    @Test
    void thePersistentKeyComesFirstAndDefaultsToDeviceId() throws Exception {
        // With no namespace and no session block, the namespace is io.seltatro.generated and
        // deviceId is the sole session key, marked persistent.
        Parser noSession = Parser.builder().addString("type T { x: Int }", "a.fdl").build();
        assertEquals("io.seltatro.generated", noSession.getNamespace());
        assertEquals(List.of("deviceId"), noSession.getSessionKeys().stream().map(k -> k.getName()).toList());
        assertTrue(noSession.getSessionKeys().get(0).isPersistentKey());

        // userId is only a @session_key, so deviceId is added ahead of it and takes Avro slot 0.
        Parser noKey = Parser.builder().addString("session { args { userId: ID @session_key } }", "a.fdl").build();
        assertEquals(List.of("deviceId", "userId"), noKey.getSessionKeys().stream().map(k -> k.getName()).toList());
        assertEquals(0, noKey.getSessionKeys().get(0).getAvroIndex());
    }

    /**
     * Renders the value in the field's slot of the record as Java source.
     */
    private static String literal(ParserContext.Field field, Requested record) throws Exception {
        return field.getType().emitLiteralFromPojo(record.get(field.getAvroIndex()), Language.JAVA);
    }

    @Test
    void loadDaoLoadsTheClassesOfTheRecords() throws Exception {
        // m_parser is private, so reflection is used to read the parser behind the run.
        Field parser = Compiler.class.getDeclaredField("m_parser");
        parser.setAccessible(true);
        Parser p = (Parser) parser.get(run(withExample("--load-dao")));
        ParserFeature f = p.getFeature("Recommend");
        assertEquals("Color.RED", p.getFeature("RatingBox").getArgument("color").javaDefaultValue());
        // An object default becomes a positional constructor call, with null for the fields left
        // out.
        assertEquals("new Product( \"a\", 2.0, java.util.Arrays.asList(\"x\"), null )", f.getArgument("product").javaDefaultValue());

        Requested r = f.makeImpression();
        // Nested fields that are not given, here the last two Product fields, print as null; the
        // integer price 3 prints as 3.0, and the null inside colors is kept.
        r.deserializeArgs(Parser.m_mapper.createParser("{\"product\": {\"sku\": \"s\", \"price\": 3, \"x\": [{}]}, \"colors\": [\"BLUE\", null], \"o\": {}}"));
        assertEquals("new Product( \"s\", 3.0, null, null )", literal(f.getArgument("product"), r));
        assertEquals("java.util.Arrays.asList(Color.BLUE, null)", literal(f.getArgument("colors"), r));
        // Appends an ImpressionTime for i1 at time 5 to the feature's impressions slot.
        r.addImpression("i1", 5);
        assertEquals("java.util.Arrays.asList(new ImpressionTime( \"i1\", 5L ))", literal(f.m_impressions, r));
        // This product object is rejected as a bad request, with status 400.
        ApiException e = assertThrows(ApiException.class, () -> r.deserializeArgs(Parser.m_mapper.createParser("{\"product\": {\"price\": 1.0}}")));
        assertEquals(400, e.getStatus());

        Requested session = p.m_sessionContext.makeImpression();
        // The session class exists only at run time, so its generated setter and getter for cart
        // are called by reflection.
        session.getClass().getMethod("setCart", List.class).invoke(session, List.of("a"));
        assertEquals(List.of("a"), session.getClass().getMethod("getCart").invoke(session));

        ParserContext.Event shown = f.getEvent("Shown");
        // Builds a live record of the Shown event from ids, a time and a JSON object of its
        // fields.
        EventRecord event = shown.makeEventRecord("i1", 7, "e1", Parser.m_mapper.createObjectNode().put("seen", true));
        // The generated record reports the same global index that the parser gave the event.
        assertEquals(shown.getGlobalIndex(), event.getGlobalIndex());
        assertEquals(true, event.getClass().getMethod("getSeen").invoke(event));
    }
}
