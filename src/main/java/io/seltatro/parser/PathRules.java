/*
 * Collects filter-guarded callbacks and metric accumulators on paths into features, events and
 * session data, and dispatches records to them. Registration resolves a dotted path through the
 * Parser and expands it into every concrete feature or event instance it can stand for. For each
 * instance it rewrites the JSON spec's paths and parses its OR-of-AND filter into a Filter tree.
 * Live Requested data is pushed through onChangedSession, onFeatureArgs, onFeatureOutputs and
 * onNewEvent, which look consumers up by feature index or event global index. Avro session records
 * go through newSession, which needs a Schema given at construction and consumers registered
 * beforehand, and which reuses one ImpressionTime buffer across all impressions.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.runtime.EventRecord;
import io.seltatro.runtime.Requested;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Data;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.util.Utf8;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

/**
 * Represents a collection of paths to features, events or session data, with callbacks
 * delivered based on whether a filter evaluates to true.
 * <p>
 * This is used for various tasks (e.g. audiences, metric terms, ...)
 */
public class PathRules
{
    /**
     * The schema may be null; then only the Requested-based callbacks work, because both Avro
     * registration methods throw when no schema is set. A given schema must contain a "sessionId"
     * field, whose position newSession reads the session id from.
     */
    public PathRules(Parser parser, Schema schema)
    {
        m_parser = parser;
        m_featureConsumers = new ArrayListValuedHashMap<>();
        m_eventConsumers = new ArrayListValuedHashMap<>();
        m_schema = schema;
        if (m_schema != null)
        {
            m_sessionIdPos = m_schema.getField("sessionId").pos();
        }
    }

    /**
     * Registers cb to run whenever the filter in pathAndFilter holds for data reached by its
     * "path". The path is expanded first, so one call can install several consumers, e.g. one per
     * non-abstract feature importing an abstract one, each with its filter paths rewritten to that
     * feature. The scope of each concrete path decides the target map: feature, event instance, or
     * session.
     */
    public void registerCallback(JsonNode pathAndFilter, UUID id, PathCallback cb)
            throws ParseErrorNoContext
    {
        String sourcePath = pathAndFilter.get("path").asText();
        Set<String> targetPaths = expandPath(sourcePath);

        for (String targetPath : targetPaths)
        {
            // Copy of the spec in which every "path" value has sourcePath replaced by this
            // concrete path, so the filter resolves against the instance rather than the generic
            // definition.
            JsonNode pathSpec = updatePath(pathAndFilter, sourcePath, targetPath);
            Filter filter;
            if (pathSpec.has("filter"))
            {
                filter = parseOrFilter(id, pathSpec);
            }
            else
            {
                // A spec without a "filter" key matches every record, so cb fires on each dispatch
                // for that scope.
                filter = TrueFilter.getInstance();
            }
            Object scope = getPathScope(targetPath);
            if (scope instanceof ParserFeature)
            {
                ParserFeature feature = (ParserFeature) scope;
                if (feature.isAbstract())
                {
                    throw new ParseErrorNoContext("Attempt to define an audience on an abstract feature");
                }
                // Computed once and captured, so dispatch does not walk the filter tree each time
                // to choose between the args and outputs phase.
                boolean containsOutputs = filter.containsOutputs();

                // Keyed by the feature's m_index, the same key onFeatureArgs and onFeatureOutputs
                // look up.
                m_featureConsumers.put(
                        feature.m_index,
                        new FeatureConsumer()
                        {
                            @Override
                            public boolean containsOutputs()
                            {
                                return containsOutputs;
                            }

                            @Override
                            public void eval(Requested session, Requested feature)
                            {
                                if (filter.eval(session, feature, null))
                                {
                                    cb.onMatch();
                                }
                            }
                        }
                );
            }
            else if (scope instanceof ParserContext.Event)
            {
                ParserContext.Event event = (ParserContext.Event) scope;
                // An event instance with a negative global index gets no consumer and is skipped
                // without error.
                if (event.getGlobalIndex() >= 0)
                {
                    // Keyed by the global index that onNewEvent reads from each EventRecord.
                    m_eventConsumers.put(event.getGlobalIndex(), (s, f, e) ->
                    {
                        if (filter.eval(s, f, e))
                        {
                            cb.onMatch();
                        }
                    });
                }
            }
            else
            {
                // This is a session context query
                m_sessionConsumers.add(s ->
                {
                    // A session filter receives the session as both the session and the feature
                    // record, and null as the event, since no feature instance is in scope.
                    if (filter.eval(s, s, null))
                    {
                        cb.onMatch();
                    }
                });
            }
        }
    }

