/*
 * Generates Ruby, Swift and Kotlin clients from one FDL and checks them in three ways. First, each
 * concrete feature's args and client outputs must appear with their defaults in every language.
 * Second, the Ruby file must pass ruby -c, and its default args are printed as JSON. Third, the
 * Kotlin file and a small checker are compiled in process, loaded through a class loader, and
 * their output is compared with the Ruby JSON and with fixed strings. This needs a ruby executable
 * on the PATH.
 */
package io.seltatro.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import io.seltatro.parser.CompilerArgs;
import io.seltatro.parser.Parser;
import io.seltatro.parser.ParserContext;
import io.seltatro.parser.ParserFeature;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jetbrains.kotlin.cli.common.ExitCode;
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --ruby, --swift and --kotlin on an FDL with every kind of field, type and directive. */
class ClientsTest {
    /**
     * The text block turns \\" into \" so that the FDL holds escaped quotes inside strings, as in
     * the default of s.
     */
    static final String FDL = """
        namespace "t.clients"
        "Sizes" enum Size { SMALL  "big" LARGE @deprecated(reason: "too \\"big\\"") }
        "A point" type Point { x: Int!  y: Float  tags: [String!]  size: Size }
        type Shape @deprecated { points: [Point!]!  center: Point  flags: [Boolean]  at: Timestamp }
        event Seen { place: String = "home"  count: Int = 3 }
        offline event Bought { orderId: ID! @split_key  country: String @per }
        session {
          args { deviceId: ID! @persistent_key  accountId: ID @session_key  country: String @per
                 cart: [String!] @mutable  secret: String @no_log  mood: Size = SMALL }
          import Seen
          event Tick { n: Int!  p: Point }
        }
        abstract feature Base { args { baseId: ID! } output { title: String! = "t" } }
        "Every field" feature All @no_gate {
          import Base
          args { s: String! = "a \\"q\\" \\\\ b"  i: Int! = 42  f: Float = 1.5  b: Boolean! = true  t: Timestamp
                 e: Size! = LARGE  o: Point = { x: 1, tags: ["a"], size: SMALL }  l: [Int!]! = [1, 2]  nl: [Int]
                 lo: [Point!]  old: String @deprecated(reason: "gone") }
          output { os: String! = "x" @hint(length: 10)  oi: Int! = 7  ob: Boolean  oe: Size! = SMALL  oo: Point
                   ol: [String!]! = ["u"]  ole: [Size!]  olo: [Point!]  ext: String @external(values: ["a"])
                   isDef: Boolean @is_default(out: "os")  vid: String @variant_id(out: "os")
                   vname: String @variant_name(out: "os")  el: Int! = 0 @elapsed(kind: "impression_end") }
          event Clicked { button: String!  n: Int = 1 }
          plugin { score: Float }
        }
        feature Off @off_by_default @deprecated(reason: "old") { output { on: Boolean! = false } }
        """;

    /**
     * A Kotlin checker compiled together with the client; ""\" becomes """ so Kotlin sees raw
     * strings, and %s is filled with the named getter expressions.
     */
    static final String CHECK = """
        package t.clients
        import kotlinx.serialization.json.*
        fun args() = All(baseId = "b").args().toString()
        fun outputs() = All(baseId = "b").apply { update(Json.parseToJsonElement(
            ""\"{"oo": {"x": 1, "y": null}, "olo": [{"x": 2}], "ole": ["LARGE"], "ob": null, "oi": 9}""\")) }
            .run { listOf(oo, olo, ole, ob, oi, os).toString() }
        fun named() = Json.parseToJsonElement(""\"{"Boolean": true, "Size": "LARGE", "Float": 2.5, "String": "q", "Int": 3, "ID": "x"}""\")
            .run { listOf(%s).toString() }
        """;

    @TempDir
    Path dir;

