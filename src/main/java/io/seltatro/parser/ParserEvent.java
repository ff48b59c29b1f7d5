/*
 * Models one event definition for parsing and code generation: two implicit outputs, eventTime and
 * eventId, plus inputs that are either declared or copied from imported events, and outputs
 * supplied by plugins. Each field takes a running index from its owning event when it is created,
 * and that index order is the Avro field order used by getFields, recordAvroType and
 * setImplicitOutputs, so renumber and the list sorts keep the indices contiguous. Imports link
 * events in both directions: m_importedEvents points at the sources, while m_importedBy lets
 * instantiatedAt walk down to the concrete feature events where elapsed inputs register
 * session-end callbacks. At runtime the same object runs the plugin chain and the session-end
 * callbacks, and builds term consumers that feed PathRules accumulators from Avro records.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.mustache.Event;
import io.seltatro.parser.http.model.FeatureEvent;
import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.Requested;

import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.avro.Schema;
import org.apache.avro.util.Utf8;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply isAbstract, and several methods branch on whether the concrete instance is a
 * GlobalEvent or a ParserContext.Event.
 */
public abstract class ParserEvent implements DirectiveTarget, Event {
    /**
     * Create an event
     *
     * @param parser
     * @param ast
     * @throws ParseError
     */
    ParserEvent(Parser parser, FeatureDLParser.EventDefinitionContext ast) throws ParseError {
        // Instance field initializers have already run here, so m_outputs, m_eventInputs and the
        // field counter exist before any EventField is created.
        m_parser = parser;
        m_ctx = ast;
        m_name = ast.name().getText();
        m_description = DescriptionBlock.of(ast.description());
        // These two are the first EventFields created in both constructors, so they take field
        // indices 0 and 1; the name-based EventOutput constructor also adds them to m_outputs
        // itself.
        m_eventTime = new EventOutput("eventTime", TimestampType.INSTANCE, DescriptionBlock.of("The time the event was received"));
        m_eventId = new EventOutput("eventId", IDType.INSTANCE, DescriptionBlock.of("A unique identifier for this event."));
        if (ast.importSection() != null) {
            // Imports are handled before the event's own fields, so copied inputs come first in
            // field order and maybeMakeInput can see them.
            for (var imp: ast.importSection()) {
                var impName = imp.name().getText();
                GlobalEvent event = m_parser.getEvent(impName);
                // Imports are resolved by name through the parser; a name it does not know stops
                // the parse at the import clause.
                if (event == null)
                    throw new ParseError("Unknown import: " + impName, imp);
                importEvent(event, imp);
            }
        }
        for (var field: ast.fdlFieldDefinition()) {
            // A null result means the name already exists with the same type, such as an imported
            // input declared again unchanged; that field is skipped and its directives are not
            // applied.
            EventInput input = maybeMakeInput(field);
            if (input != null) {
                // Directives such as split_key, per or elapsed act on the new input here, before
                // it is appended to m_eventInputs.
                Parser.applyDirectives(field.directives(), input);
                m_eventInputs.add(input);
            }
        }
        List<FeatureDLParser.PluginDefinitionContext> plugin = ast.pluginDefinition();
        // At most one plugin block is allowed, and the second block is reported as the error
        // location.
        if (plugin.size() > 0) {
            if (plugin.size() > 1)
                throw new ParseError("Only one plugin is allowed per event", plugin.get(1));
            m_eventPlugin = new EventPlugin(this, plugin.get(0));
            // Plugin outputs go through importOutput, so a name that an import already brought in
            // must have the identical type.
            for (EventPlugin.Output output: m_eventPlugin.getOutputs())
                importOutput(output);
            // The plugin is appended after any imported plugins, so the chain runs imported
            // plugins first and this event's own plugin last.
            if (!m_pluginChain.contains(m_eventPlugin))
                m_pluginChain.add(m_eventPlugin);
        } else
            m_eventPlugin = null;
    }

    /**
     * Import an event
     * @param parser
     * @param event
     * @param importKeyword
     * @throws ParseError
     */
    ParserEvent(Parser parser, ParserEvent event, FeatureDLParser.NameContext importKeyword) throws ParseError {
        // Builds a copy of another event under the same name, with no declared fields or plugin of
        // its own; apart from the two implicit outputs, everything comes from importEvent.
        m_parser = parser;
        m_ctx = importKeyword;
        m_name = event.getEventName();
        // The split key starts as the source event's own field object; importOutput replaces it
        // only when an imported output is flagged as the split key.
        m_splitKeyField = event.m_splitKeyField;
        m_eventTime = new EventOutput("eventTime", TimestampType.INSTANCE, DescriptionBlock.of("The time the event was received"));
        m_eventId = new EventOutput("eventId", IDType.INSTANCE, DescriptionBlock.of("A unique identifier for this event."));
        m_eventPlugin = null;
        m_description = event.getDescription();
        importEvent(event, importKeyword);
    }

