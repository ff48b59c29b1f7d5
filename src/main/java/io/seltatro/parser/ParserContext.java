/*
 * Turns one parsed feature or session definition into arguments, outputs and events, and then
 * serves those fields at code-generation time and at runtime. The constructor registers fields in
 * declaration order and pulls in imported features or global events. It then queues
 * assignFieldIndices with the parser's onLayout, which gives each field its Avro record position.
 * Later code depends on those positions: elapsed and mutable callbacks, the Avro schema, filters,
 * term consumers and partition checks. Generation callbacks compile templates, and compile
 * callbacks reflectively load the generated Impl classes that makeImpression and makeEventRecord
 * instantiate. m_args, m_outputFields, m_events and m_reservedNames are shared by the nested
 * Field, Argument, Output and Event classes, which add themselves to these collections.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.antlr.FeatureDLParser.DefaultValueContext;
import io.seltatro.antlr.FeatureDLParser.DirectiveContext;
import io.seltatro.antlr.FeatureDLParser.EventDefinitionContext;
import io.seltatro.antlr.FeatureDLParser.FdlFieldDefinitionContext;
import io.seltatro.antlr.FeatureDLParser.FeatureDefinitionContext;
import io.seltatro.mustache.Description;
import io.seltatro.mustache.FeatureColumn;
import io.seltatro.mustache.FeatureColumn.ElapsedType;
import io.seltatro.mustache.FeatureEvent;
import io.seltatro.mustache.FileLocation;
import io.seltatro.parser.DirectiveTarget.ElapsedKind;
import io.seltatro.parser.Parser.HivePartition;
import io.seltatro.parser.ParserType.AvroConsumer;
import io.seltatro.parser.ParserType.AvroOrcTranslator;
import io.seltatro.parser.ParserType.Language;
import io.seltatro.parser.PathRules.EventScopeConsumer;
import io.seltatro.parser.PathRules.Filter;
import io.seltatro.parser.PathRules.FilterOp;
import io.seltatro.parser.PathRules.TermAccumulator;
import io.seltatro.parser.http.model.Feature;
import io.seltatro.parser.http.model.WarehouseField;
import io.seltatro.parser.http.model.WarehouseTable;
import io.seltatro.parser.http.model.WarehouseType;
import io.seltatro.parser.mustache.FeatureContext;
import io.seltatro.runtime.ApiException;
import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.MutableHistory;
import io.seltatro.runtime.Requested;

import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.util.Utf8;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ListColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.StructColumnVector;
import org.apache.orc.TypeDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    A context is the shared part of a feature or a session: its arguments, outputs and events. Contexts can import
    other features, which results in nested scoping of names/paths in expressions and pathspecs.
 */
public abstract class ParserContext implements DirectiveTarget, ObjectWithPath, FeatureContext {

    /**
     * Steps run in a fixed order. System arguments come first, then declared arguments, imports,
     * outputs, events and the plugin. Imports must come after declared arguments because
     * importFeature checks imported names against the arguments and outputs already present.
     * Outputs declared after an import are checked against the imported ones through the
     * reserved-name handler.
     */
    ParserContext(Parser parser, FeatureDefinitionContext ctx, String name) throws ParseError {
        m_ctx = ctx;
        m_parser = parser;
        m_name = name;

        m_descriptionBlock = DescriptionBlock.of(ctx.description());

        // Subclasses add their implicit arguments here, before any declared argument, so those
        // arguments sit at the front of m_args until layout re-sorts it.
        addSystemArgs();

        for (FeatureDLParser.ArgsSectionContext block : ctx.argsSection()) {
            for (FdlFieldDefinitionContext v : block.argFieldsDefinition().fdlFieldDefinition()) {
                // The Argument constructor appends itself to m_args. Directives are applied
                // afterwards, so a directive handler sees a fully built argument with its type
                // already resolved.
                Parser.applyDirectives(v.directives(), new Argument(v));
            }
        }

        for (FeatureDLParser.ImportSectionContext block : ctx.importSection()) {
            FeatureDLParser.NameContext imp = block.name();
            String importName = imp.getText();
            // An import name is first looked up as a feature, then as a global event. A name
            // matching neither is an error. Only the feature branch rejects sessions, so a session
            // may still import a global event.
            ParserFeature importedFeature = m_parser.getFeature(importName);
            if (importedFeature != null) {
                if (this instanceof ParserSession) {
                    throw new ParseError("sessions cannot import features", ctx);
                }
                try {
                    importFeature(importedFeature, imp);
                } catch (ParseErrorNoContext e) {
                    // importFeature reports conflicts without a source position. Adding the import
                    // name's context lets the error point at the import clause.
                    throw e.addContext(imp);
                }
                continue;
            }
            GlobalEvent importedEvent = m_parser.getEvent(importName);
            if (importedEvent != null) {
                // The Event constructor registers itself in m_events and reserves its name, so the
                // new instance does not need to be kept here.
                new Event(importedEvent, imp);
                continue;
            }
            throw new ParseError("Unknown name for import: '" + importName + "'", imp);
        }

        for (FeatureDLParser.OutputSectionContext block : ctx.outputSection()) {
            for (FdlFieldDefinitionContext f : block.outFieldsDefinition().fdlFieldDefinition()) {
                // A null plugin marks an ordinary output. The Output constructor appends itself
                // and applies its own directives.
                new Output(parser, f, null);
            }
        }

        for (EventDefinitionContext ectx : ctx.eventDefinition()) {
            // Events declared inside a feature or session are always online. The offline keyword
            // is accepted only for top-level events.
            if (ectx.offlineKeyword() != null) {
                throw new ParseError("Offline events can only be defined at the top level. " +
                        "Events in a session or feature are always online.", ectx);
            }
            Event e = new Event(ectx);
            Parser.applyDirectives(ectx.directives(), e);
        }

        List<FeatureDLParser.PluginDefinitionContext> plugin = ctx.pluginDefinition();
        // At most one plugin definition is allowed. With two or more, the error points at the
        // first one.
        if (plugin.size() > 0) {
            if (plugin.size() > 1) {
                throw new ParseError("Only one plugin is allowed per context", plugin.get(0));
            }
            if (ctx.pluginDefinition() != null) {
                m_plugin = new Plugin(this, plugin.get(0));
            }
        }

        // Indices are assigned later, at layout time, and not here. Until that callback runs,
        // every field keeps the Integer.MIN_VALUE marker and getAvroIndex must not be used.
        m_parser.onLayout(() -> assignFieldIndices());
    }

    /**
     * Every argument, output and event of this context reserves its name through this handler,
     * including copies made on import.
     */
    protected ReservedNameHandler m_reservedNames = new ReservedNameHandler();
    /**
     * Features imported directly by this context, in import order.
     */
    List<ParserContext> m_imports = new ArrayList<>();
    private String m_name;
    /**
     * Features that import this one. addDerivedFeatures walks this list upward, and deprecation
     * warnings name each entry.
     */
    ArrayList<ParserFeature> m_importedBy = new ArrayList<>();

    /**
     * The result lists logged fields in Avro index order first, followed by the events in
     * declaration order.
     */
    public Collection<FeatureColumn> getWarehouseColumns() {
        ArrayList<FeatureColumn> result = new ArrayList<>(getAvroFields());
        result.addAll(getEvents());
        return result;
    }

    /**
     * Registers deferred work with the code generator. The interface file is always written. For
     * concrete contexts it also writes the Impl and Request files and queues a compile step that
     * loads the Impl class reflectively. Each generate callback returns the path it wrote.
     */
    void generateDataAccessObjects(CodeGenerator cg) {
        cg.onGenerate(dir -> {
            Path path = dir.resolve(m_name + ".java");
            try (FileWriter classFile = new FileWriter(path.toFile())) {
                interfaceTemplate.execute(this, classFile);
            }
            return path;
        });

        if (!isAbstract()) {
            cg.onGenerate(dir -> {
                Path path = dir.resolve(m_name + "Impl.java");
                try (FileWriter classFile = new FileWriter(path.toFile())) {
                    implTemplate.execute(this, classFile);
                }
                return path;
            });
            cg.onGenerate(dir -> {
                Path path = dir.resolve(m_name + "Request.java");
                try (FileWriter classFile = new FileWriter(path.toFile())) {
                    reqTemplate.execute(this, classFile);
                }
                return path;
            });

            cg.onCompile(cl -> {
                // The loaded class name is the parser namespace plus the context name plus "Impl".
                // This must match the file name written above.
                m_impressionClass = cl.loadClass(m_parser.m_namespace + "." + m_name + "Impl");
                m_impressionConstructor = m_impressionClass.getDeclaredConstructor();
                // The generated constructor may not be public, so reflection access is forced
                // before makeImpression uses it.
                m_impressionConstructor.setAccessible(true);
            });
            for (Event event : getEvents()) {
                event.generateDataAccessObjects(cg);
            }
        }
        if (m_plugin != null) {
            // The plugin writes its own class file and returns its path.
            cg.onGenerate(outputDirectory -> {
                return m_plugin.emitPluginClass(outputDirectory);
            });
        }
        for (Event e : getEvents()) {
            e.generateDataAccessObjects(cg);
        }
    }

    public List<GlobalEvent> getAbstractEvents() {
        // Abstract events are the parser's global events; this does not depend on the context.
        return m_parser.getEvents();
    }

    public List<OfflineEvent> getOfflineEvents() {
        return m_parser.m_offlineEvents;
    }

    /**
     * Works only after the compile callback has set the constructor, which happens only for
     * concrete contexts. Reflection failures become a RuntimeException.
     */
    public Requested makeImpression() {
        try {
            return (Requested) m_impressionConstructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Internal error in Context.makeImpression", e);
        }
    }

    abstract void validateArgsSet(Requested requested) throws ApiException;

    /**
     * Builds "name:literal " for each argument that came from the FDL, skipping implicit ones. The
     * value is read at the argument's Avro index and rendered as a Java literal. If rendering
     * fails, the error message takes the literal's place. A non-empty result always ends with a
     * space.
     */
    public String emitArgs(Requested r) {
        StringBuilder sb = new StringBuilder();
        for (Argument a : getArguments()) {
            if (a.m_implicit) {
                continue;
            }
            sb.append(a.getName());
            sb.append(':');
            try {
                sb.append(a.m_type.emitLiteralFromPojo(r.get(a.getAvroIndex()), Language.JAVA));
            } catch (ParseErrorNoContext e) {
                sb.append(e.getMessage());
            }
            sb.append(' ');
        }

        return sb.toString();
    }

    Class<?> getImpressionClass() {
        return m_impressionClass;
    }

    /**
     * Set by assignFieldIndices to the first index after the last logged field. It stays -1 before
     * layout.
     */
    public final int avroEventStart() {
        return m_avroEventStart;
    }

