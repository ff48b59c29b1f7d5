/*
 * Runs the Compiler end to end against a tools server started once per class from
 * stubs/ToolsServer.java on a free loopback port. The tests check the metadata cache the Compiler
 * keeps under .causal in the test directory: downloading it, reusing it while it is young, falling
 * back on it when a refetch fails, replacing it for another environment, and pushing FDL files to
 * it. Each test writes a copy of examples/features.fdl, changed by text replacements, and runs the
 * Compiler through JCommander-parsed arguments. Other tests cover server-side deprecations and
 * control values, warehouse type compatibility, ORC readability rules, and errors in server
 * metrics and audiences.
 */
package io.seltatro.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.fasterxml.jackson.databind.JsonNode;

import io.seltatro.parser.CompilerArgs;
import io.seltatro.parser.MetricTable;
import io.seltatro.parser.ParseError;
import io.seltatro.parser.ParseErrorNoContext;
import io.seltatro.parser.Parser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.orc.TypeDescription;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Compiler against the tools-server stand-in (stubs/ToolsServer.java) on a free loopback port. */
class ServerMetadataTest {
	/**
	 * Environment ids passed as --environment; compiling with STAGING after PROD is expected to
	 * replace the cached environment.
	 */
	static final String PROD = "8c1d6b52-3f0e-4a57-9d1e-2b7f4c9a0e11";
	static final String STAGING = "5f2a9e37-7c44-4b1a-8e6d-0d3c2b1a9f22";
	/**
	 * Prints one line per feature as "Name:", then " name=value" for each output, then "
	 * deprecated" when that output's description is deprecated. The triple braces leave the
	 * control value unescaped, so a string output renders as callToAction="Rate it now!" with its
	 * quotes intact.
	 */
	static final String TEMPLATE = "{{#features}}{{name}}:{{#outputs}} {{name}}={{{jsControlValue}}}"
			+ "{{#description.deprecated}} deprecated{{/description.deprecated}}{{/outputs}}\n{{/features}}";
	@TempDir
	static Path s_serverDir;
	/**
	 * Both are set by startServer before any test instance exists.
	 */
	static Process s_server;
	static String s_url;
	/**
	 * A fresh directory for each test, holding the FDL copy, the .causal cache and the rendered
	 * output.
	 */
	@TempDir
	Path m_dir;
	String m_configServer = s_url;

	@BeforeAll
	static void startServer() throws Exception {
		// The server is given a copy of tenant.json in the class temp directory rather than the
		// checked-in file.
		Path data = Files.copy(Path.of("stubs/tenant.json"), s_serverDir.resolve("tenant.json"));
		Path log = s_serverDir.resolve("server.log");
		// Starts the running JVM's own java binary in source-file mode with the test classpath.
		// Port 0 lets the server take any free port. Its stdout and stderr both go to server.log,
		// which is how the URL is learned.
		s_server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs/ToolsServer.java", "--port", "0", "--data", data.toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Polls the log every 100 ms until the server reports it is listening, and fails with the
		// log path if the process has died first.
		while (!Files.readString(log).contains("listening")) {
			assertTrue(s_server.isAlive(), () -> "ToolsServer failed: " + log);
			Thread.sleep(100);
		}
		s_url = Files.readString(log).replaceAll("(?s).*(http://\\S+).*", "$1");
	}

	@AfterAll
	static void stopServer() {
		s_server.destroy();
	}

	/** Copies examples/features.fdl into the test directory, replacing each pair of texts. */
	Path example(String... replacements) throws IOException {
		String fdl = Files.readString(Path.of("examples/features.fdl"));
		// Pairs are applied in order, and each String.replace changes every occurrence. An odd
		// count of arguments throws on the last index. The result always overwrites
		// m_dir/features.fdl.
		for (int i = 0; i < replacements.length; i += 2) {
			fdl = fdl.replace(replacements[i], replacements[i + 1]);
		}
		return Files.writeString(m_dir.resolve("features.fdl"), fdl);
	}

	void compile(String environment, Object... args) throws Exception {
		// Every run gets token "T", the chosen environment, the current m_configServer and the
		// live server as webhook server. The caller's arguments follow, turned into strings so
		// Paths and numbers can be passed directly.
		List<String> all = new ArrayList<>(List.of("--token", "T", "--environment", environment,
				"--config-server", m_configServer, "--webhook-server", s_url));
		for (Object arg : args) {
			all.add(arg.toString());
		}
		CompilerArgs compilerArgs = new CompilerArgs();
		JCommander.newBuilder().addObject(compilerArgs).build().parse(all.toArray(new String[0]));
		new Compiler(compilerArgs).run();
	}

