/*
 * Uses the parser as a library: the example FDL and the tenant stub are parsed once into shared
 * static state, and each test drives features, sessions, plugins, audiences, filter checks or
 * source reformatting through it. Evaluation follows a fixed order in the session and feature
 * helpers. Arguments are parsed into a DieRoller, system arguments or the session impression give
 * it a context, and only then are control values applied. Tests that need other definitions build
 * their own Parser from an inline string.
 */
package io.seltatro.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.seltatro.parser.http.model.Tenant;
import io.seltatro.runtime.ApiException;
import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.Requested;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The parser as a library on the example FDL: feature evaluation, plugins, audiences, reformatting. JSON here is written with ' for ". */
class LibraryTest {
    /**
     * Built once before all tests and shared by them; tests that need other definitions build a
     * Parser of their own instead of changing this one.
     */
    static Parser s_parser;
    static Tenant s_tenant;

    @BeforeAll
    static void build() throws Exception {
        // The stand-in server's control values and audiences
        ObjectNode data = (ObjectNode) Parser.m_mapper.readTree(Path.of("stubs/tenant.json").toFile());
        // retain drops every field of the stub except features and audiences, so only those two
        // reach the Tenant mapping.
        s_tenant = Parser.m_mapper.treeToValue(data.retain("features", "audiences"), Tenant.class);
        Parser.Builder builder = Parser.builder().addString(Files.readString(Path.of("examples/features.fdl")), "features.fdl");
        // Passed before build, so the tenant's control values and server-side changes, such as the
        // deprecation checked in the first test, are part of the parsed features.
        builder.serverSideFeatures(s_tenant);
        s_parser = builder.build();
        s_parser.generateDataAccessObjects(true);
    }

    static JsonNode json(String text) throws Exception {
        // A blank CSV cell arrives as null and becomes a JSON null node, which is how the NULL and
        // NOTNULL rows pass no operand.
        return text == null ? NullNode.getInstance() : Parser.m_mapper.readTree(text.replace('\'', '"'));
    }

    /**
     * Evaluates the session arguments on the session context's roller with session id s1. The
     * system arguments are set before makeContext builds the context from the roller's own pending
     * impression, and takeImpression then hands that impression out for feature rolls.
     */
    static Requested session(Parser p, String args) throws Exception {
        DieRoller session = p.m_sessionContext.getRoller();
        session.setArgs(Parser.m_mapper.createParser(args.replace('\'', '"')));
        p.m_sessionContext.setSystemArgs(session, "s1", "agent", null, "prod");
        session.makeContext(session.peekImpression());
        return session.takeImpression();
    }

    /**
     * Rolls a named feature against a session impression: arguments first, then the session as
     * context, then control values. Callers close the returned roller.
     */
    static DieRoller feature(Parser p, String name, String args, Requested session) throws Exception {
        DieRoller roller = p.getFeature(name).getRoller();
        roller.setArgs(Parser.m_mapper.createParser(args.replace('\'', '"')));
        roller.makeContext(session);
        roller.setControlVals();
        return roller;
    }

    @Test
    void evaluatesAFeatureWithItsDefaultsAndControlValues() throws Exception {
        // Only productId and price are given, so the three outputs below come from the feature's
        // defaults or the tenant's control values; productName resolves to an empty string.
        DieRoller roller = feature(s_parser, "RatingBox", "{'productId': 'p1', 'price': 2.5}", session(s_parser, "{'deviceId': 'd1'}"));
        ParserFeature box = s_parser.getFeature("RatingBox");
        assertEquals(List.of("Rate it now!", "Rate", ""), Stream.of("callToAction", "actionButton", "productName")
                .map(name -> roller.getOutput(box.getOutput(name))).toList());
        // The context is written inside an object the test opens and closes itself; it holds the
        // given price and productId and a color RED that the args did not set.
        StringWriter context = new StringWriter();
        try (var gen = Parser.m_mapper.getFactory().createGenerator(context)) {
            gen.writeStartObject();
            roller.getContext(gen);
            gen.writeEndObject();
        }
        assertEquals("{\"price\":2.5,\"color\":\"RED\",\"productId\":\"p1\"}", context.toString());
        // A second impression keeps the time of the first
        box.setSystemArgs(roller.peekImpression(), "i1", 1);
        Object firstTime = box.getArgument("firstTime").getValue(roller.peekImpression());
        Thread.sleep(2);
        box.setSystemArgs(roller.peekImpression(), "i2", 2);
        assertEquals(firstTime, box.getArgument("firstTime").getValue(roller.peekImpression()));
        // The server deprecated the event's built-in time
        assertTrue(box.getEvent("Rating").getOutput("eventTime").getDescription().isDeprecated());
        roller.close();
    }

