/*
 * Binds one plugin declaration from a FeatureDL plugin definition to a user-supplied Java
 * implementation and calls its hooks at run time. During parsing, the constructor validates the
 * declared class name, reserves the names it will use and builds one output per declared out
 * field. emitPluginClass writes a generated base class from a Mustache template. Later,
 * attachPluginImplementation loads the implementation, creates an instance and caches reflective
 * handles to its hooks. The invoke methods call those handles, timing successful calls and
 * counting failures in OpenTelemetry instruments.
 */
package io.seltatro.parser;

import com.google.re2j.Pattern;
import com.samskivert.mustache.Template;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.Impression;
import io.seltatro.runtime.ImpressionEvent;
import io.seltatro.runtime.Requested;
import io.seltatro.runtime.VariantValue;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.instrumentation.annotations.WithSpan;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Plugin class represents the Parser's idea of what a plugin class is.
 */
public class Plugin {
    /**
     * Each hook has a histogram of call durations in milliseconds and an error counter. The
     * duration is recorded only when the call returns normally, and the counter rises by one for
     * each call that ends in a reflective exception.
     */
    private static final LongHistogram invokeFillTime = CausalMetrics
            .longHistogram("causal.plugin.invokeFill.time", "How long does the plugin's invokeFill take");
    private static final LongCounter invokeFillErrorCount = CausalMetrics
            .longCounter("causal.plugin.invokeFill.errors", "How many times did the invokeFill function error.");
    private static final LongHistogram invokeGenericFillTime = CausalMetrics
            .longHistogram("causal.plugin.invokeGenericFill.time", "How long does the plugin's invokeGenericFill take");
    private static final LongCounter invokeGenericFillErrorCount = CausalMetrics
            .longCounter("causal.plugin.invokeGenericFill.errors", "How many times did the invokeGenericFill function error.");
    private static final LongHistogram invokeGenericOnEventTime = CausalMetrics
            .longHistogram("causal.plugin.invokeGenericOnEvent.time", "How long does the plugin's invokeGenericOnEvent take");
    private static final LongCounter invokeGenericOnEventErrorCount = CausalMetrics
            .longCounter("causal.plugin.invokeGenericOnEvent.errors", "How many times did the invokeGenericOnEvent function error.");
    private static final LongHistogram invokeGenericOnImpressionTime = CausalMetrics
            .longHistogram("causal.plugin.invokeGenericOnImpression.time", "How long does the plugin's invokeGenericOnImpression take");
    private static final LongCounter invokeGenericOnImpressionErrorCount = CausalMetrics
            .longCounter("causal.plugin.invokeGenericOnImpression.errors", "How many times did the invokeGenericOnImpression function error.");
    private static final LongHistogram invokeNewVariantTime = CausalMetrics
            .longHistogram("causal.plugin.invokeNewVariant.time", "How long does the plugin's invokeNewVariant take");
    private static final LongCounter invokeNewVariantErrorCount = CausalMetrics
            .longCounter("causal.plugin.invokeNewVariant.errors", "How many times did the invokeNewVariant function error.");
    private static final LongHistogram invokeOnImpressionTime = CausalMetrics
            .longHistogram("causal.plugin.invokeOnImpression", "How long does the plugin's invokeOnImpression take");
    private static final LongCounter invokeOnImpressionErrorCount = CausalMetrics
            .longCounter("causal.plugin.invokeOnImpression.errors", "How many times did the invokeOnImpression function error.");

