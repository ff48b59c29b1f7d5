package io.seltatro.parser.http.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A table in the environment's warehouse, named after the session, a feature or an offline event.
 */
@Data
public class WarehouseTable {
    private String name;
    /**
     * Partition paths, each "ds=YYYY-MM-DD/hh=HH".
     */
    private List<String> partitions = new ArrayList<>();
    /**
     * The list starts empty, as the partitions do.
     */
    private List<WarehouseField> fields = new ArrayList<>();
}
