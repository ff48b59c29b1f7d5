package io.seltatro.parser.http.model;

import lombok.Data;

/**
 * The body of a successful reply from the configuration server: {"data": {"authedTenant": ...}}.
 */
@Data
public class DataResponse {
    /**
     * The field is initialized, so getData is not null before anything is set.
     */
    private TenantResponse data = new TenantResponse();
}
