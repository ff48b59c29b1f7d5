package io.seltatro.mustache;

import java.util.List;

/**
 * The description text of an FDL element, and whether and why it is deprecated.
 */
public interface Description {

    String getDescription();
    boolean hasDescription();
    List<String> getDescriptionLines();
    String getFullDescription();

    boolean isDeprecated();
    String getDeprecatedReason();

}