    /**
     * Every row rolls with empty feature args. With only deviceId the session succeeds and
     * RatingBox fails with 400. With userId alone or with no args, session throws 410 or 400
     * before the blank, that is null, feature name is used.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {"{'deviceId': 'd1'} | RatingBox | 400", "{'userId': 'u1'} | | 410", "{} | | 400"})
    void aMissingRequiredArgumentGivesTheStatusOfTheCode(String sessionArgs, String feature, int status) {
        assertEquals(status, assertThrows(ApiException.class,
                () -> feature(s_parser, feature, "{}", session(s_parser, sessionArgs))).getStatus());
    }

    /**
     * Each row is a plugin class name and its method body, wrapped by the test in a class of
     * package t that extends the generated class named with Base appended. With text 'abc'
     * TipPlugin gives 2.0 + 3 = 5.0. BasePlugin gives "n" + 10 / 1 = "n10" for the default n, and
     * divides by zero when n is 0.
     */
    static final String[][] PLUGINS = {
            {"TipPlugin", "public void fill(Session s, Tip tip) { tip.setScore(2.0 + tip.getText().length()); }"},
            {"PingPlugin", "public void onEvent(Session s, Session.Ping ping) { ping.setSeen(true); }"},
            {"BasePlugin", "public void fill(Session s, Base b) { b.setTag(\"n\" + 10 / b.getN()); }"}};

