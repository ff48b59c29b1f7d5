package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;

import io.seltatro.runtime.ApiException;
import io.seltatro.runtime.Requested;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the values to use for arguments in a ParserContext, and
 * manages the environment required to run the statements on the user data.
 */
public class DieRoller implements AutoCloseable {

    /** Instantiate a context for the given feature */
    DieRoller(ParserContext parserFeature) {
        this(parserFeature, false);
    }

    private DieRoller(ParserContext parserFeature, boolean imported) {
        m_feature = parserFeature;
        m_imported = imported;
        // One roller per import, nested recursively through the imports' own imports.
        m_importedRollers = new DieRoller[m_feature.m_imports.size()];
        int index = 0;
        for (ParserContext imp : m_feature.m_imports) {
            m_importedRollers[index++] = new DieRoller(imp, true);
        }
    }

    /** Clear the die roller so it can be reused */
    public void reset() {
        m_errors.clear();
        if (m_impression != null) {
            m_impression.reset();
        } else {
            m_impression = m_feature.makeImpression();
        }
        // Imported rollers, and theirs in turn, share this roller's impression, so values they fill
        // land in the same record; reset must run before any set or makeContext.
        for (DieRoller imp : m_importedRollers) {
            imp.m_impression = m_impression;
            imp.reset();
        }
    }

    public void set(ParserContext.Argument arg, Object value) {
        assert arg.getFeature() == getFeature();
        assert arg.m_type.isAssignableFrom(value);
        m_impression.put(arg.getAvroIndex(), value);
    }

    /** Does the given output still need a value */
    public boolean needsSetting(ParserContext.Output output) {
        int index = output.getAvroIndex();
        // Not needed once a value is set, or when an external output has no external values or
        // already has an external.
        if (m_impression.isSet(index)) {
            return false;
        }
        if (output.hasExternals()) {
            if (output.getExternalValues().isEmpty()) {
                return false;
            }
            if (m_impression.getExternal(index) != null) {
                return false;
            }
        }
        return true;
    }

    /** Set the named argument from a JSON value; unknown names are logged and ignored */
    public void setArgFromJackson(String name, JsonNode value) throws ParseErrorNoContext {
        ParserContext.Argument arg = m_feature.getArgument(name);
        if (arg == null) {
            ParserContext.logger.warn("Attempt to set unknown argument:" + name);
            return;
        }
        set(arg, arg.m_type.pojoFromJackson(value));
    }

    /** Set fields from a JSON object */
    public void setArgs(JsonParser parser) throws ApiException {
        m_impression.deserializeArgs(parser);
    }

    /** Set any defaulted arguments. */
    public void setDefaultArgs() {
        for (ParserContext.Argument arg : m_feature.m_args) {
            if (!m_impression.isSet(arg.getAvroIndex()) &&
                    arg.hasDefault()) {
                m_impression.put(arg.getAvroIndex(), arg.getDefault());
            }
        }
    }

    /** Evaluate the environment
     * @param sessionImpression the session's objects, that we may use
     *                          to resolve some defaulted issues */
    public void makeContext(Requested sessionImpression) throws ApiException {
        // Order matters: features check defaults and validity before plugins run, while sessions
        // do so after plugins had a chance to fill keys.
        // An imported roller only runs its plugin: the importing feature holds copies of the
        // imported fields at its own slots, and its defaults, checks and outputs cover them.
        if (m_feature instanceof ParserFeature && !m_imported) {
            setDefaultArgs();
            m_feature.validateArgsSet(m_impression);
        }
        // Imports are filled first so this feature's plugin can see their values; their plugin
        // errors are this roller's errors.
        for (int i = 0; i < m_importedRollers.length;i++) {
            m_importedRollers[i].makeContext(sessionImpression);
            m_errors.addAll(m_importedRollers[i].m_errors);
        }
        try {
            Plugin plugin = m_feature.m_plugin;
            if (plugin != null && plugin.isLoaded()) {
                plugin.invokeFill(sessionImpression, m_impression);
            }
            if (m_imported) {
                return;
            }
            // Give the session plugin, if any, a chance to fill in generic context values.
            Plugin sessionPlugin = m_feature.getParser().m_sessionContext.m_plugin;
            if (sessionPlugin != null) {
                sessionPlugin.invokeGenericFill(sessionImpression, m_impression);
            }
            setPluginOutputs();
        } catch (PluginException e) {
            setError(e);
        }
        if (m_feature instanceof ParserSession) {
            // Keys are checked before defaults, so a key the caller did not give is not taken as
            // one given as null.
            validateSessionKeys();
            setDefaultArgs();
            m_feature.validateArgsSet(m_impression);
        }
    }