    @Test
    void clients() throws Exception {
        Path fdl = Files.writeString(dir.resolve("all.fdl"), FDL);
        CompilerArgs args = new CompilerArgs();
        JCommander.newBuilder().addObject(args).build()
                .parse("--ruby", dir + "/all.rb", "--swift", dir + "/swift", "--kotlin", dir + "/kt", fdl.toString());
        new Compiler(args).run();
        String rb = Files.readString(dir.resolve("all.rb"));
        String swift = Files.readString(dir.resolve("swift/Client.swift"));
        String kt = Files.readString(dir.resolve("kt/Client.kt"));

        // Every concrete feature's args and outputs, with their defaults, in the three languages.
        Parser parser = Parser.builder().setRootPath(dir).addFile(fdl).build();
        for (ParserFeature f : parser.getFeatures()) {
            if (f.isAbstract())
                continue;
            for (ParserContext.Argument a : f.getExplicitArgs()) {
                // kd and sd stay empty for args without a default, so the Kotlin line must then
                // end with ",\n" right after the type.
                String kd = a.hasDefault() ? " = " + a.kotlinDefaultValue() : "", sd = a.hasDefault() ? " = " + a.swiftDefaultValue() : "";
                assertTrue(kt.contains("    val " + a.getName() + ": " + a.getType().getKotlinName() + kd + ",\n"), a.getName());
                assertTrue(swift.contains(a.getName() + ": " + a.getType().getSwiftName() + sd), a.getName());
                assertTrue(rb.contains(a.getSnakeName() + a.getRubyInitDefault()), a.getName());
            }
            for (ParserContext.Output o : f.getClientOutputs()) {
                // Outputs always carry a control value after '=', unlike args, which may have no
                // default.
                assertTrue(kt.contains("var " + o.getName() + ": " + o.getType().getKotlinName() + " = " + o.kotlinControlValue() + "\n"), o.getName());
                assertTrue(swift.contains("var " + o.getName() + ": " + o.getType().getSwiftName() + " = " + o.swiftControlValue() + "\n"), o.getName());
                assertTrue(rb.contains("@" + o.getSnakeName() + " = " + o.getRubyDefaultValue() + "\n"), o.getName());
            }
        }
        // The default of o, { x: 1, tags: ["a"], size: SMALL }, becomes a positional Point call
        // with null for the missing y.
        assertTrue(kt.contains("val o: Point? = Point( 1, null, listOf(\"a\"), Size.SMALL ),"));
        // The session keys list the persistent key deviceId before the @session_key accountId.
        assertTrue(swift.contains("sessionKeys = [\"deviceId\", \"accountId\"]") && rb.contains("PERSISTENT_KEY = 'deviceId'"));

        // The Ruby file is valid Ruby, and its default arguments are the Kotlin ones.
        assertEquals("Syntax OK\n", ruby("-c", dir + "/all.rb"));
        // Ruby's JSON of the default args becomes the expected text for the Kotlin args() call
        // below.
        String rbArgs = ruby("-r", dir + "/all.rb", "-e", "print JSON.generate(FDL::All.new(base_id: 'b').args)");

        // The Kotlin file compiles, and reads and writes JSON as the getters say, also the non-null getters of named fields.
        String named = "";
        // Each entry is "this" plus the Kotlin getter for the field with that type name, followed
        // by ", "; Kotlin accepts the final trailing comma inside listOf.
        for (String t : new String[] {"Boolean", "Size", "Float", "String", "Int", "ID"})
            named += "this" + parser.getType(t).getKotlinJsonNonnullGetter(t) + ", ";
        Files.writeString(dir.resolve("Check.kt"), CHECK.formatted(named));
        // The Kotlin standard library and the two serialization jars, located from classes on the
        // test class path and joined with ':'.
        String lib = jar(kotlin.Unit.class) + ":" + jar(kotlinx.serialization.KSerializer.class) + ":"
                + jar(kotlinx.serialization.json.JsonObject.class);
        // -no-stdlib is used because the standard library already comes in through lib.
        assertEquals(ExitCode.OK, new K2JVMCompiler().exec(System.err, "-no-stdlib", "-no-reflect", "-nowarn",
                "-classpath", lib, "-d", dir + "/classes", dir + "/kt/Client.kt", dir + "/Check.kt"));
        // The test's class loader is the parent, so the Kotlin library classes resolve from the
        // test class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.resolve("classes/").toUri().toURL() }, getClass().getClassLoader())) {
            // CheckKt is the class Kotlin makes for the top-level functions of Check.kt.
            Class<?> check = cl.loadClass("t.clients.CheckKt");
            assertEquals(rbArgs, check.getMethod("args").invoke(null));
            // oo and olo fill only the fields that are given, ole, ob and oi take the JSON values,
            // and os keeps its control value "x" because the JSON lacks it.
            assertEquals("[Point(x=1, y=null, tags=null, size=null), [Point(x=2, y=null, tags=null, size=null)], [LARGE], null, 9, x]",
                    check.getMethod("outputs").invoke(null));
            assertEquals("[true, LARGE, 2.5, q, 3, x]", check.getMethod("named").invoke(null));
        }
    }

    static String jar(Class<?> c) throws Exception {
        // The jar or folder that the class was loaded from, as a file path.
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    static String ruby(String... args) throws Exception {
        // Merges stderr into stdout. The output is read in full before waitFor so that a full pipe
        // cannot stall the process, and a nonzero exit fails the test with the output.
        ProcessBuilder pb = new ProcessBuilder("ruby").redirectErrorStream(true);
        pb.command().addAll(java.util.List.of(args));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
