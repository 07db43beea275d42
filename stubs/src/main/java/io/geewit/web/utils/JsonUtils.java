// Stand-in for the outside io.geewit.web.utils.JsonUtils, which no registry here serves:
// only the member the interceptor calls, handing on to Jackson.
package io.geewit.web.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The object's JSON text, or null where Jackson cannot write it.
     */
    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