    /**
     * Throws ParseError when the declared type is not a valid class name. With no plugin type
     * declared, m_className stays null, and emitting, attaching and closing then do nothing.
     */
    Plugin(ParserContext parserFeature, FeatureDLParser.PluginDefinitionContext context) throws ParseError {
        m_feature = parserFeature;
        m_pluginContext = context;
        if (context.pluginType() == null) {
            m_className = null;
        } else {
            m_className = Parser.stringLiteral(m_pluginContext.pluginType().stringValue());
            // The whole name must match: first a letter or underscore, then letters, digits,
            // underscores or dots. For example, "pkg.Scorer" passes and "9Scorer" fails.
            if (! (javaClassName.matcher(m_className).matches())) {
                throw new ParseError("Plugin name must be a valid java class name.", context);
            }
            // A qualified name is reserved whole, and the base-class name is reserved in every
            // case. "pkg.Scorer" reserves "pkg.Scorer" and "ScorerBase", while "Scorer" reserves
            // only "ScorerBase".
            if (m_className.indexOf(".") >= 0) {
                parserFeature.getParser().m_reservedNames.reserveName(m_className, context);
            }
            parserFeature.getParser().m_reservedNames.reserveName(getBaseClassName(), context);
        }
        m_pluginOutputs = new ArrayList<ParserContext.Output>(context.outFieldsDefinition().fdlFieldDefinition().size());
        for (FeatureDLParser.FdlFieldDefinitionContext field: context.outFieldsDefinition().fdlFieldDefinition()) {
            m_pluginOutputs.add(m_feature.newPluginOutput(field, this));
        }
    }

    private static final Pattern javaClassName = Pattern.compile("[a-zA-Z_][\\.a-zA-Z0-9_]*");

    /**
     * getImplementationClassName returns the user implementation class name for a plugin that must be present
     * on the classpath when the plugin is loaded.
     *
     * @return String class name (with package if specified in the FeatureDL.
     */
    private String getImplementationClassName() {
        // A dotted name counts as already qualified; otherwise the parser namespace is prefixed,
        // so "Scorer" under namespace "gen" becomes "gen.Scorer". m_className must be non-null
        // here.
        if (m_className.indexOf(".") >= 0) {
            return m_className;
        }
        return m_feature.m_parser.m_namespace + "." + m_className;
    }

    /**
     * getBaseClassName returns the user base class name for a plugin.
     * The base class is written to the output directory by
     * {@link #emitPluginClass(java.nio.file.Path)}
     *
     * @return String class name minus package if specified in the FeatureDL.
     */
    private String getBaseClassName() {
        if (m_className.indexOf(".") >= 0) {
            // Keeps only the last dotted segment, so "pkg.Scorer" gives "ScorerBase", and that
            // file is written directly in the output directory, not in package folders.
            String path[] = m_className.split("\\.");
            return path[path.length -1] + "Base";
        }
        return m_className + "Base";
    }

    public ClassLoader getLoader() {
        return m_loader;
    }

    public List<ParserContext.Output> getOutputs() {
        return m_pluginOutputs;
    }

    public List<ParserContext.Field> getNonOutputData() {
        // Builds a new list from the feature's m_args, but the Field elements themselves are
        // shared with the feature.
        return m_feature.m_args.stream().collect(Collectors.toList());
    }

    public ParserContext getFeature() {
        return m_feature;
    }

    /**
     * Write the base class for this feature's plugin into the given output directory.
     *
     * @return the path of the written file, or null if the feature has no plugin class.
     */
    public Path emitPluginClass(final Path outputDirectory) throws IOException {
        if (m_className == null) {
            return null;
        }
        Map<String,Object> data = new HashMap<>();
        data.put("plugin", this);
        data.put("feature", m_feature);
        data.put("classname", getBaseClassName());
        // FileWriter replaces any existing file of that name.
        Path path = outputDirectory.resolve(getBaseClassName()+".java");
        try (FileWriter classFile = new FileWriter(path.toFile())) {
            javaPluginTemplate.execute(data, classFile);
        }
        return path;
    }

    /**
     * Compiled once, when the class is initialised, from a classpath resource, and shared by every
     * plugin.
     */
    static final Template javaPluginTemplate
        = Parser.m_mustacheCompiler.compile(new InputStreamReader(ObjectType.class.getResourceAsStream("/FeaturePlugin.mustache")));

    private final ParserContext m_feature;
    private final FeatureDLParser.PluginDefinitionContext m_pluginContext;
    private final List<ParserContext.Output> m_pluginOutputs;
    // Name of the plugin implementation class; null when the FeatureDL declares no plugin type.
    private final String m_className;


