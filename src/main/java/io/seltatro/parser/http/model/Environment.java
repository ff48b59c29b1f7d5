/*
 * Plain data holder for an environment, with Lombok-generated setters, equals, hashCode and
 * toString and hand-written getters.
 */
package io.seltatro.parser.http.model;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Setter

public class Environment {

    private String name;
    private String id;
    /**
     * The getIsProduction/setIsProduction accessors keep the bean property name isProduction.
     */
    private boolean isProduction;
    private String warehouseLocation;
    private String fdl;
    private List<String> fdlOrder;
    /**
     * Starts as an empty list, so the getter returns non-null unless a setter replaces it with
     * null; fdlOrder has no such default and stays null until set.
     */
    private List<WarehouseTable> warehouseTables = new ArrayList<>();

    public boolean getIsProduction() {
        return this.isProduction;
    }

    public void setIsProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public String getWarehouseLocation() {
        return this.warehouseLocation;
    }

    public String getFdl() {
        return this.fdl;
    }

    public List<String> getFdlOrder() {
        return this.fdlOrder;
    }

    public List<WarehouseTable> getWarehouseTables() {
        return this.warehouseTables;
    }
}
