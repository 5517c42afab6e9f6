/*
 * Declares JSON conversion: generic reading into a given class, generic writing of any object, and
 * reading an IFixUnit array. Each method may throw Jackson's parse and mapping exceptions or
 * IOException.
 */
package com.zallador.fixinstall.rest.api.deserializer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.zallador.fixinstall.spm.api.IFixUnit;

import java.io.IOException;

public interface Deserializer {
    <T> T genericDeserialize(String json, Class<T> tClass) throws JsonParseException, JsonMappingException, IOException;

    String genericSerialize(Object object) throws JsonParseException, JsonMappingException, IOException;

    IFixUnit[] deserializeFixUnits(String json) throws JsonParseException, JsonMappingException, IOException;
}
