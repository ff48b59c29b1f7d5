package io.seltatro.mustache;

/**
 * Where an element is defined in the FDL source: the file name, the one-based line and the
 * zero-based column.
 */
public interface FileLocation {

    String getFile();
    int getLine();
    /**
     * The column is zero-based, unlike getLine, which is one-based.
     */
    int getColumn();

}
