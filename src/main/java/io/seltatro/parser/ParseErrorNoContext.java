/*
 * A checked parse exception without a source location. Scope prefixes accumulate in front of the
 * message. `addContext` turns it into a `ParseError` that carries the current scoped message and
 * cause.
 */
package io.seltatro.parser;

import org.antlr.v4.runtime.ParserRuleContext;

public class ParseErrorNoContext extends Exception
{
    private static final long serialVersionUID = 3201082781758080732L;

    public ParseErrorNoContext(String baseMessage) {
        this(baseMessage, null);
    }
    
    public ParseErrorNoContext(String baseMessage, Throwable cause) {
        super(baseMessage, cause);
    }

    /**
     * Prefixes the message in place, e.g. with the metric being parsed.
     */
    public void addScope(String scope) {
        // Prepends, so the most recent scope comes first: `addScope("b")` then `addScope("a")`
        // gives "ab" plus the message.
        m_scope = scope + m_scope;
    }

    @Override
    public String getMessage() {
        return m_scope + super.getMessage();
    }

    private String m_scope = "";

    public ParseError addContext(ParserRuleContext context) {
        // The scope is baked into the new error's message, so the returned error starts with an
        // empty scope.
        return new ParseError(this.getMessage(), context, this.getCause());
    }

    public ParseError addContext(String context) {
        return new ParseError(this.getMessage(), context, this.getCause());
    }
}