	/** Compiles and returns TEMPLATE expanded over the features. */
	String render(String environment, Object... args) throws Exception {
		Path template = Files.writeString(m_dir.resolve("t.mustache"), TEMPLATE);
		List<Object> all = new ArrayList<>(List.of(args));
		// The template options go after the caller's arguments, so the output always lands in
		// m_dir/out.txt, which is then read back.
		all.addAll(List.of("--template", template, "--template-out", m_dir.resolve("out.txt")));
		compile(environment, all.toArray());
		return Files.readString(m_dir.resolve("out.txt"));
	}

	JsonNode cachedEnvironment() throws IOException {
		// Reads the cache and walks to data.authedTenant.environment by JSON Pointer.
		return Parser.m_mapper.readTree(m_dir.resolve(".causal/meta.json").toFile()).at("/data/authedTenant/environment");
	}

	@Test
	void downloadsAndCachesMetadata() throws Exception {
		Path fdl = example();
		// A two-day partition window is expected to cache three partitions over two days.
		compile(PROD, "--number-of-days-of-partitions", 2, fdl);
		assertEquals("[\"features.fdl\",\"survey.fdl\"]", cachedEnvironment().get("fdlOrder").toString());
		assertTrue(Files.readString(m_dir.resolve(".causal/meta.json"))
				.contains("\"partitions\":[\"ds=2025-06-14/hh=00\",\"ds=2025-06-14/hh=01\",\"ds=2025-06-15/hh=00\"]"));
		Path survey = m_dir.resolve(".causal/fdl/survey.fdl");
		// A marker in the cached copy shows whether a later run downloaded the file again.
		Files.writeString(survey, "# edited\n", StandardOpenOption.APPEND);
		compile(PROD, fdl);
		assertTrue(Files.readString(survey).contains("# edited"), "a cache younger than 24 hours is used");

		// Backdating meta.json by 25 hours makes the cache older than the 24-hour limit, so the
		// next run tries to refetch.
		Files.setLastModifiedTime(m_dir.resolve(".causal/meta.json"),
				FileTime.from(Instant.now().minus(Duration.ofHours(25))));
		// Binds an ephemeral loopback port and closes it at once, leaving a port with no listener,
		// so the refetch fails to connect.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			m_configServer = "http://127.0.0.1:" + closed.getLocalPort();
		}
		compile(PROD, fdl);
		assertTrue(Files.readString(survey).contains("# edited"), "a failed refetch falls back on the cache");
		// With --force-requery, the failed fetch must surface as an IOException instead of falling
		// back on the cache.
		assertThrows(IOException.class, () -> compile(PROD, "--force-requery", fdl));

