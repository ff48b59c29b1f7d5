/*
 * Data holder for an ORC type name and first and last partition strings, with Lombok setters,
 * equals, hashCode and toString.
 */
package io.seltatro.parser.http.model;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Setter
public class WarehouseType {
    private String orcType;
    private String firstPartition;
    private String lastPartition;

    public String getOrcType() {
        return orcType;
    }

    public String getFirstPartition() {
        return firstPartition;
    }

    public String getLastPartition() {
        return lastPartition;
    }
}