    /**
     * Indicates if this event just an import of some other event with no changes.
     * @return
     */
    protected boolean isSimpleImport() {
        // Example: one import with 3 inputs and 4 outputs, while this event also has 3 and 4,
        // means nothing was added on top. getInterfaceName then reuses the import's name and
        // generateInterface emits nothing. Only counts are compared, not names.
        if (m_importedEvents.size() != 1)
            return false;
        ParserEvent imported = m_importedEvents.get(0);
        if (imported.m_eventInputs.size() != m_eventInputs.size()) {
            return false;
        }
        if (imported.m_outputs.size() != m_outputs.size()) {
            return false;
        }
        return true;
    }

    void setSplitKey(EventField field) {
        // The last call wins, whether it comes from a split_key directive or from an imported
        // split-key output.
        m_splitKeyField = field;
    }

    EventField getSplitKey() throws ParseError {
        // There is no fallback: an event that never set a split key fails here, with its
        // definition or import keyword as the error location.
        if (m_splitKeyField == null)
            throw new ParseError("split_key not specified.", m_ctx);
        return m_splitKeyField;
    }

    abstract boolean isAbstract();

    EventField m_splitKeyField = null;

    // Set the event time and ID fields. Only the implicit fields are modified here.
    public void setImplicitOutputs(EventRecord r, long eventTime, String eventId) {
        // Writes by this event's Avro indices, so the record must be laid out in this event's
        // field order.
        r.put(m_eventTime.getAvroIndex(), eventTime);
        r.put(m_eventId.getAvroIndex(), eventId);
    }

    public void applyServersideFeatures(FeatureEvent event) {
        // Applies deprecation flags from the server model; fields that are not flagged are left as
        // they are, and nothing is marked as no longer deprecated here.
        boolean deprecated = event.getIsDeprecated();
        String deprecatedReason = event.getDeprecatedReason();
        String deprecatedBy = event.getDeprecatedBy();
        if (deprecated) {
            setDeprecated(deprecatedReason, deprecatedBy);
            logger.warn("Event {} has been deprecated by {}. Reason {}", event.getName(), deprecatedBy, deprecatedReason);
        }
        for (io.seltatro.parser.http.model.EventField field : event.getFields()) {
            boolean fieldDeprecated = field.getIsDeprecated();
            if (fieldDeprecated) {
                String fieldDeprecatedReason = field.getDeprecatedReason();
                String fieldDeprecatedBy = field.getDeprecatedBy();
                // Inputs are checked before outputs, as in getField; a server field name that
                // matches neither is ignored without a warning.
                EventInput input = getInput(field.getName());
                if (input != null) {
                    input.setDeprecated(fieldDeprecatedReason, fieldDeprecatedBy);
                    warnDeprecatedEventField(event.getName(), field.getName(), fieldDeprecatedBy, fieldDeprecatedReason);
                } else {
                    EventOutput output = getOutput(field.getName());
                    if (output != null) {
                        // Plugin-defined outputs share their definition's description; implicit
                        // outputs have their own.
                        output.getDescription().deprecate(fieldDeprecatedReason, fieldDeprecatedBy);
                        warnDeprecatedEventField(event.getName(), field.getName(), fieldDeprecatedBy, fieldDeprecatedReason);
                    }
                }
            }
        }
    }

    private void warnDeprecatedEventField(String eventName, String fieldName, String deprecatedBy, String deprecatedReason) {
        logger.warn("Field {} of event {} has been deprecated by {}. Reason {}", fieldName, eventName, deprecatedBy, deprecatedReason);

    }

    final String getInterfaceName(boolean inSource) {
        // Example: namespace ns, feature Search and event Click give ns.Search.Click when inSource
        // is true and ns.Search$Click otherwise, the JVM binary name of a nested class. A simple
        // import returns the source event's name instead.
        if (isSimpleImport())
            return m_importedEvents.get(0).getInterfaceName(inSource);
        else if (this instanceof GlobalEvent)
            return getParser().getNamespace() + "." + getEventName();
        else if (this instanceof ParserContext.Event) {
            ParserContext.Event event = (ParserContext.Event) this;
            return m_parser.getNamespace() + "." + event.featureName() + (inSource ? "." : "$") + getEventName();
        } else
            return m_parser.getNamespace() + "." + getEventName();
    }

    /**
     * True if the event defines the @offline directive
     */
    boolean isOfflineEvent() {
        return false;
    }

    final String getInterfaceName() {
        return getInterfaceName(true);
    }

    protected void generateInterface(Writer w) {
        // A simple import produces no interface of its own, because getInterfaceName already
        // points at the imported event's interface.
        if (isSimpleImport())
            return;
        // The Mustache template reads this event's getters as its data context.
        interfaceTemplate.execute(this, w);
    }

    public String getImplementation() {
        StringWriter writer = new StringWriter();
        eventImplTemplate.execute(this, writer);
        return writer.toString();
    }

    public String getAvroSchemaJson() throws ParseErrorNoContext {
        // Starts from an empty definedNames set, then wraps the JSON text as a Java string literal
        // for embedding in generated source.
        ObjectNode schema = recordAvroType(Parser.m_mapper, new HashSet<>());
        try {
            return Parser.javaStringLiteral(Parser.m_mapper.writeValueAsString(schema));
        } catch (JsonProcessingException e) {
           throw new ParseError("Internal error generating avro", m_ctx);
        }
    }

