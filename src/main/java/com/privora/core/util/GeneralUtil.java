package com.privora.core.util;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

/**
 * Helpers shared across services.
 */
public class GeneralUtil {

    /**
     * The class holds static helpers only, and the private constructor prevents instances.
     */
    private GeneralUtil() {
    }

    /**
     * A deep copy made by serializing and reading back, so the copy shares no object with the
     * original: an entity with everything it references, or a list or map of them.
     */
    public static <T extends Serializable> T clone(T object) {
        // Any object reached that is not Serializable makes this throw SerializationException.
        return SerializationUtils.clone(object);
    }

}
