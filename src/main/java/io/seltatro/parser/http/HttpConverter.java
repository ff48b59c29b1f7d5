/*
 * Holds a request body and parses the response into a T.
 */
package io.seltatro.parser.http;

import java.io.IOException;

public abstract class HttpConverter<T> {
    protected String body;

    public abstract T convert(String body) throws IOException;
}
