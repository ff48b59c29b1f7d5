/*
 * Holds a piece of free text plus an optional deprecation, which has a reason and a replacement
 * name, and renders them for several outputs. The outputs are text with whitespace collapsed, a
 * list of lines ending in an @deprecated tag, a SQL literal, and a GraphQL string and directive.
 * The factories turn null input into an empty block, and deprecate() can be called on a block
 * afterwards.
 */
package io.seltatro.parser;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.mustache.Description;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class DescriptionBlock implements Description {

    /** There is no description and it's not deprecated. */
    public static final DescriptionBlock nullBlock() {
        // Each call builds a new instance, so deprecated() can mutate its result without touching
        // any other block.
        return new DescriptionBlock("");
    }

    public DescriptionBlock(String description) {
        // Normalising null to "" lets equals, split and the whitespace matcher run without a null
        // check.
        if (description == null) description = "";
        m_description = description;
    }

    public static DescriptionBlock of(FeatureDLParser.DescriptionContext description) {
        if (description == null) return nullBlock();
        return new DescriptionBlock(Parser.stringLiteral(description.stringValue()));
    }

    public static DescriptionBlock of(String description) {
        if (description == null) return nullBlock();
        return new DescriptionBlock(description);
    }

    public static DescriptionBlock deprecated(String reason, String deprecatedBy) {
        DescriptionBlock result = nullBlock();
        result.deprecate(reason, deprecatedBy);
        return result;
    }

    public void deprecate(String reason, String deprecatedBy) {
        m_deprecated = true;
        // A null reason is stored as "", so getDeprecatedReason can test it with equals("").
        m_deprecatedReason = (reason != null) ? reason : "";
        m_deprecatedBy = deprecatedBy;
    }

    /**
     * Also true for a deprecated block with empty text, so getSqlDescription then quotes ""
     * instead of returning null.
     */
    public boolean hasDescription() { return !m_description.equals("") || m_deprecated; }

    public String getDescription() {
        // Every run of whitespace, newlines included, becomes one space: "a\n   b" yields "a b".
        return m_excessWhitespace.matcher(m_description).replaceAll(" ");
    }

    public void setDescription(String description) { m_description = description; }

    private static final Pattern m_excessWhitespace = Pattern.compile("\\s+");

    public List<String> getDescriptionLines() {
        ArrayList<String> lines = new ArrayList<>();
        // split drops trailing empty strings, so "a\n\n" gives ["a"], while "" still gives one
        // empty line.
        Collections.addAll(lines, m_description.split("\\n"));
        if (isDeprecated()) {
            lines.add("@deprecated " + getDeprecatedReason());
        }
        return lines;
    }

    public String getFullDescription() {
        String result = m_description;
        if (isDeprecated()) {
            result += " (deprecated: "+ getDeprecatedReason() + ")";
        }
        return result;
    }

    public String getSqlDescription() {
        if (!hasDescription())
            return "null";
        return Parser.sqlStringLiteral(getDescription());
    }

    static String getSqlDescription(DescriptionBlock d) {
        if (d == null) return "null";
        return d.getSqlDescription();
    }

    /** The text as a GraphQL string; null, which a template section skips, when there is none. */
    public String getGqlDescription() {
        // Tests the raw text, not hasDescription, so a deprecated block with no text yields null
        // here.
        return m_description.isEmpty() ? null : Parser.quoteString(getDescription(), ParserType.Language.GRAPHQL);
    }

    /** " @deprecated(reason: ...)" for GraphQL, " @deprecated" with no reason, "" when not deprecated. */
    public String getGqlDeprecated() {
        if (!isDeprecated()) return "";
        if (getDeprecatedReason().isEmpty()) return " @deprecated";
        return " @deprecated(reason: " + Parser.quoteString(getDeprecatedReason(), ParserType.Language.GRAPHQL) + ")";
    }

    private String m_description;

    @Override
    public boolean isDeprecated() {
        return m_deprecated;
    }

    @Override
    public String getDeprecatedReason() {
        // With by "X" and reason "" this gives "X"; with reason "old" it gives "X: old"; with no
        // by it gives the reason alone.
        if (m_deprecatedBy == null) return m_deprecatedReason;
        if (m_deprecatedReason.equals("")) return m_deprecatedBy;
        return m_deprecatedBy + ": " + m_deprecatedReason;
    }

    private boolean m_deprecated = false;
    String m_deprecatedReason = "";
    String m_deprecatedBy = null;
}
