/*
 * Declares every directive the parser can apply to a definition as a default method that throws
 * ParseErrorNoContext naming that directive. An implementing class accepts a directive only by
 * overriding its method, so any other directive on that target fails with a readable message.
 * Arguments arrive either already extracted (strings, a length, an elapsed kind, a list of names)
 * or as the raw directive AST node, which the overriding handler reads itself.
 */
package io.seltatro.parser;

import io.seltatro.antlr.FeatureDLParser;

import java.util.List;

interface DirectiveTarget {
    default void setDeprecated(String reason, String deprecatedBy) throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@deprecated does not apply here.");
    }
    default void noGate() throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@no_gate does not apply here.");
    }

    default void offByDefault() throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@off_by_default does not apply here.");
    }
    default void addExternals(List<String> names) throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@external does not apply here");
    }

    default void per() throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@per only applies to session fields and offline event fields.");
    }

    /**
     * The raw directive node is passed through so an accepting target can read the directive's own
     * arguments.
     */
    default void mutable(FeatureDLParser.DirectiveContext ctx) throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@mutable only applies to session arguments and session plugins.");
    }

    default void persistentKey() throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@persistent_key only applies to session arguments.");
    }
    default void sessionKey(FeatureDLParser.DirectiveContext directive) throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@persistent_key only applies to session arguments.");
    }

    default void splitKey(FeatureDLParser.DirectiveContext directive) throws ParseErrorNoContext {
        throw new ParseErrorNoContext("@split_key only applies to session arguments and offline events.");
    }

    public static enum ElapsedKind {
        session_end,
        impression_end
    }
     default void elapsed(ElapsedKind type) throws ParseErrorNoContext {
         throw new ParseErrorNoContext( "@elapsed is not supported here");
     }

    /**
     * Boxed Integer, so an accepting target may receive null here.
     */
    default void hint(Integer length) throws ParseErrorNoContext {
        throw new ParseErrorNoContext( "@hint is not supported here");
    }
    default void noLog() throws ParseErrorNoContext {
        throw new ParseErrorNoContext( "@no_log is not supported here");
    }
    default void isDefault(String outputName) throws ParseErrorNoContext {
        throw new ParseErrorNoContext( "@is_default only supported on feature outputs");
    }
    default void variantId(String output) throws ParseErrorNoContext {
        throw new ParseErrorNoContext( "@variant_id only supported on feature outputs");
    }
    default void variantName(String output) throws ParseErrorNoContext {
        throw new ParseErrorNoContext( "@variant_name only supported on feature outputs");
    }

    /**
     * Null when the target keeps no description.
     */
    default DescriptionBlock getDescriptionBlock() {
        return null;
    }
}
