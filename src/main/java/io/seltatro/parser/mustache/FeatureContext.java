/*
 * Declares the accessors a feature exposes: its package, name, description, imported features
 * (themselves FeatureContext instances), and lists of fields grouped as session keys, outputs,
 * client outputs, client-side arguments and explicit arguments.
 */
package io.seltatro.parser.mustache;

import io.seltatro.mustache.Description;
import io.seltatro.mustache.Feature;
import io.seltatro.mustache.FeatureColumn;
import io.seltatro.parser.ParserType;

import java.util.List;

public interface FeatureContext extends Feature {


    String getPackage();
    Description getDescription();
    String getName();

    boolean hasImports();
    List<? extends FeatureContext> getImports();

    boolean isSession();
    /**
     * Overrides Feature's declaration, typing the session keys as Argument fields.
     */
    @Override
    List<? extends FeatureContext.Argument> getSessionKeys();
    List<? extends FeatureContext.Output> getOutputs();

    List<? extends FeatureContext.Output> getClientOutputs();
    List<? extends FeatureContext.Argument> getClientSideArgs();

    List<? extends FeatureContext.Argument> getExplicitArgs();


    /**
     * Shared by outputs and arguments: naming, ParserType, flags and JSON generator text.
     */
    interface Field extends FeatureColumn {
        String getName();
        String getCapitalName();
        ParserType getType();
        boolean hasExternals();
        boolean isImportedField();
        boolean isMutableValue();
        String emitJsonGenerator();
    }

    interface Output extends Field {
        /**
         * The only member Output adds to Field.
         */
        List<String> getExternalValues();
    }

    /**
     * Adds no members and only marks a Field as an argument.
     */
    interface Argument extends Field {

    }


}
