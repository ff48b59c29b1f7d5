/*
 * Holds an event's plugin declaration: an optional Java class name plus typed output fields with
 * defaults and directives. When a class name is given, generation writes a <Name>Base.java from a
 * Mustache template. After compilation, attachPluginImplementation loads the user class, builds it
 * through its no-argument constructor and looks up close and an onEvent method whose parameters
 * depend on the kind of event. invokeOnEvent and closePlugin then call those methods reflectively,
 * and both do nothing until that lookup has succeeded.
 */
package io.seltatro.parser;

import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.Requested;

import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPlugin {

    /**
     * Without a plugin type m_className stays null, so no Base file is generated and nothing is
     * loaded later; the output fields are still parsed and typed either way.
     */
    EventPlugin(ParserEvent context, FeatureDLParser.PluginDefinitionContext def) throws ParseError {
        m_context = context;
        if ( def.pluginType() != null) {
            m_className = Parser.stringLiteral(def.pluginType().stringValue());
            // The pattern accepts dotted names such as com.acme.MyPlugin but rejects names such as
            // 9Plugin or my-plugin.
            if ( !javaClassName.matcher(m_className).matches() ) {
                throw new ParseError("Plugin name must be a valid java class name.", def);
            }
        } else {
            m_className = null;
        }

        for (FeatureDLParser.FdlFieldDefinitionContext field : def.outFieldsDefinition().fdlFieldDefinition()) {
            String description = field.description() == null ? "" : field.description().getText();
            m_outputs.add(new Output(field, context.getParser().getType(field.type_()), description));
        }
    }

    public class Output implements  DirectiveTarget {
        public final FeatureDLParser.FdlFieldDefinitionContext m_ast;
        public final String m_name;
        public final ParserType m_type;
        public DescriptionBlock m_description = DescriptionBlock.nullBlock();
        /**
         * Keeps "no default written" apart from a default whose value is null, since m_defaultPojo
         * is null in both cases.
         */
        public final boolean m_hasDefault;
        public final Object m_defaultPojo;

        boolean m_isSplitKey = false;

        public Output(FeatureDLParser.FdlFieldDefinitionContext context, ParserType type, String description)  throws ParseError {
            m_ast = context;
            m_name = context.name().getText();
            m_type = type;
            m_description = DescriptionBlock.of(context.description());

            if (context.defaultValue() == null) {
                m_defaultPojo = null;
                m_hasDefault = false;
            } else {
                // A default literal that does not fit the field's type raises the ParseError from
                // pojoFromLiteral and aborts the whole plugin definition.
                m_defaultPojo = m_type.pojoFromLiteral(context.defaultValue().value());
                m_hasDefault = true;
            }
            // Directives are applied last, so handlers see a fully built output; splitKey is the
            // only directive this class overrides, and any other directive throws.
            Parser.applyDirectives(context.directives(), this);

        }

        @Override
        public void splitKey(FeatureDLParser.DirectiveContext directive) throws ParseErrorNoContext {
            m_isSplitKey = true;
        }

        public String getCapitalName() {
            return Parser.capitalize(m_name);
        }
        public EventPlugin getPlugin() {
            return EventPlugin.this;
        }
        public DescriptionBlock getDescription() { return m_description; }
        public void deprecate(String reason, String deprecatedBy) {
            m_description.deprecate(reason, deprecatedBy);
        }
    }

    public List<Output> getOutputs() {
        return m_outputs;
    }

    public void generateDataAccessObjects(CodeGenerator cg) {
        if (m_className != null) {
            cg.onGenerate ( dir -> {

                Path path = dir.resolve(getClassnameNoPackage() + "Base.java");
                try (FileWriter classFile = new FileWriter(path.toFile())) {
                    interfaceTemplate.execute(this, classFile);
                }
                return path;
            });
        }
    }

    public void attachPluginImplementation(ClassLoader loader) {
        if ( m_className == null) return;
        String className;

        // A name containing a dot is taken as fully qualified; a bare name is placed in the
        // parser's namespace.
        if ( m_className.indexOf('.') >= 0 ) {
            className = m_className;
        } else {
            className = m_context.getParser().getNamespace() + "." + m_className;
        }

        Class<?> pluginClass = null;
        try {
            pluginClass = loader.loadClass(className);
            m_instance = pluginClass.getConstructor().newInstance();
            m_closeFn = pluginClass.getMethod("close");
            // onEvent is looked up per kind: global and session events take (Session, event
            // interface), offline events take only the event interface, and feature events take
            // (Session, feature class, event interface). invokeOnEvent must pass arguments in the
            // same shapes.
            if ( isAbstractEvent() || isSessionEvent()) {
                m_onEventFn = pluginClass.getMethod("onEvent",
                        loader.loadClass(m_context.getParser().getNamespace() + ".Session"),
                        loader.loadClass(m_context.getInterfaceName(false)));
            } else if ( isOfflineEvent() ) {
                m_onEventFn = pluginClass.getMethod("onEvent",
                        loader.loadClass(m_context.getInterfaceName()));
            } else {
                ParserContext.Event event = (ParserContext.Event)m_context;
                m_onEventFn = pluginClass.getMethod("onEvent",
                        loader.loadClass(m_context.getParser().m_namespace + ".Session"),
                        loader.loadClass(m_context.getParser().getNamespace() + "." + event.getFeature().getName()),
                        loader.loadClass(m_context.getInterfaceName(false)));
            }

        }catch (NoSuchMethodException e) {
            // The specific catches must precede ReflectiveOperationException, their superclass.
            // Failures are logged and not thrown, so a partly attached plugin leaves m_onEventFn
            // null and invokeOnEvent does nothing.
            logger.error( "Could not find public constructor for " + pluginClass.getName() , e);
        } catch (ClassNotFoundException e) {
            logger.error( "Could not find class  " + className , e);
        } catch (ReflectiveOperationException e) {
            logger.error( "Could not load plugin: " + className, e );
        }
    }

    public ParserContext getFeature() {
        // Non-event contexts have no owning feature, so null is returned.
        if ( m_context instanceof ParserContext.Event ) {
            return ((ParserContext.Event)m_context).getFeature();
        }
        return null;
    }

    public boolean isSessionEvent() {
        if ( !(m_context instanceof ParserContext.Event ) ) return false;

        ParserContext.Event event = (ParserContext.Event)m_context;

        return event.getFeature() instanceof ParserSession;
    }
    public boolean isFeatureEvent() {
        if ( !(m_context instanceof ParserContext.Event ) ) return false;

        ParserContext.Event event = (ParserContext.Event)m_context;

        return event.getFeature() instanceof ParserFeature;
    }
    public boolean isAbstractEvent() {
        return m_context instanceof GlobalEvent;
    }
    public boolean isOfflineEvent() {
        return m_context instanceof OfflineEvent;
    }

    public ParserEvent getEvent() {
        return m_context;
    }

    public String getPackage() {
        return m_context.getParser().getNamespace();
    }

    public String getClassname() {
        return m_className;
    }

    public String getClassnameNoPackage() {
        // indexOf takes a literal, so the first test looks for a backslash followed by a dot;
        // split takes a regex and cuts at each dot, so com.acme.MyPlugin yields MyPlugin.
        if (m_className.indexOf("\\.") >= 0) {
            return m_className;
        }
        String[] split = m_className.split("\\.");
        return split[split.length - 1];
    }

    /**
     * Argument shapes mirror the lookup in attachPluginImplementation. Any reflective failure,
     * including an exception thrown inside the plugin, is wrapped in a PluginException naming the
     * class and onEvent.
     */
    public void invokeOnEvent(Requested session, Requested impression, EventRecord event) throws PluginException {
        if (m_onEventFn == null) return;
        try {
            if ( isFeatureEvent() ) {
                m_onEventFn.invoke(m_instance, session, impression, event);
            } else {
                if ( isOfflineEvent() ) {
                    m_onEventFn.invoke(m_instance, event);
                } else {
                    m_onEventFn.invoke(m_instance, session, event);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new PluginException(getClassname(), "onEvent", e);
        }
    }

    /**
     * A failing close is logged and not rethrown, so shutdown continues.
     */
    public void closePlugin() {
        if (m_closeFn != null) {
            try {
                m_closeFn.invoke(m_instance);
            } catch (ReflectiveOperationException e) {
                PluginException pe = new PluginException(getClassname(), "close", e);
                logger.error(pe.getMessage(), pe.getCause());
            }
        }
    }

    private static final Template interfaceTemplate = Parser.m_mustacheCompiler.compile(
            new InputStreamReader(ObjectType.class.getResourceAsStream("/EventPlugin.mustache"))
    );

    private static final Pattern javaClassName = Pattern.compile("[a-zA-Z_][\\.a-zA-Z0-9_]*");

    private final ParserEvent m_context;
    private final String m_className;
    private ArrayList<Output> m_outputs = new ArrayList<>();

    /**
     * These three are set by attachPluginImplementation and stay null until it succeeds.
     */
    private Object m_instance;
    private Method m_closeFn;
    private Method m_onEventFn;

    private static final Logger logger = LoggerFactory.getLogger(EventPlugin.class);
}
