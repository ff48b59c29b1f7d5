/*
 * Data holder whose equals, hashCode and toString are generated by Lombok over all four fields.
 */
package io.seltatro.parser.http.model;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * A named value that may be marked as deprecated.
 */
@EqualsAndHashCode
@ToString
public class DeprecatableValue {
    private String name;
    private boolean isDeprecated;
    @Setter
    private String deprecatedReason;
    @Setter
    private String deprecatedBy;

    /**
     * The getIsDeprecated/setIsDeprecated pair gives the bean property the name isDeprecated
     * rather than deprecated.
     */
    public boolean getIsDeprecated() {
        return isDeprecated;
    }

    public void setIsDeprecated(boolean deprecated) {
        isDeprecated = deprecated;
    }

    public String getName() {
        return name;
    }

    public String getDeprecatedReason() {
        return deprecatedReason;
    }

    public String getDeprecatedBy() {
        return deprecatedBy;
    }

    public void setName(String name) {
        this.name = name;
    }

}