		m_configServer = s_url;
		// Switching environment replaces the cache, and survey.fdl is expected to be gone from it.
		compile(STAGING, fdl);
		assertEquals(STAGING, cachedEnvironment().get("id").asText());
		assertFalse(Files.exists(survey));
		IOException e = assertThrows(IOException.class, () -> compile("nowhere", "--force-requery", fdl));
		assertTrue(e.getMessage().contains("Unknown environment 'nowhere'"), e.getMessage());
	}

	@Test
	void compilesCachedFdlAndPartials() throws Exception {
		// Inserts a local-only feature Extra before Banner, so output can show whether local or
		// cached FDL was compiled.
		Path fdl = example("feature Banner", "feature Extra { output { x: Int = 1 } }\nfeature Banner");
		compile(PROD, fdl);
		String userDir = System.getProperty("user.dir");
		// A run given no FDL files is expected to find .causal through user.dir. The finally block
		// restores it so later tests are not affected.
		System.setProperty("user.dir", m_dir.toString());
		try {
			String cached = render(PROD);
			// Only the cached FDL is compiled here, so the server's Survey appears and the
			// local-only Extra does not.
			assertTrue(cached.contains("Survey:") && !cached.contains("Extra:"), cached);
			// Without --environment the cache matches no environment, so there is no FDL
			CompilerArgs noEnvironment = new CompilerArgs();
			JCommander.newBuilder().addObject(noEnvironment).build().parse("--token", "T", "--config-server", s_url);
			assertThrows(IllegalArgumentException.class, () -> new Compiler(noEnvironment).run());
			// Forcing a requery with no environment set makes the server lookup fail, not the
			// argument check.
			noEnvironment.forceRequery = true;
			assertTrue(assertThrows(IOException.class, () -> new Compiler(noEnvironment).run()).getMessage().contains("Unknown environment ''"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// --partial merges the given local file over the cache, and --delete drops survey.fdl from
		// it, so Extra is present and Survey is absent.
		String partial = render(PROD, "--partial", "--delete", "survey.fdl", fdl);
		assertTrue(partial.contains("Extra:") && !partial.contains("Survey:"), partial);
		// --delete without --partial is rejected.
		assertThrows(IllegalArgumentException.class, () -> compile(PROD, "--delete", "survey.fdl", fdl));
	}

	@Test
	void appliesServerDeprecationsAndControlValues() throws Exception {
		String out = render(PROD, example());
		// The deprecation and the control values come from the server's metadata, not from the
		// local FDL.
		assertTrue(out.contains("callToAction=\"Rate it now!\" actionButton=\"Rate\" deprecated"), out);
	}

	@Test
	void pushesFdl() throws Exception {
		Path fdl = example();
		// A file in a subdirectory shows that pushed names are recorded relative to the test
		// directory.
		Path extra = Files.writeString(Files.createDirectories(m_dir.resolve("sub")).resolve("extra.fdl"), "feature Extra { output { x: Int = 1 } }\n");
		compile(STAGING, "--push-fdl", fdl, extra);
		assertEquals("[\"features.fdl\",\"sub/extra.fdl\"]", cachedEnvironment().get("fdlOrder").toString());
		// --partial with only features.fdl still compiles Extra, because the push put
		// sub/extra.fdl into the cache.
		assertTrue(render(STAGING, "--partial", fdl).contains("Extra:"), "the cached sub/extra.fdl is compiled");
		Files.writeString(fdl, "# pushed\n", StandardOpenOption.APPEND);
		// A partial push that deletes sub/extra.fdl must drop it from fdlOrder and refresh the
		// cached features.fdl with the appended marker.
		compile(STAGING, "--push-fdl", "--partial", "--delete", "sub/extra.fdl", fdl);
		assertEquals("[\"features.fdl\"]", cachedEnvironment().get("fdlOrder").toString());
		assertEquals(Files.readString(fdl), Files.readString(m_dir.resolve(".causal/fdl/features.fdl")));
	}

	@Test
	void checksWarehouseCompatibility() throws Exception {
		// The session partitions on the server can't be read as Boolean, so the default run fails.
		// The same run passes under --warn.
		Path fdl = example("seq: Int", "seq: Boolean");
		ParseError e = assertThrows(ParseError.class, () -> compile(PROD, fdl));
		assertTrue(e.getMessage().contains("Unable to convert session partitions"), e.getMessage());
		compile(PROD, "--warn", fdl);
	}

	@Test
	void orcReadableRules() {
		// file type, reader type, readable: widening, struct fields by name, list/map/union arity
		String[] cases = { "int bigint true", "struct<a:int,b:string> struct<b:string,c:int,a:bigint> true",
				"array<int> array<double> true", "map<string,int> map<string,bigint> true", "double bigint false",
				"bigint boolean false", "struct<a:string> struct<a:int> false", "uniontype<int,string> uniontype<int> false" };
		// Each case is "file-type reader-type expected", split on spaces, so the ORC type strings
		// must contain none. For example, struct<a:int,b:string> read as
		// struct<b:string,c:int,a:bigint> is true: fields match by name, a widens from int to
		// bigint, and the extra reader field c is allowed.
		for (String c : cases) {
			String[] t = c.split(" ");
			assertEquals(Boolean.parseBoolean(t[2]),
					Parser.isOrcReadable(TypeDescription.fromString(t[0]), TypeDescription.fromString(t[1])), c);
		}
	}

	@Test
	void reportsBadMetricsAndAudiences() throws Exception {
		ParseErrorNoContext e = assertThrows(ParseErrorNoContext.class,
				() -> compile(PROD, example("country: String @per", "region: String @per")));
		assertTrue(e.getMessage().contains("High ratings per country") && e.getMessage().contains("Unknown field country"));
		// Renaming price breaks the audience 'Big spenders', and the message is expected to carry
		// that audience's id.
		e = assertThrows(ParseErrorNoContext.class, () -> compile(PROD, example("price: Float!", "cost: Float!")));
		assertTrue(e.getMessage().contains("'Big spenders'") && e.getMessage().contains("3e6a1f0b-8c2d-4f7e-b5a9-6d1c0e2f4a83"));

		Parser parser = Parser.builder().setRootPath(m_dir).addFile(example()).build();
		// Builds a MetricTable directly from one published metric whose definition is a JSON
		// document held as an escaped string. Its aggOp avg is unsupported.
		MetricTable metrics = new MetricTable(parser, Parser.m_mapper.readTree("[{\"id\": \"" + PROD
				+ "\", \"name\": \"Mean\", \"state\": \"published\", \"partitions\": [], \"definition\":"
				+ " \"{\\\"aggregation\\\": {\\\"aggOp\\\": \\\"avg\\\", \\\"per\\\": \\\"session\\\"}}\"}]"));
		// A bad operator is collected in getErrors rather than thrown.
		assertTrue(metrics.getErrors().get(0).getMessage().contains("Unknown aggregation operator 'avg'"));
	}
}
