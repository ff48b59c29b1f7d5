package io.seltatro.runtime;

/**
 * One value that an experiment variant assigns, as handed to a session plugin's newVariant.
 */
public interface VariantValue {
}