    /**
     * Runs every session-scope callback against the current session, in registration order.
     */
    public void onChangedSession(Requested session)
    {
        for (SessionConsumer c : m_sessionConsumers)
        {
            c.eval(session);
        }
    }

    /**
     * Args phase: runs only consumers whose filter reads no outputs, so they can fire before an
     * impression response exists. A feature with no consumers yields an empty list from the
     * multimap and nothing runs.
     */
    public void onFeatureArgs(ParserFeature feature, Requested session, Requested impression)
    {
        List<FeatureConsumer> consumers = m_featureConsumers.get(feature.m_index);
        if (consumers != null)
        {
            for (FeatureConsumer consumer : consumers)
            {
                if (!consumer.containsOutputs())
                {
                    consumer.eval(session, impression);
                }
            }
        }
    }

    /**
     * Outputs phase, the complement of onFeatureArgs: each feature consumer runs in exactly one of
     * the two phases, chosen by its captured containsOutputs flag.
     */
    public void onFeatureOutputs(ParserFeature feature, Requested session, Requested impression)
    {
        List<FeatureConsumer> consumers = m_featureConsumers.get(feature.m_index);
        if (consumers != null)
        {
            for (FeatureConsumer consumer : consumers)
            {
                if (consumer.containsOutputs())
                {
                    consumer.eval(session, impression);
                }
            }
        }
    }

    /**
     * Only consumers registered for the record's exact global index see it.
     */
    public void onNewEvent(Requested session, Requested impression, EventRecord r)
    {
        List<EventConsumer> consumers = m_eventConsumers.get(r.getGlobalIndex());
        if (consumers != null)
        {
            for (EventConsumer consumer : consumers)
            {
                consumer.eval(session, impression, r);
            }
        }
    }

    /**
     * An event scope becomes the paths of every place it is instantiated; a feature scope becomes
     * its own path when not abstract plus the paths of every feature importing it, recursively;
     * anything else stays as given. The set drops duplicates, e.g. a feature reached through two
     * importers.
     */
    private HashSet<String> expandPath(String path) throws ParseErrorNoContext
    {
        HashSet<String> result = new HashSet<>();
        Object scope = getPathScope(path);
        if (scope instanceof ParserEvent)
        {
            ParserEvent event = (ParserEvent) scope;
            List<ParserContext.Event> events = event.instantiatedAt();
            for (ParserContext.Event e : events)
            {
                result.add(e.getMyPath());
            }
        }
        else if (scope instanceof ParserFeature)
        {
            ParserFeature feature = (ParserFeature) scope;
            addFeaturePaths(feature, result);
        }
        else
        {
            result.add(path);
        }
        return result;
    }

    /**
     * Returns a deep copy of arrays and objects in which each "path" field has every literal
     * occurrence of prefix replaced with concretePrefix, at any nesting depth. For example, prefix
     * "Base" and concretePrefix "Child" turn "Base.amount" into "Child.amount". Scalar nodes other
     * than "path" values are returned as the same instance, not copied.
     */
    private JsonNode updatePath(JsonNode source, String prefix, String concretePrefix)
    {
        if (source.isArray())
        {
            ArrayNode newNode = Parser.m_mapper.createArrayNode();
            for (JsonNode element : source)
            {
                newNode.add(updatePath(element, prefix, concretePrefix));
            }
            return newNode;
        }
        else if (source.isObject())
        {
            ObjectNode obj = Parser.m_mapper.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> iter = source.fields();
            while (iter.hasNext())
            {
                Map.Entry<String, JsonNode> entry = iter.next();
                if (entry.getKey().equals("path"))
                {
                    // The rewritten value is always stored as text, whatever the type of the
                    // source node.
                    obj.put("path", entry.getValue().asText().replace(prefix, concretePrefix));
                }
                else
                {
                    obj.set(entry.getKey(), updatePath(entry.getValue(), prefix, concretePrefix));
                }
            }
            return obj;
        }
        else
        {
            return source;
        }
    }

