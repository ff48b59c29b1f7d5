/*
 * Produces an output value by sending the roller's context, as one JSON object, to a SageMaker
 * runtime endpoint. The JSON reply is converted to the output's type. Any failure, from
 * serialization to a missing client or a bad reply, is reported to the roller and leaves the
 * output's default value.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;

public class SageMakerServerValue extends ServerValue {

    public SageMakerServerValue(ConnectionManager credentials, ParserType type, String endPoint) {
        m_type = type;
        // A manager that is not an AWSConnectionManager is stored as null. Construction still
        // succeeds, and the failure shows up only when a value is written.
        if (credentials instanceof AWSConnectionManager) {
            this.m_credentials = (AWSConnectionManager) credentials;
        } else {
            m_credentials = null;
        }
        m_endPoint = endPoint;
    }

    @Override
    public void writeValue(DieRoller roller, ParserContext.Output out) {
        if (roller.getFeature() != out.getFeature()) {
            return; // only the roller of the output's own feature writes it
        }
        // The context is written between writeStartObject and writeEndObject. The generator is
        // closed before sw is read, so its buffered output reaches the string.
        var sw = new StringWriter();
        try {
            var gen = Parser.m_mapper.getFactory().createGenerator(sw);
            gen.writeStartObject();
            roller.getContext(gen);
            gen.writeEndObject();
            gen.close();
            sw.close();
            // These checks throw inside the try, so they take the same default-value path as a
            // failed request.
            if (m_credentials == null) {
                throw new IllegalArgumentException("Attempt to connect to Sagemaker in a non-AWS environment");
            }
            SageMakerRuntimeClient client = m_credentials.getSagemakerClient();
            if (client == null) {
                throw new IllegalArgumentException("Cannot evaluate server value, sagemaker is not available");
            }
            InvokeEndpointResponse result = client
                    .invokeEndpoint(b -> b.accept("application/json")
                            .contentType("application/json")
                            .endpointName(m_endPoint)
                            .body(SdkBytes.fromUtf8String(sw.toString())));
            // A reply body that is not valid JSON also ends in the catch.
            JsonNode value = Parser.m_mapper.readTree(result.body().asUtf8String());
            roller.setOutput(out, m_type.pojoFromJackson(value));
        } catch (Exception e) { // handle all errors and set the value to default
            roller.setError(e);
            roller.setOutput(out, out.m_default);
        }
    }

    @Override
    public Object valueRep() {
        return m_endPoint;
    }

    private final ParserType m_type;
    private final String m_endPoint; // actually the endpointName
    private final AWSConnectionManager m_credentials;

    private static final Logger logger = LoggerFactory.getLogger(SageMakerServerValue.class);
}