    /**
     * Both templates are compiled once when the class loads, from classpath resources, and are
     * shared by all events.
     */
    private static final Template interfaceTemplate = Parser.m_mustacheCompiler.compile(
            new InputStreamReader(ObjectType.class.getResourceAsStream("/EventInterface.mustache")));
    protected static final Template eventImplTemplate = Parser.m_mustacheCompiler.compile(
            new InputStreamReader(ObjectType.class.getResourceAsStream("/EventImpl.mustache")));

    @Override
    public List<Column> getEventColumns() {
        // Returns a new list in field-index order, so callers can change it without affecting the
        // event.
        ArrayList<Column> fields = new ArrayList<>();
        fields.addAll(getFields());
        return fields;
    }

    @Override
    public void generateDataAccessObjects(CodeGenerator cg) {
        // Only this event's own plugin is asked; plugins in m_pluginChain that came from imports
        // are not visited here.
        if (m_eventPlugin != null)
            m_eventPlugin.generateDataAccessObjects(cg);
    }

    ParserRuleContext getRuleContext() { return m_ctx; }
    private void importEvent(ParserEvent event, ParserRuleContext importContext) throws ParseError {
        // Registers this event as an importer so that instantiatedAt can walk from the source down
        // to concrete feature events.
        event.addImportedBy(this);
        m_importedEvents.add(event);
        for (EventInput input: event.getInputs()) {
            // Each input is copied into a new EventInput owned by this event, which takes this
            // event's next field index rather than the source's.
            m_eventInputs.add(new EventInput(importContext, input));
        }
        for (EventOutput output: event.getOutputs()) {
            // Implicit outputs have no definition and are skipped, since this event already
            // created its own eventTime and eventId; plugin outputs are imported again through
            // their definition.
            if (output.m_definition != null) {
                importOutput(output.m_definition);
            }

        }
        event.addImportedBy(this);
        // Merged in the source's order without duplicates, so a plugin reachable through two
        // imports is invoked only once.
        for (EventPlugin plugin: event.m_pluginChain) {
            if (!m_pluginChain.contains(plugin))
                m_pluginChain.add(plugin);
        }
    }

    /**
     * Imports a single output.
     * @param output
     * @throws ParseError
     */
    void importOutput(EventPlugin.Output output) throws ParseError {
        // Matching is by name, and the types must be the identical ParserType instance. Example:
        // an existing output count of type Int merges with an imported Int count, while an
        // imported String count raises ParseError at the output's definition.
        boolean alreadyAdded = false;
        for (EventOutput myOutput: getOutputs()) {
            if (myOutput.getName().equals(output.m_name)) {
                if (myOutput.getType() != output.m_type)
                    throw new ParseError("Attempt to import event output that conflicts with existing name '" + myOutput.getName() + "'", output.m_ast);
                alreadyAdded = true;
                // An output that is already present still takes the split-key flag of the
                // definition being imported.
                if (output.m_isSplitKey)
                    setSplitKey(myOutput);
                break;
            }
        }
        if (!alreadyAdded) {
            // This constructor does not add itself to m_outputs, unlike the name-based one, so the
            // output is added below.
            EventOutput newOutput = new EventOutput(output);
            if (output.m_isSplitKey)
                setSplitKey(newOutput);
            m_outputs.add(newOutput);
        }
    }

    Parser getParser() { return m_parser; }

    public int getGlobalIndex() {
        return m_globalIndex;
    }

    /**
     * Starts at -1 and is not assigned anywhere in this class.
     */
    protected int m_globalIndex = -1;

    /**
     * The inputs of this event, including imported ones.
     * @return
     */
    public ArrayList<EventInput> getInputs() { return m_eventInputs; }

    /**
     * The outputs of this event, including implicit and plugin outputs.
     * @return
     */
    public ArrayList<EventOutput> getOutputs() { return m_outputs; }

    /**
     * The fields exposed by the object.
     */
    public List<EventField> getFields() {
        // Inputs and outputs are kept in separate lists; merging them and sorting by field index
        // gives the single Avro order, for example eventTime 0, eventId 1, then inputs and plugin
        // outputs in the order they were created.
        ArrayList<EventField> fields = new ArrayList<>();
        fields.addAll(getInputs());
        fields.addAll(getOutputs());
        fields.sort((a,b) -> Integer.compare(a.m_fieldIndex, b.m_fieldIndex));
        return fields;
    }

    /**
     * Null when the definition had no plugin block, and always null for an event built by the
     * import constructor.
     */
    public EventPlugin getPlugin() {
        return m_eventPlugin;
    }

    public ArrayList<ParserEvent> getImported() { return m_importedEvents; }
    public boolean hasImports() { return !m_importedEvents.isEmpty(); }

    public String getEventName() {
        return m_name;
    }

    public String getCapitalName() {
        return Parser.capitalize(getEventName());
    }

    public String getLowercaseName() {
        return Parser.makeLowercase(getEventName());
    }

    public String getColumnName() {
        return getSnakeName();
    }

    public String getSnakeName() {
        return Parser.toSnakeCase(getEventName());
    }

    public boolean hasInputs() { return !m_eventInputs.isEmpty(); }

