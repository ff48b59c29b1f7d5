package io.seltatro.mustache;

import java.util.Collection;

/**
 * The warehouse tables that hold the metrics of one "per" grain, with their columns.
 */
public interface MetricTable {

    String getMetricTableName();

    String getVariantTableName();

    int getPerKeyLength();

    Collection<WarehouseColumn> getWarehouseColumns();

}
