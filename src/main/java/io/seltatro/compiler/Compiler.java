/*
 * Compiles FDL source into client code, schemas and DDL, optionally after checking it against
 * server-side metadata. `main` parses the command line into a `CompilerArgs`, and `run` does one
 * compile. `run` may refresh the `.causal` cache through `downloadMetadata`, then builds a
 * `Parser` from local files, cached FDL or both. Before emitting anything it checks production
 * environments, metrics and published audiences. It writes each requested output and can push the
 * files back and refresh the cache. The shared args object is mutated during `run`, and `m_parser`
 * exists only after `run` has built it.
 */
package io.seltatro.compiler;

import com.beust.jcommander.JCommander;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLBaseListener;
import io.seltatro.mustache.Context;
import io.seltatro.parser.AudienceCalculator;
import io.seltatro.parser.CodeGenerator;
import io.seltatro.parser.CompilerArgs;
import io.seltatro.parser.MetricTable;
import io.seltatro.parser.ParseError;
import io.seltatro.parser.ParseErrorNoContext;
import io.seltatro.parser.Parser;
import io.seltatro.parser.http.model.Audience;
import io.seltatro.parser.http.model.Environment;
import io.seltatro.parser.http.model.Tenant;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds one set of arguments and, after `run`, the parser built from them.
 */
public class Compiler extends FeatureDLBaseListener {
	// The first static initializer: the property is set before any logger (this class's, the
	// parser's) is made, so the simple logger writes to standard output.
	static {
		System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
	}

	/**
	 * Shared with the caller and not copied; `run` sets `forceRequery` on it before recursing, so
	 * the caller sees that change.
	 */
	final CompilerArgs m_args;

	/**
	 * `CodeGenerator.setClasspath` is static, so the classpath applies to every later code
	 * generation in the process, not just this instance.
	 */
	public Compiler(CompilerArgs args) {
		m_args = args;
		if (m_args.compilerClasspath != null) {
			CodeGenerator.setClasspath(m_args.compilerClasspath);
		}
	}

	/**
	 * Delegates to `m_parser`, which stays null until `run` reaches `builder.build()`, so this
	 * must be called after a successful `run`.
	 */
	public Context getMustacheContext(Path paramsFile) throws IOException {
		return m_parser.getMustacheContext(paramsFile);
	}

	private Parser m_parser = null;