    public EventInput getInput(String name) {
        for (EventInput input: m_eventInputs)
            if (input.getName().equals(name))
                return input;
        return null;
    }

    public EventOutput getOutput(String name) {
        for (EventOutput output: m_outputs)
            if (output.getName().equals(name))
                return output;
        return null;
    }

    /**
     * An input shadows an output that has the same name.
     */
    public EventField getField(String name) {
        EventField in = getInput(name);
        if (in != null)
            return in;
        return getOutput(name);
    }

    /**
     * If false, indicates that all inputs are elapsed time
     */
    public boolean hasExplicitInputs() {
        // Example: an event whose only input was made elapsed by session_end returns false, and so
        // does an event with no inputs; one plain input makes it true.
        for (EventInput input: m_eventInputs)
            if (input.m_elapsed == null)
                return true;
        return false;
    }

    /**
     * Returns the inputs for this event that are explicitly passed in by the caller
     * as opposed to those that are inferred or inherited.
     */
    public List<EventInput> getExplicitInputs() {
        return m_eventInputs.stream().filter(i -> i.m_elapsed == null).collect(Collectors.toList());
    }

    @Override
    public void setDeprecated(String reason, String deprecatedBy) {
        // Changes the description block in place; an event built by the import constructor holds
        // the same block as its source, so both are affected.
        m_description.deprecate(reason, deprecatedBy);
    }

    DescriptionBlock m_description = DescriptionBlock.nullBlock();

    public DescriptionBlock getDescription() { return m_description; }

    /**
     * A field of some kind in the stream. May be either an input or output.
     * Opaque to java event, are present in the event stream.
     */
    public abstract class EventField implements Event.Column {
        /**
         * Position in the Avro record; it is assigned once from the event's counter and changed
         * afterwards only by renumber.
         */
        protected int m_fieldIndex;
        EventField() {
            // Uses the enclosing event's counter, so the index equals creation order within that
            // event.
            m_fieldIndex = m_nextFieldIndex++;
        }

        /**
         * @return the position of this field in the avro fields array.
         */
        public int getAvroIndex() {
            // Abstract events have no record layout, so asking for a position raises an unchecked
            // exception.
            if (isAbstract())
                throw new IllegalArgumentException("Attempt to find the index of an abstract event's field");
            return m_fieldIndex;
        }

        public String getColumnName() {
            return Parser.toSnakeCase(getName());
        }

        public String getOrcType() {
            return getType().getWarehouseType(ParserType.WarehouseDialect.ORC);
        }

        public String getRedshiftType() {
            return getType().getWarehouseType(ParserType.WarehouseDialect.REDSHIFT);
        }

        public String getSpectrumType() {
            return getType().getWarehouseType(ParserType.WarehouseDialect.REDSHIFT_SPECTRUM);
        }

        public String getSnowflakeType() {
            return getType().getWarehouseType(ParserType.WarehouseDialect.SNOWFLAKE);
        }

        public boolean isScalar () { return getType().isScalar(); }
        public String emitJsonGenerator() {
            return getType().emitJsonGenerator("_" + getName());
        }

        abstract public ParserType getType();
        public abstract String getName();
        public abstract String getCapitalName();
        public abstract DescriptionBlock getDescription();
        public abstract ParserEvent getImportedFrom();
        public abstract boolean isImplicit();

        /**
         * Distinguish fields that were appended to the data stream from those defined
         * in FDL.
         */
        public boolean fromFDL() {
            return !isImplicit();
        }

        /**
         * Moves this field to the given index, shifting the other fields of the event.
         * @param newIndex
         */
        public void renumber(int newIndex) {
            // Example with fields a0 b1 c2 d3 e4 and d.renumber(1): the first loop shifts b, c, d
            // and e to 2, 3, 4 and 5. oldIndex is read after that shift, so it is 4. d becomes 1,
            // and the second loop moves e from 5 back to 4, giving a0 d1 b2 c3 e4.
            List<EventField> fields = getFields();

            // Make some space
            for (EventField field: fields) {
                if (field.m_fieldIndex >= newIndex)
                    field.m_fieldIndex++;
            }
            int oldIndex = m_fieldIndex;
            m_fieldIndex = newIndex;

            for (EventField field: fields) {
                if (field.m_fieldIndex >= oldIndex)
                    field.m_fieldIndex--;
            }

            // Event fields must be renumbered in the same order they are stored
            // in the event's array.

            m_outputs.sort(Comparator.comparing(f -> f.m_fieldIndex));
            m_eventInputs.sort(Comparator.comparing(f -> f.m_fieldIndex));
        }
    }

    /**
     * An output is either implicit, built from a name with no definition, or taken from a plugin
     * Output definition whose name, type and description it copies.
     */
    public class EventOutput extends EventField {
        /**
         * Called to import something.
         * @param def
         * @throws ParseError
         */
        public EventOutput(EventPlugin.Output def) throws ParseError {
            m_definition = def;

            m_outputName = m_definition.m_name;
            m_outputType = m_definition.m_type;
            m_outputDescription = m_definition.getDescription();
            // The name is reserved in this event's handler with the definition's AST as the error
            // location.
            m_reservedNames.reserveName(m_outputName, m_definition.m_ast);
        }
        
