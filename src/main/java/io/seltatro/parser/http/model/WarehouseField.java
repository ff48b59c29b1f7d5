package io.seltatro.parser.http.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A column of a warehouse table, with each ORC type it has been stored as and over which
 * partitions.
 */
@Data
public class WarehouseField {
    private String name;
    /**
     * There is one entry per stored ORC type, and the list starts empty, not null.
     */
    private List<WarehouseType> types = new ArrayList<>();
}
