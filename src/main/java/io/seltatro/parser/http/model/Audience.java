package io.seltatro.parser.http.model;

import lombok.Data;

@Data
public class Audience {
    private String id;
    private String name;
    private String state;
    /**
     * JSON text with an "include" or an "exclude" clause.
     */
    private String definition;
}
