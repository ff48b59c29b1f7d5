/*
 * Fetches a tenant. The constructor renders the EnvironmentQuery.mustache template with an
 * environment id and a day count into the request body. convert parses the JSON response into the
 * authenticated tenant, or throws when the response carries errors.
 */
package io.seltatro.parser.http;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import io.seltatro.parser.Parser;
import io.seltatro.parser.http.model.DataResponse;
import io.seltatro.parser.http.model.Tenant;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Objects;

public class TenantHttpConverter extends HttpConverter<Tenant> {
    public static final int ALL_PARTITIONS = -1;
    private static final Mustache.Compiler m_mustacheCompiler = Mustache.compiler().strictSections(true);
    /**
     * Compiled once at class initialisation; a missing resource fails there with
     * NullPointerException.
     */
    private static final Template envQuery = m_mustacheCompiler.compile(new InputStreamReader(
            Objects.requireNonNull(TenantHttpConverter.class.getResourceAsStream("/EnvironmentQuery.mustache"))));

    public TenantHttpConverter(String environmentId, int numberOfDays) {
        var params = Map.of("environmentId", environmentId, "numberOfDays", Integer.toString(numberOfDays));
        var query = envQuery.execute(params);
        // Newlines become spaces, so the rendered query is a single line.
        body = query.replace("\n", " ");
    }

    @Override
    public Tenant convert(String body) throws IOException {
        var errors = Parser.m_mapper.readTree(body).get("errors");
        // A non-empty errors array aborts with an IOException that joins each entry's message text
        // with newlines; for example, messages a and b give "a\nb".
        if (errors != null && !errors.isEmpty()) {
            StringBuilder errorMessages = new StringBuilder();
            var iterator = errors.iterator();
            while (iterator.hasNext()) {
                var message = iterator.next();
                errorMessages.append(message.get("message").asText());
                if (iterator.hasNext()) {
                    errorMessages.append("\n");
                }
            }
            throw new IOException(errorMessages.toString());
        }
        var dataResponse = Parser.m_mapper.readValue(body, DataResponse.class);
        return dataResponse.getData().getAuthedTenant();
    }
}
