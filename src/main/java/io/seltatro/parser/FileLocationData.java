package io.seltatro.parser;

import io.seltatro.mustache.FileLocation;

/**
 * A position in an FDL source: file name, one-based line and zero-based column.
 */
public class FileLocationData implements FileLocation {
    /**
     * The object is immutable. The values are stored as given, and nothing checks their ranges.
     */
    public FileLocationData(String file, int line, int column) {
        m_file = file;
        m_line = line;
        m_column = column;
    }

    @Override
    public String getFile() { return m_file; }

    @Override
    public int getLine() { return m_line; }

    @Override
    public int getColumn() { return m_column; }

    private final String m_file;
    private final int m_line;
    private final int m_column;
}
