package io.seltatro.runtime;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The live record of one feature impression or session, addressed by the Avro slot index of each
 * field. Logged fields have indices from 0 up, @no_log fields negative ones.
 *
 * <p>The generated {@code <Feature>Impl} classes extend it and implement the feature's interface
 * on top of {@link #get} and {@link #put}. A subclass provides:
 * <ul>
 * <li>a no-arg constructor calling {@link #Requested(int...)} with the slots of the explicit
 * arguments;</li>
 * <li>{@link #deserializeArg}, parsing one named argument;</li>
 * <li>for features, {@link #addImpression}.</li>
 * </ul>
 */
public abstract class Requested implements Impression {

    /**
     * @param argIndices the slots of the arguments that a request sets, compared by
     *                   {@link #argsMatch}
     */
    protected Requested(int... argIndices) {
        // The array is stored as passed, and argsMatch compares only these slots.
        m_argIndices = argIndices;
    }

    public Object get(int index) {
        return m_values.get(index);
    }

    /** Store the value, null included, and mark the slot set */
    public void put(int index, Object value) {
        m_values.put(index, value);
    }

    public boolean isSet(int index) {
        // This is true even when the stored value is null, which get cannot tell apart from unset.
        return m_values.containsKey(index);
    }

    /** Clear all values and externals so the record can be reused */
    public void reset() {
        // The argument indices are kept, since they describe the class and not the values.
        m_values.clear();
        m_externals.clear();
    }

    /** The name of the external value chosen for the slot, or null */
    public String getExternal(int index) {
        return m_externals.get(index);
    }

    public void putExternal(int index, String external) {
        m_externals.put(index, external);
    }

    /**
     * Set arguments from a JSON object, the parser being on or before its start. Unknown names
     * are skipped. The parser is left after the object.
     */
    public void deserializeArgs(JsonParser parser) throws ApiException {
        try {
            // A fresh parser has no current token yet, so this steps onto the first one.
            if (parser.getCurrentToken() == null) {
                parser.nextToken();
            }
            if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new ApiException(400, "Expecting an object of arguments");
            }
            parser.nextToken();
            // Each pass of the loop starts on a field name and must end on the token after that
            // field's value.
            while (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                parser.nextToken();
                // For an unknown name, skipChildren passes over an object or array value, leaving
                // a scalar in place, and then nextToken moves past the value.
                if (!deserializeArg(name, parser)) {
                    parser.skipChildren();
                    parser.nextToken();
                }
            }
            // The loop stopped on a token that is not a field name. Anything but END_OBJECT is an
            // error, including the end of input.
            if (parser.getCurrentToken() != JsonToken.END_OBJECT) {
                throw new ApiException(400, "Expecting an argument name");
            }
            // Without this step, the caller would see this object's END_OBJECT as its own next
            // token.
            parser.nextToken();
        } catch (IOException e) {
            // Jackson read errors, such as malformed JSON, also become 400 responses.
            throw new ApiException(400, "Error parsing arguments: " + e.getMessage(), e);
        }
    }

    /**
     * Parse the value of the named argument, the parser being on it, into its slot, and leave the
     * parser after it (as the pojoParser snippets do).
     *
     * @return false if there is no such argument; the value is then skipped
     */
    protected abstract boolean deserializeArg(String name, JsonParser parser) throws IOException, ApiException;

    /** Whether the other record is of the same kind and has the same arguments set to equal values */
    public boolean argsMatch(Requested other) {
        // The classes must be exactly equal, not related by instanceof, so a subclass record never
        // matches its parent.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        for (int index : m_argIndices) {
            // Whether a slot is set is compared as well, so an unset slot differs from one set to
            // null.
            if (isSet(index) != other.isSet(index) || !Objects.equals(get(index), other.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Record an impression of a feature: the subclass appends an ImpressionTime to the impressions
     * argument and the id to impressionIds, with {@link #append}. Sessions have none.
     */
    public void addImpression(String impressionId, long time) {
        throw new UnsupportedOperationException("No impressions in " + getClass().getName());
    }

    /** Append a value to the list in the slot, starting the list if the slot is unset or null */
    protected void append(int index, Object value) {
        // A new list is built each time instead of adding in place, so a list passed to put, even
        // an immutable one, is never changed. For example, if the slot holds [a], append(b) stores
        // a new [a, b].
        List<Object> list = new ArrayList<>();
        if (get(index) != null) {
            // The slot must hold a List; anything else throws ClassCastException.
            list.addAll((List<?>) get(index));
        }
        list.add(value);
        put(index, list);
    }

    private final HashMap<Integer, Object> m_values = new HashMap<>();
    /**
     * Externals live apart from the values, so put leaves them alone, while reset clears both.
     */
    private final HashMap<Integer, String> m_externals = new HashMap<>();
    private final int[] m_argIndices;
}