    private int m_avroEventStart = -1;

    /**
     * Both are set by the compile callback in generateDataAccessObjects and stay null for abstract
     * contexts.
     */
    private Class<?> m_impressionClass;
    private Constructor<?> m_impressionConstructor;
    /**
     * The three templates are compiled once, when the class loads, from classpath resources, and
     * every context shares them.
     */
    static final Template interfaceTemplate =  Parser.m_mustacheCompiler.compile(new InputStreamReader(ObjectType.class.getResourceAsStream("/FeatureInterface.mustache")));
    static final Template implTemplate =  Parser.m_mustacheCompiler.compile(new InputStreamReader(ObjectType.class.getResourceAsStream("/FeatureImpl.mustache")));
    static final Template reqTemplate =  Parser.m_mustacheCompiler.compile(new InputStreamReader(ObjectType.class.getResourceAsStream("/FeatureRequest.mustache")));

    @Override
    public boolean hasImports() {
        return !m_imports.isEmpty();
    }

    @Override
    public List<ParserContext> getImports() {
        return m_imports;
    }

    @Override
    public abstract boolean isSession();

    public abstract void addSystemArgs() throws ParseError;

    @Override
    public void noGate() throws ParseErrorNoContext {
        m_hasFeatureGate = false;
    }

    public boolean getFeatureGate() {
        return m_hasFeatureGate;
    }

    boolean m_hasFeatureGate = true;

    // Pulls the arguments, outputs and events of an imported feature into this context.
    private void importFeature(ParserFeature impt, FeatureDLParser.NameContext imp) throws ParseErrorNoContext {
        // The link is recorded in both directions. The constructor rejects sessions before calling
        // this method, so this context is treated as a feature when it adds itself to the imported
        // feature's m_importedBy.
        m_imports.add(impt);
        impt.m_importedBy.add((ParserFeature) this);
        // For each imported argument, an existing argument or output with the same name and the
        // same type is reused and no copy is made. The same name with another type makes
        // findCompatible* throw. Example: local userId of type String plus imported userId of type
        // String gives one shared argument. If the imported one were an Int, import fails.
        for (Argument a : impt.m_args) {
            Argument myArgument = findCompatibleArg(a.m_name, a.m_type);
            if (myArgument != null) {
                continue;
            }
            Output myOutput = findCompatibleOutput(a.m_name, a.m_type);
            if (myOutput != null) {
                continue;
            }
            new Argument(a);
        }
        // Imported outputs must be new names. Any existing argument or output of the same name is
        // an error: the same type throws one of the explicit errors here, and a different type
        // throws inside findCompatible*.
        for (Output out : impt.m_outputFields) {
            Argument myArgument = findCompatibleArg(out.m_name, out.m_type);
            if (myArgument != null) {
                throw new ParseErrorNoContext("Previously defined argument '" + myArgument.getName() + "' conflicts with imported output");
            }
            Output myOutput = findCompatibleOutput(out.m_name, out.m_type);
            if (myOutput != null) {
                throw new ParseErrorNoContext("Previously defined output '" + myOutput.getName() + "' conflicts with imported output");
            }
            new Output(out);
        }
        // Events are always copied into this context. Each copy gets its own event index in this
        // context.
        for (Event event : impt.getEvents()) {
            new Event(event, imp);
        }
    }

    // Collects this context, if concrete, and every concrete context that imports it, directly or indirectly.
    private void addDerivedFeatures(List<ParserContext> result) {
        // Abstract contexts are walked through but never added. The contains check keeps a context
        // reached along two import paths from being listed twice.
        if (!isAbstract() && !result.contains(this)) {
            result.add(this);
        }
        for (ParserContext importedBy : m_importedBy) {
            importedBy.addDerivedFeatures(result);
        }
    }

    /**
     * Types are compared by reference, so two arguments are compatible only when they resolve to
     * the same ParserType instance. Returns null when no argument has the name.
     */
    private Argument findCompatibleArg(String name, ParserType type) throws ParseErrorNoContext {
        for (Argument a : m_args) {
            if (a.getName().equals(name)) {
                if (a.m_type == type) {
                    return a;
                }
                throw new ParseErrorNoContext("Attempt to import feature with conflicting field '" + name + "'");
            }
        }
        return null;
    }

