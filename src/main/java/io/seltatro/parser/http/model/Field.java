package io.seltatro.parser.http.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and toString also cover the DeprecatableValue fields.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
public class Field extends DeprecatableValue {
    /**
     * JSON text, e.g. {"constant":2}, or null when the field has no control value.
     */
    private String controlValue;
}
