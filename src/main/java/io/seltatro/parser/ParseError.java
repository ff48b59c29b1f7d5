/*
 * An exception that carries a location: either an ANTLR rule context or a plain location string,
 * with each constructor setting exactly one of the two. `getMessage` prefixes the message with
 * that location. `addContext` returns this error unchanged, so the first location attached is
 * kept.
 */
package io.seltatro.parser;

import org.antlr.v4.runtime.ParserRuleContext;

public class ParseError extends ParseErrorNoContext
{
    private static final long serialVersionUID = -6672114421271845324L;
    ParserRuleContext m_ctx;
    final String m_location;

    public ParseError(String baseMessage, ParserRuleContext ctx) {
        this(baseMessage, ctx, null);
    }
    
    public ParseError(String baseMessage, ParserRuleContext ctx, Throwable cause) {
        super(baseMessage, cause);
        this.m_ctx = ctx;
        this.m_location = null;
    }

    public ParseError(String baseMessage, String location) {
        this(baseMessage, location, null);
    }
    
    public ParseError(String baseMessage, String location, Throwable cause) {
        super(baseMessage, cause);
        this.m_ctx = null;
        this.m_location = location;
    }

    @Override
    public String getMessage() {
        if (this.m_ctx != null) {
            return ParseError.fileLocation(this.m_ctx) + ": " + super.getMessage();
        } else {
            return this.m_location + ": " + super.getMessage();
        }
    }

    public String getMessageNoContext() {
        // Still includes any scope prefix from the superclass, only without the location.
        return super.getMessage();
    }
    
    public static final String fileLocation(ParserRuleContext ctx) {
        return "File "
            + ctx.getStart().getTokenSource().getSourceName()
            + ", Line "
            + ctx.getStart().getLine()
            + ", Column "
            + ctx.getStart().getCharPositionInLine();
    }

    public static final FileLocationData fileLocationData(ParserRuleContext ctx) {
        return new FileLocationData(ctx.getStart().getTokenSource().getSourceName(), ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine());
    }
    
    @Override
    public ParseError addContext(ParserRuleContext context) {
        return this;
    }

    @Override
    public ParseError addContext(String context) {
        return this;
    }
}
