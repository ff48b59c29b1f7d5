/*
 * Represents a feature definition. A non-abstract feature gets an index, reserves its `Impl` and
 * `Base` Java names, and gets four system arguments: impression ids, impressions, first time and
 * impression count. An abstract feature gets index -1 and null system arguments. Features define
 * no session keys, split keys or persistent key, and are on by default until `offByDefault` is
 * called.
 */
package io.seltatro.parser;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.mustache.FeatureColumn;
import io.seltatro.runtime.ApiException;
import io.seltatro.runtime.MutableHistory;
import io.seltatro.runtime.Requested;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ParserFeature extends ParserContext
{
    public final int m_index;

    ParserFeature(Parser parser, FeatureDLParser.FeatureDefinitionContext ctx)
        throws ParseError
    {
        super(parser, ctx, ctx.name().getText());
        if (this.isAbstract()) {
            m_index = -1;
        } else {
            // Reads the parser's current non-abstract count; this constructor does not increment
            // it.
            m_index = m_parser.m_nNonAbstractFeatures;
        }

        this.m_descriptionBlock = DescriptionBlock.of(ctx.description());

        try {
            // A clash with an already reserved name throws, and the error is rethrown with this
            // definition's location. The description string records which feature claimed the name
            // and where.
            parser.m_reservedNames.reserveNonSqlName(this.getName()+"Impl",
                                                     "the java API for " + this.getName()
                                                     + " at " + ParseError.fileLocation(ctx));
            parser.m_reservedNames.reserveNonSqlName(this.getName()+"Base",
                                                     "the java API for " + this.getName()
                                                     + " at " + ParseError.fileLocation(ctx));
        } catch (ParseErrorNoContext e) {
            throw e.addContext(ctx);
        }
    }

    @Override public boolean isSession()
    {
        return false;
    }
    
    @Override
    public void addSystemArgs()
    {
        if (!this.isAbstract()) {
            this.m_impressionIds = this.addSystemArgument("impressionIds", StringType.INSTANCE.getListType(), true);
            // `impressionIds` is kept but marked deprecated in favour of `impressions`.
            this.m_impressionIds.setDeprecated("Please use getImpressions instead", "Acme Analytics");
            this.m_impressions = this.addSystemArgument("impressions", this.m_parser.m_impressionTimeType, true);
            this.m_firstTime = this.addSystemArgument("firstTime", TimestampType.INSTANCE, true);
            this.m_count = this.addSystemArgument("impressionCount", IntType.INSTANCE, true);
        } else {
            // With these null, the identity checks in `validateArgsSet` exempt nothing for
            // abstract features.
            this.m_count = null;
            this.m_firstTime = null;
            this.m_impressions = null;
            this.m_impressionIds = null;
        }
        
    }

    @Override
    void validateArgsSet(Requested impression)
        throws ApiException
    {
        // The four system arguments are exempt, and every other argument must be set. The first
        // unset one yields a 400 naming it.
        for (Argument arg : this.m_args) {
            if (arg==this.m_impressionIds
                || arg==this.m_impressions
                || arg==this.m_firstTime
                || arg==this.m_count
                || impression.isSet(arg.getAvroIndex())) {
                continue;
            }
            throw new ApiException(400, "Required argument '" + arg.getName() + "'' not set.");
        }       
    }
    
    public void setSystemArgs(Requested requested, String impressionId, long count)
    {
        // firstTime and the first impression share one clock reading; later calls keep firstTime.
        long t = MutableHistory.getClock().millis();
        requested.addImpression(impressionId, t);
        if (!this.m_firstTime.isSet(requested)) {
            this.m_firstTime.setValue(requested, t);
        }
        // Overwritten on every call, unlike `firstTime`.
        this.m_count.setValue(requested, count);
    }

    public boolean getDefaultOn()
    {
        return this.m_defaultOn;
    }
    
    @Override
    public void offByDefault() throws ParseErrorNoContext
    {
        // Nothing in this class turns the feature back on.
        this.m_defaultOn = false;
    }
    
    private boolean m_defaultOn = true;
    public Argument m_impressions;
    public Argument m_impressionIds;
    private Argument m_firstTime;
    private Argument m_count;

    @Override
    public List<ParserContext.Argument> getSessionKeys()
    {
        return List.of();
    }

    public Collection<FeatureColumn> getSplitKeys() {
        return Collections.emptyList();
    }

    @Override public FeatureColumn getPersistentKey() {
        return null;
    }
}