	/**
	 * The work runs in a fixed order: refresh the cache, load sources, build the parser, run
	 * checks, emit each requested output, then push. Because of that order, a failing check stops
	 * the run before any file is written.
	 */
	public void run() throws IllegalArgumentException, IOException, InterruptedException, ParseErrorNoContext {

		if (!m_args.deletePartial.isEmpty() && !m_args.partial) {
			throw new IllegalArgumentException("Cannot specifiy --delete without --partial");
		}

		// The cache sits beside the first input file, or in the working directory when no files
		// are given. For example, the single file `src/a.fdl` gives `/abs/path/src/.causal`.
		Path causalPath;
		if (!m_args.files.isEmpty()) {
			causalPath = m_args.files.get(0).toAbsolutePath().getParent().resolve(".causal");
		} else {
			causalPath = Path.of(System.getProperty("user.dir")).resolve(".causal");
		}

		Path metaPath = causalPath.resolve("meta.json");
		boolean attemptedServerConnect = false;
		// A download needs a token and is forced by `--force-requery`, a missing `meta.json`, or a
		// cache older than a day. `toHours` truncates: a file 24h59m old gives 24, which is not
		// over 24, so it is kept; 25 hours gives 25 and is refreshed.
		if (m_args.token != null && (m_args.forceRequery || !Files.exists(metaPath)
				|| (Duration.between(Files.getLastModifiedTime(metaPath).toInstant(), Instant.now())
						.toHours() > 24))) {
			attemptedServerConnect = true;
			downloadMetadata(causalPath);
		}

		JsonNode serverData = null;
		String dataEnvId = null;
		// A cached `meta.json` is read even without a token, so an old cache can still supply
		// server data to a later offline run.
		if (Files.exists(metaPath)) {
			serverData = Parser.m_mapper.readTree(metaPath.toFile());
			String envId = m_args.environmentId;
			dataEnvId = serverData.path("data").path("authedTenant").path("environment").path("id").asText();
			String dataEnvName = serverData.path("data").path("authedTenant").path("environment").path("name").asText();
			// The cache is checked for the wrong environment only when `--environment` was given;
			// without it any cached environment is accepted.
			if (envId != null && !envId.equals(dataEnvId)) {
				logger.info(".causal directory setup for '" + dataEnvName + "', forcing requery.");
				if (attemptedServerConnect || m_args.token == null) {
					throw new IllegalStateException(
							"Cannot compile, .causal directory is for the wrong environment and couldn't download current data.");
				}
				// The cache belongs to another environment, so the run restarts with a forced
				// requery. The check above stops a second loop, because a run that already tried
				// to download, or that has no token to download with, throws here instead of
				// recursing again.
				m_args.forceRequery = true;
				run();
				return;
			}
		}

		Parser.Builder builder = Parser.builder();
		// The root is the directory holding `.causal`. `builder.relativize` later uses it to name
		// pushed files.
		builder.setRootPath(causalPath.getParent());

		// In partial mode the cached server files are added first, in their stored `fdlOrder`,
		// then the local files, and only then are the `--delete` names removed, so a removal can
		// target a cached or a local file.
		if (m_args.partial) {
			if (serverData == null) {
				throw new RuntimeException(
						"Attempt to use --partial, but no local fdl in .causal/fdl. Please --force-requery");
			}
			for (var filename : serverData.path("data").path("authedTenant").path("environment").path("fdlOrder")) {
				builder.addString(Files.readString(causalPath.resolve("fdl").resolve(filename.asText())),
						filename.asText());
			}
			for (var f : m_args.files) {
				builder.addFile(f);
			}
			for (var name : m_args.deletePartial) {
				builder.remove(name);
			}
		} else {
			if (!m_args.files.isEmpty()) {
				for (var f : m_args.files) {
					builder.addFile(f);
				}
			} else {
				// Cached server FDL is used only when a token was given and the cache matches
				// --environment, so a token without --environment finds no FDL here.
				if (serverData != null && m_args.token != null && dataEnvId.equals(m_args.environmentId)) {
					var fdlOrder = serverData.path("data").path("authedTenant").path("environment").path("fdlOrder");
					if (!fdlOrder.isMissingNode()) {
						for (var filename : fdlOrder) {
							builder.addString(Files.readString(causalPath.resolve("fdl").resolve(filename.asText())),
									filename.asText());
						}
					}
				}
			}
		}

		// This triggers when no files were passed and no matching cache supplied FDL, and also
		// when every partial file was deleted.
		if (!builder.hasCode()) {
			throw new IllegalArgumentException("No FDL files provided.");
		}

		// The whole `authedTenant` object is mapped to `Tenant`. Without metadata the parser is
		// built with no server-side feature data.
		if (serverData != null) {
			JsonNode features = serverData.get("data").get("authedTenant");
			builder.serverSideFeatures(Parser.m_mapper.treeToValue(features, Tenant.class));
		} else {
			logger.warn("No deprecation data");
		}

		m_parser = builder.build();
		// This DAO generation happens before any checks or emitters; each language backend below
		// calls it again with `false`.
		if (m_args.loadDao) {
			m_parser.generateDataAccessObjects(true);
		}
		var calc = new AudienceCalculator(m_parser);

		// Compatibility, metric and audience checks need both a token and server data. Without a
		// token the checks are silently skipped; with a token but no data only a warning is
		// logged.
		if (m_args.token != null && !m_args.noCompatibilityCheck) {

			if (serverData == null) {
				logger.warn("Couldn't do compatibility check, couldn't download warehouse metadata.");
			} else {
				var errors = new ArrayList<ParseError>();
				// `booleanValue` on an absent field gives false, so an environment without
				// `isProduction` is skipped like a non-production one.
				for (var env : serverData.path("data").path("authedTenant").path("environments")) {
					if (!env.path("isProduction").booleanValue()) {
						var envName = env.path("name").asText();
						logger.debug("Environment '" + envName + "' is not a production env, skipping");
						continue;
					}

					m_parser.checkWarehouseCompatibility(Parser.m_mapper.treeToValue(env, Environment.class), errors, new ArrayList<>());

					// earlier errors are printed, the last one is thrown
					if (!errors.isEmpty()) {
						// Without `--warn-only`, errors [e1, e2, e3] print e1 and e2 and then
						// throw e3. With it, all three are printed as warnings and the loop goes
						// on to the next environment.
						for (int i = 0; i < errors.size(); i++) {
							if (m_args.warnOnly) {
								System.out.println("WARNING: " + errors.get(i).getMessage());
							} else {
								if (i >= (errors.size() - 1)) {
									throw errors.get(i);
								} else {
									System.out.println(errors.get(i).getMessage());
								}
							}
						}
					}
				}

				// The table is attached to the parser even when its errors were only warned about,
				// so later emitters see the partly valid metrics.
				var mt = new MetricTable(m_parser,
						serverData.path("data").path("authedTenant").path("metrics"));
				if (!mt.getErrors().isEmpty()) {
					if (!m_args.warnOnly) {
						throw mt.getErrors().get(0);
					} else {
						for (var e : mt.getErrors()) {
							System.err.println("WARNING: " + e.getMessage());
						}
					}
				}
				m_parser.setMetricTable(mt);

				for (var audience : serverData.path("data").path("authedTenant").path("audiences")) {
					// Only audiences in the `published` state are fed to the calculator; drafts
					// and other states are ignored.
					if (!audience.get("state").asText().equals("published")) {
						continue;
					}

					String audienceId = audience.get("id").asText();
					String audienceName = audience.get("name").asText();
					try {
						calc.addAudience(Parser.m_mapper.treeToValue(audience, Audience.class));
					} catch (ParseErrorNoContext e) {
						if (m_args.warnOnly) {
							System.err.println("WARNING: " + e.getMessage());
						} else {
							throw e;
						}
					} catch (Exception ex) {
						String message = makeMessage("audience", audienceId, audienceName, ex);
						throw new RuntimeException(message, ex);
					}

				}
			}
		}

		if (m_args.typescriptFile != null) {
			logger.info("Writing typescript interface to '" + m_args.typescriptFile + "'");
			m_parser.emitTypescriptClient(null, null, m_args.typescriptFile);
		}
		if (m_args.tsReactSplit != null) {
			// Only a trailing `.ts` is stripped. Both `out/client.ts` and `out/client` give
			// `out/client.ts`, `out/client.server.ts` and `out/client.client.ts`.
			String name = m_args.tsReactSplit.toString().replaceFirst("\\.ts$", "");
			m_parser.emitTypescriptClient(Path.of(name + ".ts"), Path.of(name + ".server.ts"), Path.of(name + ".client.ts"));
		}

		if (m_args.gqlFile != null) {
			logger.info("Writing GraphQL schema definition to '" + m_args.gqlFile + "'");
			try (PrintWriter pw = new PrintWriter(new FileWriter(m_args.gqlFile))) {
				m_parser.emitGQLSchema(pw);
			}
		}

		if (m_args.javaDirectory != null) {
			logger.info("Writing java code to '" + m_args.javaDirectory + "'");
			// Each language backend repeats the same three calls in this order around its emitter;
			// a new backend should follow the same pattern.
			m_parser.generateDataAccessObjects(false);
			m_parser.emitJavaPlugin(m_args.javaDirectory);
			m_parser.sessionAvroType(false);
		}

		if (m_args.rubyFile != null) {
			logger.info("Writing ruby code to '" + m_args.rubyFile + "'");
			m_parser.generateDataAccessObjects(false);
			m_parser.emitRuby(m_args.rubyFile);
			m_parser.sessionAvroType(false);
		}

		if (m_args.swiftDirectory != null) {
			logger.info("Writing swift code to '" + m_args.swiftDirectory + "'");
			m_parser.generateDataAccessObjects(false);
			// Only the directory is configurable; the file name inside it is fixed, as it also is
			// for Kotlin below.
			m_parser.emitSwift(m_args.swiftDirectory.resolve("Client.swift"));
			m_parser.sessionAvroType(false);
		}

		if (m_args.kotlinDirectory != null) {
			logger.info("Writing kotlin code to '" + m_args.kotlinDirectory + "'");
			m_parser.generateDataAccessObjects(false);
			m_parser.emitKotlin(m_args.kotlinDirectory.resolve("Client.kt"));
			m_parser.sessionAvroType(false);
		}

		// When metadata or `--environment` is missing, the warnings are logged and
		// `foundEnvironment` stays null, and that null is passed to each DDL emitter.
		if (m_args.hiveFile != null || m_args.redshiftFile != null || m_args.snowflakeFile != null) {
			if (serverData == null) {
				logger.warn("No metadata available, not doing warehouse checks.");
			}
			if (m_args.environmentId == null) {
				logger.warn(
						"Unknown environment, not doing warehouse checks. You must specify --environment");
			}

			Environment foundEnvironment = null;
			if (serverData != null && m_args.environmentId != null) {
				for (JsonNode env : serverData.get("data").get("authedTenant").get("environments")) {
					String id = env.get("id").asText();
					if (id.equals(m_args.environmentId)) {
						foundEnvironment = Parser.m_mapper.treeToValue(env, Environment.class);
						break;
					}
				}
				// An `--environment` id absent from the metadata stops the run before any DDL file
				// is written.
				if (foundEnvironment == null) {
					throw new IllegalArgumentException("Unknown environment " + m_args.environmentId);
				}
			}

			if (m_args.hiveFile != null) {
				logger.info("Writing Hive DDL to '" + m_args.hiveFile + "'");
				m_parser.emitHiveDDL(foundEnvironment, m_args.hiveFile);
			}

			if (m_args.snowflakeFile != null) {
				logger.info("Writing Snowflake DDL to '" + m_args.snowflakeFile + "'");
				m_parser.emitSnowflakeDDL(foundEnvironment, m_args.snowflakeFile);
			}

			if (m_args.redshiftFile != null) {
				// This check runs after the Hive and Snowflake files are already written, so a
				// missing schema fails partway through the DDL output.
				if (m_args.redshiftSchema == null) {
					throw new IllegalArgumentException(
							"You must specify --redshift-schema along with --redshift");
				}
				logger.info("Writing Redshift DDL to '" + m_args.redshiftFile + "'");
				m_parser.emitRedshiftDDL(foundEnvironment, m_args.redshiftFile, m_args.redshiftSchema);
			}
		}

		if (m_args.templateFile != null) {
			// A null output file means the template is rendered to standard out, and the log line
			// says so.
			var output = (m_args.templateOutFile == null) ? "standard out" : "'" + m_args.templateOutFile + "'";
			logger.info("Writing " + m_args.templateFile + " to " + output);
			m_parser.emitMustacheTemplate(m_args.templateFile, m_args.templateParamFile,
					m_args.templateOutFile);
		}

		if (m_args.genInternal != null) {
			logger.info("Writing the internal templates to '" + m_args.genInternal + "'");
			// The templates are the .mustache resources at the root of the jar, or of the classes
			// directory when run from the build.
			Path code = Path.of(URI.create(Compiler.class.getProtectionDomain().getCodeSource().getLocation().toString()));
			Files.createDirectories(m_args.genInternal);
			// A null resource is allowed in try-with-resources and is simply not closed, so the
			// directory case opens no zip filesystem. The jar case opens one and closes it
			// afterwards.
			try (var jar = Files.isDirectory(code) ? null : java.nio.file.FileSystems.newFileSystem(code);
					var files = Files.list(jar == null ? code : jar.getPath("/"))) {
				// `Files.list` is not recursive, so only top-level templates are copied. The
				// for-each over the iterator lets `Files.copy` throw its checked `IOException`,
				// which a stream lambda could not.
				for (Path t : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".mustache"))::iterator) {
					Files.copy(t, m_args.genInternal.resolve(t.getFileName().toString()),
							java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}

		if (m_args.causalDbSQL != null) {
			logger.info("Writing tools sql to " + m_args.causalDbSQL);
			// `--environment` is parsed as a UUID here; a malformed value throws
			// `IllegalArgumentException`, which `main` reports as an error. The schema stores the
			// builder's combined source text.
			try (var writer = new FileWriter(m_args.causalDbSQL.toFile());) {
				m_parser.emitSQLSchema(UUID.fromString("00000000-0000-0000-0000-000000000000"),
						UUID.fromString(m_args.environmentId), builder.toStoredString(), writer);
			}
		}

		if (m_args.pushFdl) {
			if (m_args.environmentId == null) {
				throw new IllegalArgumentException("--push-fdl requires that you set --environment");
			}

			ObjectNode body = Parser.m_mapper.createObjectNode();
			body.put("env", m_args.environmentId);
			body.put("token", m_args.token);

			// Only the files from the command line are sent, named relative to the root path.
			// Cached server files added in partial mode are not included.
			ArrayNode files = Parser.m_mapper.createArrayNode();
			for (var f : m_args.files) {
				ObjectNode file = Parser.m_mapper.createObjectNode();
				file.put("name", builder.relativize(f).toString());
				file.put("content", Files.readString(f));
				files.add(file);
			}

			// Partial mode sends `partials` plus optional `deletions`; otherwise the files are
			// sent as the complete `files` set.
			if (m_args.partial) {
				body.set("partials", files);
				if (!m_args.deletePartial.isEmpty()) {
					var toDelete = Parser.m_mapper.createArrayNode();
					for (var name : m_args.deletePartial) {
						toDelete.add(name);
					}
					body.set("deletions", toDelete);
				}
			} else {
				body.set("files", files);
			}

			try {
				HttpRequest post = HttpRequest.newBuilder(URI.create(m_args.hookServerURL + "/fdl-push"))
						.setHeader("User-Agent", "Causal.io compiler")
						.header("Content-Type", "application/json")
						.header("Accept", "text/plain")
						.POST(HttpRequest.BodyPublishers.ofString(Parser.m_mapper.writeValueAsString(body)))
						.build();

				HttpResponse<String> resp = m_client.send(post, HttpResponse.BodyHandlers.ofString());
				if (resp.statusCode() != 200) {
					throw new ParseErrorNoContext("Couldn't push FDL to " + m_args.hookServerURL
							+ ". Response Code " + resp.statusCode() + " from " + m_args.hookServerURL
							+ ", --push-fdl failed: " + resp.body());
				} else {
					logger.info("Pushed FDL code for environment " + m_args.environmentId
							+ " to tools endpoint at " + m_args.hookServerURL + "/fdl-push.");
				}
			} catch (IOException e) {
				// The `IOException` is rewrapped so the message names the target URL while the
				// original remains the cause.
				throw new IOException(String.format("Couldn't push FDL to %s: %s", m_args.hookServerURL, e.getMessage()),
						e);
			}

			// repull metadata
			downloadMetadata(causalPath);
		}
	}

	/**
	 * The rendered template is sent as the entire request body after being flattened to one line.
	 * The token goes in the `Authorization` header.
	 */
	private void downloadMetadata(Path causalPath) throws IOException, InterruptedException {
		String query = envQuery.execute(m_args);
		String theCleanQuery = query.replace("\n", " ");
		HttpRequest post = HttpRequest.newBuilder(URI.create(m_args.configServerURL + "/api/graphql"))
				.setHeader("User-Agent", "Seltatro.io compiler")
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.header("Authorization", m_args.token)
				.version(HttpClient.Version.HTTP_1_1)
				.POST(HttpRequest.BodyPublishers.ofString(theCleanQuery))
				.build();

		HttpResponse<String> resp = null;
		// Transport failures, non-200 statuses and GraphQL `errors` all follow one rule: with
		// `--force-requery` they throw, otherwise they warn and leave the existing cache
		// untouched.
		try {
			resp = m_client.send(post, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			if (m_args.forceRequery) {
				throw new IOException("IO error from " + m_args.configServerURL
						+ ", --force-requery required, exiting.", e);
			}
			logger.warn("IO Error querying Causal server, using cache.");
		}

		if (resp != null) {
			if (resp.statusCode() != 200) {
				String body = resp.body();
				if (m_args.forceRequery) {
					throw new IOException("Response Code " + resp.statusCode() + " from " + m_args.configServerURL
							+ ", --force-requery specified, exiting: " + body);
				} else {
					logger.warn("Response Code " + resp.statusCode() + " from Causal server: " + body);
				}
			} else {
				var parsedResponse = Parser.m_mapper.readTree(resp.body());

				if (parsedResponse.get("errors") != null) {
					var errors = new StringBuffer();
					for (var error : parsedResponse.get("errors")) {
						errors.append(error.get("message").asText());
						errors.append("\n");
					}
					if (m_args.forceRequery) {
						throw new IOException("Error retrieving server state. --force-requery specified, exiting: "
								+ errors);
					} else {
						logger.warn("Error retrieving server state: " + errors);
					}
				} else {
					Files.createDirectories(causalPath);
					// Reverse order deletes children before their parents: `fdl/a/b.fdl` sorts
					// after `fdl/a`, so it is removed first and the directory is empty when its
					// turn comes. The lambda cannot throw checked exceptions, so it wraps them.
					if (Files.exists(causalPath.resolve("fdl"))) {
						try (var paths = Files.walk(causalPath.resolve("fdl"))) {
							paths.sorted(Comparator.reverseOrder())
									.forEach(p -> {
										try {
											Files.deleteIfExists(p);
										} catch (IOException e) {
											throw new RuntimeException("Error while updating .causal directory", e);
										}
									});
						}
					}
					Files.createDirectories(causalPath.resolve("fdl"));

					JsonNode fdl = parsedResponse.path("data").path("authedTenant").path("environment")
							.path("fdl");
					ArrayNode fileOrder = Parser.m_mapper.createArrayNode();
					Path fdlDir = causalPath.resolve("fdl").normalize();

					// Each stored file is checked after normalizing. A name like `../meta.json`
					// resolves to `.causal/meta.json`, which is outside `fdl`, so it is rejected.
					Parser.Builder.parseStoredString(fdl.asText(), (file, content) -> {
						Path path = fdlDir.resolve(file).normalize();
						if (!path.startsWith(fdlDir)) {
							throw new IllegalArgumentException("Invalid FDL file name from server: " + file);
						}
						try {
							// The recorded order is the order the stored string lists files; `run`
							// re-adds cached files in exactly this order.
							fileOrder.add(file);
							Files.createDirectories(path.getParent());
							Files.writeString(path, content);
						} catch (IOException e) {
							throw new RuntimeException("Error while updating .causal directory", e);
						}
					});

					// `meta.json` keeps the response without the bulky `fdl` text and replaces it
					// with `fdlOrder`, which `run` reads to locate the files under `fdl`.
					var env = (ObjectNode) parsedResponse.path("data").path("authedTenant").path("environment");
					env.remove("fdl");
					env.set("fdlOrder", fileOrder);
					Files.writeString(causalPath.resolve("meta.json"), Parser.writeTreeToString(parsedResponse));
					logger.info("Updated information from " + m_args.configServerURL);
				}
			}
		}
	}

	/**
	 * One client serves both the metadata query and the FDL push.
	 */
	HttpClient m_client = HttpClient.newHttpClient();

	/**
	 * The message falls back to the cause when the exception has none. For example, type
	 * `audience`, id `a1`, name `Beta` and only a cause message `bad` give "Error while parsing
	 * audience 'Beta', a1: bad".
	 */
	private String makeMessage(String type, String id, String name, Exception ex) {
		String message = "Error while parsing " + type + " '" + name + "', " + id;
		if (ex.getMessage() != null) {
			message = message + ": " + ex.getMessage();
		} else if (ex.getCause() != null && ex.getCause().getMessage() != null) {
			message = message + ": " + ex.getCause().getMessage();
		}
		return message;
	}

	/**
	 * The query template is compiled once at class initialisation from the classpath resource and
	 * rendered with the args object on each download.
	 */
	private static final Template envQuery;
	static {
		// Without --environment the query asks for the environment "", which the server doesn't know.
		envQuery = Parser.m_mustacheCompiler.defaultValue("")
				.compile(new InputStreamReader(Compiler.class.getResourceAsStream("/EnvironmentQuery.mustache")));
	}

	/**
	 * `--help` takes precedence over `--version`. Only the four listed exception types become an
	 * `ERROR:` line with exit status 1; anything else propagates out of `main`.
	 */
	public static void main(String[] args) throws Exception {
		CompilerArgs compilerArgs = new CompilerArgs();
		JCommander parser = JCommander.newBuilder().addObject(compilerArgs).build();
		parser.parse(args);

		var version = Parser.version();
		if (compilerArgs.showUsage) {
			System.out.println("Causal Compiler Version " + version);
			parser.usage();
		} else if (compilerArgs.version) {
			System.out.println("Causal Compiler Version " + version);
		} else {
			try {
				Compiler c = new Compiler(compilerArgs);
				c.run();
			} catch (IllegalArgumentException
					| IllegalStateException
					| ParseErrorNoContext
					| IOException e) {
				System.err.println("ERROR: " + e.toString());
				System.exit(1);
			}
		}
	}

	/**
	 * Declared last, yet static initializers run in textual order, so this logger is created after
	 * the logging property set at the top.
	 */
	private final static Logger logger = LoggerFactory.getLogger(Compiler.class);
}