    /**
     * Same rule as findCompatibleArg, applied to outputs.
     */
    private Output findCompatibleOutput(String name, ParserType type) throws ParseErrorNoContext {
        for (Output out : m_outputFields) {
            if (out.getName().equals(name)) {
                if (out.m_type == type) {
                    return out;
                }
                throw new ParseErrorNoContext("Attempt to import feature with conflicting field '" + name + "'");
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "<Feature: " + getName() + ">";
    }

    public Event getEvent(String eventName) {
        return m_events.get(eventName);
    }

    @Override
    public String getName() {
        return m_name;
    }

    public String getCapitalName() {
        return Parser.capitalize(m_name);
    }

    public String getLowercaseName() {
        return Parser.makeLowercase(m_name);
    }

    public String getWarehouseTableName() {
        return Parser.toSnakeCase(getName());
    }

    @Override
    public Description getDescription() {
        return m_descriptionBlock;
    }

    /**
     * Any feature modifier in the definition makes the context abstract. No impression class is
     * generated for it, and its events get no global index.
     */
    public boolean isAbstract() {
        return m_ctx.featureModifier() != null;
    }

    public String getFeatureName() {
        return getName();
    }

    public LinkedHashMap<String, Event> getEventMap() {
        return m_events;
    }

    public Collection<Event> getEvents() {
        return m_events.values();
    }

    public Collection<FeatureEvent> getFeatureEvents() {
        // Returns a new list rather than a live view of m_events.
        return m_events.values().stream().collect(Collectors.toList());
    }

    @Override
    public String getPackage() {
        return m_parser.m_namespace;
    }

    /**
     * Length of the snake-case warehouse table name, not of the context name.
     */
    public int getTableNameLength() {
        return getWarehouseTableName().length();
    }

    public String sqlDescription() {
        return m_descriptionBlock.getSqlDescription();
    }

    public boolean hasArgs() {
        return !m_args.isEmpty();
    }

    public String getDeprecatedLiteral() throws ParseError {
        return Parser.javaStringLiteral(m_descriptionBlock.getDeprecatedReason());
    }

    @Override
    public void setDeprecated(String reason, String deprecatedBy) {
        m_descriptionBlock.deprecate(reason, deprecatedBy);
    }

    public FileLocation getFileLocation() {
        return ParseError.fileLocationData(m_ctx);
    }

    /**
     * Arguments come first, then outputs. Only fields whose per directive succeeded are included.
     */
    public Collection<FeatureColumn> getPerColumns() {
        return Stream.concat(m_args.stream().filter(a -> a.m_isMetricPer),
                m_outputFields.stream().filter(f -> f.m_isMetricPer)).collect(Collectors.toList());
    }

    public Collection<FeatureColumn> getElapsedColumns() {
        return m_outputFields.stream().filter(o -> o.m_elapsed != null).collect(Collectors.toList());
    }

    DescriptionBlock m_descriptionBlock = DescriptionBlock.nullBlock();
    /**
     * A pool of DieRoller objects reused between calls. Access to the stack is synchronized
     * because callers may borrow and return rollers from several threads.
     */
    Stack<DieRoller> m_spareRollers = new Stack<>();

    /**
     * A pooled roller is popped under the lock, and a new one is created outside it when the pool
     * is empty. Both kinds are reset before being returned, so callers always get a clean roller.
     */
    public DieRoller getRoller() {
        DieRoller spare = null;
        synchronized (m_spareRollers) {
            if (!m_spareRollers.isEmpty()) {
                spare = m_spareRollers.pop();
            }
        }
        if (spare == null) {
            spare = new DieRoller(this);
        }
        spare.reset();
        return spare;
    }

    /**
     * Returns a roller to the pool. The pool has no size limit, and a returned roller is not reset
     * until it is borrowed again.
     */
    public void releaseRoller(DieRoller d) {
        synchronized (m_spareRollers) {
            m_spareRollers.push(d);
        }
    }

    @Override
    public List<Output> getOutputs() {
        return m_outputFields;
    }

    @Override
    public List<Output> getClientOutputs() {
        // Output.hasPluginGetter is false only for @elapsed outputs, so this returns every other
        // output.
        return getOutputs().stream().filter(o -> o.hasPluginGetter()).collect(Collectors.toList());
    }

    public final List<Output> getNonPluginOutputs() {
        // Excludes server-side outputs, such as plugin outputs and outputs marked by @elapsed,
        // is_default, variant_id, variant_name or an empty @external.
        return m_outputFields.stream().filter(o -> !o.m_isServerSide).collect(Collectors.toList());
    }

    /**
     * Indexes m_outputFields by position. After layout that list is sorted by Avro index, so
     * logged outputs follow any no-log ones.
     */
    public final Output getOutput(int i) {
        return m_outputFields.get(i);
    }

    /**
     * Shared base for arguments and outputs. Its three constructors build a field from an FDL
     * definition, from a system-defined name and type, or as a copy of another context's field
     * during import.
     */
    public abstract class Field implements DirectiveTarget, FeatureContext.Field {

        /**
         * Resolves the declared type through the parser, registers that this context uses the
         * type, and reserves the name at the definition's source position.
         */
        Field(FeatureDLParser.FdlFieldDefinitionContext context) throws ParseError {
            m_descriptionBlock = DescriptionBlock.of(context.description());
            m_parseContext = context;
            m_type = m_parser.getType(context.type_());
            m_type.registerUsage(ParserContext.this);
            m_name = context.name().getText();
            m_reservedNames.reserveName(getName(), context);
        }

        /**
         * A null context marks a system-defined field. Its name is then reserved with a
         * descriptive message instead of a source position.
         */
        Field(FdlFieldDefinitionContext context, ParserType type, String name) throws ParseErrorNoContext {
            m_parseContext = context;
            m_descriptionBlock = DescriptionBlock.nullBlock();
            m_type = type;
            m_name = name;
            if (context == null) {
                m_reservedNames.reserveName(getName(), "a system defined name.");
            } else {
                m_reservedNames.reserveName(getName(), context);
            }
        }

        /**
         * The copy shares the base field's description block object and parse context. m_avroIndex
         * is not copied, because each context lays out its own record.
         */
        Field(Field baseField) throws ParseError {
            m_descriptionBlock = baseField.m_descriptionBlock;
            m_parseContext = baseField.m_parseContext;
            m_type = baseField.m_type;
            m_name = baseField.m_name;
            m_isMutableValue = baseField.m_isMutableValue;
            m_importedField = baseField;
            m_reservedNames.reserveName(getName(), m_parseContext);
        }

        @Override
        public boolean isImportedField() {
            return m_importedField != null;
        }

        /**
         * Integer.MIN_VALUE means layout has not run yet. The assert only fires when assertions
         * are enabled. Negative values from -1 downward belong to no-log fields, which are not
         * part of the logged record.
         */
        public final int getAvroIndex() {
            assert m_avroIndex != Integer.MIN_VALUE;
            return m_avroIndex;
        }

        // Avro Input and output values are the form:  input0 ... inputN output0 ... outputM
        // Required for alignment of Avro array values with schema indexes
        int m_avroIndex = Integer.MIN_VALUE;

        public final Object getValue(Requested obj) {
            return obj.get(getAvroIndex());
        }

        public final Object getValue(IndexedRecord obj) {
            return obj.get(getAvroIndex());
        }

        public final boolean isSet(Requested obj) {
            return obj.isSet(getAvroIndex());
        }
        /**
         * Reads the flag from the roller's current impression at this field's index.
         */
        public final boolean isSet( DieRoller roller) {
            return roller.m_impression.isSet(getAvroIndex());
        }

        public final void setValue(Requested obj, Object value) {
            obj.put(getAvroIndex(), value);
        }

        @Override
        public void mutable(DirectiveContext ctx) throws ParseErrorNoContext {
            if (getFeature() instanceof ParserFeature) {
                throw new ParseErrorNoContext("@mutable only applies to session arguments and session plugins.");
            }
            m_isMutableValue = true;
            Argument historyArg = addSystemArgument(getName() + "History", new MutableHistoryType(ctx, m_type), true);
            // The history argument is not a context value, so it gets no plugin getter.
            historyArg.m_isContext = false;
            onSessionEnd((endTime, session, feature) -> {
                MutableHistory<?> history = (MutableHistory<?>)feature.get(historyArg.getAvroIndex());
                history.setEndTime(endTime);
            });
        }

        /**
         * No-log fields get negative indices at layout and are left out of getAvroFields and the
         * Avro schema.
         */
        @Override
        public void noLog() {
            m_dontLog = true;
        }

        public boolean isMutableHistory() {
            return m_type instanceof MutableHistoryType;
        }

        @Override
        public boolean isMutableValue() {
            return m_isMutableValue;
        }


        public boolean isImmutable() {
            return !isMutableHistory() && !isMutableValue();
        }

        public abstract boolean hasPluginGetter();

        public abstract boolean hasPluginSetter();

        public abstract boolean isContext();

        @Override
        public boolean hasExternals() {
            return false;
        }

        public boolean isScalar() {
            return m_type.isScalar();
        }

        public boolean isSessionKey() {
            // Compares by identity against the parser's session key list.
            return m_parser.m_sessionKeys.stream().filter(a -> a == this).findFirst().isPresent();
        }

        public boolean isPersistentKey() {
            return m_parser.getPersistentKey() == this;
        }

        public boolean isSplitKey() {
            return m_parser.m_splitKey == this;
        }

        public String getFeatureName() {
            return ParserContext.this.getFeatureName();
        }

        @Override
        public DescriptionBlock getDescription() {
            return m_descriptionBlock;
        }

        public String getTableName() {
            return ParserContext.this.getWarehouseTableName();
        }

        public FileLocation getFileLocation() {
            // System-defined fields have no parse context, so their location is null.
            return m_parseContext == null ? null : ParseError.fileLocationData(m_parseContext);
        }

        /**
         * The type's JSON description is rendered to a string, quoted as an SQL literal and cast
         * to jsonb. Null is passed because plain fields have no external values.
         */
        public String getInterfaceType() throws ParseErrorNoContext {
            JsonNode node = m_type.getInterfaceType(null);
            return Parser.sqlStringLiteral(Parser.writeTreeToString(node)) + "::jsonb";
        }
        public String getRubyJsonParser() {
            return m_type.rubyJsonParser("json['"+ getName() + "']");
        }

        @Override
        public void setDeprecated(String reason, String deprecatedBy) {
            m_descriptionBlock.deprecate(reason, deprecatedBy);
        }

        public void setDescription(String description) {
            m_descriptionBlock.setDescription(description);
        }

        public boolean isPer() {
            return m_isMetricPer;
        }

        /**
         * Allowed only on types assignable from a string. A null length keeps any earlier hint. A
         * set hint replaces the Redshift type; for example, 64 yields varchar(64).
         */
        @Override
        public void hint(Integer length) throws ParseErrorNoContext {
            if (!m_type.isAssignableFrom("a string")) {
                throw new ParseErrorNoContext("@hint can only be applied to string types");
            }
            if (length != null) {
                m_lengthHint = length;
            }
        }

        private Integer m_lengthHint = null;
        /**
         * The field this one was copied from on import. Non-null marks the field as imported, and
         * sqlImportFrom uses it to name the source feature.
         */
        private Field m_importedField = null;
        public ParserType m_type;
        public final String m_name;
        protected final FdlFieldDefinitionContext m_parseContext;
        protected boolean m_isMetricPer = false;
        public boolean m_isMutableValue = false;
        public boolean m_dontLog = false;
        private DescriptionBlock m_descriptionBlock = DescriptionBlock.nullBlock();
        public ParserRuleContext getRuleContext() {
            return m_parseContext;
        }
        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public String getCapitalName() {
            return Parser.capitalize(getName());
        }

        public String getSnakeName() {
            return Parser.toSnakeCase(getName());
        }

        public String getColumnName() {
            return getSnakeName();
        }
        public ElapsedType getElapsedType() {
            return null;
        }
        public String getOrcType() {
            return m_type.getWarehouseType(ParserType.WarehouseDialect.ORC);
        }
        public String getSnowflakeType() {
            return m_type.getWarehouseType(ParserType.WarehouseDialect.SNOWFLAKE);
        }
        public String getSpectrumType() {
            return m_type.getWarehouseType(ParserType.WarehouseDialect.REDSHIFT_SPECTRUM);
        }
        public String getRedshiftType() {
            if (m_lengthHint != null) {
                return "varchar(" + m_lengthHint.toString() + ")";
            }
            return m_type.getWarehouseType(ParserType.WarehouseDialect.REDSHIFT);
        }
        @Override
        public ParserType getType() { return m_type; }
        /**
         * The generated variable names use prefixes: a field named count is parsed from _count
         * here and from _val_count in the request variant.
         */
        public String pojoParser() { return m_type.pojoParser("_" + getName()); }
        public String pojoParserReq() { return m_type.pojoParser("_val_" + getName()); }
        @Override
        public String emitJsonGenerator() { return m_type.emitJsonGenerator("_" + getName()); };
        public ParserContext getFeature() {
            return ParserContext.this;
        }
        @Override
        public String toString() { return "<Field " + getName() + ": " + m_type.getName() + ">"; }

        public String sqlDescription() { return DescriptionBlock.getSqlDescription(m_descriptionBlock); }
        /**
         * Yields the SQL keyword null for native fields, or the source feature's name in single
         * quotes for imported ones.
         */
        public String sqlImportFrom() { return m_importedField == null  ? "null" : "'" + m_importedField.getFeature().getName() + "'"; }

        public String deprecatedLiteral() throws ParseError {
            return Parser.javaStringLiteral(m_descriptionBlock.getDeprecatedReason());
        }

    }

    /**
     * For sessions, session keys are placed first, in the parser's key order. Then fields are
     * visited as arguments followed by outputs. Already-placed keys are skipped, and so are
     * history fields, which are placed right after their owner. Logged fields count up from 0 and
     * no-log fields count down from -1. Example: key userId, mutable argument plan, no-log
     * argument debug, output color gives userId 0, plan 1, planHistory 2, debug -1, color 3, event
     * start 4.
     */
    private void assignFieldIndices() {
        int forwardIndex = 0;
        int backwardIndex = -1;

        if (this instanceof ParserSession) {
            for (ParserContext.Argument arg : m_parser.getSessionKeys()) {
                arg.m_avroIndex = forwardIndex++;
            }
        }

        for (Field f: getFields()) {
            if (f.m_avroIndex != Integer.MIN_VALUE || f.isMutableHistory()) {
                continue;
            }
            if (f.m_dontLog) {
                f.m_avroIndex = backwardIndex--;
            } else {
                f.m_avroIndex = forwardIndex++;
            }
            // A history field takes the next slot on the same side as its owner and inherits the
            // owner's no-log setting, so the two are always logged together or not at all.
            if (f.isMutableValue()) {
                Argument history = getArgument(f.getName() + "History");
                if (f.m_dontLog) {
                    history.m_dontLog = true;
                    history.m_avroIndex = backwardIndex--;
                } else {
                    history.m_avroIndex = forwardIndex++;
                }
            }
        }
        // Events take the consecutive indices after the last logged field. Event.getAvroIndex adds
        // each event's declaration index to this value.
        m_avroEventStart = forwardIndex;


        // After sorting, iterating m_args and m_outputFields follows Avro order, with any negative
        // no-log indices first. getOutput(int) depends on this order.
        m_args.sort((a,b) -> Integer.compare(a.m_avroIndex, b.m_avroIndex));
        m_outputFields.sort((a,b) -> Integer.compare(a.m_avroIndex, b.m_avroIndex));

        // Keep events in syntactic order, and just adjust their indexes.
    }

    /**
     * Name conflicts from reserving a system name are wrapped in a RuntimeException, since callers
     * of this method do not declare the parse exception.
     */
    protected Argument addSystemArgument(String name, ParserType type, boolean implicit) {
        try {
            return new Argument(name, type, implicit);
        } catch (ParseErrorNoContext e) {
            throw new RuntimeException("Exception initializing Causal Compiler", e);
        }
    }

    public Collection<Field> getFields() {
        // Arguments come before outputs. The identity map only widens the stream's element type to
        // Field.
        return Stream.concat(getArguments().stream(),  getOutputs().stream()).map(x->x).collect(Collectors.toList());
    }

    /**
     * An argument wins over an output of the same name. Null is returned when neither exists.
     */
    public Field getField(String name) {
        Argument arg = getArgument(name);
        if (arg != null) return arg;
        return getOutput(name);
    }

    /**
     * Only logged fields are returned, in index order. impressionAvroType asserts that each index
     * equals the field's position in this list, so logged indices must run from 0 without gaps.
     */
    public List<Field> getAvroFields() {
        return Stream.concat(getArguments().stream(),  getOutputs().stream())
                .map(x->x)
                .filter(x -> !x.m_dontLog)
                .sorted((a,b) -> Integer.compare(a.m_avroIndex, b.m_avroIndex))
                .collect(Collectors.toList());
    }

    /**
     * Each constructor appends the argument to m_args. The three forms build it from FDL, copy it
     * from an imported feature, or create a system argument.
     */
    public class Argument extends Field implements FeatureContext.Argument {

        /**
         * m_apiDefault records whether the FDL gave an explicit default. Without one, the stored
         * default value comes from the type's own default.
         */
        Argument( FdlFieldDefinitionContext v) throws ParseError {
            super(v);
            m_args.add(this);
            m_apiDefault = v.defaultValue();
            m_implicit = false;
            m_hasPathspec = true;
            if (v.defaultValue() != null) {
                m_defaultPojo = m_type.pojoFromLiteral(v.defaultValue().value());
            } else {
                m_defaultPojo = m_type.defaultPojo();
            }
        }
        /**
         * Implicit, pathspec, default and context flags are carried over, so an imported argument
         * behaves the same way in the importing context.
         */
        Argument(Argument importedArg) throws ParseError {
            super(importedArg);
            m_implicit = importedArg.m_implicit;
            m_hasPathspec = importedArg.m_hasPathspec;
            m_args.add(this);
            m_apiDefault = importedArg.m_apiDefault;
            m_defaultPojo = importedArg.m_defaultPojo;
            m_isContext = importedArg.m_isContext;
        }
        /**
         * Implicit system arguments get no pathspec entry and no default value. Non-implicit ones
         * made here do get a pathspec.
         */
        Argument(String name, ParserType type, boolean implicit) throws ParseErrorNoContext {
            super(null, type, name);
            m_implicit = implicit;
            m_hasPathspec = !implicit;
            m_args.add(this);
            m_apiDefault = null;
            m_defaultPojo = null;
        }

        void enablePathspec() {
            m_hasPathspec = true;
        }

        public boolean fromFDL() {
            return !m_implicit;
        }

        /**
         * Returns ":" alone when there is no default. Otherwise it returns ":" followed by the
         * default in YARD literal form. A nullable argument without an FDL default counts as
         * having one.
         */
        public String getRubyInitDefault() throws ParseError {
            if (!hasDefault()) {
                return ":";
            }
            return ":" + getRubyDefaultValue();
        }

        public String getRubyDefaultValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(getDefault(), Language.YARD);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_apiDefault);
            }
        }