    private void validateSessionKeys() throws ApiException {
        List<ParserContext.Argument> keys = m_feature.getParser().getSessionKeys();
        // When the first session key is set the session is found by it; otherwise any other key
        // being set names a session that was never started, giving status 410.
        if (m_impression.isSet(keys.get(0).getAvroIndex())) {
            return;
        }
        for (int index = 1; index < keys.size();index++) {
            ParserContext.Argument key = keys.get(index);
            if (m_impression.isSet(key.getAvroIndex())) {
                throw new ApiException(410,"Attempt to retrieve a session by " +
                        key.getName() + " '" +
                        m_impression.get(key.getAvroIndex()) +
                        "' but no such session was started.");
            }
        }
    }

    public ParserContext getFeature() { return m_feature; }

    public Object getOutput(ParserContext.Output out) { return out.getValue(m_impression); }

    public void setOutput(ParserContext.Output out, Object value) { out.setValue(m_impression, value); }

    public void setExternal(ParserContext.Output out, String value) { m_impression.putExternal(out.getAvroIndex(), value); }

    public void setError(Exception e) {
        m_errors.add(e);
    }
    /** Return the values for the session.
     * Note that the DieRoller should not be used after the impression is taken. */
    public Requested takeImpression() {
        Requested result = m_impression;
        // Clearing the field makes later calls fail, and reset then builds a new impression.
        m_impression = null;
        return result;
    }

    /** Return the data */
    public final Requested peekImpression() { return m_impression; }

    /** Set all control values for things that are not already assigned */
    public void setControlVals() {
        for (ParserContext.Output out : m_feature.getOutputs()) {
            if (needsSetting(out)) {
                if (out.m_control != null) {
                    out.m_control.writeValue(this, out);
                } else {
                    out.setValue(m_impression, out.m_default);
                }
                out.onSet(m_impression, true, null, null);
            }
        }
    }

    /** Set all context outputs that are not already assigned */
    public void setPluginOutputs() {
        for (ParserContext.Output out : m_feature.getOutputs()) {
            // Only context outputs not already set get control or default values here.
            if (!out.isContext() || m_impression.isSet(out.getAvroIndex())) {
                continue;
            }
            if (out.m_control != null) {
                out.m_control.writeValue(this, out);
            } else {
                out.setValue(m_impression, out.m_default);
            }
        }
    }

    /** Close the die roller and let the parser feature know we're finished. */
    @Override
    public void close() {
        try {
            // Returning the roller to its feature; failures are logged so close never throws.
            m_feature.releaseRoller(this);
        } catch (Exception e) {
            logger.error("Error closing roller", e);
        }
    }

    /** Generate JSON describing all the arguments and what's set into the context. */
    public void getContext(JsonGenerator gen) throws IOException {
        for (ParserContext.Argument arg : m_feature.m_args) {
            if (arg.isSet(m_impression)) {
                Object val = arg.getValue(m_impression);
                gen.writeFieldName(arg.m_name);
                arg.m_type.writeResult(gen, val);
            }
        }
        for (ParserContext.Output out : m_feature.m_outputFields) {
            if (!out.isSet(m_impression)) {
                continue;
            }

            Object val = out.getValue(m_impression);
            // Only context outputs are written.
            if (!out.isContext()) {
                continue;
            }
            gen.writeFieldName(out.m_name);
            out.m_type.writeResult(gen, val);
        }
    }

    public boolean argsMatch(Requested impression) {
        return m_impression.argsMatch(impression);
    }

    /** Errors collected during roll or dump */
    public Collection<Exception> getErrors() {
        return m_errors;
    }

    final ArrayList<Exception> m_errors = new ArrayList<>();
    /** the feature being processed */
    private final ParserContext m_feature;
    Requested m_impression;
    /** Any imported features we may nest in */
    final DieRoller[] m_importedRollers;
    /** A roller of an imported feature, sharing the importing feature's impression */
    private final boolean m_imported;

    private static final Logger logger = LoggerFactory.getLogger(DieRoller.class);
}
