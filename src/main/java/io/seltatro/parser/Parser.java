/*
 * Compiles a set of FDL source texts into a model of types, features, a session and global and
 * offline events, and then emits client code, schemas, DDL and templates from that model. Builder
 * collects named source texts, and build() runs the constructor, which lexes and parses every
 * text, registers types, events, features and the session in a fixed order, and then runs the
 * layout callbacks. Emitters such as generateDataAccessObjects, emitTypescriptClient,
 * emitGQLSchema, the Avro schema builders and the warehouse DDL writers read the finished model.
 * loadPlugin and emitJavaPlugin need generateDataAccessObjects to have run first. Warehouse checks
 * compare stored ORC column types with the types the model expects.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLLexer;
import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.antlr.FeatureDLParser.ArgumentContext;
import io.seltatro.antlr.FeatureDLParser.DescriptionContext;
import io.seltatro.antlr.FeatureDLParser.DirectiveContext;
import io.seltatro.antlr.FeatureDLParser.DirectivesContext;
import io.seltatro.antlr.FeatureDLParser.EventDefinitionContext;
import io.seltatro.antlr.FeatureDLParser.FdlDocumentContext;
import io.seltatro.antlr.FeatureDLParser.FdlTypeDefinitionContext;
import io.seltatro.antlr.FeatureDLParser.FeatureDefinitionContext;
import io.seltatro.antlr.FeatureDLParser.StringValueContext;
import io.seltatro.mustache.AbstractEvent;
import io.seltatro.mustache.Context;
import io.seltatro.mustache.Event;
import io.seltatro.parser.DirectiveTarget.ElapsedKind;
import io.seltatro.parser.ParserContext.Argument;
import io.seltatro.parser.ParserType.Language;
import io.seltatro.parser.http.model.Environment;
import io.seltatro.parser.http.model.Feature;
import io.seltatro.parser.http.model.Tenant;
import io.seltatro.parser.http.model.WarehouseField;
import io.seltatro.parser.http.model.WarehouseTable;
import io.seltatro.parser.http.model.WarehouseType;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.orc.TypeDescription;
import org.apache.orc.impl.ConvertTreeReaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends BaseErrorListener so that the ANTLR parsers created in the constructor report syntax
 * errors into m_syntaxErrors instead of printing them to the console.
 */
public class Parser extends BaseErrorListener
{
	private static final Logger logger = LoggerFactory.getLogger(Parser.class);

	/**
	 * Reads the version property from a properties resource on the class path; an IOException
	 * while loading becomes a RuntimeException, and a missing key gives null.
	 */
	public static String version() {
		Properties p = new Properties();
		try {
			p.load(Parser.class.getClassLoader().getResourceAsStream("causal.properties"));
		} catch (IOException e) {
			throw new RuntimeException("Internal error getting causal version.", e);
		}
		return p.getProperty("io.seltatro.version");
	}

	/**
	 * Holds three parallel lists, m_fdl, m_sourceName and m_files, where one index refers to one
	 * source; every mutator keeps the three lists the same length and aligned.
	 */
	public static class Builder
	{
		private Path m_rootPath;
		/**
		 * Stores the root as an absolute path, so later relativize calls compare two absolute
		 * paths.
		 */
		public Builder setRootPath(Path root)
		{
			m_rootPath = root.toAbsolutePath();
			return this;
		}

		/**
		 * Returns p as a path relative to the root, for example root /w and file /w/fdl/a.fdl give
		 * fdl/a.fdl; a file outside the root gives a path that starts with "..".
		 */
		public Path relativize(Path p)
		{
			return m_rootPath.relativize(p.toAbsolutePath());
		}

		/**
		 * Requires setRootPath to have been called first; the source name becomes the path
		 * relative to the root, so the same file added twice replaces its earlier content instead
		 * of adding a duplicate.
		 */
		public Builder addFile(Path filename) throws IOException {
			if (m_rootPath == null) {
				throw new IllegalStateException("No root path set");
			}
			String name = relativize(filename).toString();
			// Any file that relativizes to a path starting with ".." lies outside the root and is
			// rejected.
			if (name.startsWith("..")) {
				throw new IllegalArgumentException("Cannot --push-fdl with a file outside of the Causal root: " +
						filename.toString());
			}
			// addString sets the m_files slot to null, so the slot is looked up again and filled
			// with the real path afterwards; the constructor only records an AST for slots with a
			// non-null path.
			addString(new String(Files.readAllBytes(filename)), name);
			int pos = m_sourceName.indexOf(name);
			m_files.set(pos, filename);
			return this;
		}

		/**
		 * Records tenant data that build() passes to the constructor, where it is applied after
		 * the onLayout callbacks and before the afterLayout callbacks.
		 */
		public void serverSideFeatures(Tenant tenant)
		{
			m_serverSideFeatures = tenant;
		}

		/**
		 * Removes the source at the same index from all three lists; an unknown name throws
		 * instead of being ignored.
		 */
		public void remove(String sourceName)
		{
			int pos = m_sourceName.indexOf(sourceName);
			if (pos >= 0) {
				m_fdl.remove(pos);
				m_sourceName.remove(pos);
				m_files.remove(pos);
			}
			else {
				throw new IllegalArgumentException(
						"Attempted to delete a source file that does not exist: " + sourceName);
			}
		}
		/**
		 * An existing source name keeps its position and gets new content, and its file path is
		 * cleared because the text no longer comes from disk; a new name is appended to the end of
		 * all three lists.
		 */
		public Builder addString(String fdlContent, String sourceName) {
			int pos = m_sourceName.indexOf(sourceName);
			if (pos >= 0) {
				m_fdl.set(pos, fdlContent);
				m_files.set(pos, null);
			}
			else {
				m_fdl.add(fdlContent);
				m_files.add(null);
				m_sourceName.add(sourceName);
			}
			return this;
		}

		/**
		 * Re-adds each stored file through addString, so stored files keep their names and stored
		 * order.
		 */
		public Builder fromStoredString(String dbString)
		{
			parseStoredString(dbString, (String file, String fdl) -> addString(fdl, file));
			return this;
		}

		/**
		 * Accepts two stored layouts: a JSON array of objects with name and content fields (the
		 * form toStoredString writes), or older text whose file names and contents alternate
		 * around SEPARATOR.
		 */
		public static void parseStoredString(String dbString,
				BiConsumer<String, String> fileAndContentCallback)
		{
			if (dbString.startsWith("[")) {
				// new database format.
				try {
					JsonNode dbJson = m_mapper.readTree(dbString);
					for (JsonNode fileAndContent : dbJson) {
						fileAndContentCallback.accept(
								fileAndContent.get("name").asText(),
								fileAndContent.get("content").asText());
					}
				} catch (JsonProcessingException e) {
					throw new RuntimeException("Error, bad FDL storage format.", e);
				}
			} else {
				// Old database format
				String[] namesAndFiles = dbString.split(SEPARATOR);
				// Text with no separator at all is one unnamed source and is given the name
				// unknown.fdl.
				if (namesAndFiles.length == 1) {
					fileAndContentCallback.accept("unknown.fdl", namesAndFiles[0]);
				} else {
					// Pieces are taken in pairs, name and then content; for example "a.fdl",
					// SEPARATOR, "x", SEPARATOR, "b.fdl", SEPARATOR, "y" yields a.fdl with x and
					// b.fdl with y.
					int i = 0;
					while (i < namesAndFiles.length) {
						String sourceName = namesAndFiles[i++];
						String fdl = namesAndFiles[i++];
						// Absolute names and names that climb out of the root are cut down to
						// their last path component, so /x/y/a.fdl is stored as a.fdl.
						if (sourceName.startsWith("/") || sourceName.startsWith("..")) {
							String[] components = sourceName.split("/");
							sourceName = components[components.length - 1];
						}
						fileAndContentCallback.accept(sourceName, fdl);
					}
				}
			}
		}

		public String fdlAsString() {
			// Appends a newline after each source, so two sources "a" and "b" give "a\nb\n".
			return m_fdl.stream().map(fdl -> fdl + "\n").collect(Collectors.joining());
		}

		public Parser build() throws ParseError
		{
			// Parses and compiles the sources collected so far; any ParseError raised by the
			// constructor propagates to the caller.
			return new Parser(this, m_serverSideFeatures);
		}

		/**
		 * Serializes the sources as a JSON array of {name, content} objects in list order;
		 * parseStoredString reads this form back through its "[" branch.
		 */
		public String toStoredString()
		{
			ArrayNode result = m_mapper.createArrayNode();
			for (int i=0; i<m_fdl.size(); i++) {
				ObjectNode fileInfo = m_mapper.createObjectNode();
				fileInfo.put("name", m_sourceName.get(i));
				fileInfo.put("content", m_fdl.get(i));
				result.add(fileInfo);
			}
			try {
				return m_mapper.writeValueAsString(result);
			}
			catch (JsonProcessingException e) {
				throw new RuntimeException("Couldn't serialize FDL data", e);
			}
		}

		/**
		 * True once at least one source has been added and not removed.
		 */
		public boolean hasCode()
		{
			return !m_fdl.isEmpty();
		}