        public EventOutput(String name, ParserType type, DescriptionBlock description) {
            m_definition = null;
            m_outputName = name;
            m_outputType = type;
            m_outputDescription = description;
            // Registers itself in m_outputs, which the definition-based constructor does not do.
            m_outputs.add(this);
            try {
                // These names are fixed by this class, so a reservation failure is rethrown
                // unchecked as an internal error.
                m_reservedNames.reserveName(name, "Causal reserved field");
            } catch (ParseErrorNoContext e) {
                throw new RuntimeException("Causal internal error", e);
            }
        }


        /**
         * True if the output is defined by the plugin of another event.
         * @return
         */
        public boolean isImported() {
            if (m_definition == null)
                return false;
            // Compares the plugin's owning event with the enclosing event; a plugin declared on
            // this event itself does not count as imported.
            return m_definition.getPlugin().getEvent() != ParserEvent.this;
        }

        public boolean isImplicit() { return m_definition == null; }

        public ParserType getType() { return m_outputType; }

        public String getName() { return m_outputName; }

        public String getCapitalName() { return Parser.capitalize(m_outputName); }

        public String getJavaDefaultValue() throws ParseErrorNoContext {
            // Example: a plugin output with an explicit default uses that value, while an implicit
            // output or one without a default uses the type's default POJO; either value is then
            // emitted as a Java literal.
            Object defaultValue = m_outputType.defaultPojo();
            if (m_definition != null && m_definition.m_hasDefault)
                defaultValue = m_definition.m_defaultPojo;
            return m_outputType.emitLiteralFromPojo(defaultValue, ParserType.Language.JAVA);
        }

        public DescriptionBlock getDescription() { return m_outputDescription; }
        @Override
        public ParserEvent getImportedFrom() {
            // Applies the same test as isImported, but returns the defining event instead of a
            // flag.
            if (m_definition == null)
                return null;
            ParserEvent definitionContext = m_definition.getPlugin().getEvent();
            if (definitionContext == ParserEvent.this)
                return null;
            return definitionContext;
        }

        private final EventPlugin.Output m_definition;
        private final String m_outputName;
        private final ParserType m_outputType;
        private final DescriptionBlock m_outputDescription;
    }

    /**
     *
     * @param fieldAst
     * @return null if the field requires no further processing.
     * @throws ParseError
     */
    public EventInput maybeMakeInput(FeatureDLParser.FdlFieldDefinitionContext fieldAst) throws ParseError {
        // Looks in both inputs and outputs. Example: an imported input count of type Int declared
        // again as Int returns null, while declaring it as String throws and names the imported
        // type in GraphQL syntax.
        EventField field = getField(fieldAst.name().getText());
        if (field == null)
            return new EventInput(fieldAst);
        ParserType newType = m_parser.getType(fieldAst.type_());
        if (field.getType() == newType)
            return null;
        throw new ParseError("Cannot redefine '" + field.getName() + "' because the imported type is '"
            + field.getType().getTypeReference(ParserType.Language.GRAPHQL, false) + "'", fieldAst);
    }

    /**
     * Inputs are either parsed from an FDL field definition or copied from another event's input,
     * and they receive directives themselves.
     */
    public class EventInput extends EventField implements DirectiveTarget {
        public EventInput(FeatureDLParser.FdlFieldDefinitionContext field) throws ParseError {
            m_description = DescriptionBlock.of(field.description());
            m_field = field;
            m_type = m_parser.getType(field.type_());
            m_name = m_field.name().getText();
            // The name is reserved in this event's handler with this field definition as the error
            // location.
            m_reservedNames.reserveName(m_name, field);
            // A literal default is turned into a POJO by the field's type; when there is no
            // literal the default stays null, which hasDefault treats as having no default.
            if (field.defaultValue() != null)
                m_default = m_type.pojoFromLiteral(field.defaultValue().value());
            else
                m_default = null;
            m_importedFrom = null;
        }

        /**
         * Imports an input from another event (may be elapsed time and may have a default)
         * @param importedField
         * @throws ParseError
         */
        public  EventInput(ParserRuleContext importContext, EventInput importedField) throws ParseError {
            // The description block is shared with the source input, so deprecating either one
            // marks both.
            m_description = importedField.m_description;
            // Only a same-named input of a different type is an error, and the types are compared
            // as instances.
            EventInput currentInput = getInput(importedField.getName());
            if (currentInput != null) {
                if (currentInput.m_type != importedField.m_type)
                    throw new ParseError("Attempt to import an event that has a conflicting input: "
                            + importedField.getName(), importContext);
            }
            m_reservedNames.reserveName(importedField.getName(), importContext);
            // Keeps the source's AST node, so later errors raised by this copy, such as from per
            // or the default emitters, point at the original declaration.
            m_field = importedField.m_field;
            m_type = importedField.m_type;
            m_name = importedField.m_name;
            m_default = importedField.m_default;
            m_isPer = importedField.m_isPer;
            // getEvent is the event that owns the copied input, which in a chain of imports is the
            // nearest source and not the first definer.
            m_importedFrom = importedField.getEvent();
            if (importedField.m_elapsed != null)
                try {
                    // Applying elapsed again registers session-end handling for this event's own
                    // instantiations; any error it raises gets the import location.
                    elapsed(importedField.m_elapsed);
                } catch (ParseErrorNoContext e) {
                    throw e.addContext(importContext);
                }
        }

