/*
 * Deprecatable value whose toString puts its type name before the inherited output.
 */
package io.seltatro.parser.http.model;

public class EnumValue extends DeprecatableValue {

    @Override
    public String toString() {
        return "EnumValue{} " + super.toString();
    }
}
