/*
 * Abstract source of an output value, with factories that build one from a JSON spec. The spec is
 * checked for the keys constant, sagemaker and external in that order, so {"constant": 3,
 * "sagemaker": "ep"} yields a constant. A spec with none of these keys is a parse error. Each
 * implementation writes only when the roller's feature is the output's own feature.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerValue {
    public abstract void writeValue(DieRoller roller, ParserContext.Output out);

    /**
     * The spec-level form of this value: the constant, the endpoint name or the external name.
     */
    public abstract Object valueRep();

    public static ServerValue createFromSpec(ConnectionManager credentials,ParserType type, JsonNode valueSpec) throws ParseErrorNoContext {
        try {
            if (valueSpec.has("constant")) {
                return fromConstant(type.pojoFromJackson(valueSpec.get("constant")));
            }
            if (valueSpec.has("sagemaker")) {
                return new SageMakerServerValue(credentials, type, valueSpec.get("sagemaker").asText());
            }
            if (!valueSpec.has("external")) {
                throw new ParseErrorNoContext("Unknown value spec: " + Parser.m_mapper.writeValueAsString(valueSpec));
            }
            // The external name is handed to setExternal rather than written as an output value.
            var externalValue = valueSpec.get("external").asText();
            return new ServerValue() {
                @Override
                public void writeValue(DieRoller roller, ParserContext.Output output) {
                    if (roller.getFeature() == output.getFeature()) {
                        roller.setExternal(output, externalValue);
                    }
                }
                @Override
                public Object valueRep() {
                    return externalValue;
                }
            };
        } catch (JsonProcessingException e) {
            // Only JsonProcessingException is caught here; it becomes a generic
            // ParseErrorNoContext without the spec text.
            logger.error("this can't happen, we are writing to a string");
            throw new ParseErrorNoContext("Invalid value spec");
        }
    }

    public static ServerValue fromConstant(Object pojo) {
        return new ServerValue() {
            @Override
            public void writeValue(DieRoller roller, ParserContext.Output out) {
                if (roller.getFeature() == out.getFeature()) {
                    roller.setOutput(out, pojo);
                }
            }
            @Override
            public Object valueRep() {
                return pojo;
            }
        };
    }


    public static JsonNode isConstant(JsonNode spec) {
        // For an absent key, path gives a missing node rather than null, and this method turns
        // that into null. A present JSON null is returned as a node.
        var result = spec.path("constant");
        if (result.isMissingNode()) {
            return null;
        }
        return result;
    }



    static private final Logger logger = LoggerFactory.getLogger(ServerValue.class);
}