    /**
     * Loads the plugin implementation class through the given loader and looks up its hook methods.
     */
    void attachPluginImplementation(ClassLoader loader) {
        // The loader is stored before the null check, so isLoaded turns true even when no plugin
        // type is declared.
        m_loader = loader;
        if (m_className == null) {
            return;
        }
        try {
            // The implementation needs a public no-argument constructor. A missing one is
            // rewrapped with the class name and, like every reflective failure here, only logged.
            // Hook handles found before a failure stay set.
            Class<?> pluginClass = loader.loadClass(getImplementationClassName());
            try {
                m_instance = pluginClass.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                throw new ReflectiveOperationException("Could not find public constructor for "+pluginClass.getName(),e);
            }
            // For a ParserFeature, the hooks take the Session class plus the generated class named
            // after the feature. Other features get fill(Session), newVariant, and fill,
            // onImpression and onEvent taking Impression. Each parameter list must match exactly,
            // or NoSuchMethodException ends the attach.
            if (m_feature instanceof ParserFeature) {
                m_fillFn = pluginClass.getMethod("fill", loader.loadClass(m_feature.m_parser.m_namespace + ".Session"),
                        loader.loadClass(m_feature.m_parser.m_namespace + "." + m_feature.getName()));
                m_onImpressionFn = pluginClass.getMethod("onImpression", loader.loadClass(m_feature.m_parser.m_namespace + ".Session"),
                        loader.loadClass(m_feature.m_parser.m_namespace + "." + m_feature.getName()));
            } else {
                m_fillFn = pluginClass.getMethod("fill", loader.loadClass(m_feature.m_parser.m_namespace + ".Session"));
                m_newVariantFn = pluginClass.getMethod("newVariant", loader.loadClass(m_feature.m_parser.m_namespace + ".Session"), String.class,
                        UUID.class, String.class, UUID.class, List.class);
                m_genericFillFn = pluginClass.getMethod("fill", loader.loadClass(m_feature.m_parser.m_namespace + ".Session"), Impression.class);
                m_genericOnImpressionFn = pluginClass.getMethod("onImpression", loader.loadClass(m_feature.m_parser.m_namespace + ".Session"),
                        Impression.class);
                m_genericOnEventFn = pluginClass.getMethod("onEvent", loader.loadClass(m_feature.m_parser.m_namespace + ".Session"), Impression.class,
                        ImpressionEvent.class);
            }
            // Looked up last, so it stays null when any earlier hook is missing, and close() then
            // does nothing.
            m_closeFn = pluginClass.getMethod("close");
            m_fillFn.setAccessible(true);
            // Reached only after every lookup succeeded, so a failed attach leaves the roller
            // open.
            if (! m_feature.isAbstract()) {
                DieRoller r = m_feature.getRoller();
                if (r != null) {
                    r.close();
                }
            }
        } catch (ReflectiveOperationException e) {
            logger.error("Couldn't load plugin: " + m_className, e);
        }
    }

    /**
     * True once a loader has been stored, even if no class was declared or loading failed. It does
     * not show that any hook handle was found.
     */
    public boolean isLoaded() {
        return m_loader != null;
    }

    public void close() {
        // Method.invoke wraps an exception thrown by the plugin's close in
        // InvocationTargetException. Here it is logged through a PluginException and not rethrown.
        if (isLoaded()) {
            try {
                if (m_closeFn != null) {
                    m_closeFn.invoke(m_instance);
                }
            } catch (ReflectiveOperationException e) {
                PluginException pe = new PluginException(getImplementationClassName(), "close", e);
                logger.error(pe.getMessage(), pe.getCause());
            }
        }
    }

    /**
     * Uses the same ParserFeature test as attachPluginImplementation, so the argument count
     * matches the handle looked up. A plugin-thrown exception becomes a PluginException whose
     * cause is the plugin's own exception. An argument of the wrong runtime type raises
     * IllegalArgumentException, which is not caught here.
     */
    @WithSpan("invokeFill")
    public void invokeFill(final Requested session, final Requested impression) throws PluginException {
        try {
            long startTime = System.currentTimeMillis();
            if (m_feature instanceof ParserFeature) {
                // A null handle makes the call a no-op whose duration is still recorded.
                if (m_fillFn != null) {
                    m_fillFn.invoke(m_instance, session, impression);
                }
            } else {
                if (m_fillFn != null) {
                    m_fillFn.invoke(m_instance, session);
                }
            }
            invokeFillTime.record(System.currentTimeMillis() - startTime);
        } catch (ReflectiveOperationException e) {
            invokeFillErrorCount.add(1);
            throw new PluginException(getImplementationClassName(), "fill", e);
        }
    }