		private Tenant m_serverSideFeatures = null;
		private ArrayList<String> m_fdl  = new ArrayList<>();
		private ArrayList<String> m_sourceName  = new ArrayList<>();
		private ArrayList<Path>   m_files  = new ArrayList<>();
		/**
		 * The separator of the older stored format, which parseStoredString splits on.
		 */
		private static final String SEPARATOR = "\n====\n";
	}

	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * The steps run in dependency order: reserved names and primitive types first, then parsing
	 * every source, then types, then events, then compiling the base generator, then features and
	 * the session, and last the layout callbacks; types must exist before events and features
	 * refer to them.
	 */
	private Parser(Builder builder, Tenant serverFeatures) throws ParseError
	{
		m_builder = builder;

		try {
			// Built-in names are reserved before any user definition is read, so a user type,
			// event or feature with one of these names is rejected by the later reserveName calls.
			m_reservedNames.reserveNonSqlName("object", "the Java system class");
			m_reservedNames.reserveName("SessionMetrics", "the Causal session_metrics table");
			m_reservedNames.reserveName("FeatureMetrics", "the Causal feature_metrics table");
			m_reservedNames.reserveName("Experiment", "the Causal experiment table");
			m_reservedNames.reserveName("Variant", "the Causal variant table");
			m_reservedNames.reserveName("VariantValue", "the Causal variant_value table");
			m_reservedNames.reserveName("Audience", "the Causal audience table");
			m_reservedNames.reserveName("Metric", "the Causal metric table");
			m_reservedNames.reserveName("sessionKeys", "the Causal typescript client");
			registerPrimitiveTypes();
		}
		catch (ParseErrorNoContext e) {
			throw new RuntimeException("Exception initializing Causal compiler", e);
		}

		// parse each file and determine the namespace.
		ArrayList<FdlDocumentContext> documents = new ArrayList<>();
		// Each source gets its own lexer and parser, and its source name is attached to the char
		// stream so that syntaxError can report which file a token came from.
		for (int i=0; i<m_builder.m_fdl.size(); i++) {
			FeatureDLLexer l = new FeatureDLLexer(
				CharStreams.fromString(m_builder.m_fdl.get(i), m_builder.m_sourceName.get(i)));
			CommonTokenStream tokens = new CommonTokenStream(l);

			FeatureDLParser p = new FeatureDLParser(tokens);
			// The console listener is swapped for this instance, so messages are collected in
			// m_syntaxErrors and thrown as one ParseError.
			p.removeErrorListener(ConsoleErrorListener.INSTANCE);
			p.addErrorListener( this );

			FeatureDLParser.FdlDocumentContext doc = p.fdlDocument();
			// Parsing stops at the first source that has syntax errors; m_syntaxErrors is shared
			// across sources, so the thrown message holds every error gathered up to that point.
			if (p.getNumberOfSyntaxErrors() > 0) {
				throw new ParseError(String.join("\n", m_syntaxErrors),
						"Parsing " + m_builder.m_sourceName.get(i));
			}
			documents.add(doc);

			// Only sources added from a file have a path, and only those get an AST stored for
			// reformatSource.
			Path sourceFile = m_builder.m_files.get(i);
			if (sourceFile != null) {
				m_astForFile.put(sourceFile, doc);
			}

			// The namespace comes only from the first source, with a fixed default package when
			// that source declares none; a namespace declaration in any later source is an error.
			if (i == 0) {
				if (doc.namespaceDeclaration() != null) {
					m_namespace = stringLiteral(doc.namespaceDeclaration().stringValue());
				} else {
					m_namespace = "io.seltatro.generated";
				}
			} else {
				if (doc.namespaceDeclaration() != null) {
					throw new ParseError("Namespace can only be declared in the first FDL file.",
							doc.namespaceDeclaration());
				}
			}
		}
		// The base generator has no parent; the data access generator built later uses it as its
		// parent.
		m_baseCg = new CodeGenerator(m_namespace, null);

		// The impression-time list type is built from a system type definition, so it is
		// registered like a user type and its name becomes reserved.
		m_impressionTimeType = makeSystemType(
				"type ImpressionTime { impressionId : ID!, impressionTime: Timestamp! }").getListType();

		// All types from all sources are registered before any event or feature is built, so a
		// definition may use a type declared in a later source.
		for (FdlDocumentContext doc : documents) {
			for (FdlTypeDefinitionContext ctx: doc.fdlTypeDefinition()) {
				makeType(ctx, m_baseCg);
			}
		}

		// Register the events, then compile the base types so supporting code can be compiled.
		for (FdlDocumentContext doc : documents) {
			// Event names share the reserved-name space with types and features; an event marked
			// offline goes to m_offlineEvents and every other event to m_globalEvents.
			for (EventDefinitionContext ctx : doc.eventDefinition()) {
				m_reservedNames.reserveName(ctx.name().getText(), ctx);
				if (ctx.offlineKeyword() == null) {
					GlobalEvent e = new GlobalEvent(this, ctx, ctx.description());
					applyDirectives(ctx.directives(), e);
					m_globalEvents.add(e);
				}
				else {
					OfflineEvent e = new OfflineEvent(this, ctx, ctx.description());
					applyDirectives(ctx.directives(), e);
					m_offlineEvents.add(e);
				}
			}
		}
		// The base generator is compiled after types and events are registered and before features
		// are created, so code that features need from those types is already compiled when
		// features are built.
		m_baseCg.compile();

		// Create all features and apply directives. session type won't be known
		// until all directives have been processed.
		for (FdlDocumentContext doc : documents) {
			for (FeatureDefinitionContext ctx: doc.featureDefinition()) {
				// A feature definition without a name is the session block; every named definition
				// becomes a feature keyed by its name.
				if (ctx.name() != null) {
					m_reservedNames.reserveName(ctx.name().getText(), ctx);
					ParserFeature f = new ParserFeature(this, ctx);
					applyDirectives(ctx.directives(), f);
					m_features.put(f.getName(), f);
					if (!f.isAbstract()) {
						m_nNonAbstractFeatures++;
					}
				}
				else {
					// Only one session block is allowed across all sources.
					if (m_sessionContext != null) {
						throw new ParseError("'session' may be specified only once.", ctx);
					}
					m_sessionContext = new ParserSession(this, ctx);
					// m_persistentKeySet is false here when no @persistent_key was applied; the
					// session then gets a system deviceId argument that is marked as the
					// persistent key, unless the user already declared deviceId without marking
					// it, which is an error.
					if (!m_persistentKeySet) {
						if (m_sessionContext.getArgument("deviceId") != null) {
							throw new ParseError(
									"Session deviceId field is not marked as @persistent_key. You must add a @persistent_key to the session definition.",
									ctx);
						}
						ParserContext.Argument key = m_sessionContext.addSystemArgument("deviceId", IDType.INSTANCE, false);
						try {
							key.persistentKey();
						} catch (ParseErrorNoContext e) {
							throw new RuntimeException("Exception initializing Causal compiler", e);
						}
					}
				}
			}
		}
		// When no source declares a session, a default session with a single deviceId persistent
		// key is parsed from fixed text, and the Session name is reserved.
		if (m_sessionContext == null) {
			m_sessionContext = new ParserSession(this,
					new FeatureDLParser(new CommonTokenStream(new FeatureDLLexer(
							CharStreams.fromString("session { args { deviceId : ID! @persistent_key } }"))))
							.featureDefinition());
			try {
				m_reservedNames.reserveName("Session", "the Causal Session definition");
			} catch (ParseErrorNoContext e) {
				throw e.addContext("System generated code");
			}
		}
		// onLayout callbacks run only after every feature, event and the session exist, and
		// afterLayout callbacks run after server-side feature data has been applied; callbacks run
		// in the order they were registered.
		for (CompileStep x: m_onLayoutCallbacks) {
			x.apply();
		}
		if (serverFeatures != null) {
			applyServersideFeatures(serverFeatures);
		}
		for (CompileStep x: m_afterLayoutCallbacks) {
			x.apply();
		}
	}

	/**
	 * One deferred compile step, registered through onLayout or afterLayout and run by the
	 * constructor.
	 */
	interface CompileStep
	{
		void apply() throws ParseError;
	}

	public void afterLayout(CompileStep callback)
	{
		m_afterLayoutCallbacks.add(callback);
	}
	ArrayList<CompileStep> m_afterLayoutCallbacks = new ArrayList<>();

	public void onLayout(CompileStep callback)
	{
		m_onLayoutCallbacks.add(callback);
	}
	ArrayList<CompileStep> m_onLayoutCallbacks = new ArrayList<>();