    /**
     * Resolves a dotted path by its first segment: "Session" hands the remaining segments to the
     * session context, a feature name hands them to that feature, and a global event name returns
     * the event itself, ignoring further segments. Session is checked before features and features
     * before events, so the earlier one wins a name clash. E.g. "Session.a.b" passes ["a","b"]; an
     * unknown head throws naming it.
     */
    public ObjectWithPath getPathScope(String path) throws ParseErrorNoContext
    {
        String[] splitPath = path.split("\\.");
        if (splitPath[0].equals("Session"))
        {
            return m_parser.m_sessionContext.getPathScope(Arrays.copyOfRange(splitPath, 1, splitPath.length));
        }

        ParserFeature feature = m_parser.getFeature(splitPath[0]);
        if (feature != null)
        {
            return feature.getPathScope(Arrays.copyOfRange(splitPath, 1, splitPath.length));
        }
        GlobalEvent event = m_parser.getEvent(splitPath[0]);
        if (event != null)
        {
            return event;
        }

        throw new ParseErrorNoContext("'" + splitPath[0] + "' is not defined");
    }

    /**
     * Abstract features add no path of their own but their importers are still visited, so
     * abstract "A" imported by "B" yields only B's path.
     */
    private void addFeaturePaths(ParserFeature f, HashSet<String> result)
    {
        if (!f.isAbstract())
        {
            result.add(f.getMyPath());
        }
        for (ParserFeature importer : f.m_importedBy)
        {
            addFeaturePaths(importer, result);
        }
    }

    /**
     * Invoked once per dispatch in which the registered filter matches, so repeated dispatch can
     * invoke it repeatedly.
     */
    public interface PathCallback
    {
        void onMatch();
    }

    /**
     * Feature-scope consumer; containsOutputs decides whether it runs in the args or the outputs
     * phase.
     */
    private interface FeatureConsumer
    {
        boolean containsOutputs();

        void eval(Requested session, Requested feature);
    }

    private interface EventConsumer
    {
        void eval(Requested session, Requested feature, EventRecord event);
    }

    private interface SessionConsumer
    {
        void eval(Requested session);
    }

    /**
     * Filled by registerCallback for paths that are neither a feature nor an event instance;
     * iterated by onChangedSession.
     */
    private ArrayList<SessionConsumer> m_sessionConsumers = new ArrayList<>();
    /**
     * Keyed by ParserFeature.m_index; each key keeps its consumers in registration order.
     */
    private ArrayListValuedHashMap<Integer, FeatureConsumer> m_featureConsumers;
    /**
     * Keyed by event global index.
     */
    private ArrayListValuedHashMap<Integer, EventConsumer> m_eventConsumers;
    private Parser m_parser;

    @Data
    public static class ImpressionTime
    {
        Utf8 impressionId;
        /**
         * Holds Long.MAX_VALUE when the source record carries no time.
         */
        long ts;
    }

    /**
     * finishImpression receives a view of a reused buffer, so an implementation must copy any
     * entry it wants to keep past the call.
     */
    public interface TermAccumulator
    {
        void addValue(ParserContext context, long ts, long count, double value);

        void addEventValue(long ts, Utf8 impressionId, double value);

        /**
         * Called by newSession after every consumer for one impression, or for the session, has
         * run; the default ignores the call.
         */
        default void finishImpression(List<ImpressionTime> impressions)
        {
        }
    }

    public interface FeatureScopeConsumer
    {
        void accept(IndexedRecord session, IndexedRecord impression) throws IOException;
    }

