/*
 * A single shared unchecked exception instance; the private constructor stops others from being
 * created.
 */
package io.seltatro.parser;

public class NotImplemented extends RuntimeException {
    private static final long serialVersionUID = -1936284302184077362L;

    private NotImplemented() {
    }

    static public final NotImplemented INSTANCE = new NotImplemented();
}