        /**
         * On a feature the inherited per handling runs first. The remaining checks apply in every
         * context: the names impression and session are rejected, and the base type must map to
         * the ORC type string.
         */
        @Override
        public void per() throws ParseErrorNoContext {
            if (getFeature() instanceof ParserFeature) {
                super.per();
            }
            if (getName().equals("impression") || getName().equals("session")) {
                throw new ParseErrorNoContext("Can't have a per metric based a session field named 'impression' or 'session'. It would conflict with system defined values.");
            }
            if (! m_type.getBaseType(ParserType.class).getWarehouseType(ParserType.WarehouseDialect.ORC).equals("string")) {
                throw new ParseErrorNoContext("Per metrics are only supported on string types right now.");
            }
            m_isMetricPer = true;
        }

        /**
         * On non-session contexts the inherited handling runs first. Only one argument per parser
         * may be the persistent key. It must be a non-nullable String, and it is inserted at the
         * front of the session keys so session layout gives it index 0.
         */
        @Override
        public void persistentKey() throws ParseErrorNoContext {
            if (!(getFeature() instanceof ParserSession)) {
                super.persistentKey();
            }

            if (m_parser.m_persistentKeySet) {
                throw new ParseErrorNoContext("Attempt to specify @persistent_key on more than one argument. May only specify one. See @session_key");
            }

            if (m_type.pojoClass() != String.class) {
                throw new ParseErrorNoContext("@persistent_key must be on a string type");
            }

            if (m_type.isNullable()) {
                throw new ParseErrorNoContext("@persistent_key must be on a non nullable argument");
            }

            m_parser.m_sessionKeys.add(0, this);
            m_parser.m_persistentKeySet = true;
        }

        @Override
        public void sessionKey(DirectiveContext ctx) throws ParseErrorNoContext {
            // Session keys must be String-typed. They are appended after any persistent key, in
            // directive order.
            if (!(getFeature() instanceof ParserSession)) {
                super.per();
            }
            if (m_type.pojoClass() != String.class) {
                throw new ParseErrorNoContext("@session_key must be on a string type");
            }

            m_parser.m_sessionKeys.add(this);
        }

        @Override
        public void splitKey(DirectiveContext directive) throws ParseErrorNoContext {
            if (!(getFeature() instanceof ParserSession)) {
                super.splitKey(directive);
            }
            // The parser keeps a single split key, so a later @split_key replaces an earlier one.
            m_parser.m_splitKey = this;
        }

        public String getFeatureName() {
            return ParserContext.this.getName();
        }

        /**
         * Returns null when the FDL gave no default. Otherwise it returns the default's value
         * node.
         */
        public FeatureDLParser.ValueContext defaultContext() {
            if (m_apiDefault == null)
                return null;
            return m_apiDefault.value();
        }

