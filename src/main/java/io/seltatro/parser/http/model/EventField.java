/*
 * Deprecatable value whose toString puts its type name before the inherited output.
 */
package io.seltatro.parser.http.model;

public class EventField extends DeprecatableValue {
    @Override
    public String toString() {
        return "EventField{} " + super.toString();
    }
}
