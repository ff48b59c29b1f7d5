/*
 * A parse error raised when a required field lacks an initial value.
 */
package io.seltatro.parser;

public class NullInitial extends ParseErrorNoContext {

    private static final long serialVersionUID = -5094439380654277650L;

    public NullInitial() {
        super("Required field needs an initial value");
    }
}