        @Override
        public void splitKey(FeatureDLParser.DirectiveContext directive) throws ParseErrorNoContext {
            setSplitKey(this);
        }


        /**
         * @per maybe only supported on session/event fields
         *
         */
        @Override
        public void per() throws ParseErrorNoContext {
            // DirectiveTarget's default per runs only when the enclosing event is a feature event;
            // other events only record the flag and the deferred check.
            if (ParserEvent.this instanceof ParserContext.Event) {
            	DirectiveTarget.super.per();
            }
            m_isPer = true;
            // Deferred until after layout, when the session context's fields are available.
            // Example: @per userId on an event needs a session field userId of the very same type.
            m_parser.afterLayout(() -> {
                ParserContext.Field perField = m_parser.m_sessionContext.getField(m_name);
                if (perField == null)
                    throw new ParseError("There is no @per field named '" + m_name + "' defined on the session", m_field);
                if (perField.getType() != getType())
                    throw new ParseError("The type of the @per field must be '"
                            + perField.getType().getTypeReference(ParserType.Language.GRAPHQL, false)
                            + "' as it is defined on the session.", m_field);
            });
        }

        /**
         * inputs are always explicitly specified
         * @return
         */
        public boolean isImplicit() { return false; }

        /**
         * returns the function call that initializes the input with it's default value
         * or sets the input to an empty value.
         */
        public String getRubyInitDefault() throws ParseError {
            // Example: a non-nullable type with no default gives just ":"; otherwise the colon is
            // followed by the YARD literal of the default, which may be null for a nullable type.
            if (!m_type.isNullable() && m_default == null)
                return ":";
            try {
                return ":" + m_type.emitLiteralFromPojo(m_default, ParserType.Language.YARD);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_field);
            }
        }

        public boolean isImported() {
            return m_importedFrom != null;
        }

        public String getName() { return m_name; }
        public String getSnakeName() { return Parser.toSnakeCase(m_name); }
        public String getCapitalName() { return Parser.capitalize(m_name); }

        public String getEventName() { return ParserEvent.this.getEventName(); }

        public ParserEvent getEvent() { return ParserEvent.this;}

        @Override
        public String getColumnName() {
            return getSnakeName();
        }

        public ParserType getType() { return m_type; }

        /**
         * True if a default exists and it's not null.
         */
        public boolean hasDefault() { return m_default != null; }

        /**
         * True if a syntacticly specified default exists and it's not null.
         */
        public boolean hasNonNullDefault() { return m_default != null; }

        public String emitJsonGenerator() {
            return m_type.emitJsonGenerator("_" + m_name);
        }

        @Override
        public void setDeprecated(String reason, String deprecatedBy) {
            m_description.deprecate(reason, deprecatedBy);
        }

        @Override
        public DescriptionBlock getDescription() { return m_description; }
        private DescriptionBlock m_description = DescriptionBlock.nullBlock();
        private final FeatureDLParser.FdlFieldDefinitionContext m_field;

        public FeatureDLParser.FdlFieldDefinitionContext getRuleContext() { return m_field; }

