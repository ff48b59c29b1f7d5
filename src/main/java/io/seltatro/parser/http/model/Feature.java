/*
 * Server-side state of a feature: the inherited deprecatable fields plus its fields and events,
 * both lists empty rather than null by default.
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
public class Feature extends DeprecatableValue {
    private List<Field> fields = new ArrayList<>();
    private List<FeatureEvent> events = new ArrayList<>();
}