    public interface EventScopeConsumer
    {
        void accept(IndexedRecord session, IndexedRecord feature, IndexedRecord event) throws IOException;
    }

    /**
     * A filter can be an execution of a trivial infix boolean "Node" that accesses a field in
     * either a feature or an event. This corresponds to an "And Clause" in the filter syntax.
     *
     * <p>It's also possible to combine multiple "And Clauses" using "Or". Syntactically this is
     * represented as an array of arrays. On the outer loop we only allow "or" relationships, and
     * on the inner loop we only allow "and" relationships.
     */
    public interface Filter
    {
        /**
         * Check if this filter contains subfilters that rely on outputs (impression responses)
         * rather than only on args (impression requests)
         *
         * @return true if filter contains outputs, false otherwise
         */
        boolean containsOutputs();

        /**
         * Evaluates the filter against the given records and returns the boolean result.
         * By convention an empty set of filters will always return "true".
         * <p>
         * <p>Note that since parens are not allowed, boolean algebra laws can be applied,
         * in particular subexpressions can be pushed down into subexpressions.
         * e.g. expressions such as f0 && (f1 || f2) becomes f0 && f1 || f0 && f2.
         */
        boolean eval(IndexedRecord session, IndexedRecord feature, IndexedRecord event);

        /**
         * Same contract as the IndexedRecord overload, applied to live Requested data; the event
         * is null for feature and session scope.
         */
        boolean eval(Requested session, Requested feature, EventRecord event);
    }

    /**
     * Null when built without Avro support; both Avro registration methods check it.
     */
    @Nullable
    private final Schema m_schema;
    /**
     * Position of the "sessionId" field; stays zero when no schema is given.
     */
    private int m_sessionIdPos;

    /**
     * The "op" text must match a constant name exactly, because parseAndFilter uses valueOf.
     */
    public enum FilterOp
    {
        GT, LT, GE, LE, EQ, NE, CONTAINS, NOTCONTAINS, IN, NOTIN, NULL, NOTNULL, STARTSWITH, NOTSTARTSWITH, PERCENT, REGEX
    }