    @Test
    void aPluginJarFillsOutputs(@TempDir Path dir) throws Exception {
        // Tip reaches Base's plugin only through Mid, so its output tag comes from an import of an
        // import; Ping is a session event with a plugin of its own.
        Parser p = Parser.builder().addString("namespace \"t\"\n"
                + "session { args { deviceId: ID! @persistent_key }  event Ping { plugin java \"PingPlugin\" { seen: Boolean } } }\n"
                + "abstract feature Base { args { n: Int = 1 }  plugin java \"BasePlugin\" { tag: String } }  abstract feature Mid { import Base }\n"
                + "feature Tip { args { text: String! }  import Mid  plugin java \"TipPlugin\" { score: Float = 1.0 } }", "p.fdl").build();
        p.generateDataAccessObjects(true);
        // The compiler needs the generated base classes: the loop adds the first URL of each
        // URLClassLoader in the generator's loader chain to the test classpath, stopping at the
        // first loader that is not one.
        String classPath = System.getProperty("java.class.path");
        for (ClassLoader l = p.getGenerator().getClassLoader(); l instanceof URLClassLoader u; l = l.getParent()) {
            classPath += ":" + u.getURLs()[0].getPath();
        }
        Path jar = dir.resolve("plugins.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String[] plugin : PLUGINS) {
                Path source = Files.writeString(dir.resolve(plugin[0] + ".java"),
                        "package t;\npublic class " + plugin[0] + " extends " + plugin[0] + "Base {\n  " + plugin[1] + "\n}\n");
                ByteArrayOutputStream err = new ByteArrayOutputStream();
                // The system compiler returns 0 on success; its error output is kept as the
                // failure message.
                assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, err, "-d", dir.toString(), "-cp", classPath,
                        source.toString()), err.toString());
                out.putNextEntry(new ZipEntry("t/" + plugin[0] + ".class"));
                out.write(Files.readAllBytes(dir.resolve("t/" + plugin[0] + ".class")));
            }
        }
        p.loadPlugin(List.of(jar));

        Requested session = session(p, "{'deviceId': 'd1'}");
        DieRoller tip = feature(p, "Tip", "{'text': 'abc'}", session);
        assertEquals(List.of(5.0, "n10"), Stream.of("score", "tag").map(name -> tip.getOutput(p.getFeature("Tip").getOutput(name))).toList());
        tip.close();
        // A plugin error of an import's import is the feature's error, until the roller is reset
        DieRoller failed = feature(p, "Tip", "{'text': 'abc', 'n': 0}", session);
        assertTrue(failed.getErrors().iterator().next().getCause() instanceof ArithmeticException, failed.getErrors()::toString);
        failed.close();
        assertTrue(p.getFeature("Tip").getRoller().getErrors().isEmpty());
        ParserContext.Event ping = p.m_sessionContext.getEvent("Ping");
        // The event record starts from an empty object node, so seen can only come from the
        // plugin; it is read back through the output's Avro index.
        EventRecord event = ping.makeEventRecord("s1", 1, "e1", Parser.m_mapper.createObjectNode());
        ping.invokePlugin(session, session, event);
        assertEquals(true, event.get(ping.getOutput("seen").getAvroIndex()));
        p.closePlugins();
    }

    @Test
    void offlineEventsThatShareATypeMakeOneAvroSchema() throws Exception {
        // Sold and Returned both use Item, one as a nullable field and one as a required field.
        Parser p = Parser.builder().addString("namespace \"t\"\ntype Item { sku: ID! }\noffline event Sold { orderId: ID! @split_key  item: Item }\n"
                + "offline event Returned { orderId: ID! @split_key  item: Item! }", "o.fdl").build();
        // The union under the offlineEvent field holds two branches, matching the two events
        // declared.
        assertEquals(2, p.offlineEventAvroType(true).getField("offlineEvent").schema().getTypes().size());
    }

    @Test
    void audiencesFollowTheSessionItsImpressionsAndEvents() throws Exception {
        AudienceCalculator calc = new AudienceCalculator(s_parser);
        calc.addAudience(s_tenant.getAudiences().get(0)); // RatingBox.Rating stars GE 4
        calc.addAudience(s_tenant.getAudiences().get(1)); // RatingBox price GE 2.0
        UUID french = UUID.randomUUID();
        // The French audience excludes sessions whose country equals FR, so a session that is not
        // French belongs to it.
        calc.addAudience(french, "French", json("{'exclude': {'paths': [{'path': 'Session',"
                + " 'filter': [[{'op': 'EQ', 'path': 'Session.country', 'operand': {'constant': 'FR'}}]]}]}}"));
        Set<UUID> audiences = new HashSet<>();
        // Membership is kept in the local set, so the assertions read what the calculator added
        // and removed.
        AudienceTarget target = new AudienceTarget() {
            public boolean containsAudience(UUID id) { return audiences.contains(id); }
            public void addAudience(UUID id) { audiences.add(id); }
            public void removeAudience(UUID id) { audiences.remove(id); }
        };
        ParserFeature box = s_parser.getFeature("RatingBox");
        calc.onNewSession(target);
        Requested german = session(s_parser, "{'deviceId': 'd1', 'country': 'DE'}");
        calc.onChangedSession(target, german);
        // This impression has no price and no rating yet, so neither tenant audience is met and
        // only French holds.
        calc.onFeatureArgs(box, target, german, feature(s_parser, "RatingBox", "{'productId': 'p1'}", german).takeImpression());
        assertEquals(Set.of(french), audiences);

        // A price of 3 meets the audience price GE 2.0; args and outputs are both reported for the
        // impression before its event.
        Requested rich = feature(s_parser, "RatingBox", "{'productId': 'p1', 'price': 3}", german).takeImpression();
        calc.onFeatureArgs(box, target, german, rich);
        calc.onFeatureOutputs(box, target, german, rich);
        calc.onNewEvent(target, german, rich, box.getEvent("Rating").makeEventRecord("i1", 1, "e1", (ObjectNode) json("{'stars': 5}")));
        // Changing the country to FR removes French while the two audiences already won stay.
        calc.onChangedSession(target, session(s_parser, "{'deviceId': 'd1', 'country': 'FR'}"));
        assertEquals(Set.of(UUID.fromString(s_tenant.getAudiences().get(0).getId()), UUID.fromString(s_tenant.getAudiences().get(1).getId())),
                audiences);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {"RatingBox | RatingBox.price | PERCENT | 1",
            "RatingBox.Rating | RatingBox.Rating.stars | CONTAINS | 1", "RatingBox | RatingBox.productId | NULL | 'p1'",
            "Session | Session.cart | EQ | ['a']"})
    void anOpThatTheTypeLacksIsRejectedWhenTheAudienceIsAdded(String scope, String path, String op, String operand) throws Exception {
        // Each row pairs a path with an op that its type does not offer, and addAudience must
        // throw a ParseError naming the op.
        JsonNode audience = json("{'include': {'paths': [{'path': '" + scope + "', 'filter': [[{'op': '" + op + "', 'path': '" + path
                + "', 'operand': {'constant': " + operand + "}}]]}]}}");
        String message = assertThrows(ParseError.class, () -> new AudienceCalculator(s_parser).addAudience(UUID.randomUUID(), "a", audience))
                .getMessage();
        // Matching on "peration" accepts the message whether it spells Operation or operation.
        assertTrue(message.contains("peration " + op), message);
    }

    /** Each op on each type that has it: a value that matches, and one that does not (none where blank) */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {
            "Int | GT | 3 | 4 | 3", "Int | GE | 3 | 3 | 2", "Int | LT | 3 | 2 | 3", "Int | LE | 3 | 3 | 4", "Int | EQ | 3 | 3 | 4",
            "Int | NE | 3 | 4 | 3", "Int | PERCENT | 100 | 7 |", "Int | PERCENT | 0 | | 7",
            "Float | GT | 1.5 | 2.0 | 1.5", "Float | GE | 1.5 | 1.5 | 1.0", "Float | LT | 1.5 | 1.0 | 1.5", "Float | LE | 1.5 | 1.5 | 2.0",
            "Float | EQ | 1.5 | 1.5 | 2.0", "Float | NE | 1.5 | 2.0 | 1.5",
            "Boolean | EQ | true | true | false", "Boolean | NE | true | false | true",
            "String | GT | 'b' | 'c' | 'b'", "String | GE | 'b' | 'b' | 'a'", "String | LT | 'b' | 'a' | 'b'", "String | LE | 'b' | 'b' | 'c'",
            "String | EQ | 'b' | 'b' | 'c'", "String | NE | 'b' | 'c' | 'b'", "String | CONTAINS | 'el' | 'hello' | 'hold'",
            "String | NOTCONTAINS | 'el' | 'hold' | 'hello'", "String | STARTSWITH | 'he' | 'hello' | 'oh'",
            "String | NOTSTARTSWITH | 'he' | 'oh' | 'hello'", "String | IN | ['a', 'b'] | 'b' | 'c'", "String | NOTIN | ['a', 'b'] | 'c' | 'b'",
            "String | REGEX | 'h.*o' | 'hello' | 'help'", "String | PERCENT | 100 | 'x' |", "String | PERCENT | 0 | | 'x'",
            "ID | EQ | 'p1' | 'p1' | 'p2'", "Color | EQ | 'RED' | 'RED' | 'BLUE'", "Color | NOTIN | ['RED'] | 'BLUE' | 'RED'",
            "String? | NULL | | null | 'a'", "String? | NOTNULL | | 'a' | null", "String? | EQ | null | null | 'a'",
            "String? | LT | 'b' | null | 'c'", "Product.price | GE | 2.0 | {'sku': 'a', 'price': 2.0} | {'sku': 'a', 'price': 1.0}"})
    void eachFilterOpOnEachTypeThatHasIt(String typeName, PathRules.FilterOp op, String operand, String yes, String no) throws Exception {
        // A name like Product.price splits into the type Product and the sub-path price; a
        // trailing ? selects the type's nullable form, as in String?.
        String[] path = typeName.replace("?", "").split("\\.");
        ParserType type = s_parser.getType(path[0]);
        type = typeName.endsWith("?") ? type.getNullableType() : type;
        // The checker is built from the op, the sub-path after the type name and the operand as
        // JSON. The PERCENT rows with 100 and 0 carry only a matching or only a non-matching
        // value.
        var checker = type.getOpChecker(UUID.randomUUID(), Stream.of(path).skip(1).toArray(String[]::new), op, json(operand));
        // A blank yes or no cell is null and skips its assertion; otherwise the value goes through
        // the type's own conversion from JSON before the test.
        assertTrue(yes == null || checker.test(type.pojoFromJackson(json(yes))), yes);
        assertTrue(no == null || !checker.test(type.pojoFromJackson(json(no))), no);
    }

    /** The Java and TypeScript generated from the two files, the numbered local names aside, and the values of @external */
    static TreeMap<String, String> java(Path dir, Path out) throws Exception {
        // Both files are read relative to dir, which is also the root path, so the same call works
        // before and after the files are rewritten in place.
        Parser p = Parser.builder().setRootPath(dir).addFile(dir.resolve("features.fdl")).addFile(dir.resolve("plugins.fdl")).build();
        p.generateDataAccessObjects(false);
        p.emitJavaPlugin(out);
        p.emitTypescriptClient(null, null, out.resolve("features.ts"));
        // CheckoutButton's note output has its @external values written out as text so they join
        // the comparison.
        Files.writeString(out.resolve("external.txt"), p.getFeature("CheckoutButton").getOutput("note").getExternalValues().toString());
        TreeMap<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(out)) {
            for (Path f : walk.filter(Files::isRegularFile).toList()) {
                // Numbered _element names are cut to _element so numbering alone cannot make two
                // runs differ.
                files.put(out.relativize(f).toString(), Files.readString(f).replaceAll("_element\\d+", "_element"));
            }
        }
        return files;
    }

    @Test
    void reformattingKeepsTheDefinitions(@TempDir Path dir) throws Exception {
        Files.copy(Path.of("examples/features.fdl"), dir.resolve("features.fdl"));
        // The appended definitions add list defaults, true and false outputs and an @external with
        // a space inside a value, all of which reformatting must keep.
        Files.writeString(dir.resolve("plugins.fdl"), Files.readString(Path.of("src/test/resources/plugins.fdl")) + "enum Tier { FREE PRO }\n"
                + "feature CheckoutButton {\n  args { tiers: [Tier!] = [FREE, PRO]  sizes: [Int!] = [1, 2, 3] }\n"
                + "  output { shown: Boolean! = true  hidden: Boolean! = false  note: String @external(values: [\"a b\", \"c\"]) }\n}\n"
                + "event Scroll { marks: [Int!] = [10, 20] }\n");
        TreeMap<String, String> before = java(dir, dir.resolve("before"));
        // Before reformatting, the TypeScript carries the sizes default and the external values
        // read back as [a b, c].
        assertTrue(before.get("features.ts").contains("sizes: [1, 2, 3]") && before.get("external.txt").equals("[a b, c]"));
        // reformatSource rewrites the source files in place; the next check reads features.fdl for
        // the new layout, with the opening brace of offline event Purchase on its own line.
        Parser.builder().setRootPath(dir).addFile(dir.resolve("features.fdl")).addFile(dir.resolve("plugins.fdl")).build().reformatSource();
        assertTrue(Files.readString(dir.resolve("features.fdl")).contains("\noffline event Purchase\n{"));
        // Regenerating into another directory from the rewritten files must give the same file
        // names and contents.
        assertEquals(before, java(dir, dir.resolve("after")));
    }
}
