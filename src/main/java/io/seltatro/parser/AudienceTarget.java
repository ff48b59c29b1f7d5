/*
 * Mutable set of audience ids that the audience rule callbacks check, add and remove.
 */
package io.seltatro.parser;

import java.util.UUID;

public interface AudienceTarget {
    public boolean containsAudience(UUID audienceId);
    public void addAudience(UUID audienceId);
    public void removeAudience(UUID audienceId);
}
