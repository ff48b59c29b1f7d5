/*
 * Wraps the authenticated tenant, which defaults to a new Tenant, so the getter is non-null unless
 * it is set to null.
 */
package io.seltatro.parser.http.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Setter
public class TenantResponse {
    private Tenant authedTenant = new Tenant();

    public Tenant getAuthedTenant() {
        return authedTenant;
    }
}
