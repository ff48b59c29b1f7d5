/*
 * Server-side state of an enum: the inherited deprecatable fields plus its values, which default
 * to an empty list.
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
public class EnumType extends DeprecatableValue {
    private List<EnumValue> values = new ArrayList<>();
}