        public String tsDefaultValue() throws ParseError {
            try {
                // The default may be null and is emitted as whatever literal the type produces for
                // it; a conversion error gets this field's definition as the location.
                return m_type.emitLiteralFromPojo(m_default, ParserType.Language.TYPESCRIPT);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_field);
            }
        }

        public String swiftDefaultValue() throws ParseError {
            try {
                return m_type.emitLiteralFromPojo(m_default, ParserType.Language.SWIFT);
            } catch (ParseErrorNoContext e) {
                throw e.addContext(m_field);
            }
        }

        @Override
        public void elapsed(ElapsedKind type) throws ParseErrorNoContext {
            // Both fields are set before the kind is checked, and every kind other than
            // session_end throws.
            m_elapsed = type;
            m_default = -1L;
            if (type != ElapsedKind.session_end)
                throw new ParseErrorNoContext("impression_id kind not implemented here");
            // Deferred to layout, so the concrete events returned by instantiatedAt and their Avro
            // indices are read at that point rather than during parsing.
            m_parser.onLayout(() -> {
                m_elapsed = type;
                m_default = -1L;
                for (ParserContext.Event event : instantiatedAt()) {
                    // Each instantiating event has its own copy of this input, so the index is
                    // looked up per event, by name, and captured for the callback.
                    int inheritedAvroIndex = event.getInput(m_name).getAvroIndex();
                    event.onSessionEnd((session, feature, record) -> {
                        // When the session ends, the session record's length value is copied into
                        // this input's slot in the event record.
                        int lengthIndex = getParser().m_sessionContext.m_sessionLength.getAvroIndex();
                        record.put(inheritedAvroIndex, session.get(lengthIndex));
                    });
                }
            });
        }

        @Override
        public ParserEvent getImportedFrom() {
            return m_importedFrom;
        }

        ElapsedKind m_elapsed = null;

        final String m_name;
        final ParserType m_type;
        boolean m_isPer = false;
        Object m_default;
        private final ParserEvent m_importedFrom;
    }

    public String avroRecordTypeName() { return getEventName(); }

    /**
     * Example: an event Click with fields eventTime, eventId and query yields {name: Click, type:
     * record, fields: [{name: eventTime, type: ...}, ...]} in field-index order.
     */
    public ObjectNode recordAvroType(ObjectMapper m, HashSet<String> definedNames) {
        List<EventField> eventFields = getFields();
        ObjectNode o = m.createObjectNode();
        o.put("name", avroRecordTypeName());
        o.put("type", "record");
        ArrayNode fields = m.createArrayNode();
        int i = 0;
        for (EventField eventField : eventFields) {
            // The assert requires the indices to run 0, 1, 2 and so on in getFields order; the i++
            // sits inside the assert, so with assertions disabled neither the check nor the
            // increment runs.
            assert(i++ == eventField.getAvroIndex());
            ObjectNode field = m.createObjectNode();
            field.put("name", eventField.getName());
            // The caller's definedNames set is passed to every field's type.
            field.set("type", eventField.getType().avroType(m, definedNames));
            fields.add(field);
        }
        o.set("fields", fields);
        return o;
    }


    public String orcTypeDefinition() {
        return warehouseTypeDefinition(ParserType.WarehouseDialect.ORC);
    }

    public String spectrumTypeDefinition() {
        return warehouseTypeDefinition(ParserType.WarehouseDialect.REDSHIFT_SPECTRUM);
    }


    /**
     * Emit a type definition for the event in the given warehouse dialect.
     * @param d
     * @return
     */
    public String warehouseTypeDefinition(ParserType.WarehouseDialect d) {
        // Redshift stores the whole event as one super value; other dialects get
        // struct<name:type,...> with snake-case names in field-index order.
        if (ParserType.WarehouseDialect.REDSHIFT == d)
            return "super";
        StringBuilder b = new StringBuilder();
        b.append("struct<");
        b.append(getFields()
                .stream()
                .map(field ->
                        Parser.toSnakeCase(field.getName())
                                + ":"
                                + field.getType().getWarehouseType(d))
                .collect(Collectors.joining(",")));
        b.append(">");
        return b.toString();
    }

    private void addImportedBy(ParserEvent event) {
        m_importedBy.add(event);
    }

    /**
     * List of all features ultimately instantiating this event, traversing the inheritance graph.
     */
    public synchronized List<ParserContext.Event> instantiatedAt() {
        // Computed once and cached; importers registered after the first call are not included.
        if (m_instantiatedAt != null) return m_instantiatedAt;
        HashSet<ParserContext.Event> result = new HashSet<>();
        traverseInheritance(result);
        // Sorting by event name and then by feature table name makes the order independent of
        // HashSet iteration.
        m_instantiatedAt = result.stream()
            .sorted((a,b) -> {
                if (a.getEventName().equals(b.getEventName()))
                    return a.getFeatureTableName().compareTo(b.getFeatureTableName());
                return a.getEventName().compareTo(b.getEventName());
            })
            .collect(Collectors.toList());
        return m_instantiatedAt;
    }

    private List<ParserContext.Event> m_instantiatedAt = null;

    protected void traverseInheritance(HashSet<ParserContext.Event> result) {
        // Only feature events of non-abstract features are collected, but the walk continues
        // through every importer either way.
        if (this instanceof ParserContext.Event) {
            ParserContext.Event fEvent = (ParserContext.Event)this;
            if (!fEvent.getFeature().isAbstract())
                result.add(fEvent);
        }
        for(ParserEvent event: m_importedBy)
            event.traverseInheritance(result);
    }

    private ArrayList<ParserEvent> m_importedBy = new ArrayList<>();
    protected final EventPlugin m_eventPlugin;

    /**
     * Create a consumer for the given path terminating in a scalar.
     * @param path only used for events
     * @param schema
     * @param acc
     * @param filter
     * @return
     * @throws ParseErrorNoContext
     */
    public PathRules.EventScopeConsumer termConsumer(String []path, Schema schema, PathRules.TermAccumulator acc, PathRules.Filter filter) throws ParseErrorNoContext {
        // The eventTime and impressionId positions come from the given schema, not from this
        // event's own field indices.
        assert(filter != null);
        int impressionIdPos = schema.getField("impressionId").pos();
        int eventTimePos = schema.getField("eventTime").pos();

        // An empty path counts events: each event that passes the filter adds 1.0, stamped with
        // its time and impression.
        if (path.length == 0) {
            return (s,f,e) -> {
                if (filter.eval(s, f, e))
                    acc.addEventValue((Long)e.get(eventTimePos), (Utf8)e.get(impressionIdPos), 1.0);
            };
        }
        // The first path element must name an input; outputs cannot be reached through a path
        // here.
        var input = getInput(path[0]);
        if (input == null)
            throw new ParseErrorNoContext("Unknown input: " + path[0]);
        var field = schema.getField(input.getName());
        int pos = field.pos();
        // There is one SubAccumulator per consumer; setContext runs just before subConsumer, so
        // every value the type emits carries the current event's time and impression.
        var subAccumulator = new SubAccumulator(acc);
        // The rest of the path, for example an empty array for the path [price], goes to the input
        // type's own Avro consumer together with the field's sub-schema.
        var subConsumer = input.m_type.avroConsumer(Arrays.copyOfRange(path, 1, path.length), subAccumulator, field.schema());
        return (s,f,e) -> {
            if (filter.eval(s,f, e)) {
                Object element = e.get(pos);
                subAccumulator.setContext((Long)e.get(eventTimePos), (Utf8)e.get(impressionIdPos));
                subConsumer.accept(element);
            }
        };
    }

    /**
     * Proxy that passes event values to the accumulator but provides the issuing timestamp and
     * impressionId.
     */
    private static class SubAccumulator implements DoubleConsumer {
        /**
         * Holds mutable context that the closure in termConsumer resets for each event before
         * values flow through.
         */
        private Utf8 currentImpression = null;
        private long eventTime = 0;
        PathRules.TermAccumulator acc;

        public SubAccumulator(PathRules.TermAccumulator acc) {
            this.acc = acc;
        }

        public void setContext(long time, Utf8 impression) {
            eventTime = time;
            currentImpression = impression;
        }

        @Override
        public void accept(double v) {
            acc.addEventValue(eventTime, currentImpression, v);
        }
    }

    /**
     * Called for each concrete event at session end with the session record, the feature record
     * and the event record.
     */
    @FunctionalInterface
    interface SessionEndCallback {
        void accept(Requested session, Requested feature, EventRecord event);
    }

    public ObjectNode getPathSpec() {
        // Example: an event with one input whose type returns a spec yields {type: event, aggType:
        // count, children: {name: spec}}; when no input has a spec, children is omitted.
        ObjectNode root = Parser.m_mapper.createObjectNode();
        root.put("type", "event");
        root.put("aggType", "count");
        ObjectNode children = Parser.m_mapper.createObjectNode();

        for (EventInput input: getInputs()) {
            ObjectNode spec = input.m_type.getPathSpec();
            if (spec != null)
                children.set(input.getName(), spec);
        }
        if (children.size() > 0)
            root.set("children", children);
        return root;
    }

    public void closePlugins() {
        // Only this event's own plugin is closed; imported plugins in m_pluginChain are not
        // touched here.
        if (m_eventPlugin != null)
            m_eventPlugin.closePlugin();
    }

    public void attachPluginImplementation(ClassLoader cl) {
        if (m_eventPlugin != null)
            m_eventPlugin.attachPluginImplementation(cl);
    }

    public void invokePlugin(Requested session, Requested impression, EventRecord event) throws PluginException {
        // Imported plugins run first in import order, then this event's plugin, following the
        // order built by importEvent and the constructor.
        for (var plugin: m_pluginChain)
            plugin.invokeOnEvent(session, impression, event);

        // Session level plugin is executed /last/
        Plugin sessionPlugin = getParser().m_sessionContext.m_plugin;
        if (sessionPlugin != null)
            sessionPlugin.invokeGenericOnEvent(session, impression, event);
    }

    /*
        Plugins of imported events followed by this event's own plugin, invoked in the order they appear.
     */
    protected ArrayList<EventPlugin> m_pluginChain = new ArrayList<>();

    public void onSessionEnd(SessionEndCallback cb) {
        // Callbacks are accepted only on feature events of non-abstract features; any other case
        // is an internal error.
        if (!(this instanceof ParserContext.Event))
            throw new RuntimeException("Internal error: attempt to register a session end callback on an abstract event");
        ParserContext.Event me = (ParserContext.Event)this;
        if (me.getFeature().isAbstract())
            throw new RuntimeException("Internal error: attempt to register a session end callback on an abstract event");
        m_sessionEndCallbacks.add(cb);
    }

    public boolean hasOnSessionEnd() {
        return !m_sessionEndCallbacks.isEmpty();
    }

    private ArrayList<SessionEndCallback> m_sessionEndCallbacks = new ArrayList<>();

    public void signalSessionEnd(Requested session, Requested feature, EventRecord event) {
        // This event's own callbacks run first, then each imported event is signalled recursively
        // with the same records.
        for (SessionEndCallback cb: m_sessionEndCallbacks) {
            cb.accept(session, feature, event);
        }
        for (ParserEvent imp: m_importedEvents)
            imp.signalSessionEnd(session, feature, event);
    }

    /**
     * Next index given to a new EventField; it starts at 0, which goes to eventTime.
     */
    private int m_nextFieldIndex = 0;
    private final ParserRuleContext m_ctx;
    private final EventOutput m_eventTime;
    private final EventOutput m_eventId;
    private ArrayList<ParserEvent> m_importedEvents = new ArrayList<>();
    private final String m_name;
    private final ArrayList<EventInput> m_eventInputs = new ArrayList<>();
    private ArrayList<EventOutput> m_outputs = new ArrayList<>();
    /**
     * Each event has its own name registry, used by every field created for it.
     */
    private ReservedNameHandler m_reservedNames = new ReservedNameHandler();
    protected final Parser m_parser;
    static final Logger logger = LoggerFactory.getLogger(ParserEvent.class);
}