	/**
	 * Called by the ANTLR parser on each syntax error; the offending symbol is cast to a Token to
	 * read its source name, and the message is formatted as File, Line and char position.
	 */
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
		Token token = (Token)offendingSymbol;
		m_syntaxErrors.add("File " + token.getTokenSource().getSourceName() +  " Line " + line + " char " +  charPositionInLine + ": " + msg);
		super.syntaxError(recognizer, offendingSymbol, line, charPositionInLine, msg, e);
	}
	private ArrayList<String> m_syntaxErrors = new ArrayList<>();


	/**
	 * Stores the metric table used by emitWarehouseSQLSchema, setupDDLContext and the mustache
	 * context; when none is set they all use an empty list.
	 */
	public void setMetricTable(MetricTable mt)
	{
		m_metricTable = mt;
	}
	MetricTable m_metricTable = null;

	/**
	 * Builds a child generator of the base generator and asks every feature, global event, offline
	 * event and the session to add its data access classes; with load false the sources are
	 * produced but not compiled. The result becomes m_daoCg, which getGenerator, loadPlugin and
	 * emitJavaPlugin use.
	 */
	public void generateDataAccessObjects(boolean load)
	{
		CodeGenerator cg = new CodeGenerator(m_namespace, m_baseCg);
		for (ParserFeature f: getFeatures()) {
			f.generateDataAccessObjects(cg);
		}
		for (GlobalEvent e : getEvents()) {
			e.generateDataAccessObjects(cg);
		}
		for (OfflineEvent e : m_offlineEvents) {
			e.generateDataAccessObjects(cg);
		}
		m_sessionContext.generateDataAccessObjects(cg);
		if (load) {
			cg.compile();
		}
		m_daoCg = cg;
	}

	/**
	 * Needs generateDataAccessObjects to have run, because the plugin class loader uses the data
	 * access class loader as its parent; with a null list only that loader is kept and nothing is
	 * attached.
	 */
	public void loadPlugin(List<Path> plugins) throws IOException
	{
		if (plugins == null) {
			m_pluginLoader = m_daoCg.getClassLoader();
			return;
		}
		// Every path is checked before any loader is built, so one missing jar fails the call with
		// an IOException and leaves m_pluginLoader unchanged.
		URL[] urls = new URL[plugins.size()];
		int index = 0;
		for (Path plugin : plugins) {
			if (!Files.exists(plugin)) {
				throw new IOException("File '" + plugin.toString() + "' not found.");
			}
			urls[index++] = plugin.toUri().toURL();
		}
		m_pluginLoader = new URLClassLoader(urls, m_daoCg.getClassLoader());
		// The session's events get their plugins whether or not the session declared one.
		m_sessionContext.attachPluginImplementation(m_pluginLoader);
		for (ParserContext feature : m_features.values()) {
			feature.attachPluginImplementation(m_pluginLoader);
		}
		for (GlobalEvent event : getEvents()) {
			event.attachPluginImplementation(m_pluginLoader);
		}
		for (OfflineEvent event : m_offlineEvents) {
			event.attachPluginImplementation(m_pluginLoader);
		}
	}

	/**
	 * Passes closePlugins to every event, the session and every feature.
	 */
	public void closePlugins()
	{
		for (GlobalEvent event : getEvents()) {
			event.closePlugins();
		}
		for (OfflineEvent event : m_offlineEvents) {
			event.closePlugins();
		}
		m_sessionContext.closePlugins();
		for (ParserContext feature : m_features.values()) {
			feature.closePlugins();
		}
	}

	/**
	 * Returns the data access generator once it exists, otherwise the base generator.
	 */
	public CodeGenerator getGenerator()
	{
		if (m_daoCg != null) {
			return m_daoCg;
		}
		return m_baseCg;
	}
	public String getNamespace()
	{
		return m_namespace;
	}

	/**
	 * Values come in insertion order, which is the order in which features appear across the
	 * sources.
	 */
	public Collection<ParserFeature> getFeatures()
	{
		return m_features.values();
	}

	public ParserFeature getFeature(String feature) {
		return m_features.get(feature);
	}

	public Collection<ParserType> getTypes()
	{
		return m_types.values();
	}

	public ParserType getType(String name) {
		return m_types.get(name);
	}

	/**
	 * Filters the registered types, primitives included, down to enums, in registration order.
	 */
	public Collection<EnumType> getEnums()
	{
		return m_types.values().stream().filter(x -> x instanceof EnumType).map(x -> (EnumType)x).collect(
				Collectors.toList());
	}

	public Collection<ObjectType> getObjects()
	{
		return m_types.values().stream().filter(x -> x instanceof ObjectType).map(x -> (ObjectType)x).collect(
				Collectors.toList());
	}

	public List<GlobalEvent> getEvents()
	{
		return m_globalEvents;
	}

	/**
	 * Linear search by event name; returns null when no global event has that name.
	 */
	public GlobalEvent getEvent(String name)
	{
		for (GlobalEvent e : m_globalEvents) {
			if (e.getEventName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	public ArrayList<OfflineEvent> getOfflineEvents()
	{
		return m_offlineEvents;
	}

	public OfflineEvent getOfflineEvent(String name)
	{
		for (OfflineEvent e : m_offlineEvents) {
			if (e.getEventName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Parses one type definition from fixed text and registers it in the base generator like a
	 * user type.
	 */
	ParserType makeSystemType(String def) throws ParseError
	{
		FeatureDLLexer l = new FeatureDLLexer(CharStreams.fromString(def, "Causal System"));
		CommonTokenStream tokens = new CommonTokenStream(l);

		FeatureDLParser p = new FeatureDLParser(tokens);
		FeatureDLParser.FdlTypeDefinitionContext c = p.fdlTypeDefinition();
		return makeType(c, m_baseCg);
	}


	/**
	 * Writes the TypeScript output either as one combined file (when baseTypescriptFile is null)
	 * or split into base, server and client files, all from one shared template context.
	 */
	public void emitTypescriptClient(Path baseTypescriptFile, Path serverTypescriptFile, Path clientTypescriptFile) throws IOException, ParseError
	{
		if (clientTypescriptFile.getParent() != null) {
			Files.createDirectories(clientTypescriptFile.getParent());
		}

		// hasFeatures is true when at least one feature is concrete; onlyHasFeaturesWithArgs is
		// true only when there is a concrete feature and every concrete feature has explicit
		// arguments.
		boolean hasConcreteFeatures = getFeatures().stream().anyMatch(f -> !f.isAbstract());

		boolean onlyHasFeaturesWithArgs =
				!getFeatures().stream()
						.anyMatch(f -> !f.hasExplicitArgs() && !f.isAbstract())
						&& hasConcreteFeatures;

		HashMap<String, Object> context = new HashMap<>();
		context.put("features", getFeatures());
		context.put("session", m_sessionContext);
		context.put("globalEvents", m_sessionContext.getEvents());

		context.put("types", getTypes());
		context.put("hasFeatures", hasConcreteFeatures);
		context.put("onlyHasFeaturesWithArgs", onlyHasFeaturesWithArgs);
		// The persistent id is the name of the first session key, the same key getPersistentKey
		// returns.
		context.put("persistentId",
		            getSessionKeys().get(0).getName());
		context.put("sessionKeys", getSessionKeys());

		if (baseTypescriptFile == null) {
			context.put("splitFile", false);
			try (FileWriter output = new FileWriter(clientTypescriptFile.toFile())) {
				tsCombined.execute(context, output);
			}
		} else {
			// Split client/ server
			String baseInClientImportPath = getJsRelativeImportPath(clientTypescriptFile, baseTypescriptFile);
			String baseInServerImportPath = getJsRelativeImportPath(serverTypescriptFile, baseTypescriptFile);
			String clientInServerImportPath = getJsRelativeImportPath(serverTypescriptFile, clientTypescriptFile);

			context.put("splitFile", true);
			context.put("baseInClientImportPath", baseInClientImportPath);
			context.put("baseInServerImportPath", baseInServerImportPath);
			context.put("clientInServerImportPath", clientInServerImportPath);

			try (FileWriter output = new FileWriter(baseTypescriptFile.toFile())) {
				tsBase.execute(context, output);
			}
			try (FileWriter output = new FileWriter(serverTypescriptFile.toFile())) {
				tsServer.execute(context, output);
			}
			try (FileWriter output = new FileWriter(clientTypescriptFile.toFile())) {
				tsClient.execute(context, output);
			}
		}
	}

	/**
	 * strictSections makes a template section that names a missing value fail instead of rendering
	 * as empty.
	 */
	public static final Mustache.Compiler m_mustacheCompiler = Mustache.compiler().strictSections(true);

	/**
	 * Templates are compiled once when the class loads, from resources on the class path.
	 */
	private static final Template tsClient = m_mustacheCompiler.compile(
			new InputStreamReader(ObjectType.class.getResourceAsStream("/TSClient.mustache")));
	private static final Template tsBase = m_mustacheCompiler.compile(
			new InputStreamReader(ObjectType.class.getResourceAsStream("/TSBase.mustache")));
	private static final Template tsServer = m_mustacheCompiler.compile(
			new InputStreamReader(ObjectType.class.getResourceAsStream("/TSServer.mustache")));
	// Base and client templates concatenated, used when the output is not split.
	private static final Template tsCombined = m_mustacheCompiler.compile(
			new InputStreamReader(
					new SequenceInputStream(
							ObjectType.class.getResourceAsStream("/TSBase.mustache"),
							ObjectType.class.getResourceAsStream("/TSClient.mustache")
					)
			)
	);

	/*
Emit JSdoc description and deprecated comment to a typescript file
 */
	public static void emitJSDoc(PrintWriter writer, int indentLevel, DescriptionContext description,
			String deprecatedReason, String deprecatedBy)
			throws ParseError
	{
		// Nothing is written when there is neither a description nor a deprecation reason; the
		// deprecated line reads "@deprecated By: reason" when deprecatedBy is set, otherwise
		// "@deprecated reason".
		if (description == null && deprecatedReason == null) {
			return;
		}

		emitIndent(writer, indentLevel);
		writer.println("/**");

		if (description != null) {
			emitIndent(writer, indentLevel);
			writer.print("  * ");
			// The description is unquoted and unescaped by emitStringLiteral before it is printed.
			emitStringLiteral(writer, description.stringValue());
			writer.println();
		}

		if (deprecatedReason != null && !deprecatedReason.isEmpty()) {
			emitIndent(writer, indentLevel);
			writer.print("  * @deprecated ");
			if (deprecatedBy != null && !deprecatedBy.isEmpty()) {
				writer.print(deprecatedBy + ": ");
			}
			writer.print(deprecatedReason);
			writer.println();
		}

		emitIndent(writer, indentLevel);
		writer.println("  */");
	}

	/**
	 * Same JSDoc layout built from a DescriptionBlock; a deprecated block with no description
	 * writes nothing, because hasDescription is checked first.
	 */
	public static void emitJSDoc(PrintWriter writer, int indentLevel, DescriptionBlock block)
			throws ParseError
	{
		if (!block.hasDescription()) {
			return;
		}

		emitIndent(writer, indentLevel);
		writer.println("/**");

		emitIndent(writer, indentLevel);
		writer.print("  * ");
		writer.print(block.getDescription());
		writer.println();

		if (block.isDeprecated()) {
			emitIndent(writer, indentLevel);
			writer.print("  * @deprecated ");
			writer.print(block.getDeprecatedReason());
			writer.println();
		}

		emitIndent(writer, indentLevel);
		writer.println("  */");
	}

	// Generate java files.
	public void emitJavaPlugin(Path outputDirectory) throws IOException
	{
		// The namespace is turned into nested directories, so a.b.c under out becomes out/a/b/c;
		// m_daoCg must have been created by generateDataAccessObjects.
		String [] pkg = m_namespace.split("\\.");
		for (String sub : pkg) {
			outputDirectory = outputDirectory.resolve(sub);
		}

		Files.createDirectories(outputDirectory);
		m_daoCg.emitSource(outputDirectory);
	}


	/**
	 * Write the GraphQL schema definition: each type's own definition, then each concrete feature
	 * as a type of its outputs and a Query field whose arguments take the input form of their
	 * types. Abstract features show through the features that import them.
	 */
	public void emitGQLSchema(PrintWriter writer)
	{
		// Every registered type writes its own GraphQL definition, primitives included, before any
		// feature type is written.
		for (ParserType type : getTypes()) {
			type.emitGQLDefinition(writer);
		}
		List<ParserFeature> features = getFeatures().stream().filter(f -> !f.isAbstract())
				.collect(Collectors.toList());
		for (ParserFeature feature : features) {
			emitGQLDescription(writer, "", feature.m_descriptionBlock);
			writer.print("type " + feature.getName());
			emitGQLFields(writer, " {", "  ", feature.getOutputs(), false, "}");
			writer.println();
			writer.println();
		}
		// The Query type is written only when at least one concrete feature exists, since a type
		// with no fields is left out.
		if (!features.isEmpty()) {
			writer.println("type Query {");
			for (ParserFeature feature : features) {
				emitGQLDescription(writer, "  ", feature.m_descriptionBlock);
				writer.print("  " + feature.getName());
				// Arguments use the input form of their types and close on their own indented
				// line, after which the return type and any deprecation text follow on the same
				// line.
				emitGQLFields(writer, "(", "    ", feature.getExplicitArgs(), true, "  )");
				writer.println(": " + feature.getName() + feature.m_descriptionBlock.getGqlDeprecated());
			}
			writer.println("}");
		}
		writer.flush();
	}

	/**
	 * Writes the block's GraphQL description on its own line at the given indent, or nothing when
	 * it has none.
	 */
	static void emitGQLDescription(PrintWriter writer, String indent, DescriptionBlock block)
	{
		if (block.getGqlDescription() != null) {
			writer.println(indent + block.getGqlDescription());
		}
	}

	/**
	 * Fields one a line between open and close, nothing when there are none (GraphQL has no empty
	 * field list).
	 */
	private static void emitGQLFields(PrintWriter writer, String open, String indent,
			List<? extends ParserContext.Field> fields, boolean input, String close)
	{
		if (fields.isEmpty()) {
			return;
		}
		writer.println(open);
		for (ParserContext.Field field : fields) {
			emitGQLDescription(writer, indent, field.getDescription());
			// GraphQL lets no required argument or input field be deprecated.
			String deprecated = input && !field.m_type.isNullable() ? "" : field.getDescription().getGqlDeprecated();
			// Each field line reads name, then colon, then type reference, then the optional
			// deprecation suffix.
			writer.println(indent + field.getName() + ": " + field.m_type.gqlReference(input) + deprecated);
		}
		writer.print(close);
	}

	// Generate ruby files.
	public void emitRuby(Path outFile) throws IOException
	{
		// Missing parent directories are created; the Ruby template renders this parser instance
		// directly as its context.
		if (outFile.getParent() != null) {
			Files.createDirectories(outFile.getParent());
		}
		try (FileWriter writer = new FileWriter(outFile.toFile())) {
			m_rubyTemplate.execute(this, writer);
		}
	}

	private static final Template m_rubyTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(Parser.class.getResourceAsStream("/Ruby.mustache")));

	// Generate swift files.
	public void emitSwift(Path outFile) throws IOException
	{
		// Same flow as emitRuby, with the Swift template.
		if (outFile.getParent() != null) {
			Files.createDirectories(outFile.getParent());
		}
		try (FileWriter writer = new FileWriter(outFile.toFile())) {
			m_swiftTemplate.execute(this, writer);
		}
	}

	private static final Template m_swiftTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(Parser.class.getResourceAsStream("/SwiftClient.mustache")));

	private static final Template m_kotlinTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(Parser.class.getResourceAsStream("/KotlinClient.mustache")));

	/**
	 * Same flow as emitRuby, with the Kotlin template.
	 */
	public void emitKotlin(Path outFile) throws IOException
	{
		if (outFile.getParent() != null) {
			Files.createDirectories(outFile.getParent());
		}
		try (FileWriter writer = new FileWriter(outFile.toFile())) {
			m_kotlinTemplate.execute(this, writer);
		}
	}

	public void emitSQLSchema(UUID tenantId, UUID environmentId, String fdl, Writer output) {
		HashMap<String, Object> context = new HashMap<>();
		context.put("parser", this);
		context.put("tenant_id", tenantId.toString());
		context.put("environment_id", environmentId.toString());
		context.put("fdl", sqlStringLiteral(fdl));
		context.put("pathSpec", sqlStringLiteral(getPathSpec()));
		context.put("metricPer", getMetricPerSQL());
		context.put("persistentKey", getPersistentKey());
		m_sqlUploadTemplate.execute(context, output);
	}

	/**
	 * Renders warehouse upload SQL from the session and the metric tables, with an empty table
	 * list when no metric table was set.
	 */
	public void emitWarehouseSQLSchema(UUID tenantId, UUID environmentId, Writer output) {
		HashMap<String, Object> context = new HashMap<>();
		context.put("parser", this);
		context.put("tenant_id", tenantId.toString());
		context.put("environment_id", environmentId.toString());
		context.put("session", m_sessionContext);
		if (m_metricTable != null) {
			context.put("metricTables", m_metricTable.getTables());
		} else {
			context.put("metricTables", List.of());
		}
		m_sqlWarehouseUploadTemplate.execute(context, output);
	}

	private static final Template m_sqlUploadTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(Parser.class.getResourceAsStream("/FDLUpload.mustache")));

	private static final Template m_sqlWarehouseUploadTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(Parser.class.getResourceAsStream("/WarehouseUpload.mustache")));

	// Return a SQL text array of the session outputs and arguments marked @per.
	public String getMetricPerSQL() {
		// Session outputs come first, then session arguments; for example output a and argument b
		// marked @per give ARRAY['a', 'b']::text[], and none give ARRAY[]::text[]. Names are
		// quoted without escaping.
		ArrayList<String> result = new ArrayList<>();
		for (ParserContext.Output out : m_sessionContext.getOutputs()) {
			if (out.m_isMetricPer) {
				result.add("'" + out.getName() + "'");
			}
		}
		for (ParserContext.Argument arg : m_sessionContext.getArguments()) {
			if (arg.m_isMetricPer) {
				result.add("'" + arg.getName() + "'");
			}
		}
		return "ARRAY[" + String.join(", ", result) + "]::text[]";
	}

	/**
	 * Writes indentLevel spaces, and nothing for zero or a negative level.
	 */
	public static void emitIndent(PrintWriter writer, int indentLevel) {
		for (int i = 0; i < indentLevel; i++) {
			writer.append(' ');
		}
	}

	/**
	 * A STRING token loses one quote character at each end; a BLOCK_STRING loses three characters
	 * at each end and is trimmed; both are then JSON-unescaped, so the escape \t in the source
	 * becomes a tab.
	 */
	public static void emitStringLiteral(PrintWriter writer, StringValueContext stringValueContext) {
		if (stringValueContext.STRING() != null) {
			String value = stringValueContext.STRING().getText();
			String unquoted = value.substring(1, value.length() - 1);
			writer.print(StringEscapeUtils.unescapeJson(unquoted));
		} else if (stringValueContext.BLOCK_STRING() != null) {
			String value = stringValueContext.BLOCK_STRING().getText();
			String unquoted = value.substring(3, value.length() - 3).trim();
			writer.print(StringEscapeUtils.unescapeJson(unquoted));
		}
	}

	/**
	 * Same unquoting as emitStringLiteral, but returns the text; a value that is neither kind of
	 * string throws.
	 */
	public static String stringLiteral(StringValueContext stringValueContext) {
		if (stringValueContext.STRING() != null) {
			String value = stringValueContext.STRING().getText();
			String unquoted = value.substring(1, value.length() - 1);
			return StringEscapeUtils.unescapeJson(unquoted);
		} else if (stringValueContext.BLOCK_STRING() != null) {
			String value = stringValueContext.BLOCK_STRING().getText();
			String unquoted = value.substring(3, value.length() - 3).trim();
			return StringEscapeUtils.unescapeJson(unquoted);
		}
		throw new RuntimeException("Unknown string literal type");
	}

	public static String sqlStringLiteral(String s)
	{
		// Wraps in single quotes and doubles each inner single quote, so it's becomes 'it''s'.
		return "'" + s.replace("'", "''") + "'";
	}

	public static String javaStringLiteral(String s)
	{
		return quoteString(s, Language.JAVA);
	}

	/**
	 * The whole name must match: a letter or underscore, then letters, digits or underscores; a
	 * dollar sign or a non-ASCII letter fails the match.
	 */
	public static boolean isJavaIdentifier(String name)
	{
		Matcher m = javaIdentifier.matcher(name);
		return m.matches();
	}
	private static final Pattern javaIdentifier = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");


	/**
	 * x must be non-empty, since the first character is taken with substring(0, 1).
	 */
	static String capitalize(String x)
	{
		return x.substring(0, 1).toUpperCase() + x.substring(1);
	}
	static String makeLowercase(String x)
	{
		return x.substring(0, 1).toLowerCase() + x.substring(1);
	}

	/**
	 * Marks each capitalized word and each run of capitals with a leading underscore, collapses
	 * repeated underscores, drops a leading one and lowercases. For example HTTPServerName becomes
	 * HTTP_Server_Name, then _HTTP__Server__Name, then _HTTP_Server_Name, and finally
	 * http_server_name.
	 */
	public static String toSnakeCase(String x)
	{
		x = camelWord.matcher(x).replaceAll("_$1");
		x = acronym.matcher(x).replaceAll("_$1");
		x = underbars.matcher(x).replaceAll("_");
		// x must be non-empty here, since its first character is read.
		if (x.charAt(0) == '_') {
			return x.substring(1).toLowerCase();
		}
		return x.toLowerCase();
	}
	private static final Pattern camelWord = Pattern.compile("(\\p{javaUpperCase}\\p{javaLowerCase}+)");
	private static final Pattern acronym = Pattern.compile("(\\p{javaUpperCase}+)");
	private static final Pattern underbars = Pattern.compile("_+");

	/**
	 * The type is built, its directives are applied and its name is reserved before it is
	 * registered, so a name clash stops compilation before the type enters m_types.
	 */
	public ParserType makeType(FeatureDLParser.FdlTypeDefinitionContext ctx, CodeGenerator cg)
			throws ParseError
	{
		if (ctx.fdlEnumTypeDefinition() != null) {
			EnumType type = new EnumType(ctx.fdlEnumTypeDefinition(), m_namespace, cg);
			applyDirectives(ctx.fdlEnumTypeDefinition().directives(), type);
			m_reservedNames.reserveName(type.getName(), ctx);
			return register(type);
		}
		if (ctx.fdlObjectTypeDefinition() != null) {
			ObjectType type = new ObjectType(this, ctx.fdlObjectTypeDefinition(), cg);
			applyDirectives(ctx.fdlObjectTypeDefinition().directives(), type);
			m_reservedNames.reserveName(type.getName(), ctx);
			return register(type);
		}
		throw new ParseError("Unknown type", ctx);
	}

	/**
	 * Keyed by name, so registering a second type under the same name replaces the first in
	 * m_types.
	 */
	private ParserType register(ParserType type)
			throws ParseError
	{
		String name = type.getName();
		m_types.put(name, type);
		return type;
	}


	/**
	 * Each primitive name is reserved with reserveNonSqlName and then registered, so user
	 * definitions cannot reuse these names.
	 */
	private void registerPrimitiveTypes() throws ParseErrorNoContext
	{
		m_reservedNames.reserveNonSqlName(StringType.INSTANCE.getName(), "a built in type");
		register(StringType.INSTANCE);

		m_reservedNames.reserveNonSqlName(IDType.INSTANCE.getName(), "a built in type");
		register(IDType.INSTANCE);

		m_reservedNames.reserveNonSqlName(IntType.INSTANCE.getName(), "a built in type");
		register(IntType.INSTANCE);

		m_reservedNames.reserveNonSqlName(FloatType.INSTANCE.getName(), "a built in type");
		register(FloatType.INSTANCE);

		m_reservedNames.reserveNonSqlName(BoolType.INSTANCE.getName(), "a built in type");
		register(BoolType.INSTANCE);

		m_reservedNames.reserveNonSqlName(TimestampType.INSTANCE.getName(), "a built in type");
		register(TimestampType.INSTANCE);
	}


	/**
	 * Resolves a named type from m_types, or a list type from its element type recursively; an
	 * unknown name raises a ParseError that quotes the type text.
	 */
	public ParserType getType(FeatureDLParser.Type_Context type_) throws ParseError
	{
		ParserType nonNullableType = null;
		if (type_.namedType() != null) {
			nonNullableType = m_types.get(type_.namedType().getText());
		}
		else if (type_.listType() != null) {
			nonNullableType = getType(type_.listType().type_()).getListType();
		}
		// A type written with the trailing required marker, as in ID!, parses into two children
		// and stays non-nullable; any other form is switched to its nullable variant.
		boolean required = type_.children.size() == 2;
		if (nonNullableType == null) {
			throw new ParseError("Unknown type: '" + type_.getText() + "'", type_);
		}
		ParserType result;
		if (!required) {
			result = nonNullableType.getNullableType();
		}
		else {
			result = nonNullableType;
		}
		return result;
	}


	/**
	 * Builds the session record from the session's impression schema, then adds one array field
	 * per concrete feature, defaulting to an empty array, whose items are that feature's
	 * impression record.
	 */
	public Schema sessionAvroType(boolean addDefaults)
	{
		// One set of defined names is shared across the session and every feature, so a named
		// record is written in full once and referred to by name after that.
		HashSet<String> definedNames = new HashSet<>();

		ObjectNode sessionType = m_sessionContext.impressionAvroType(m_mapper, definedNames);
		sessionType.put("namespace", getNamespace());
		sessionType.put("name", "Session");

		ArrayNode fields = (ArrayNode)sessionType.get("fields");

		for (ParserContext feature : getFeatures()) {
			if (feature.isAbstract()) {
				continue;
			}
			ObjectNode field = m_mapper.createObjectNode();
			field.put("name", feature.getName());
			ObjectNode fieldType = field.objectNode();

			fieldType.put("type", "array");
			fieldType.set("items", feature.impressionAvroType(m_mapper, definedNames));

			field.set("default",m_mapper.createArrayNode());
			field.set("type",fieldType);

			fields.add(field);

		}

		// With addDefaults, every field in the tree receives a default before the JSON is handed
		// to the Avro parser.
		if (addDefaults) {
			sessionType = (ObjectNode)addRecordDefaults(sessionType);
		}

		try {
			String json = m_mapper.writerWithDefaultPrettyPrinter().writeValueAsString(sessionType);
			return new Schema.Parser().parse(json);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds an OfflineEvents record with an eventTime long of logical type
	 * local-timestamp-millis, a string splitKey, and an offlineEvent field whose type is the union
	 * of every offline event record.
	 */
	public Schema offlineEventAvroType(boolean addDefaults) {
		ObjectNode offlineEventsType = m_mapper.createObjectNode();
		offlineEventsType.put("namespace", getNamespace());
		offlineEventsType.put("name", "OfflineEvents");
		offlineEventsType.put("type", "record");

		ArrayNode fields = m_mapper.createArrayNode();

		ObjectNode eventTimeField = m_mapper.createObjectNode();
		eventTimeField.put("name", "eventTime");
		ObjectNode eventTimeTypeField = m_mapper.createObjectNode();
		eventTimeTypeField.put("type", "long");
		eventTimeTypeField.put("logicalType", "local-timestamp-millis");
		eventTimeField.set("type", eventTimeTypeField);
		fields.add(eventTimeField);

		ObjectNode splitKeyField = m_mapper.createObjectNode();
		splitKeyField.put("name", "splitKey");
		splitKeyField.put("type", "string");
		fields.add(splitKeyField);

		offlineEventsType.set("fields", fields);

		ObjectNode field = m_mapper.createObjectNode();
		ArrayNode unionTypes = m_mapper.createArrayNode();

		// One definedNames set is shared across the union branches, as they are in one schema, so a
		// named record is defined once and referenced after that.
		HashSet<String> definedNames = new HashSet<>();
		for (OfflineEvent event : m_offlineEvents) {
			ObjectNode eventType = event.recordAvroType(m_mapper, definedNames);
			if (addDefaults) {
				eventType = (ObjectNode) addRecordDefaults(eventType);
			}
			unionTypes.add(eventType);
		}
		field.put("name", "offlineEvent");
		field.set( "type", unionTypes );

		fields.add(field);

		try {
			String json = m_mapper.writerWithDefaultPrettyPrinter().writeValueAsString(offlineEventsType);

			if (logger.isDebugEnabled()) {
				logger.debug("offline event json: \n{}", json);
			}
			return new Schema.Parser().parse(json);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Walks a schema tree: arrays of types are copied branch by branch, records get field
	 * defaults, and array item and map value types are visited recursively; a plain string type is
	 * returned unchanged.
	 */
	static JsonNode addRecordDefaults(JsonNode schema)
	{
		if (schema.isArray()) {
			ArrayNode newType = m_mapper.createArrayNode();
			for (JsonNode subType : schema) {
				newType.add(addRecordDefaults(subType));
			}
			return newType;
		}
		else if (!schema.isObject()) {
			return schema;
		}
		ObjectNode schemaObj = (ObjectNode)schema;
		// An object schema without a "type" key makes get("type") return null, so this dispatch
		// expects every object it reaches to carry a type.
		if (schemaObj.get("type").asText().equals("record")) {
			ArrayNode newFields = m_mapper.createArrayNode();
			for (JsonNode field : schemaObj.get("fields")) {
				newFields.add(addFieldDefaults((ObjectNode)field));
			}
			schemaObj.set("fields", newFields);
			return schemaObj;
		}
		else if (schemaObj.get("type").asText().equals("array")) {
			schemaObj.set("items", addRecordDefaults(schemaObj.get("items")));
			return schemaObj;
		}
		else if (schemaObj.get("type").asText().equals("map")) {
			schemaObj.set("values", addRecordDefaults(schemaObj.get("values")));
			return schemaObj;
		}
		return schema;
	}

	/**
	 * Defaults are chosen as follows: a field that already has one keeps it, with its type still
	 * visited; an array field gets [] as its default; any other field becomes nullable with a null
	 * default.
	 */
	private static ObjectNode addFieldDefaults(ObjectNode field)
	{
		JsonNode fieldType = addRecordDefaults(field.get("type"));
		if (field.get("default") != null) {
			field.set("type", fieldType);
			return field;
		}

		if (fieldType.path("type").asText().equals("array"))
		{
			field.set("default", m_mapper.createArrayNode());
			field.set("type", fieldType);
			return field;
		}
		// Avro requires a union default to match the first branch, so makeNullable puts "null"
		// first, which makes a null default valid.
		field.set("type", makeNullable(fieldType));
		field.set("default", m_mapper.nullNode());
		return field;
	}

	/**
	 * A union that already starts with "null" is not wrapped again; otherwise, for example,
	 * "string" becomes ["null", "string"].
	 */
	private static JsonNode makeNullable(JsonNode type)
	{
		if (type.isArray()
				&& type.get(0).asText().equals("null")) {
			return addRecordDefaults(type);
		}
		ArrayNode newType = m_mapper.createArrayNode();
		newType.add("null");
		newType.add(addRecordDefaults(type));
		return newType;
	}


	/**
	 * Reads the tools URL property from the same properties resource as version(); unlike
	 * version(), a load failure returns null.
	 */
	public static String getDefaultIngress() {
		Properties p = new Properties();
		try {
			p.load(Parser.class.getClassLoader().getResourceAsStream("causal.properties"));
		} catch (IOException e) {
			return null;
		}
		return p.getProperty("io.seltatro.toolsUrl");
	}

	/**
	 * The environment variable wins when it is set; otherwise the value falls back to the
	 * properties resource.
	 */
	public static String getDefaultIngress(String envVariableName) {
		String toolsUrl = System.getenv(envVariableName);
		return (toolsUrl != null) ? toolsUrl : getDefaultIngress();
	}

	/**
	 * Shared by the Builder, the Avro schema builders and the JSON writers.
	 */
	public static final ObjectMapper m_mapper = new ObjectMapper();
	private final Builder m_builder;


	/**
	 * Writes the tree as compact JSON; any IOException becomes a RuntimeException with a fixed
	 * message and no cause attached.
	 */
	public static String writeTreeToString(JsonNode node) {
		Writer writer = new StringWriter();
		try {
			JsonGenerator jsonGenerator = m_mapper.createGenerator(writer);
			m_mapper.writeTree(jsonGenerator, node);
		} catch (IOException e) {
			throw new RuntimeException("Parser internal error E001");
		}
		return writer.toString();
	}

	/**
	 * Like writeTreeToString, but serializes any object with the default pretty printer.
	 */
	public static <T> String writeObjectToString(T object) {
		Writer writer = new StringWriter();
		try {
			JsonGenerator jsonGenerator = m_mapper.createGenerator(writer).useDefaultPrettyPrinter();
			m_mapper.writeValue(jsonGenerator, object);
		} catch (IOException e) {
			throw new RuntimeException("Parser internal error E001");
		}
		return writer.toString();
	}

	/**
	 * Filled in the constructor only for sources added from a file, and used by reformatSource.
	 */
	HashMap<Path, FdlDocumentContext> m_astForFile = new HashMap<>();

	String m_namespace = "";
	ClassLoader m_pluginLoader = null;

	private LinkedHashMap<String, ParserFeature> m_features = new LinkedHashMap<>();
	public ParserSession m_sessionContext = null;
	/**
	 * Counts features that are not abstract, incremented as each feature is registered in the
	 * constructor.
	 */
	int m_nNonAbstractFeatures = 0;

	private final LinkedHashMap<String, ParserType> m_types = new LinkedHashMap<>();
	ParserType m_impressionTimeType;

	private final ArrayList<GlobalEvent> m_globalEvents = new ArrayList<>();
	final ArrayList<OfflineEvent> m_offlineEvents = new ArrayList<>();
	public int getGlobalEventCounter() {
		return m_globalEventCounter;
	}
	int m_globalEventCounter = 0;

	private CodeGenerator m_baseCg;
	private CodeGenerator m_daoCg;
	public ReservedNameHandler m_reservedNames = new ReservedNameHandler();

	/**
	 * Tenant features are matched to local features by name, and tenant enums to local types by
	 * name; names without a local match, and enum names that resolve to a non-enum type, are
	 * skipped.
	 */
	private void applyServersideFeatures(Tenant tenant)
	{
		for (Feature sFeature: tenant.getFeatures()) {
			String name = sFeature.getName();
			ParserContext feature = getFeature(name);
			if (feature != null) {
				feature.applyServersideFeatures(sFeature);
			}
		}
		for (io.seltatro.parser.http.model.EnumType sEnum: tenant.getEnums()) {
			String name = sEnum.getName();
			ParserType enumeration = getType(name);
			if (!(enumeration instanceof EnumType)) {
				continue;
			}
			((EnumType)enumeration).applyServersideFeatures(sEnum);
		}
	}

	/**
	 * Java and Kotlin use Java escaping; TypeScript, JavaScript and GraphQL use JSON escaping;
	 * Ruby and YARD escape only backslashes and double quotes.
	 */
	public static String quoteString(String string, Language language)
	{
		switch (language) {
		case JAVA:
		case KOTLIN:
			return "\"" + StringEscapeUtils.escapeJava(string) + "\"";
		case TYPESCRIPT:
		case JAVASCRIPT:
		case GRAPHQL:
			return "\"" + StringEscapeUtils.escapeJson(string) + "\"";
		case SWIFT:
			// A Swift string with a newline is written as a triple-quoted block without escaping;
			// a single-line Swift string falls through to the Ruby rule below.
			if (string.indexOf("\n") >= 0) {
				return "\"\"\"\n" + string + "\"\"\"\n";
			}
		case RUBY:
		case YARD:
			// Backslashes and double quotes are escaped; other characters pass through unchanged.
			return "\"" + string.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		default:
			throw new RuntimeException("Internal compiler error. String escape for " + language + "not supported.");
		}
	}

	/**
	 * Each warehouse table is matched by name: session is checked against the session events, and
	 * any other name against a feature and an offline event of that name, both of which are
	 * checked when both exist.
	 */
	public void checkWarehouseCompatibility(
			Environment environment,
			List<ParseError> errors,
			List<BrokenPartition> brokenPartitions
	) {
		for (WarehouseTable table : environment.getWarehouseTables()) {
			String tableName = table.getName();
			if (tableName.equals("session")) {
				checkSessionTable(table, errors, brokenPartitions);
				continue;
			}
			ParserContext feature = getFeature(tableName);
			if (feature != null) {
				feature.checkFeatureTable(table, errors, brokenPartitions);
			}

			OfflineEvent offlineEvent = getOfflineEvent(tableName);
			if (offlineEvent != null) {
				offlineEvent.checkOfflineEvent(table, errors, brokenPartitions);
			}
		}
	}

	private void checkSessionTable(
			WarehouseTable table,
			List<ParseError> errors,
			List<BrokenPartition> brokenPartitions
	) {
		// A field is checked only when a session event has the same column name; other fields are
		// passed over.
		for (WarehouseField field : table.getFields()) {
			// Only fields that are session events are checked here.
			String fieldName = field.getName();
			ParserEvent event = m_sessionContext.getEvents().stream()
					.filter(e -> e.getColumnName().equals(fieldName)).findFirst().orElse(null);
			if (event == null) {
				continue;
			}

			// The expected type is an ORC list of the event's ORC type, because the session stores
			// each event column as an array.
			TypeDescription eventType = TypeDescription.fromString("array<"+ event.orcTypeDefinition()+  ">");
			// Each stored ORC type carries its partition range; every type that cannot be read as
			// the expected type adds one broken partition and one error for that range.
			for (WarehouseType type : field.getTypes()) {
				TypeDescription warehouseType = TypeDescription.fromString(type.getOrcType());
				if (!isOrcReadable(warehouseType, eventType)) {
					String firstPartition = type.getFirstPartition();
					String lastPartition = type.getLastPartition();
					brokenPartitions.add(new BrokenPartition(
							table.getName(),
							warehouseType.toString(),
							firstPartition,
							lastPartition
					));
					errors.add(new ParseError("Unable to convert session partitions from \""
							+ firstPartition
							+ "\" to \""
							+ lastPartition
							+ "\" of type '"
							+ warehouseType
							+ "' into type '"
							+ eventType
							+ "' specified by FDL file.",
							event.getRuleContext()
					));

				}
			}
		}
	}

	/**
	 * Checks whether data written as fileType can be read as readerType when the two
	 * types are of different categories.
	 *
	 * @see ConvertTreeReaderFactory#canConvert(TypeDescription, TypeDescription) for orc's implementation
	 */
	private static boolean canConvertBetweenCategories(TypeDescription fileType, TypeDescription readerType) {

		// ORC's own conversion check must pass first; the switch below then allows fewer pairs
		// than ORC accepts.
		if (!ConvertTreeReaderFactory.canConvert(fileType, readerType)) {
			return false;
		}
		TypeDescription.Category readerTypeCategory = readerType.getCategory();
		TypeDescription.Category fileTypeCategory = fileType.getCategory();

		// Allowed cross-category reads: integers into any numeric type or string, floating and
		// decimal into floating or decimal, text into text, and date or timestamp into each other;
		// compound, boolean and binary types are never converted.
		switch (fileTypeCategory) {
		case BYTE:
		case SHORT:
		case INT:
		case LONG:
			switch (readerTypeCategory) {
			case BYTE:
			case SHORT:
			case INT:
			case LONG:
			case DOUBLE:
			case FLOAT:
			case DECIMAL:
			case STRING:
				return true;
			default:
				break;
			}
			break;

		case DOUBLE:
		case FLOAT:
		case DECIMAL:
			switch (readerTypeCategory) {
			case DOUBLE:
			case FLOAT:
			case DECIMAL:
				return true;
			default:
				break;
			}
			break;

		case STRING:
		case CHAR:
		case VARCHAR:
			switch (readerTypeCategory) {
			case STRING:
			case CHAR:
			case VARCHAR:
				return true;
			default:
				break;
			}
			break;

		case DATE:
		case TIMESTAMP:
		case TIMESTAMP_INSTANT:
			switch (readerTypeCategory) {
			case DATE:
			case TIMESTAMP:
			case TIMESTAMP_INSTANT:
				return true;
			default:
				break;
			}
			break;
		case STRUCT:
		case LIST:
		case MAP:
		case UNION:
		case BOOLEAN:
		case BINARY:
			return false;
		default:
			break;
		}

		return false;
	}

	/**
	 * Checks if a readerType can be used to read data written with the fileType.
	 */
	public static boolean isOrcReadable(TypeDescription fileType, TypeDescription readerType) {
		// Different categories are handled by canConvertBetweenCategories; equal categories are
		// decided below.
		if (fileType.getCategory() != readerType.getCategory()) {
			return canConvertBetweenCategories(fileType, readerType);
		}

		switch (readerType.getCategory()) {
		case BYTE:
		case SHORT:
		case INT:
		case LONG:
		case DOUBLE:
		case FLOAT:
		case DECIMAL:
		case STRING:
		case DATE:
		case TIMESTAMP:
		case BOOLEAN:
		case BINARY:
			return true;
		case CHAR:
		case VARCHAR:
			// CHAR and VARCHAR are readable only when the file length fits, so varchar(10) read as
			// varchar(20) passes and the reverse fails.
			return fileType.getMaxLength() <= readerType.getMaxLength();
		case STRUCT:
			List<TypeDescription> readerChildren = readerType.getChildren();
			List<TypeDescription> fileChildren = fileType.getChildren();
			List<String> readerFieldNames = readerType.getFieldNames();
			List<String> fileFieldNames = fileType.getFieldNames();

			// Struct fields are matched by name, not position, so reordered fields still compare
			// against the right counterpart.
			HashMap<String, TypeDescription> fileTypesIdx = new HashMap<>();

			for (int i = 0; i < fileFieldNames.size(); i++) {
				fileTypesIdx.put(fileFieldNames.get(i), fileChildren.get(i));
			}

			for (int i = 0; i < readerFieldNames.size(); i++) {
				String readerFieldName = readerFieldNames.get(i);
				TypeDescription readerField = readerChildren.get(i);

				TypeDescription fileField = fileTypesIdx.get(readerFieldName);

				// Only check fields that exist in the file; fields added to the reader are allowed
				if (fileField != null) {
					if (!isOrcReadable(fileField, readerField)) {
						return false;
					}
				}
			}
			return true;
		case LIST:
		case MAP:
		case UNION:
			List<TypeDescription> fileChildren2 = fileType.getChildren();
			List<TypeDescription> readerChildren2 = readerType.getChildren();

			// Lists, maps and unions must have the same number of children, and each pair at the
			// same position must itself be readable.
			if (fileChildren2.size() != readerChildren2.size()) {
				return false;
			}

			for (int i = 0; i < fileChildren2.size(); i++) {
				if (!isOrcReadable(fileChildren2.get(i), readerChildren2.get(i))) {
					return false;
				}
			}
			return true;
		default:
			throw new IllegalArgumentException("Unknown type " + readerType);
		}
	}

	/**
	 * A null list gives an empty list; for example 250 partitions give groups of 100, 100 and 50,
	 * since a group closes when the index reaches 99, 199 and so on.
	 */
	static <T> List<ArrayList<T>> segmentPartitions(ArrayList<T> partitions) {
		// Split the partitions into groups of at most 100.

		if (partitions == null) {
			return List.of();
		}
		ArrayList<ArrayList<T>> result = new ArrayList<>();
		ArrayList<T> cur = new ArrayList<T>();
		for (int index = 0; index < partitions.size(); index++) {
			cur.add(partitions.get(index));
			if (index % 100 == 99) {
				result.add(cur);
				cur = new ArrayList<>();
			}
		}
		if (!cur.isEmpty()) {
			result.add(cur);
		}
		return result;
	}

	/**
	 * synchronized because setupDDLContext writes partition lists into the shared session,
	 * features and offline events before the templates read them.
	 */
	public synchronized void emitHiveDDL(Environment environment, String hiveFile) throws IOException
	{

		HashMap<String, Object> context = setupDDLContext(environment);
		try (FileWriter writer = new FileWriter(hiveFile)) {
			// the hiveDDL style templates expect the context to be a Map.
			hiveDDLTemplate.execute(context, writer);
			// the hiveViews style templates expect the context to be the instance itself.
			hiveViewTemplate.execute(this, writer);
		}
	}

	/**
	 * Renders the view template with this instance as its context and returns the text.
	 */
	public String emitHiveViews()
	{
		return hiveViewTemplate.execute(this);
	}

	private static final Template hiveDDLTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(ObjectType.class.getResourceAsStream("/HiveDDL.mustache")));

	private static final Template hiveViewTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(ObjectType.class.getResourceAsStream("/HiveViews.mustache")));

	/**
	 * Same flow as emitHiveDDL, with userSpecified set to false in the context and no view
	 * template.
	 */
	public synchronized void emitSnowflakeDDL(Environment environment, String snowflakeFile) throws IOException
	{
		HashMap<String, Object> context = setupDDLContext(environment);
		context.put("userSpecified", false);
		try (FileWriter writer = new FileWriter(snowflakeFile)) {
			// the hiveDDL style templates expect the context to be a Map.
			snowflakeDDLTemplate.execute(context, writer);
		}
	}

	private static final Template snowflakeDDLTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(ObjectType.class.getResourceAsStream("/SnowflakeDDL.mustache")));

	/**
	 * Same flow as emitHiveDDL, with the given external schema name in the context.
	 */
	public synchronized void emitRedshiftDDL(
			Environment environment,
			String redshiftFile,
			String redshiftSchema
	) throws IOException
	{
		HashMap<String, Object> context = setupDDLContext(environment);
		context.put("externalSchema", redshiftSchema);
		try (FileWriter writer = new FileWriter(redshiftFile)) {
			// the hiveDDL style templates expect the context to be a Map.
			redshiftDDLTemplate.execute(context, writer);
		}
	}

	private static final Template redshiftDDLTemplate = m_mustacheCompiler.compile(
			new InputStreamReader(ObjectType.class.getResourceAsStream("/RedshiftDDL.mustache")));


	/**
	 * Read in the constructor to decide whether the session needs a system deviceId key.
	 */
	boolean m_persistentKeySet = false;
	/**
	 * getPersistentKey returns the first entry, so the list must not be empty when it is called.
	 */
	ArrayList<Argument> m_sessionKeys = new ArrayList<>();
	Argument m_splitKey = null;
	/**
	 * A null environment gives an empty bucket and leaves partitions as they were; an environment
	 * without a warehouse location throws before anything is changed.
	 */
	private HashMap<String, Object> setupDDLContext(Environment environment)
	{
		HashMap<String, Object> context = new HashMap<>();

		String bucket = "";
		if (environment != null) {

			String warehouseLocation = environment.getWarehouseLocation();
			if (warehouseLocation == null) {
				throw new IllegalArgumentException(environment.getName() + " doesn't have an assigned warehouse bucket");
			}
			bucket = warehouseLocation;
		}
		context.put("bucket", bucket);
		context.put("session", m_sessionContext);
		context.put("events", m_sessionContext.getEvents());
		context.put("parser", this);
		context.put("features", getFeatures());
		if (m_metricTable != null) {
			context.put("metricTables", m_metricTable.getTables());
		} else {
			context.put("metricTables", List.of());
		}

		// Partitions are set as a side effect of building the context, which is why the DDL
		// emitters are synchronized.
		if (environment != null) {
			setPartitionsFromWarehouseTables(environment.getWarehouseTables());
		}

		return context;
	}

	/**
	 * Each table's partition paths become HivePartition objects and go to the session, or to the
	 * feature and the offline event of the same name; tables that match none of these are ignored.
	 */
	public void setPartitionsFromWarehouseTables(List<WarehouseTable> tables)
	{
		for (WarehouseTable table : tables) {
			String tableName = table.getName();
			ArrayList<HivePartition> partitions = new ArrayList<>();
			for (String partition : table.getPartitions()) {
				partitions.add(new HivePartition(partition));
			}
			if (tableName.equals("session")) {
				m_sessionContext.setPartitions(partitions, table);
				continue;
			}
			ParserFeature feature = getFeature(tableName);
			if (feature != null) {
				feature.setPartitions(partitions, table);
			}

			OfflineEvent offlineEvent = getOfflineEvent(tableName);
			if (offlineEvent != null) {
				offlineEvent.setPartitions(partitions, table);
			}
		}
	}

	public String getPeristentKeyColumnName()
	{
		return getPersistentKey().getColumnName();
	}

	/**
	 * Wraps one partition path and exposes fixed character ranges of it.
	 */
	public static class HivePartition
	{
		HivePartition(String path)
		{
			m_path = path;
		}

		public String getSpec()
		{
			return specGivenPath(m_path);
		}

		public String getPath() {
			return m_path;
		}

		/**
		 * Characters 3 to 12 of the path; the path must be at least 13 characters long.
		 */
		public String getDs()
		{
			return m_path.substring(3, 13);
		}

		/**
		 * Characters 17 and 18 of the path; the path must be at least 19 characters long.
		 */
		public String getHh()
		{
			return m_path.substring(17, 19);
		}

		private String m_path;
	}

	/**
	 * Each slash-separated name=value selector becomes name='value', joined by commas, so a=1/b=2
	 * becomes a='1', b='2'; a selector without = makes nameValue[1] out of range.
	 */
	static String specGivenPath(String path)
	{
		StringBuilder b = new StringBuilder();
		String[] selectors = path.split("/");
		boolean first = true;
		for (String selector : selectors) {
			String[] nameValue = selector.split("=");
			if (first) {
				first = false;
			} else {
				b.append(", ");
			}
			b.append(nameValue[0]);
			b.append("='");
			b.append(nameValue[1]);
			b.append("'");
		}
		return b.toString();
	}

	/**
	 * Top-level fields of the JSON parameter file, which may contain comments, become template
	 * parameters; the returned context calls back into this parser, so it reflects the model at
	 * the time a template asks for it.
	 */
	public Context getMustacheContext(Path templateParamFile) throws IOException
	{
		HashMap<String, Object> parameters = new HashMap<>();
		if (templateParamFile != null) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
			JsonNode params = mapper.readTree(templateParamFile.toFile());
			Iterator<Map.Entry<String, JsonNode>> iter = params.fields();
			while (iter.hasNext()) {
				Map.Entry<String, JsonNode> field = iter.next();
				parameters.put(field.getKey(), mapToMustache(field.getValue()));
			}
		}
		Context context = new Context()
		{
			public io.seltatro.mustache.Feature getSession() {
				return m_sessionContext;
			}
			public Collection<io.seltatro.mustache.Feature> getFeatures() {
				return Parser.this.getFeatures().stream().collect(Collectors.toList());
			}
			public Collection<AbstractEvent> getEvents() {
				return Parser.this.getEvents().stream().collect(Collectors.toList());
			}
			public Map<String, Object> getParams() {
				return parameters;
			}
			public Collection<io.seltatro.mustache.MetricTable> getMetrics() {
				if (m_metricTable == null) {
					return List.of();
				}
				return new ArrayList<>(m_metricTable.getTables());
			}

			@Override
			public Collection<? extends Event> getOfflineEvents() {
				return new ArrayList<>(m_offlineEvents);
			}
		};

		return context;
	}

	public void emitMustacheTemplate(Path templateFile, Path templateParamFile, Path templateOutFile) throws IOException
	{
		Context context = getMustacheContext(templateParamFile);


		// Null values render as empty text, empty strings count as false in sections, and partials
		// are loaded relative to the directory of the main template.
		Mustache.Compiler compiler =
				Mustache.compiler()
						.strictSections(true)
						.nullValue("")
						.emptyStringIsFalse(true)
						.withLoader(new Mustache.TemplateLoader() {
							@Override
							public Reader getTemplate(String name) throws Exception {
								Path subTemplateFile = templateFile.toAbsolutePath().getParent().resolve(name);
								return new FileReader(subTemplateFile.toFile());
							}
						});

		Template template = compiler.compile(Files.readString(templateFile));
		// Without an output file the rendered text goes to standard output.
		if (templateOutFile == null) {
			System.out.println(template.execute(context));
		}
		else {
			try (FileWriter writer = new FileWriter(templateOutFile.toFile())) {
				template.execute(context, writer);
			}
		}
	}

	/**
	 * Arrays become lists and objects become maps, recursively; every other node becomes its text
	 * form, so a number 3 becomes the string "3".
	 */
	private Object mapToMustache(JsonNode node)
	{
		if (node instanceof ArrayNode) {
			ArrayNode array = (ArrayNode)node;
			ArrayList<Object> result = new ArrayList<>();
			for (JsonNode x : array) {
				result.add(mapToMustache(x));
			}
			return result;
		}
		else if (node instanceof ObjectNode) {
			HashMap<String, Object> map = new HashMap<>();
			Iterator<Map.Entry<String, JsonNode>> iter = ((ObjectNode)node).fields();
			while (iter.hasNext()) {
				Map.Entry<String, JsonNode> next = iter.next();
				map.put(next.getKey(), mapToMustache(next.getValue()));
			}
			return map;
		}
		return node.asText();
	}


	/**
	 * Runs each directive on the target in source order; a ParseErrorNoContext thrown by a target
	 * method is turned into a ParseError located at that directive.
	 */
	public static void applyDirectives(DirectivesContext directives, DirectiveTarget target)
			throws ParseError
	{
		if (directives == null) {
			return;
		}
		boolean mutableApplied = false;
		for (DirectiveContext directive : directives.directive()) {
			try {
				String name = directive.name().getText();
				if (name.equals("deprecated")) {
					// @deprecated without arguments passes two nulls; otherwise only reason and
					// deprecatedBy are accepted, and any other argument name is an error.
					if (directive.arguments() == null) {
						target.setDeprecated(null, null);
						continue;
					}
					String reason = null;
					String deprecatedBy = null;
					for (ArgumentContext arg : directive.arguments()
							.argument()) {
						String argName = arg.name().getText();
						String value = (String) StringType.INSTANCE
								.pojoFromLiteral(arg.value());
						switch (argName) {
						case "reason":
							reason = value;
							break;
						case "deprecatedBy":
							deprecatedBy = value;
							break;
						default:
							throw new ParseError(
									"Unknown argument: " + argName,
									directive);
						}
					}
					target.setDeprecated(reason, deprecatedBy);
				} else if (name.equals("no_gate")) {
					if (directive.arguments() != null) {
						throw new ParseError(
								"@no_gate does not take arguments.",
								directive);
					}
					target.noGate();
				} else if (name.equals("off_by_default")) {
					if (directive.arguments() != null) {
						throw new ParseError(
								"@off_by_default does not take arguments.",
								directive);
					}
					target.offByDefault();
				} else if (name.equals("external")) {
					// @external without arguments passes an empty list; the loop ends after its
					// first argument, so only that one is read.
					List<String> names = List.of();
					if (directive.arguments() != null) {
						// only the first argument is considered
						for (ArgumentContext arg : directive.arguments()
								.argument()) {
							if (arg.name().getText().equals("values")) {
								names = (List<String>) StringType.INSTANCE
										.getListType()
										.pojoFromLiteral(arg.value());
							} else {
								throw new ParseError(
										"Unknown directive argument "
												+ arg.name().getText()
												+ " to @external",
										directive);
							}
							break;
						}
					}
					target.addExternals(names);
				} else if (name.equals("per")) {
					if (directive.arguments() != null) {
						throw new ParseError("@per does not take arguments.",
								directive);
					}
					target.per();
				} else if (name.equals("mutable")) {
					if (directive.arguments() != null) {
						throw new ParseError(
								"@mutable does not take arguments.",
								directive);
					}
					// @mutable may appear at most once within one directives list.
					if (mutableApplied) {
						throw new ParseError(
								"Attempt to apply @mutable more than once.",
								directive);
					}
					mutableApplied = true;
					target.mutable(directive);
				} else if (name.equals("persistent_key")) {
					if (directive.arguments() != null) {
						throw new ParseError(
								"@persistent_key does not take arguments.",
								directive);
					}
					target.persistentKey();
				} else if (name.equals("session_key")) {
					if (directive.arguments() != null) {
						throw new ParseError(
								"@session_key does not take arguments.",
								directive);
					}
					target.sessionKey(directive);
				} else if (name.equals("split_key")) {
					if (directive.arguments() != null) {
						throw new ParseError(
								"@split_key does not take arguments.",
								directive);
					}
					target.splitKey(directive);
				} else if (name.equals("elapsed")) {
					// @elapsed needs arguments; the kind text must equal an ElapsedKind constant
					// name, and a list with no kind argument passes null to elapsed.
					ElapsedKind kind = null;
					if (directive.arguments() == null) {
						throw new ParseError(
								"Must specify 'type' argument for @elapsed",
								directive);
					}
					for (ArgumentContext arg : directive.arguments()
							.argument()) {
						if (arg.name().getText().equals("kind")) {
							try {
								kind = ElapsedKind.valueOf(
										stringLiteral(arg.value().stringValue()));
							} catch (IllegalArgumentException ex) {
								throw new ParseError(
										"Unkown @elapsed kind '" + arg.value()
												.getText()
												+ "'",
										directive);
							}

						} else {
							throw new ParseError(
									"Unknown @elapsed parameter '" + arg.name()
											.getText() + "'",
									directive);
						}
					}
					target.elapsed(kind);
				} else if (name.equals("hint")) {
					// @hint reads an integer length argument; a list with no length argument
					// passes null to hint.
					Integer length = null;
					for (ArgumentContext arg : directive.arguments()
							.argument()) {
						if (arg.name().getText().equals("length")) {
							length = Integer.parseInt(
									arg.value().intValue().getText());
						} else {
							throw new ParseError(
									"Unknown @hint parameter '" + arg.name()
											.getText() + "'",
									directive);
						}
					}
					target.hint(length);
				} else if (name.equals("no_log")) {
					if (directive.arguments() != null) {
						throw new ParseError("@no_log does not take arguments.",
								directive);
					}
					target.noLog();
				} else if (name.equals("is_default")) {
					// is_default, variant_id and variant_name all take one required out argument
					// naming an output.
					String output = testOutputTarget(directive);
					target.isDefault(output);
				} else if (name.equals("variant_id")) {
					String output = testOutputTarget(directive);
					target.variantId(output);
				} else if (name.equals("variant_name")) {
					String output = testOutputTarget(directive);
					target.variantName(output);
				} else {
					throw new ParseError(
							"Unknown directive '@" + name + "'.",
							directive);
				}
			}
			catch (ParseErrorNoContext e) {
				throw e.addContext(directive);
			}
		}
	}

	/**
	 * Requires an out argument and rejects any other argument name; when out appears more than
	 * once, the last value wins.
	 */
	private static String testOutputTarget(DirectiveContext directive) throws ParseError
	{
		String output = null;
		for (ArgumentContext arg : directive.arguments().argument()) {
			if (arg.name().getText().equals("out")) {
				output = stringLiteral(arg.value().stringValue());
			} else {
				throw new ParseError(
						"Unknown parameter '" + arg.name().getText() + "'",
						directive);
			}
		}
		if (output == null) {
			throw new ParseError(
					"'out' argument is required",
					directive);
		}
		return output;
	}

	public List<Argument> getSessionKeys() {
		return m_sessionKeys;
	}

	public Argument getPersistentKey() {
		return m_sessionKeys.get(0);
	}

	public Argument getSplitKey()
	{
		return m_splitKey;
	}

	/**
	 * Uses the split key's value when a split key is set and its value is not null; otherwise it
	 * falls back to the persistent key's value.
	 */
	public Object getSafeSplitKeyValue(IndexedRecord indexedRecord)
	{
		if (m_splitKey == null) {
			return indexedRecord.get(getPersistentKey().getAvroIndex());
		}
		Object value = indexedRecord.get(m_splitKey.getAvroIndex());
		if (value != null) {
			return value;
		}
		return indexedRecord.get(getPersistentKey().getAvroIndex());
	}

	/**
	 * Builds one JSON object keyed by Session, by feature name and by global event name, including
	 * only those whose path spec is not null, and writes it compactly.
	 */
	public String getPathSpec()
	{
		ObjectNode root = m_mapper.createObjectNode();
		ObjectNode session = m_sessionContext.getPathSpec();
		if (session != null) {
			root.set("Session", session);
		}
		for (ParserFeature feature : getFeatures()) {
			ObjectNode spec = feature.getPathSpec();
			if (spec != null) {
				root.set(feature.getName(), spec);
			}
		}
		for (GlobalEvent event : getEvents()) {
			ObjectNode spec = event.getPathSpec();
			if (spec != null) {
				root.set(event.getEventName(), spec);
			}
		}
		return writeTreeToString(root);
	}

	/**
	 * The counter is static, so names keep rising across every Parser in the process:
	 * newVarName("v") returns v1, then v2.
	 */
	public static String newVarName(String prefix)
	{
		return prefix + Integer.toString(m_varNameCounter++);
	}

	private static int m_varNameCounter = 1;

	/**
	 * Reformats only the sources that were added from a file, using the AST kept for each file
	 * path.
	 */
	public void reformatSource() throws IOException
	{
		for (Map.Entry<Path, FdlDocumentContext> entry : m_astForFile.entrySet())
		{
			SourceReformatter.reformat(this, entry.getKey(), entry.getValue());
		}
	}

	/*
	 * Returns the import path of target relative to the directory of base, without the
	 * file extension and prefixed with "./" when it doesn't start with "../" or "/".
	 */
	public static String getJsRelativeImportPath(Path base, Path target) {
		// The import is computed from the directory that contains base, not from base itself.
		Path basePath = base.toAbsolutePath().getParent();

		// Relative paths are resolved against the working directory, since relativize throws when
		// only one is absolute.
		if (!base.isAbsolute() || !target.isAbsolute()) {
			basePath = basePath.toAbsolutePath().normalize();
			target = target.toAbsolutePath().normalize();
		}

		// For example base /a/b/client.ts and target /a/base.ts give ../base.ts, while base
		// /a/client.ts and target /a/lib/base.ts give lib/base.ts.
		Path relativePath = basePath.relativize(target);
		// Windows separators are turned into forward slashes, as import paths require.
		String importPath = relativePath.toString().replace("\\", "/");

		// The text after the last dot is removed, so ../base.ts becomes ../base; a dot at position
		// 0 is left alone.
		int lastIndex = importPath.lastIndexOf(".");
		if (lastIndex > 0) {
			importPath = importPath.substring(0, lastIndex);
		}

		// A path that does not go up or start at the root gets "./", so lib/base becomes
		// ./lib/base.
		if (!importPath.startsWith("../") && !importPath.startsWith("/")) {
			importPath = "./" + importPath;
		}

		return importPath;
	}
}
