/*
 * Turns audience definitions into path-rule callbacks and applies them to the current session's
 * audience target. Each definition must have an "include" or an "exclude" clause, and each of its
 * path specs is registered with PathRules as a callback. The event hooks store the target in a
 * thread-local before forwarding to PathRules, so callbacks fired during that call change that
 * target. Exclusion audiences are added to every new session up front and removed when a path
 * matches, while include audiences are added on a match. Load failures are kept per audience id
 * for audienceError.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.seltatro.parser.http.model.Audience;
import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.Requested;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class AudienceCalculator {
    private ArrayList<UUID> m_exclusionAudiences = new ArrayList<UUID>();
    private HashMap<UUID, String> m_invalidAudiences = new HashMap<UUID, String>();

    private PathRules m_rules;

    public AudienceCalculator(Parser parser) {
        m_rules = new PathRules(parser, null);
    }

    public void addAudience(Audience audience) throws ParseError {
        UUID audienceId = UUID.fromString(audience.getId());
        String audienceName = audience.getName();
        try {
            String rawDef = audience.getDefinition();
            if (rawDef == null) throw new ParseErrorNoContext("no definition for audience");
            JsonNode def;
            try {
                // Parsing failures become a ParseErrorNoContext, so they are registered under the
                // audience like any other definition error.
                def = Parser.m_mapper.readTree(rawDef);
                if (def == null) throw new ParseErrorNoContext("no definition for audience");
            } catch (JsonProcessingException ex) {
                throw new ParseErrorNoContext("bad json for audience");
            }
            addAudience(audienceId, audienceName, def);
        } catch (ParseErrorNoContext ex) {
            // Records the error for this audience, then rethrows it with the "Couldn't load
            // audience ..." scope as context.
            throw ex.addContext(registerError(audienceId, audienceName, ex));
        }
    }

    public void addAudience(UUID audienceId, String audienceName, JsonNode definition) throws ParseError {
        try {
            if (definition == null) throw new ParseErrorNoContext("no definition for audience");
            // When both clauses are present, only "include" is used.
            if (definition.get("include") != null) addIncludeAudience(audienceId, definition);
            else if (definition.get("exclude") != null) addExclusionAudience(audienceId, definition);
            else throw new ParseErrorNoContext("Audience definitions requrire and 'include' or 'exclude' clause");
        } catch (ParseErrorNoContext ex) {
            throw ex.addContext(registerError(audienceId, audienceName, ex));
        }
    }

    private String registerError(UUID audienceId, String audienceName, Exception error) {
        String scope = "Couldn't load audience";
        if (audienceName != null) scope += " '" + audienceName + "'";
        if (audienceId != null) scope += " (https://tools.example/audiences/" + audienceId + ")"; 
        // Stored message is the scope plus the cause, later returned by audienceError; a later
        // failure for the same id replaces it.
        m_invalidAudiences.put(audienceId, scope + ": " + error.getMessage());
        return scope;
    }

    public String audienceError(UUID audienceId) { return m_invalidAudiences.get(audienceId); }

    private void addExclusionAudience(UUID audienceId, JsonNode sourceDefinition) throws ParseErrorNoContext {
        m_exclusionAudiences.add(audienceId);
        // A missing "exclude" or "paths" node iterates as empty, so such an audience is still
        // added to new sessions but never removed.
        for (JsonNode sourcePathSpec: sourceDefinition.path("exclude").path("paths")) {
            m_rules.registerCallback(sourcePathSpec, audienceId, () -> {
                // Runs inside a PathRules call, so it acts on whichever target the current thread
                // set just before that call.
                AudienceTarget target = m_currentTarget.get();
                if (target.containsAudience(audienceId)) target.removeAudience(audienceId);
            });
        }
    }

    private void addIncludeAudience(UUID audienceId, JsonNode sourceDefinition) throws ParseErrorNoContext {
        for (JsonNode sourcePathSpec: sourceDefinition.path("include").path("paths")) {
            m_rules.registerCallback(sourcePathSpec, audienceId, () -> {
                AudienceTarget target = m_currentTarget.get();
                if (!target.containsAudience(audienceId)) target.addAudience(audienceId);
            });
        }
    }

    public void onNewSession(AudienceTarget target) {
        // Every session starts inside each exclusion audience and leaves it only when an exclude
        // path matches.
        for (UUID ea: m_exclusionAudiences) {
            target.addAudience(ea);
        }
    }

    public void onChangedSession(AudienceTarget target, Requested session) {
        // The target must be set before forwarding, because the callbacks read it from the
        // thread-local rather than taking it as an argument.
        m_currentTarget.set(target);
        m_rules.onChangedSession(session);
    }

    public void onFeatureArgs(ParserFeature feature, AudienceTarget target, Requested session, Requested impression) {
        m_currentTarget.set(target);
        m_rules.onFeatureArgs(feature, session, impression);
    }

    public void onFeatureOutputs(ParserFeature feature, AudienceTarget target, Requested session, Requested impression) {
        m_currentTarget.set(target);
        m_rules.onFeatureOutputs(feature, session, impression);
    }

    public void onNewEvent(AudienceTarget target, Requested session, Requested impression, EventRecord r) {
        m_currentTarget.set(target);
        m_rules.onNewEvent(session, impression, r);
    }

    /**
     * Per-thread, so sessions processed on different threads each act on their own target; it
     * keeps the last target set until the next hook on that thread.
     */
    ThreadLocal<AudienceTarget> m_currentTarget = new ThreadLocal<AudienceTarget>();
}
