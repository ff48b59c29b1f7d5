package io.seltatro.parser;

import java.util.HashMap;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * One namespace of names. A name may be reserved once; a second use is rejected with the reason
 * given by the first. reserveName also takes the name's SQL form (Parser.toSnakeCase), since
 * generated tables and columns use it, so "fooBar" and "foo_bar" clash.
 */
public class ReservedNameHandler {

    public void reserveName(String name, String reason) throws ParseErrorNoContext {
        String sqlName = Parser.toSnakeCase(name);
        // Both keys are checked before either is stored, so a rejected name leaves the namespace
        // unchanged.
        check(name, name);
        check(name, sqlName);
        // From here on both the exact and the SQL form report this reason. For example, reserving
        // "fooBar" also blocks "foo_bar".
        m_reasons.put(name, reason);
        m_reasons.putIfAbsent(sqlName, reason);
    }

    /**
     * The location of ctx is the reason later clashes report.
     */
    public void reserveName(String name, ParserRuleContext ctx) throws ParseError {
        // A null ctx marks a built-in name, and the reason then says so instead of giving a
        // location.
        reserveName(name, ctx == null ? "a system defined name"
                : "the definition at " + ParseError.fileLocation(ctx), ctx);
    }

    public void reserveName(String name, String reason, ParserRuleContext ctx) throws ParseError {
        try {
            // The context-free error is rethrown with the location of ctx added.
            reserveName(name, reason);
        } catch (ParseErrorNoContext e) {
            throw e.addContext(ctx);
        }
    }

    /**
     * Reserves only the exact name, e.g. a Java class name that never becomes a table or column.
     */
    public void reserveNonSqlName(String name, String reason) throws ParseErrorNoContext {
        // Only the exact key is checked and stored, so its SQL form stays free for other names.
        check(name, name);
        m_reasons.put(name, reason);
    }

    private void check(String name, String key) throws ParseErrorNoContext {
        String reason = m_reasons.get(key);
        if (reason != null) {
            // The SQL name appears in the message only when it differs from the name. For example:
            // Name 'fooBar' (SQL name 'foo_bar') conflicts with ...
            throw new ParseErrorNoContext("Name '" + name + "'"
                    + (key.equals(name) ? "" : " (SQL name '" + key + "')")
                    + " conflicts with " + reason);
        }
    }

    /**
     * This maps each reserved key, exact or SQL form, to the reason reported on a clash.
     */
    private final HashMap<String, String> m_reasons = new HashMap<>();
}