        /**
         * The default is rendered as a TypeScript literal. A rendering error is reported at the
         * default's source position.
         */
        public String tsDefaultValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(getDefault(), Language.TYPESCRIPT);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_apiDefault);
            }
        }

        public String swiftDefaultValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(getDefault(), Language.SWIFT);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_apiDefault);
            }
        }
        public String kotlinDefaultValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(getDefault(), Language.KOTLIN);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_apiDefault);
            }
        }

        public String javaDefaultValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(getDefault(), Language.JAVA);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_apiDefault);
            }
        }


        @Override
        public boolean hasPluginGetter() {
            return isContext();
        }

        @Override
        public boolean hasPluginSetter() {
            if (m_type instanceof  MutableHistoryType) return false;
            return ParserContext.this instanceof ParserSession;
        }

        public String getFieldType() {
            if (m_implicit) return "System";
            return "Input";
        }

        public String getKotlinJsonNullableGetter() {
            return m_type.getKotlinJsonNullableGetter(m_name);
        }

        /**
         * True with an explicit default, or when the type is nullable and null is an acceptable
         * value.
         */
        public boolean hasDefault() {
            return m_apiDefault != null || m_type.isNullable();
        }
        /**
         * Additionally requires the stored default to be non-null, which excludes nullable
         * arguments left with a null default.
         */
        public boolean hasNonNullDefault() {
            return hasDefault() && m_defaultPojo != null;
        }

        public Object getDefault() { return m_defaultPojo; }
        public boolean isOutput() { return false; }

        @Override
        public boolean isContext() {
            return m_isContext;
        }
        public boolean m_isContext = true;
        public final DefaultValueContext m_apiDefault;
        private final Object m_defaultPojo;
        public final boolean m_implicit;
        public boolean m_hasPathspec;
    }

    /**
     * Called by Output.onSet so that companion outputs marked is_default, variant_id or
     * variant_name are filled whenever their target output is set.
     */
    interface OutputSetListener {
        void apply(Requested requestedImpression, boolean isDefault, UUID variantId, String variantName);
    }

    public List<Argument> getExplicitArgs() {
        return m_args.stream().filter(a -> !a.m_implicit).collect(Collectors.toList());
    }
    public List<Argument> getClientSideArgs() { return m_args.stream().filter(a -> a.isContext()).collect(Collectors.toList()); }

    public boolean hasExplicitArgs() {
        for (Argument a: m_args) {
            if (!a.m_implicit) return true;
        }
        return false;
    }
    /**
     * Holds declaration order until layout, and Avro index order after it.
     */
    ArrayList<Argument> m_args = new ArrayList<>();
    Parser m_parser;
    final FeatureDefinitionContext m_ctx;

    public List<Argument> getArguments() {
        return m_args;
    }
    public Argument getArgument(String name) {
        for (Argument a: m_args) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    Output newPluginOutput(FdlFieldDefinitionContext f, Plugin plugin) throws ParseError {
        return new Output(m_parser, f, plugin);
    }

    public class Output extends Field implements FeatureContext.Output {

        /**
         * Plugin outputs are server-side, settable by the plugin and visible as context. The
         * output joins m_outputFields before its directives run, so an is_default, variant_id or
         * variant_name directive can only name an output declared earlier or the output itself.
         */
        Output(Parser parser, FdlFieldDefinitionContext f, Plugin plugin) throws ParseError {
            super(f);
            if (plugin != null) {
                m_isServerSide = true;
                m_pluginSettable = true;
                m_isContext = true;
            }

            m_outputFields.add(this);

            if (m_parseContext.defaultValue() == null) {
                m_default = null;
            } else {
                m_default = m_type.pojoFromLiteral(m_parseContext.defaultValue().value());
            }

            Parser.applyDirectives(f.directives(), this);
            // This check runs after the directives because @elapsed supplies a default of -1,
            // which lets a non-nullable Int output pass.
            if (!m_type.isNullable() && m_default == null) {
                throw new ParseError("Non nullable output type must contain an initial control value", f);
            }
            return;
        }

        /**
         * Only the exact non-nullable Int type is accepted. The output becomes server-side, not
         * plugin-settable and not context, with default -1. Its callbacks are registered after
         * layout so that every index they read is final.
         */
        @Override
        public void elapsed(ElapsedKind type) throws ParseErrorNoContext {
            if (m_type != IntType.INSTANCE) {
                throw new ParseErrorNoContext("Elapsed can only be specified on an Int! type");
            }

            m_elapsed = type;
            m_isServerSide = true;
            m_pluginSettable = false;
            m_isContext = false;
            m_default = (long)-1;

            if (type.equals(ElapsedKind.session_end)) {
                getParser().afterLayout(() -> {
                    // In a session, the session's length is copied into the output at session end.
                    int lengthIndex = getParser().m_sessionContext.m_sessionLength.getAvroIndex();
                    if (ParserContext.this instanceof ParserSession) {
                        onSessionEnd((endTime, session, feature) -> {
                            long time = (Long)session.get(lengthIndex);
                            feature.put(getAvroIndex(), time);
                        });
                    } else {
                        int startTimeIndex = getParser().m_sessionContext.m_startTime.getAvroIndex();

                        // A feature's output is computed in every concrete context that imports
                        // it, each using its own copy of the output and of firstTime. The value is
                        // session length plus session start minus first impression time. Example:
                        // start 1000, length 500, firstTime 1200 gives 300. Nothing is written
                        // when firstTime is unset.
                        ArrayList<ParserContext> derived = new ArrayList<>();
                        addDerivedFeatures(derived);
                        for (ParserContext context: derived) {
                            int myIndex = context.getOutput(getName()).getAvroIndex();
                            int firstTimeIndex = context.getArgument("firstTime").getAvroIndex();
                            context.onSessionEnd((endTime, session, feature) -> {
                                if (feature.isSet(firstTimeIndex)) {
                                    long time = (Long)session.get(lengthIndex) + (Long)session.get(startTimeIndex) - (Long)feature.get(firstTimeIndex);
                                    feature.put(myIndex, time);
                                }
                            });
                        }
                    }
                });
            } else if ((ParserContext.this instanceof ParserFeature) && type.equals(ElapsedKind.impression_end)) {
                // For impression_end, each event records the time from the first impression to the
                // event, clamped at 0. The output keeps the largest such value. Example: firstTime
                // 1000 with events at 1400 and 1200 gives 400. At session end any remaining
                // negative value, such as the -1 default, becomes 0.
                getParser().afterLayout(() -> {
                    ArrayList<ParserContext> derived = new ArrayList<>();
                    addDerivedFeatures(derived);
                    for (ParserContext context: derived) {
                        int myIndex = context.getOutput(getName()).getAvroIndex();
                        int firstTimeIndex = context.getArgument("firstTime").getAvroIndex();
                        for (Event e: context.getEvents()) {
                            e.onSessionEnd((session, feature, event) -> {
                                if (feature.isSet(firstTimeIndex)) {
                                    long time = event.getEventTime() - (Long)feature.get(firstTimeIndex);
                                    if (time < 0) {
                                        time = 0;
                                    }
                                    if (!feature.isSet(myIndex)) {
                                        feature.put(myIndex, time);
                                    } else {
                                        long current = (Long) feature.get(myIndex);
                                        if (time > current) {
                                            feature.put(myIndex, time);
                                        }
                                    }
                                }
                            });
                        }
                        context.onSessionEnd( (endTime, session, feature) -> {
                            if (feature.isSet(myIndex)) {
                                long current = (Long) feature.get(myIndex);
                                if (current < 0) {
                                    feature.put(myIndex, 0L);
                                }
                            }
                        });
                    }
                });
            } else {
                // Any other kind, and impression_end on a session, is rejected.
                throw new ParseErrorNoContext("Elapsed doesn't support " + type.toString() + " here.");
            }
        }

        @Override
        public ElapsedType getElapsedType() {
            if (m_elapsed == null) {
                return null;
            }
            switch (m_elapsed) {
                case session_end:
                    return ElapsedType.SESSION_END;
                default:
                    logger.warn("Unknown elapsed type " + m_elapsed);
                    return null;
            }
        }

        @Override
        public void per() throws ParseErrorNoContext {
            if (!m_isServerSide) {
                super.per();
            }
            if (getFeature() instanceof ParserFeature) {
                super.per();
            }
            if (getName().equals("impression") || getName().equals("session")) {
                throw new ParseErrorNoContext("Can't have a per metric based a session field named 'impression' or 'session'. It would conflict with system defined values.");
            }
            if (! m_type.getBaseType(ParserType.class).getWarehouseType(ParserType.WarehouseDialect.ORC).equals("string")) {
                throw new ParseErrorNoContext("Per metrics are only supported on string types right now.");
            }
            m_isMetricPer = true;
        }

        @Override
        public void mutable(DirectiveContext ctx) throws ParseErrorNoContext {
            if (getFeature() instanceof ParserFeature) {
                throw new ParseErrorNoContext("@mutable only applies to session arguments and session plugins.");
            }
            m_isMutableValue = true;
            Argument historyArg = addSystemArgument(getName() + "History", new MutableHistoryType(ctx, m_type), true);
            historyArg.m_isContext = false;
            onSessionEnd( (endTime, session, feature) -> {
                MutableHistory<?> history = (MutableHistory<?>)feature.get(historyArg.getAvroIndex());
                history.setEndTime(endTime);
            });
        }

        @Override
        public void isDefault(String outputName) throws ParseErrorNoContext {
            if (!m_type.equals(BoolType.INSTANCE.getNullableType())) {
                throw new ParseErrorNoContext("is_default must be applied to a nullable boolean");
            }
            if (ParserContext.this instanceof ParserSession) {
                super.isDefault(outputName);
            }
            Output out = getOutput(outputName);
            if (out == null) {
                throw new ParseErrorNoContext("no output named '"+outputName + "'");
            }
            m_isServerSide = true;
            out.m_setListeners.add((requested, isDefault, variantId, variantName) -> requested.put(m_avroIndex, isDefault));
        }

        @Override
        public void variantId(String outputName) throws ParseErrorNoContext {
            if (!m_type.equals(StringType.INSTANCE.getNullableType())) {
                throw new ParseErrorNoContext("variant_id must be applied to a nullable string");
            }
            if (ParserContext.this instanceof ParserSession) {
                super.isDefault(outputName);
            }
            Output out = getOutput(outputName);
            if (out == null) {
                throw new ParseErrorNoContext("no output named '"+outputName + "'");
            }
            m_isServerSide = true;
            m_pluginSettable = false;
            m_isContext = false;
            out.m_setListeners.add((requested, isDefault, variantId, variantName) -> {
                if (variantId != null) {
                    requested.put(m_avroIndex, variantId.toString());
                } else {
                    requested.put(m_avroIndex, null);
                }
            });
        }

        @Override
        public void variantName(String outputName) throws ParseErrorNoContext {
            if (!m_type.equals(StringType.INSTANCE.getNullableType())) {
                throw new ParseErrorNoContext("variant_name must be applied to a nullable string");
            }
            if (ParserContext.this instanceof ParserSession) {
                super.isDefault(outputName);
            }
            Output out = getOutput(outputName);
            if (out == null) {
                throw new ParseErrorNoContext("no output named '"+outputName + "'");
            }
            m_isServerSide = true;
            m_pluginSettable = false;
            m_isContext = false;
            out.m_setListeners.add((requested, isDefault, variantId, variantName) -> requested.put(m_avroIndex, variantName));
        }

        /**
         * Listeners run in registration order, which follows the order the directives appeared.
         */
        ArrayList<OutputSetListener> m_setListeners = new ArrayList<>();
        private ElapsedKind m_elapsed;
        /**
         * Every listener on this output gets the same impression and the same variant details.
         */
        public void onSet(Requested impression, boolean isDefault, UUID variantId, String variantName) {
            for (OutputSetListener l: m_setListeners) {
                l.apply(impression, isDefault, variantId, variantName);
            }
        }

        @Override
        public void addExternals(List<String> names) throws ParseErrorNoContext {
            if (!m_type.isNullable()) {
                throw new ParseErrorNoContext("Cannot have an @external on a non-nullable object.");
            }
            if (names.isEmpty()) {
                m_isServerSide = true;
            }
            m_externalValues = names;
            m_pluginSettable = true;
        }

        @Override
        public List<String> getExternalValues() {
            return m_externalValues;
        }

        public boolean fromFDL() {
            return true;
        }

        public String getRubyDefaultValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(m_default, Language.YARD);
            } catch (ParseErrorNoContext e) {
                // Unlike the other literal helpers, a rendering error here is reported at the
                // enclosing feature definition rather than at the field.
                throw e.addContext(m_ctx);
            }
        }

        @Override
        public boolean hasExternals() {
            // A non-null list, even an empty one, counts as having externals.
            return m_externalValues != null;
        }

        @Override
        public String getInterfaceType() throws ParseErrorNoContext {
            JsonNode node = m_type.getInterfaceType(m_externalValues);
            return Parser.sqlStringLiteral(Parser.writeTreeToString(node)) + "::jsonb";
        }

        @Override
        public boolean isContext() {
            return m_isContext;
        }

        @Override
        public boolean hasPluginGetter() {
            if (m_elapsed != null) {
                return false;
            }
            return true;
        }
        @Override
        public boolean hasPluginSetter() {
            return m_pluginSettable;
        }

        public final boolean isServerSide() {
            return m_isServerSide;
        }


        public String getKotlinJsonNullableGetter() {
            return getType().getKotlinJsonNullableGetter(m_name);
        }

        public Output(Output out) throws ParseError {
            super(out);
            m_outputFields.add(this);
            m_default = out.m_default;
            m_control = null;
            m_isServerSide = out.m_isServerSide;
            m_isContext = out.m_isContext;
            m_externalValues = out.m_externalValues;
            m_pluginSettable = out.m_pluginSettable;
            if (m_elapsed != null) {
                try {
                    elapsed(m_elapsed);
                } catch (ParseErrorNoContext e) {
                    throw e.addContext(m_parseContext);
                }
            }
        }

        /**
         * Each control-value helper renders the output's current default in one target language. A
         * rendering error is reported at the field's source position.
         */
        public String tsControlValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(m_default, Language.TYPESCRIPT);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_parseContext);
            }
        }
        public String javaControlValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(m_default, Language.JAVA);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_parseContext);
            }
        }

        public String jsControlValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(m_default, Language.JAVASCRIPT);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_parseContext);
            }
        }
        public String swiftControlValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(m_default, Language.SWIFT);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_parseContext);
            }
        }
        public String kotlinControlValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(m_default, Language.KOTLIN);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_parseContext);
            }
        }
        /**
         * Wraps the JavaScript literal in a JSON object under the key constant, quoted as an SQL
         * string and cast to jsonb.
         */
        public String sqlControlValue() throws ParseError {
            try {
                return Parser.sqlStringLiteral("{\"constant\": " + m_type.emitLiteralFromPojo(m_default, Language.JAVASCRIPT) + "}") + "::jsonb";
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_parseContext);
            }
        }

        public boolean isOutput() { return true; }
        private boolean m_pluginSettable = false;

        private boolean m_isContext = false;
        private boolean m_isServerSide = false;
        /**
         * The control value for the output. applyServersideFeatures may replace it with a
         * server-provided constant.
         */
        public Object m_default = null;
        public ServerValue m_control = null;
        private List<String> m_externalValues = null;
    }


    public class Event extends ParserEvent implements ObjectWithPath, FeatureEvent {

        /**
         * The event index is the number of events registered before this one, so indices follow
         * declaration order from 0. Only concrete contexts take a global index from the parser's
         * shared counter. Input types are registered as used by this context.
         */
        Event(EventDefinitionContext ctx) throws ParseError {
            super(ParserContext.this.m_parser, ctx);
            m_reservedNames.reserveName(getEventName(), ctx);
            m_eventIndex = m_events.size();
            m_events.put(getEventName(), this);

            for (EventInput input: getInputs()) {
                input.m_type.registerUsage(ParserContext.this);
            }
            if (!getFeature().isAbstract()) {
                m_globalIndex = m_parser.m_globalEventCounter++;
            }
            makeImpressionId();
        }

        /**
         * Every event gets an impressionId output of ID type, positioned by renumber(1).
         * makeEventRecord fills it.
         */
        private void makeImpressionId() {
            m_impressionId = new EventOutput("impressionId", IDType.INSTANCE, DescriptionBlock.of("The impressionId of the feature impression where this event occured. If this is a session event, the sessionId of the session."));
            m_impressionId.renumber(1);
        }
        @Override
        boolean isAbstract() {
            return ParserContext.this.isAbstract();
        }

        public int getEventIndex() { return m_eventIndex; }

        @Override
        public void generateDataAccessObjects(CodeGenerator cg) {
            if (m_eventPlugin != null) {
                m_eventPlugin.generateDataAccessObjects(cg);
            }
            if (!getFeature().isAbstract()) {
                cg.onCompile(cl -> {
                    m_recordClass = cl.loadClass(m_parser.m_namespace + "." + ParserContext.this.m_name + "Impl$" + getEventName() + "Impl");
                    m_recordClassConstructor = m_recordClass.getDeclaredConstructor();
                    m_recordClassConstructor.setAccessible(true);
                });
            }
        }

        /**
         * Requires the compile callback to have run. Implicit outputs and the impressionId are
         * filled first, then each input in declaration order. A present JSON value is converted by
         * the input's type. Jackson returns a NullNode for an explicit null, so only an absent key
         * falls back to the input's default or the type's default. Reflection failures map to
         * status 500 and conversion failures to 400.
         */
        public EventRecord makeEventRecord(String impressionId, long eventTime, String eventId, ObjectNode args) throws ApiException {
            EventRecord result;
            try {
                result = (EventRecord) m_recordClassConstructor.newInstance();
                setImplicitOutputs(result, eventTime, eventId);
                result.put(m_impressionId.getAvroIndex(), impressionId);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
                throw new ApiException(500, "Error making event record.", e1);
            }
            for (EventInput input : getInputs()) {
                JsonNode arg = args.get(input.getName());
                if (arg != null) {
                    try {
                        result.put(input.getAvroIndex(), input.m_type.pojoFromJackson(arg));
                    } catch (ParseErrorNoContext e) {
                        throw new ApiException(400, "Error parsing " + getEventName() + "." + input.getName() + ": " + e.getMessage(), e);
                    }
                } else {
                    if (input.hasDefault()) {
                        result.put(input.getAvroIndex(), input.m_default);
                    } else {
                        result.put(input.getAvroIndex(), input.m_type.defaultPojo());
                    }
                }
            }
            return result;
        }

        /**
         * Copies a global or imported event into this context, with the same index and counter
         * rules as a declared event.
         */
        public Event(ParserEvent importedEvent, FeatureDLParser.NameContext imp) throws ParseError {
            super(ParserContext.this.m_parser, importedEvent, imp);
            m_eventIndex = m_events.size();
            m_events.put(getEventName(), this);
            m_reservedNames.reserveName(getEventName(), imp);
            for (EventInput input: getInputs()) {
                input.m_type.registerUsage(ParserContext.this);
            }
            if (!getFeature().isAbstract()) {
                m_globalIndex = m_parser.m_globalEventCounter++;
            }
            makeImpressionId();
        }

        public String getInterface() {
            StringWriter writer = new StringWriter();
            generateInterface(writer);
            return writer.toString();
        }

        public String getPackage() { return m_parser.getNamespace(); }

        /**
         * Example: with the event start at 4, the second declared event (index 1) sits at 5.
         */
        public int getAvroIndex() { return m_avroEventStart + m_eventIndex; }

        public boolean isScalar() { return false; }
        public boolean isSessionKey() { return false; }


        public String getFeatureName() {
            return ParserContext.this.getFeatureName();
        }

        public boolean isOutput() { return false;}
        public FileLocation getFileLocation() {
            return ParseError.fileLocationData(super.getRuleContext());
        }
        public String featureName() { return ParserContext.this.getName(); }
        public String getFeatureTableName() { return Parser.toSnakeCase(featureName()); }
        public boolean fromFDL() { return true; }
        public String avroRecordTypeName() { return ParserContext.this.getName() + "_" + getEventName(); }

        public ParserContext getFeature() {
            return ParserContext.this;
        }
        public String getColumnName() {
            return Parser.toSnakeCase(getEventName());
        }
        public ElapsedType getElapsedType() {
            return null;
        }
        public String getTableName() {
            return ParserContext.this.getWarehouseTableName();
        }
        public String getOrcType() {
            return "array<" + warehouseTypeDefinition(ParserType.WarehouseDialect.ORC) + ">";
        }
        public String getSnowflakeType() {
            return "array";
        }
        public String getSpectrumType() {
            return "array<" + warehouseTypeDefinition(ParserType.WarehouseDialect.REDSHIFT_SPECTRUM) + ">";
        }

        public String getRedshiftType() {
            return "super";
        }

        public DescriptionBlock getDescription() {
            return m_description;
        }

        @Override
        public String getMyPath() {
            return getFeature().getMyPath() + "." + getEventName();
        }

        /**
         * The first path element names an event input. The rest of the path and the operand go to
         * that input type's checker. The operand must be a constant. For a non-nullable input, a
         * null record fails the check instead of reaching the checker.
         */
        public Predicate<IndexedRecord> makeOpChecker(UUID id, String[] path, FilterOp op, JsonNode operand) throws ParseErrorNoContext {
            EventInput field = getInput(path[0]);
            if (field == null) {
                throw new ParseErrorNoContext("Unknown field: " + path[0] + ", field may be missing from FDL");
            }
            JsonNode arg = ServerValue.isConstant(operand);
            if (arg == null) {
                throw new ParseErrorNoContext("Invalid operand " + operand + ", expecting a constant");
            }
            Predicate<Object> sub = field.m_type.getOpChecker(id, Arrays.copyOfRange(path, 1, path.length), op, arg);
            int pos = field.getAvroIndex();
            boolean isNullable = field.getType().isNullable();
            return (IndexedRecord o) -> {
                if (!isNullable && o == null) {
                    return false;
                }
                return sub.test(o.get(pos));
            };
        }

        /**
         * Same as makeOpChecker, but over generated event records instead of generic Avro records.
         */
        public Predicate<EventRecord> makeRecordOpChecker(UUID id, String[] path, FilterOp op, JsonNode operand) throws ParseErrorNoContext {
            EventInput field = getInput(path[0]);
            if (field == null) {
                throw new ParseErrorNoContext("Unknown field: " + path[0] + ", field may be missing from FDL");
            }
            JsonNode arg = ServerValue.isConstant(operand);
            if (arg == null) {
                throw new ParseErrorNoContext("Invalid operand " + operand + ", expecting a constant");
            }
            Predicate<Object> sub = field.m_type.getOpChecker(id, Arrays.copyOfRange(path, 1, path.length), op, arg);
            int pos = field.getAvroIndex();
            boolean isNullable = field.getType().isNullable();
            return (EventRecord r) -> {
                if (!isNullable && r == null) {
                    return false;
                }
                return sub.test(r.get(pos));
            };
        }

        public boolean isPer() { return false;}
        public boolean isSplitKey() { return false; }

        public boolean isPersistentKey() { return false; }

        /**
         * Only event fields present in the given Avro element schema become ORC struct columns, so
         * fields absent from an older schema are skipped. The ORC type is a list of that struct.
         */
        public AvroOrcTranslator makeAvroOrcTranslators(Schema.Field field) {
            Schema structSchema = field.schema().getElementType();
            StructScope eventScope = new StructScope();
            for (EventField eventField: getFields()) {
                Schema.Field avroField = structSchema.getField(eventField.getName());
                if (avroField != null) {
                    eventScope.addColumn(avroField, eventField.getType());
                }
            }
            TypeDescription vectorType = TypeDescription.createList(eventScope.getStructType());
            return new AvroOrcTranslator() {
                @Override
                public TypeDescription getType() {
                    return vectorType;
                }

                @Override
                public void initColumnVector(ColumnVector cv) {
                    ListColumnVector lcv = (ListColumnVector) cv;
                    // Event lists are never null, even when empty, so the list vector is marked as
                    // having no null rows.
                    cv.noNulls = true;
                    StructColumnVector eventSchema = (StructColumnVector) lcv.child;
                    eventScope.initCols(eventSchema.fields);
                }

                @Override
                public void accept(int offset, ColumnVector cv, Object value) {
                    ListColumnVector lcv = (ListColumnVector) cv;
                    StructColumnVector eventSchema = (StructColumnVector) lcv.child;
                    List<Object> children = (List<Object>) value;
                    lcv.child.ensureSize(lcv.childCount + children.size(), true);
                    lcv.offsets[offset] = lcv.childCount;
                    lcv.lengths[offset] = children.size();
                    for (Object child: children) {
                        eventScope.translate(lcv.childCount++, (GenericRecord) child, eventSchema.fields);
                    }
                }
            };
        }

        private EventOutput m_impressionId;
        private Class<?> m_recordClass;
        private Constructor<?> m_recordClassConstructor;
        private final int m_eventIndex;
    }

    /**
     * Called once for each historical warehouse type of a column that cannot be read as the FDL
     * type.
     */
    public interface InvalidPartitionCallback {
        void apply(TypeDescription expectedType, WarehouseType type, ParserRuleContext context, String fieldName);
    }

    /**
     * Builds the Avro record schema for impressions. Logged fields are written in index order,
     * then one array field per event in insertion order, each defaulting to an empty array.
     * Because events follow declaration order, each event's field position equals its
     * getAvroIndex.
     */
    public ObjectNode impressionAvroType(ObjectMapper m, HashSet<String> definedNames) {
        ObjectNode o = m.createObjectNode();
        o.put("name", getName());
        o.put("type", "record");

        ArrayNode fields = m.createArrayNode();

        for (Field field : getAvroFields()) {
            assert (field.getAvroIndex() == fields.size());
            ObjectNode f = m.createObjectNode();
            f.put("name", field.getName());
            f.set("type", field.m_type.avroType(m, definedNames));
            fields.add(f);
        }

        for (Event event : getEventMap().values()) {
            ObjectNode f = m.createObjectNode();
            f.put("name", event.getEventName());
            ObjectNode type = f.objectNode();
            f.set("type", type);
            type.put("type", "array");
            type.set("items", event.recordAvroType(m, definedNames));
            f.set("default",  m.createArrayNode());
            fields.add(f);
        }
        o.set("fields", fields);
        return o;
    }


    public Output getOutput(String name) {
        for (Output out: m_outputFields) {
            if (out.getName().equals(name)) {
                return out;
            }
        }
        return null;
    }

    public Parser getParser() {
        return m_parser;
    }

    ArrayList<Output> m_outputFields = new ArrayList<>();

    private LinkedHashMap<String, Event> m_events = new LinkedHashMap<>();
    public Plugin m_plugin = null;

    /**
     * Applies state kept on the server. Feature and field deprecation are copied onto this
     * context, its arguments and outputs, with a warning logged for each, including every importer
     * of a deprecated feature. Control values replace output defaults. Events are matched by name
     * and handled by each event. Server names with no local match are ignored.
     */
    public void applyServersideFeatures(Feature sFeature) {
        boolean isDeprecated = sFeature.getIsDeprecated();
        if (isDeprecated) {
            String reason = null;
            if (sFeature.getDeprecatedReason() != null) {
                reason = sFeature.getDeprecatedReason();
            }
            String deprecatedBy = null;
            if (sFeature.getDeprecatedBy() != null) {
                deprecatedBy = sFeature.getDeprecatedBy();
            }
            setDeprecated(reason, deprecatedBy);
            logger.warn("Feature {} has been deprecated by {}. Reason: {}", sFeature.getName(), deprecatedBy, reason);

            for (ParserFeature feature : m_importedBy) {
                logger.warn("Feature {} is imported by {} and has been deprecated by {}. Reason: {}", sFeature.getName(), feature.getName(), deprecatedBy, reason);
            }
        }
        for (io.seltatro.parser.http.model.Field field : sFeature.getFields()) {
            String fieldName = field.getName();
            boolean fieldDeprecated = field.getIsDeprecated();
            String pojoDeprecatedReason = field.getDeprecatedReason();
            String deprecatedBy = field.getDeprecatedBy();
            String controlValue = field.getControlValue();

            Argument a = getArgument(fieldName);
            if (a != null && fieldDeprecated) {
                a.setDeprecated(pojoDeprecatedReason, deprecatedBy);
                logger.warn("Field {} of feature {} has been deprecated by {}. Reason: {}", fieldName, sFeature.getName(), deprecatedBy, pojoDeprecatedReason);
            }

            Output out = getOutput(fieldName);
            if (out != null) {
                if (fieldDeprecated) {
                    out.setDeprecated(pojoDeprecatedReason, deprecatedBy);
                    logger.warn("Field {} of feature {} has been deprecated by {}. Reason: {}", fieldName, sFeature.getName(), deprecatedBy, pojoDeprecatedReason);
                }

                // Only a constant JSON control value replaces the default. Malformed JSON aborts
                // with a RuntimeException, while a constant the output's type cannot convert is
                // logged and skipped.
                if (controlValue != null) {
                    try {
                        JsonNode theConstant = ServerValue.isConstant(Parser.m_mapper.readTree(controlValue));
                        if (theConstant != null) {
                            out.m_default = out.m_type.pojoFromJackson(theConstant);
                        }
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException("Error processing .causal/def.json file. --force-requery or call Causal support", e);
                    } catch (ParseErrorNoContext e) {
                        logger.warn("Error setting control value from tools.example for " + getName() + "." + out.getName() + ", skipping: " + e.getMessage());
                    }
                }
            }
        }
        for (io.seltatro.parser.http.model.FeatureEvent event : sFeature.getEvents()) {
            Event ev = getEvent(event.getName());
            if (ev != null) {
                ev.applyServersideFeatures(event);
            }
        }
    }

    /**
     * Closes the context plugin and every event's plugin.
     */
    public void closePlugins() {
        if (m_plugin != null) {
            m_plugin.close();
        }
        for (Event event : getEvents()) {
          event.closePlugins();
        }
    }

    /**
     * Hands the class loader to the context plugin and to each event.
     */
    public void attachPluginImplementation(ClassLoader cl) {
        if (m_plugin != null) {
            m_plugin.attachPluginImplementation(cl);
        }
        for (Event event : getEvents()) {
            event.attachPluginImplementation(cl);
        }
    }

    /**
     * Starts from a copy of all partitions. For each unreadable type it removes partitions whose
     * path falls between the type's first and last partition, inclusive and compared as strings.
     * Example: first p=b and last p=d remove p=b, p=c and p=d but keep p=a.
     */
    public static class EtlInvalidPartitionsCallback implements InvalidPartitionCallback {
        private final ArrayList<Parser.HivePartition> result;

        public EtlInvalidPartitionsCallback(ArrayList<Parser.HivePartition> result) {
            this.result = new ArrayList<>(result);
        }

        public ArrayList<Parser.HivePartition> getResult() {
            return result;
        }

        @Override

        public void apply(TypeDescription expectedType, WarehouseType type, ParserRuleContext context, String fieldName) {
            result.removeIf(partition -> {
                String first = type.getFirstPartition();
                String last = type.getLastPartition();
                return partition.getPath().compareTo(first) >= 0 && partition.getPath().compareTo(last) <= 0;
            });
        }
    }

    /**
     * Collects each unreadable type range as a broken partition and adds a parse error at the FDL
     * field's location, without touching the partition list.
     */
    public static class CompilerInvalidPartitionsCallback implements InvalidPartitionCallback {
        private final String m_name;
        private final WarehouseTable m_table;
        private final List<BrokenPartition> m_brokenPartitions;
        private final List<ParseError> m_errors;

        public CompilerInvalidPartitionsCallback(String name, WarehouseTable table, List<ParseError> errors, List<BrokenPartition> brokenPartitions) {
            m_name = name;
            m_table = table;
            m_errors = errors;
            m_brokenPartitions = brokenPartitions;
        }

        public void apply(TypeDescription expectedType, WarehouseType type, ParserRuleContext context, String fieldName) {
            TypeDescription warehouseType = TypeDescription.fromString(type.getOrcType());
            String firstPartition = type.getFirstPartition();
            String lastPartition = type.getLastPartition();
            m_brokenPartitions.add(new BrokenPartition(m_table.getName(), warehouseType.toString(), firstPartition, lastPartition));
            m_errors.add(new ParseError(
                    "Unable to convert " + m_name + " partitions from \"" + firstPartition + "\" to \"" + lastPartition + "\" of type '" + warehouseType + "'" + " into type '" + expectedType + "' specified in FDL file.",
                    context));
        }
    }
    /**
     * For each event, argument and output, finds warehouse columns whose name is the snake-case
     * field name and checks them against the FDL's ORC type. Events are expected as arrays of
     * their struct type. No-log arguments are checked too.
     */
    private void forInvalidPartitions(WarehouseTable table, InvalidPartitionCallback cb) {
        for (Event event : getEvents()) {
            TypeDescription expectedType = TypeDescription.fromString("array<" + event.orcTypeDefinition() + ">");
            ParserRuleContext context = event.getRuleContext();
            String fieldName = Parser.toSnakeCase(event.getEventName());
            for (WarehouseField field : table.getFields()) {
                if (field.getName().equals(fieldName)) {
                    forInvalidPartitions(field, expectedType, context, cb);
                }
            }
        }
        for (Argument arg : getArguments()) {
            TypeDescription expectedType = TypeDescription.fromString(arg.m_type.getWarehouseType(ParserType.WarehouseDialect.ORC));
            ParserRuleContext context = arg.getRuleContext();
            String fieldName = Parser.toSnakeCase(arg.getName());
            for (WarehouseField field : table.getFields()) {
                if (field.getName().equals(fieldName)) {
                    forInvalidPartitions(field, expectedType, context, cb);
                }
            }
        }
        for (Output out : getOutputs()) {
            TypeDescription expectedType = TypeDescription.fromString(out.m_type.getWarehouseType(ParserType.WarehouseDialect.ORC));
            ParserRuleContext context = out.getRuleContext();
            String fieldName = Parser.toSnakeCase(out.getName());
            for (WarehouseField field : table.getFields()) {
                if (field.getName().equals(fieldName)) {
                    forInvalidPartitions(field, expectedType, context, cb);
                }
            }
        }
    }

    /**
     * Each type the column has had in the warehouse is checked separately. The callback runs once
     * for every type the expected ORC type cannot read.
     */
    public static void forInvalidPartitions(WarehouseField field, TypeDescription expectedType, ParserRuleContext context, InvalidPartitionCallback cb) {
        String fieldName = field.getName();
        for (WarehouseType type : field.getTypes()) {
            TypeDescription warehouseType = TypeDescription.fromString(type.getOrcType());
            if (!Parser.isOrcReadable(warehouseType, expectedType)) {
                cb.apply(expectedType, type, context, fieldName);
            }
        }
    }

    /**
     * Records errors and broken partitions rather than throwing, so every bad column is reported
     * in one pass.
     */
    public void checkFeatureTable(WarehouseTable table, List<ParseError> errors, List<BrokenPartition> brokenPartitions) {
        forInvalidPartitions(table, new CompilerInvalidPartitionsCallback(getName(), table, errors, brokenPartitions));
    }

    public ArrayList<HivePartition> validWarehousePartitions(WarehouseTable table, ArrayList<HivePartition> allPartitions) {
        EtlInvalidPartitionsCallback cb = new EtlInvalidPartitionsCallback(allPartitions);
        forInvalidPartitions(table, cb);
        return cb.getResult();
    }

    void setPartitions(ArrayList<HivePartition> partitions, WarehouseTable table) {
        // Stores only the partitions whose column types are all readable. getPartitions segments
        // them through the parser, and before this call the stored list is null.
        m_hivePartitions = validWarehousePartitions(table, partitions);
    }

    public List<ArrayList<HivePartition>> getPartitions() {
        return Parser.segmentPartitions(m_hivePartitions);
    }

    private ArrayList<HivePartition> m_hivePartitions = null;

    @Override
    public String getMyPath() {
        return getName();
    }

    /**
     * Adapts values coming out of a type's Avro consumer to the accumulator, attaching the time
     * and count of the record being consumed. setContext must be called before each record's
     * values are pushed, so one record must be fully consumed before the next begins.
     */
    private final  class SubConsumer implements DoubleConsumer {
        TermAccumulator acc;
        SubConsumer(TermAccumulator acc) {
            this.acc = acc;
        }

        void setContext(long time, long count) {
            currentCount = count;
            currentTime = time;
        }

        @Override
        public void accept(double value) {
            acc.addValue(ParserContext.this, currentTime, currentCount, value);
        }

        long currentCount=0;
        long currentTime=0;
    }

    /**
     * Like SubConsumer, but each value carries the event time and the impression identifier
     * instead of a count.
     */
    final static class SubEventConsumer implements DoubleConsumer {
        TermAccumulator acc;
        Utf8 currentImpression;
        long currentTime;

        SubEventConsumer(TermAccumulator acc) {
            this.acc = acc;
        }

        @Override
        public void accept(double value) {
            acc.addEventValue(currentTime, currentImpression, value);
        }

        void setContext(long time, Utf8 impression) {
            currentTime = time;
            currentImpression = impression;
        }
    }


    /**
     * Receives the session end time, the session record and this context's record.
     */
    interface SessionEndCallback {
        void accept(long endTime, Requested session, Requested feature);
    }

    /**
     * Schema positions are resolved once, at registration. Sessions count each record once and use
     * startTime. Features use firstTime and the impressionCount field. An empty path adds 1 for
     * each record that passes the filter. An argument or output path is drilled into by its type's
     * consumer. An event path is handed to the event, which gets the filter itself. Any other
     * first name is an error.
     */
    public void registerTermConsumer(PathRules rules, String[] path, Schema schema, TermAccumulator acc, Filter filter) throws ParseErrorNoContext {
        boolean isSession = this instanceof ParserSession;
        int impressionCountPos =  isSession ? -1 : schema.getField("impressionCount").pos();
        int startTimePos = isSession ?  schema.getField("startTime").pos() : schema.getField("firstTime").pos();

        if (path.length == 0) {
            rules.registerFeatureConsumer(this, (s, f) -> {
                if (filter.eval(s, f, null)) {
                    acc.addValue(this, (long)f.get(startTimePos), isSession ? 1: (long)f.get(impressionCountPos), 1);
                }
            });
            return;
        }

        Argument arg = getArgument(path[0]);
        if (arg != null) {
            Schema.Field subField = schema.getField(arg.getName());
            SubConsumer sub = new SubConsumer(acc);
            AvroConsumer termConsumer = arg.m_type.avroConsumer(Arrays.copyOfRange(path, 1, path.length), sub, subField.schema());
            rules.registerFeatureConsumer(this, (s, f) -> {
               if (filter.eval(s, f, null)) {
                    sub.setContext((long)f.get(startTimePos), isSession ? 1 : (long)f.get(impressionCountPos));
                    termConsumer.accept(f.get(subField.pos()));
                }
            });
            return;
        }

        Output out = getOutput(path[0]);
        if (out != null) {
            Schema.Field subField = schema.getField(out.getName());
            int pos = subField.pos();
            SubConsumer sub = new SubConsumer(acc);
            AvroConsumer subConsumer = out.m_type.avroConsumer(Arrays.copyOfRange(path, 1, path.length), sub, subField.schema());
            rules.registerFeatureConsumer(this, (s, f) -> {
                if (filter.eval(s, f, null)) {
                    sub.setContext((long)f.get(startTimePos), isSession ? 1 : (long)f.get(impressionCountPos));
                    subConsumer.accept(f.get(pos));
                }
            });
            return;
        }

        Event event = getEvent(path[0]);
        if (event != null) {
            Schema.Field subField = schema.getField(event.getEventName());
            int pos = subField.pos();
            EventScopeConsumer subConsumer = event.termConsumer(Arrays.copyOfRange(path, 1, path.length),
                    subField.schema().getElementType(), acc, filter);
            rules.registerFeatureConsumer(this, (s, f) -> {
                // Each event in the record's list for this event is passed on with its session and
                // feature records.
                GenericData.Array<?> eventList = (GenericData.Array<?>)f.get(pos);
                for (Object ev : eventList) {
                    subConsumer.accept(s, f, (IndexedRecord)ev);
                }
            });
            return;
        }

        throw new ParseErrorNoContext("unknown name for argument, output, or event '" + getFeatureName() + "." + path[0] + "'");
    }

    /**
     * Builds a filter on the first path element. For features the scope must be this context or
     * one of its own events. Session filters read the session record and feature filters read the
     * feature record. containsOutputs is true only for output filters.
     */
    public Filter makeFilter(UUID id, ObjectWithPath scope, String[] path, FilterOp op, JsonNode operand) throws ParseErrorNoContext {
        if (path.length == 0) {
            throw new ParseErrorNoContext("Invalid filter expression doesn't refer to value");
        }

        boolean isSession = this instanceof ParserSession;

        if (!isSession) {
            if (scope instanceof Event) {
                Event event = (Event) scope;
                if (event.getFeature() != this) {
                    throw new ParseErrorNoContext("Filter expression refers to wrong feature. Should use " + scope.getMyPath());
                }
            } else if (scope instanceof ParserContext) {
                if (scope != this) {
                    throw new ParseErrorNoContext("Filter expression refers to wrong feature. Should use " + scope.getMyPath());
                }
            }
        }

       Argument arg = getArgument(path[0]);
       if (arg != null) {
           // For arguments, a missing operand node becomes a JSON null constant. Any other operand
           // that is not a constant is rejected.
           JsonNode constant = ServerValue.isConstant(operand);
           if (constant == null) {
               if (!operand.isMissingNode()) {
                   throw new ParseErrorNoContext("Invalid operand " + operand + ", expecting a constant");
               }
               constant = NullNode.getInstance();
           }
           Predicate<Object> opChecker = arg.m_type.getOpChecker(id, Arrays.copyOfRange(path, 1, path.length), op, constant);
           final int pos = arg.getAvroIndex();
           final boolean isNullable = arg.getType().isNullable();
           return new Filter() {
                @Override
                public boolean containsOutputs() {
                    return false;
                }

                @Override
                public boolean eval(IndexedRecord session, IndexedRecord feature, IndexedRecord event) {
                    Object val;
                    if (isSession) {
                        val = session.get(pos);
                    } else {
                        val = feature.get(pos);
                    }
                    if (!isNullable && val == null) return false;
                    return opChecker.test(val);
                }

                @Override
                public boolean eval(Requested session, Requested feature, EventRecord event) {
                    Object val = isSession ? session.get(pos) : feature.get(pos);
                    if (!isNullable && val == null) return false;
                    return opChecker.test(val);
                };
            };
       }

        Output out = getOutput(path[0]);
        if (out != null) {
            JsonNode pojoOperand = ServerValue.isConstant(operand);
            if (pojoOperand == null) {
                throw new ParseErrorNoContext("Invalid operand " + operand + ", expecting a constant");
            }
            Predicate<Object> opChecker = out.m_type.getOpChecker(id, Arrays.copyOfRange(path, 1,  path.length), op, pojoOperand);
            final int pos = out.getAvroIndex();
            final boolean isNullable = out.getType().isNullable();
            return new Filter(){
                @Override
                public boolean containsOutputs() { return true; }

                public boolean eval(IndexedRecord session, IndexedRecord feature, IndexedRecord event) {
                    Object val;
                    if (isSession) {
                        val = session.get(pos);
                    } else {
                        val = feature.get(pos);
                    }
                    if (!isNullable && val == null) return false;
                    return opChecker.test(val);
                }

                // On live records an output that was never set, or is null, fails the filter
                // whatever its nullability.
                public boolean eval(Requested session, Requested feature, EventRecord event) {
                    if (isSession) {
                        if (!session.isSet(pos)) {
                            return false;
                        }
                        Object val = session.get(pos);
                        if (val == null) return false;
                        return opChecker.test(val);
                    }
                    if (!feature.isSet(pos)) {
                        return false;
                    }
                    Object val = feature.get(pos);
                    if (val == null) return false;
                    return opChecker.test(val);
                }
            };
        }

        Event event = getEvent(path[0]);
        if (event != null) {
            // An event term is accepted only when the scope is that same event.
            if (event != scope) {
                throw new ParseErrorNoContext("Filter expression invalid path. Must refer to '" + scope.getMyPath() + "' or a parent");
            }
            Predicate<IndexedRecord> opChecker = event.makeOpChecker(id, Arrays.copyOfRange(path, 1, path.length), op, operand);
            Predicate<EventRecord> recordOpChecker = event.makeRecordOpChecker(id, Arrays.copyOfRange(path, 1, path.length), op, operand);
            return new Filter(){
                @Override
                public boolean containsOutputs() { return false; }
                public boolean eval(IndexedRecord session, IndexedRecord feature, IndexedRecord event) {
                    return opChecker.test(event);
                }

                public boolean eval(Requested session, Requested feature, EventRecord event) {
                    return recordOpChecker.test(event);
                }
            };
        }

        throw new ParseErrorNoContext("Unknown feature field: " + getName() + "." + path[0]);
    }


    /**
     * An empty path, or a first element that names no event, resolves to the context itself.
     */
    ObjectWithPath getPathScope(String[] path) {
        if (path.length == 0) return this;
        Event event = getEvent(path[0]);
        if (event != null) {
            return event;
        }
        return this;
    }

    /**
     * Abstract contexts have no path spec. Arguments without a pathspec flag are left out, and
     * sessions also drop three named arguments. Outputs carry their own context flag, while events
     * are always marked as context. The children node is omitted when nothing was added.
     */
    public ObjectNode getPathSpec() {
        if (isAbstract()) {
            return null;
        }
        boolean isFeature = this instanceof ParserFeature;
        ObjectNode root = Parser.m_mapper.createObjectNode();
        if (isFeature) {
            root.put("type", "feature");
            root.put("aggType", "count");
        } else {
            root.put("type", "session");
            root.put("aggType", "count");
        }
        ObjectNode children = Parser.m_mapper.createObjectNode();
        for (Argument arg : getArguments()) {
            if (!arg.m_hasPathspec)  { continue; } // don't show implicit args
            if (!isFeature && (arg.getName().equals("variants")
                    || arg.getName().equals("ipAddress")
                    || arg.getName().equals("entryUrl")))
                { continue; } // variants, ipAddress, and entryUrl are left out of the session path spec
            ObjectNode spec = arg.m_type.getPathSpec();
            if (spec != null) {
                spec.put("isContext", arg.isContext());
                children.set(arg.getName(), spec);
            }
        }
        for (Output out : getOutputs()) {
            ObjectNode spec = out.m_type.getPathSpec();
            if (spec != null) {
                if (out.isContext()) {
                    spec.put("isContext", true);
                } else {
                    spec.put("isContext", false);
                }
                children.set(out.getName(), spec);
            }
        }

        for (Event event : getEvents()) {
           ObjectNode spec = event.getPathSpec();
           if (spec != null) {
               spec.put("isContext", true);
               children.set(event.getEventName(), spec);
           }
        }

        if (children.size() != 0) {
            root.set("children", children);
        }
        return root;
    }

    public void onSessionEnd(SessionEndCallback consumer) {
        if (isAbstract()) {
            throw new RuntimeException("Internal error: Attempt to register a session end callback on an abstract feature");
        }
        m_sessionEndConsumers.add(consumer);
    }
    ArrayList<SessionEndCallback> m_sessionEndConsumers = new ArrayList<>();

    /**
     * Callbacks run in registration order with the same three arguments.
     */
    public void signalOnSessionEnd(long endTime, Requested session, Requested feature) {
        for (SessionEndCallback c: m_sessionEndConsumers) {
            c.accept(endTime, session, feature);
        }
    }

    static final Logger logger = LoggerFactory.getLogger(ParserContext.class);


}
