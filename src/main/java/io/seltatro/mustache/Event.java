package io.seltatro.mustache;

import io.seltatro.parser.CodeGenerator;

import java.util.List;

/**
 * An event as seen by code generation: its name, description and the columns of its records.
 */
public interface Event {

    /**
     * One field of the event's records, with its type spelled out for each storage target.
     */
    interface Column {
        String getName();
        String getColumnName();
        Description getDescription();

        boolean isScalar();
        /**
         * true if the field is declared in FDL (as opposed to appended to the data stream)
         */
        boolean fromFDL();

        /**
         * These give the type of the same field in each storage target's own type system.
         */
        String getOrcType();
        String getRedshiftType();
        String getSpectrumType();
        String getSnowflakeType();
    }

    String getEventName();

    String getCapitalName();

    String getColumnName();

    Description getDescription();

    List<Column> getEventColumns();

    void generateDataAccessObjects(CodeGenerator cg);

}
