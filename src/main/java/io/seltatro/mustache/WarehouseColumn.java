/*
 * Names a table column and gives its type string for four storage targets.
 */
package io.seltatro.mustache;

public interface WarehouseColumn {

    String getTableName();
    String getColumnName();

    String getOrcType();
    String getRedshiftType();
    String getSpectrumType();
    String getSnowflakeType();

}