    /**
     * Only non-ParserFeature plugins have this handle, so for a ParserFeature the call does
     * nothing.
     */
    @WithSpan("invokeNewVariant")
    public void invokeNewVariant(final Object session, final String experimentName, final UUID experimentId, final String variantName,
            final UUID variantId, List<VariantValue> values) throws PluginException {
        try {
            long startTime = System.currentTimeMillis();
            if (m_newVariantFn != null) {
                m_newVariantFn.invoke(m_instance, session, experimentName, experimentId, variantName, variantId, values);
            }
            invokeNewVariantTime.record(System.currentTimeMillis() - startTime);
        } catch (ReflectiveOperationException e) {
            invokeNewVariantErrorCount.add(1);
            throw new PluginException(getImplementationClassName(), "newVariant", e);
        }
    }

    /**
     * The handle expects an Impression, so the impression argument must be one at run time.
     */
    @WithSpan("invokeGenericFill")
    public void invokeGenericFill(final Requested session, final Requested impression) throws PluginException {
        try {
            long startTime = System.currentTimeMillis();
            if (m_genericFillFn != null) {
                m_genericFillFn.invoke(m_instance, session, impression);
            }
            invokeGenericFillTime.record(System.currentTimeMillis() - startTime);
        } catch (ReflectiveOperationException e) {
            invokeGenericFillErrorCount.add(1);
            throw new PluginException(getImplementationClassName(), "fill", e);
        }
    }

    /**
     * Set only for ParserFeature plugins; other features use invokeGenericOnImpression.
     */
    @WithSpan("invokeOnImpression")
    public void invokeOnImpression(final Requested session, final Requested impression) throws PluginException {
        try {
            long startTime = System.currentTimeMillis();
            if (m_onImpressionFn != null) {
                m_onImpressionFn.invoke(m_instance, session, impression);
            }
            invokeOnImpressionTime.record(System.currentTimeMillis() - startTime);
        } catch (ReflectiveOperationException e) {
            invokeOnImpressionErrorCount.add(1);
            throw new PluginException(getImplementationClassName(), "onImpression", e);
        }
    }

    @WithSpan("invokeGenericOnImpression")
    public void invokeGenericOnImpression(final Requested session, final Requested impression) throws PluginException {
        try {
            long startTime = System.currentTimeMillis();
            if (m_genericOnImpressionFn != null) {
                m_genericOnImpressionFn.invoke(m_instance, session, impression);
            }
            invokeGenericOnImpressionTime.record(System.currentTimeMillis() - startTime);
        } catch (ReflectiveOperationException e) {
            invokeGenericOnImpressionErrorCount.add(1);
            throw new PluginException(getImplementationClassName(), "onImpression", e);
        }
    }

    @WithSpan("invokeGenericOnEvent")
    public void invokeGenericOnEvent(final Requested session, final Requested impression, final EventRecord event) throws PluginException {
        try {
            long startTime = System.currentTimeMillis();
            // The handle was looked up with ImpressionEvent, so the event must be one at run time.
            if (m_genericOnEventFn != null) {
                m_genericOnEventFn.invoke(m_instance, session, impression, event);
            }
            invokeGenericOnEventTime.record(System.currentTimeMillis() - startTime);
        } catch (ReflectiveOperationException e) {
            invokeGenericOnEventErrorCount.add(1);
            throw new PluginException(m_className, "onEvent", e);
        }
    }

    /**
     * Set by attachPluginImplementation. Every field is null until then, and each hook handle
     * stays null when not looked up for this kind of feature.
     */
    private ClassLoader m_loader = null;
    private Object m_instance = null;
    private Method m_fillFn = null;
    private Method m_onImpressionFn = null;
    private Method m_newVariantFn = null;
    private Method m_genericFillFn = null;
    private Method m_genericOnImpressionFn = null;
    private Method m_genericOnEventFn = null;
    private Method m_closeFn = null;

    static final Logger logger = LoggerFactory.getLogger(Plugin.class);
}
