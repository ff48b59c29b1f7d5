package io.seltatro.parser;

/**
 * A scope that metric and audience paths can name, e.g. "Feature.event".
 */
public interface ObjectWithPath {
    String getMyPath();
}
