/*
 * Represents the single context named "Session". It reserves "impressionId", rejects output
 * sections and adds eight system arguments. `setSystemArgs` fills them at session start through a
 * `DieRoller`. `setEndSessionArgs` later sets length, variants and audiences. The getters read
 * values back from Avro records, where strings arrive as `Utf8` and lists as `GenericData.Array`.
 * Session keys come from the parser, and the first one serves as the persistent key.
 */
package io.seltatro.parser;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.mustache.FeatureColumn;
import io.seltatro.runtime.ApiException;
import io.seltatro.runtime.MutableHistory;
import io.seltatro.runtime.Requested;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.util.Utf8;

public class ParserSession extends ParserContext
{

    private Argument m_sessionId;
    Argument m_startTime;
    Argument m_sessionLength;
    private Argument m_userAgent;
    private Argument m_url;
    private Argument m_environment;
    private Argument m_variants;
    private Argument m_audiences;
    
    ParserSession(Parser parser, FeatureDLParser.FeatureDefinitionContext ctx) throws ParseError
    {
        super(parser, ctx, "Session");
        this.m_descriptionBlock = DescriptionBlock.of(ctx.description());

        try {
            this.m_reservedNames.reserveName("impressionId", "system reserved field");
        } catch (ParseErrorNoContext e) {
            throw e.addContext(ctx);
        }

        // Any output section is rejected, and the error points at the first one.
        if (ctx.outputSection().size() > 0) {
            throw new ParseError("Session outputs are not yet supported.", ctx.outputSection().get(0));
        }
    }

    @Override public boolean isSession()
    {
        return true;
    }

    @Override
    public void addSystemArgs()
    {
        this.m_sessionId = this.addSystemArgument("sessionId", IDType.INSTANCE, true);
        this.m_sessionId.setDescription("The is a Causal generated unique ID for the user's session.");
        this.m_startTime = this.addSystemArgument("startTime", TimestampType.INSTANCE, true);
        this.m_sessionLength = this.addSystemArgument("sessionLength", IntType.INSTANCE, true);
        this.m_sessionLength.enablePathspec();
        // `m_isContext` is cleared on `sessionLength`, `variants` and `audiences`, the three
        // values `setEndSessionArgs` fills at session end.
        this.m_sessionLength.m_isContext = false;
        this.m_userAgent = this.addSystemArgument("userAgent", StringType.INSTANCE, true);
        this.m_userAgent.enablePathspec();
        this.m_url = this.addSystemArgument("entryUrl", StringType.INSTANCE.getNullableType(), true);
        this.m_environment = this.addSystemArgument("environment", StringType.INSTANCE, true);
        this.m_environment.enablePathspec();
        this.m_environment.noLog();
        this.m_variants = this.addSystemArgument("variants", StringType.INSTANCE.getListType(), true);
        this.m_variants.m_isContext  = false;
        this.m_audiences = this.addSystemArgument("audiences", StringType.INSTANCE.getListType(), true);
        this.m_audiences.m_isContext  = false;
    }

    public Argument sessionIdArg() {
        return this.m_sessionId;
    }

    @Override
    public List<ParserContext.Argument> getSessionKeys()
    {
        return this.m_parser.m_sessionKeys;
    }

    @Override
    public Argument getPersistentKey() {
        // Requires at least one session key; an empty list makes `get(0)` throw.
        return this.m_parser.m_sessionKeys.get(0);
    }

    public Collection<FeatureColumn> getSplitKeys() {
        // Yields either no split key or exactly the parser's one split key.
        return this.m_parser.getSplitKey() == null ? List.of() : List.of(this.m_parser.getSplitKey());
    }

    public void setSystemArgs(DieRoller roller, String sessionId, String userAgent, String url, String environment) {
        roller.set(this.m_sessionId, sessionId);
        // User agent and URL keep any value already on the roller, while the other arguments are
        // always overwritten.
        if (!this.m_userAgent.isSet(roller)) {
            roller.set(this.m_userAgent, userAgent);
        }
        if (!this.m_url.isSet(roller)) {
            roller.set(this.m_url, url);
        }
        roller.set(this.m_environment, environment);
        long now = MutableHistory.getClock().millis();
        roller.set(this.m_startTime, now);
        // Length starts at 0 as a long, and variants and audiences start empty; the real values
        // come at session end.
        roller.set(this.m_sessionLength, 0L);
        roller.set(this.m_variants, List.of());
        roller.set(this.m_audiences, List.of());
    }
    
    @Override
    void validateArgsSet(Requested session)
        throws ApiException
    {
        // Unlike features, sessions exempt nothing: system arguments must be set too.
        for (Argument arg : this.m_args) {
            if (!session.isSet(arg.getAvroIndex())) {
                throw new ApiException(400, "Required argument '" + arg.getName() + "'' not set.");
            }
        }
    }

    public void setEndSessionArgs(Requested session, Collection<UUID> variants, Collection<UUID> audiences, long lastActiveTime) {
        Long startTime = (Long)session.get(this.m_startTime.getAvroIndex());
        // Clock milliseconds, e.g. start 1000 and last active 61000 give a length of 60000.
        this.m_sessionLength.setValue(session, lastActiveTime - startTime);
        // UUIDs are stored as strings; `getVariants` parses them back.
        this.m_variants.setValue(session, variants.stream().map(UUID::toString).collect(Collectors.toList()));
        this.m_audiences.setValue(session, audiences.stream().map(UUID::toString).collect(Collectors.toList()));
    }
    
    public String getSessionId(Requested session) {
        return (String)this.m_sessionId.getValue(session);
    }
    
    /**
     * Records decoded by Avro hold strings as `Utf8`, which is why this overload differs from the
     * `Requested` one.
     */
    public Utf8 getSessionId(IndexedRecord session) {
        return (Utf8)this.m_sessionId.getValue(session);
    }

    public long getStartTime(IndexedRecord session) {
        return (Long)this.m_startTime.getValue(session);
    }

    public List<UUID> getVariants(IndexedRecord session) {
        GenericData.Array<Utf8> list = (GenericData.Array<Utf8>)this.m_variants.getValue(session);
        ArrayList<UUID> ret = new ArrayList<>(list.size());
        for (Utf8 id : list) {
            // A malformed stored id makes `UUID.fromString` throw `IllegalArgumentException`.
            ret.add(UUID.fromString(id.toString()));
        }
        return ret;
    }
    
    public Utf8 getPersistentId(IndexedRecord session) {
        // Reads the same first session key that `getPersistentKey` returns.
        return (Utf8) this.m_parser.m_sessionKeys.get(0).getValue(session);
    }

}
