/*
 * Associates a variant id with its partition names; partitions starts as an empty mutable list.
 */
package io.seltatro.parser.http.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Data
public class MetricPartition {
    private String variantId;
    private List<String> partitions = new ArrayList<>();

    public String getVariantId() {
        return this.variantId;
    }

}