    /**
     * Treats root's "filter" as an array of AND arrays joined by OR. A missing or empty "filter"
     * gives TrueFilter, one clause is returned unwrapped, and more become a combinator that stops
     * at the first true clause. Example: [[a,b],[c]] evaluates as (a && b) || c.
     */
    private Filter parseOrFilter(final UUID id, JsonNode root)
            throws ParseErrorNoContext
    {
        final ArrayList<Filter> filters = new ArrayList<>();
        for (JsonNode sub : root.path("filter"))
        {
            if (!sub.isArray())
            {
                throw new ParseErrorNoContext("Bad filter syntax. Expected an array of arrays for OR clauses");
            }
            filters.add(parseAndFilter(id, root, sub));
        }

        if (filters.size() == 0)
        {
            return TrueFilter.getInstance();
        }
        else if (filters.size() == 1)
        {
            return filters.get(0);
        }
        else
        {
            // containsOutputs is recomputed on each call; registerCallback caches it for feature
            // scope.
            return new Filter()
            {
                @Override
                public boolean containsOutputs()
                {
                    for (Filter clause : filters)
                    {
                        if (clause.containsOutputs())
                        {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean eval(IndexedRecord session, IndexedRecord feature, IndexedRecord event)
                {
                    for (Filter clause : filters)
                    {
                        if (clause.eval(session, feature, event))
                        {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean eval(Requested session, Requested feature, EventRecord event)
                {
                    for (Filter clause : filters)
                    {
                        if (clause.eval(session, feature, event))
                        {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

    /**
     * Each element of filter needs "op" and "path" and may carry "operand"; every leaf is scoped
     * by root's "path". An empty array gives TrueFilter, one leaf is returned unwrapped, and more
     * become a combinator that stops at the first false leaf.
     */
    private Filter parseAndFilter(final UUID id, JsonNode root, JsonNode filter)
            throws ParseErrorNoContext
    {
        final ArrayList<Filter> clauses = new ArrayList<>();
        if (!filter.isArray())
        {
            throw new ParseErrorNoContext("Bad filter syntax. Expected an array for AND clauses");
        }

        for (JsonNode sub : filter)
        {
            FilterOp op;
            try
            {
                op = FilterOp.valueOf(sub.path("op").asText());
            }
            catch (IllegalArgumentException e)
            {
                // Raised as IllegalArgumentException, not ParseErrorNoContext; the text is empty
                // when "op" is absent, since path() yields a missing node.
                throw new IllegalArgumentException("Unknown filter operation '" + sub.path("op").asText() + "'");
            }

            // The root "path" is the registered scope; the element's "path" names where the
            // compared value lives.
            clauses.add(makeFilter(id, root.get("path").asText(), sub.path("path").asText(), op,
                    sub.path("operand")));
        }
        if (clauses.size() == 0)
        {
            return TrueFilter.getInstance();
        }
        else if (clauses.size() == 1)
        {
            return clauses.get(0);
        }
        else
        {
            return new Filter()
            {
                @Override
                public boolean containsOutputs()
                {
                    for (Filter clause : clauses)
                    {
                        if (clause.containsOutputs())
                        {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean eval(IndexedRecord session, IndexedRecord feature, IndexedRecord event)
                {
                    for (Filter clause : clauses)
                    {
                        if (!clause.eval(session, feature, event))
                        {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public boolean eval(Requested session, Requested feature, EventRecord event)
                {
                    for (Filter clause : clauses)
                    {
                        if (!clause.eval(session, feature, event))
                        {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }
    }

    /**
     * The scope comes from pathScope, while the head of path picks the owner of the compared
     * field: the session context for "Session", otherwise a feature by name. The remaining
     * segments, op and operand are passed on. An event name as head ends in the undefined-feature
     * error.
     */
    private Filter makeFilter(UUID id, String pathScope, String path, FilterOp op, JsonNode operand)
            throws ParseErrorNoContext
    {
        ObjectWithPath scope = getPathScope(pathScope);
        String[] splitPath = path.split("\\.");
        if (splitPath.length == 0)
        {
            throw new ParseErrorNoContext("Invalid path for term: ''");
        }
        if (splitPath[0].equals("Session"))
        {
            return m_parser.m_sessionContext.makeFilter(id, scope, Arrays.copyOfRange(splitPath, 1,
                    splitPath.length), op, operand);
        }
        else
        {
            ParserFeature feature = m_parser.getFeature(splitPath[0]);
            if (feature != null)
            {
                return feature.makeFilter(id, scope, Arrays.copyOfRange(splitPath, 1, splitPath.length), op,
                        operand);
            }
            else
            {
                throw new ParseErrorNoContext("invalid path index for feature '" + splitPath[0] +
                        "', feature may be missing from FDL");
            }
        }
    }

    /**
     * Accepts every record and reads no outputs; one shared instance serves all callers.
     */
    private static class TrueFilter implements Filter
    {
        @Override
        public boolean containsOutputs()
        {
            return false;
        }

        @Override
        public boolean eval(IndexedRecord session, IndexedRecord feature, IndexedRecord event)
        {
            return true;
        }

        @Override
        public boolean eval(Requested session, Requested feature, EventRecord event)
        {
            return true;
        }

        private TrueFilter()
        {
        }

        private static Filter instance = new TrueFilter();

        public static Filter getInstance()
        {
            return instance;
        }
    }

    /**
     * A ParserSession context goes to the session list; any other context is keyed by the position
     * of the schema field sharing its name. That field's schema must be an array whose element
     * record has "impressions" and "impressionIds" fields, since ConsumerData looks both up.
     */
    void registerFeatureConsumer(ParserContext f, FeatureScopeConsumer consumer)
            throws ParseErrorNoContext
    {
        if (m_schema == null)
        {
            throw new IllegalStateException("PathRules not set up to handle avro files");
        }
        if (f instanceof ParserSession)
        {
            m_avroSessionConsumers.add(consumer);
        }
        else
        {
            Schema.Field field = m_schema.getField(f.getName());
            m_avroFeatureConsumers.put(field.pos(), new ConsumerData(consumer, field.schema().getElementType()));
        }
    }

    /**
     * Avro counterpart of registerCallback for metric terms: the path is expanded, the term
     * rewritten per target, and the remaining segments, filter and acc are handed with this
     * PathRules to the session context or feature. acc is also recorded so newSession can call
     * finishImpression on it. impressionOnly forbids session paths.
     */
    public void registerTermConsumer(
            JsonNode term, UUID id, boolean impressionOnly, TermAccumulator acc
    ) throws ParseErrorNoContext
    {
        if (m_schema == null)
        {
            throw new IllegalStateException("PathRules not set up to handle avro files");
        }
        String path = term.get("path").asText();
        Set<String> targetPaths = expandPath(path);
        // Concrete path of the original scope, the text replaced in both the term and the path for
        // each target.
        String sourcePath = getPathScope(path).getMyPath();
        for (String targetPath : targetPaths)
        {
            JsonNode newTerm = updatePath(term, sourcePath, targetPath);
            Filter parsedFilter = parseOrFilter(id, newTerm);
            // If sourcePath is "Base" and targetPath "Child", "Base.total" becomes "Child.total".
            String newPath = path.replace(sourcePath, targetPath);
            String[] splitPath = newPath.split("\\.");
            if (splitPath.length == 0)
            {
                throw new ParseErrorNoContext("Invalid path for term: ''");
            }
            if (splitPath[0].equals("Session"))
            {
                if (impressionOnly)
                {
                    throw new ParseErrorNoContext(
                            "Attempt to use a session event on an instance based metric");
                }
                m_parser.m_sessionContext.registerTermConsumer(
                        this, Arrays.copyOfRange(splitPath, 1, splitPath.length), m_schema, acc,
                        parsedFilter);
                // A set, so an accumulator registered through several targets is finished once per
                // session.
                m_avroSessionTermAccumulators.add(acc);
            }
            else
            {
                ParserFeature feature = m_parser.getFeature(splitPath[0]);
                if (feature != null)
                {
                    Schema.Field impressionField = m_schema.getField(feature.getName());
                    feature.registerTermConsumer(
                            this, Arrays.copyOfRange(splitPath, 1, splitPath.length),
                            impressionField.schema().getElementType(), acc, parsedFilter);
                    Schema.Field field = m_schema.getField(feature.getName());
                    // Also a set per position; newSession finishes these only at positions that
                    // have feature consumers as well.
                    m_avroFeatureTermAccumulators.put(field.pos(), acc);
                }
                else
                {
                    throw new ParseErrorNoContext("invalid path index for feature '" + splitPath[0] +
                            "', feature may be missing from FDL");
                }
            }
        }
    }

    /**
     * Session consumers run first, with the session in both roles. Then, for every feature field
     * with consumers, each impression in that field's array goes to every consumer, and that
     * position's accumulators receive the impression's id and time list.
     */
    public void newSession(IndexedRecord session) throws IOException
    {
        // Session accumulators are finished only when at least one session consumer exists.
        if (m_avroSessionConsumers.size() > 0)
        {
            for (FeatureScopeConsumer consumer : m_avroSessionConsumers)
            {
                consumer.accept(session, session);
            }
            // Slot 0 of the shared buffer carries the session id, with Long.MAX_VALUE as its time.
            ensureSize(1);
            m_impressionTimes.get(0).setImpressionId((Utf8) session.get(m_sessionIdPos));
            m_impressionTimes.get(0).setTs(Long.MAX_VALUE);
            for (TermAccumulator acc : m_avroSessionTermAccumulators)
            {
                acc.finishImpression(m_impressionTimes.subList(0, 1));
            }
        }
        for (Integer pos : m_avroFeatureConsumers.keySet())
        {
            List<ConsumerData> cd = m_avroFeatureConsumers.get(pos);

            // The field at pos is read as an array of impression records, matching the element
            // schema given at registration.
            @SuppressWarnings("unchecked") GenericData.Array<IndexedRecord> impressions =
                    (GenericData.Array<IndexedRecord>) session.get(pos);
            for (int i = 0; i < impressions.size(); i++)
            {
                IndexedRecord impression = impressions.get(i);
                for (ConsumerData data : cd)
                {
                    data.m_consumer.accept(session, impression);
                }
                // Every ConsumerData at one position was built from the same element schema, so
                // the first entry's positions hold for all.
                int impressionIdsField = cd.get(0).m_impressionIdsPos;
                int impressionsField = cd.get(0).m_impressionsPos;
                GenericData.Array<GenericRecord> impressionTimes =
                        (GenericData.Array<GenericRecord>) impression.get(impressionsField);
                GenericData.Array<Utf8> impressionIds =
                        (GenericData.Array<Utf8>) impression.get(impressionIdsField);
                List<ImpressionTime> sublist;
                // Timed entries are preferred, each read as field 0 an id and field 1 a timestamp;
                // the bare impressionIds, each timed Long.MAX_VALUE, are used only when that array
                // is empty. E.g. two timed entries fill slots 0 and 1, and the sublist has size 2
                // even if the buffer holds more slots from an earlier impression.
                if (!impressionTimes.isEmpty())
                {
                    ensureSize(impressionTimes.size());
                    for (int j = 0; j < impressionTimes.size(); j++)
                    {
                        m_impressionTimes.get(j).setImpressionId((Utf8) impressionTimes.get(j).get(0));
                        m_impressionTimes.get(j).setTs((Long) impressionTimes.get(j).get(1));
                    }
                    // A view over the shared buffer; the next impression overwrites these slots.
                    sublist = m_impressionTimes.subList(0, impressionTimes.size());
                }
                else
                {
                    ensureSize(impressionIds.size());
                    for (int j = 0; j < impressionIds.size(); j++)
                    {
                        m_impressionTimes.get(j).setImpressionId(impressionIds.get(j));
                        m_impressionTimes.get(j).setTs(Long.MAX_VALUE);
                    }
                    sublist = m_impressionTimes.subList(0, impressionIds.size());
                }

                // A position without accumulators yields an empty set, so nothing runs.
                for (TermAccumulator acc : m_avroFeatureTermAccumulators.get(pos))
                {
                    acc.finishImpression(sublist);
                }
            }
        }
    }

    /**
     * Grows the buffer to at least sz slots and never shrinks it; slots beyond sz keep stale
     * values, so callers hand out only a sublist of length sz. E.g. with 2 slots, sz 5 adds 3.
     */
    private void ensureSize(int sz)
    {
        while (m_impressionTimes.size() < sz)
        {
            m_impressionTimes.add(new ImpressionTime());
        }
    }

    /**
     * Shared by every session and impression that newSession processes.
     */
    private ArrayList<ImpressionTime> m_impressionTimes = new ArrayList<>();

    /**
     * Filled by registerFeatureConsumer for ParserSession contexts.
     */
    private ArrayList<FeatureScopeConsumer> m_avroSessionConsumers = new ArrayList<>();
    private HashSet<TermAccumulator> m_avroSessionTermAccumulators = new HashSet<>();
    private HashSetValuedHashMap<Integer, TermAccumulator> m_avroFeatureTermAccumulators =
            new HashSetValuedHashMap<>();

    /**
     * Caches the positions of the "impressions" and "impressionIds" fields in the impression
     * record schema, so newSession does not look them up per impression.
     */
    private static final class ConsumerData
    {
        private ConsumerData(FeatureScopeConsumer consumer, Schema schema)
        {
            m_impressionsPos = schema.getField("impressions").pos();
            m_impressionIdsPos = schema.getField("impressionIds").pos();
            m_consumer = consumer;
        }

        final FeatureScopeConsumer m_consumer;
        final int m_impressionsPos;
        final int m_impressionIdsPos;
    }

    /**
     * Keyed by schema field position; its keys decide which feature fields newSession reads at
     * all.
     */
    private ArrayListValuedHashMap<Integer, ConsumerData> m_avroFeatureConsumers =
            new ArrayListValuedHashMap<>();

}
