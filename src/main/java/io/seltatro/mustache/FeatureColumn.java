package io.seltatro.mustache;

/**
 * A warehouse column that also belongs to a feature and carries its role flags (per, session key,
 * split key, persistent key, output).
 */
public interface FeatureColumn extends WarehouseColumn {

    /**
     * The only elapsed type is SESSION_END.
     */
    enum ElapsedType {
        SESSION_END
    }

    /**
     * true if the feature is an input to FDL scripts (as opposed to a generated output)
     */
    boolean fromFDL();
    Description getDescription();

    boolean isScalar();
    boolean isOutput();

    boolean isPer();
    boolean isSessionKey();
    boolean isSplitKey();
    boolean isPersistentKey();

    FileLocation getFileLocation();

    String getFeatureName();

    ElapsedType getElapsedType();
}
