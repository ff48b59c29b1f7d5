/*
 * Server-side state of one event of a feature: the inherited deprecatable fields plus its event
 * fields, empty by default.
 */
package io.seltatro.parser.http.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
public class FeatureEvent extends DeprecatableValue {
    private List<EventField> fields = new ArrayList<>();
}
