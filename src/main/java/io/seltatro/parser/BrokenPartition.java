package io.seltatro.parser;

/**
 * A range of warehouse partitions whose stored ORC type cannot be read as the type in the FDL.
 */
public class BrokenPartition {
    /**
     * firstPartition and lastPartition bound the range. warehouseOrcType is the type the stored
     * data actually has.
     */
    public BrokenPartition(String tableName, String warehouseOrcType, String firstPartition, String lastPartition) {
        m_tableName = tableName;
        m_warehouseOrcType = warehouseOrcType;
        m_firstPartition = firstPartition;
        m_lastPartition = lastPartition;
    }

    final String m_tableName;
    final String m_warehouseOrcType;
    final String m_firstPartition;
    final String m_lastPartition;
}
