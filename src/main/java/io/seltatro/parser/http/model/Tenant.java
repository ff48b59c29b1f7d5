package io.seltatro.parser.http.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Everything the server holds for the tenant: the chosen environment and all environments, the
 * server-side state of features and enums, and the metrics and audiences.
 */
@Data
public class Tenant {
    /**
     * This is the only field with no default, so it is null until set.
     */
    private Environment environment;
    /**
     * The lists start empty, so an absent field reads as an empty list.
     */
    private List<Environment> environments = new ArrayList<>();
    private List<Feature> features = new ArrayList<>();
    private List<EnumType> enums = new ArrayList<>();
    private List<Metric> metrics = new ArrayList<>();
    private List<Audience> audiences = new ArrayList<>();
}
