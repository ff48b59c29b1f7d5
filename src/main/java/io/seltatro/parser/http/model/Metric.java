/*
 * A metric as the server holds it: id, name, state, its definition text and its partitions, which
 * default to an empty list.
 */
package io.seltatro.parser.http.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Metric {
    private String id;
    private String name;
    private String state;
    /**
     * JSON text holding the metric's "aggregation".
     */
    private String definition;
    private List<MetricPartition> partitions = new ArrayList<>();
}
