/*
 * Reports a failed reflective plugin call. It keeps the plugin's own exception as its cause and
 * shows that exception's message and trace as its own.
 */
package io.seltatro.parser;

import java.io.PrintStream;
import java.io.PrintWriter;

public class PluginException extends Exception {

    PluginException(String pluginClass, String pluginMethod, ReflectiveOperationException e) {
        // Unwraps one level. For an InvocationTargetException, the exception the plugin threw
        // becomes the cause; a reflective exception with no cause is kept itself.
        super("Plugin Exception", (e.getCause() != null ? e.getCause() : e));
        m_pluginClass = pluginClass;
        m_pluginMethod = pluginMethod;
    }

    public String getMessage() {
        if (getCause() instanceof ReflectiveOperationException) {
            return "Error running plugin "
                    + m_pluginClass
                    + "."
                    + m_pluginMethod
                    + " "
                    + getCause().getClass().getName()
                    + "- "
                    + getCause().getMessage();
        } else {
            // The top frame of the cause is where it was thrown, so the message points at the
            // failing plugin line.
            StackTraceElement position = getCause().getStackTrace()[0];
            return "Error running "
                    + position.getClassName()
                    + "."
                    + position.getMethodName()
                    + " ("
                    + position.getFileName()
                    + ":"
                    + position.getLineNumber()
                    + ") - "
                    + getCause().getClass().getName()
                    + " - "
                    + getCause().getMessage();
        }
    }

    /**
     * All three overloads print only the cause's trace.
     */
    public void printStackTrace(PrintWriter s) {
        getCause().printStackTrace(s);
    }

    public void printStackTrace() {
        getCause().printStackTrace();
    }

    public void printStackTrace(PrintStream s) {
        getCause().printStackTrace(s);
    }

    private String m_pluginClass;
    private String m_pluginMethod;
}
