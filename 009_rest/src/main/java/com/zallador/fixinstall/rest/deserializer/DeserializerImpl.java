/*
 * Converts between JSON and Java objects with a single Jackson ObjectMapper that is configured
 * once in the constructor and reused for every call. Unknown JSON properties are ignored, and the
 * interfaces IFixUnit, IExtendedFixData and ITargetProduct are mapped to concrete classes so
 * Jackson can instantiate them when they appear as target or field types.
 */
package com.zallador.fixinstall.rest.deserializer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zallador.fixinstall.rest.api.deserializer.Deserializer;
import com.zallador.fixinstall.rest.api.dto.FixUnitDto;
import com.zallador.fixinstall.spm.api.IExtendedFixData;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ITargetProduct;
import com.zallador.fixinstall.spm.internal.FixTargetProduct;

import java.io.IOException;

public class DeserializerImpl implements Deserializer {

    private ObjectMapper objectMapper;

    /**
     * Default constructor which use the Jackson library for deserialization of
     * JSON.
     */
    public DeserializerImpl() {
	objectMapper = new ObjectMapper();
	// Configuration must happen before any read, since the type mappings are what let the
	// interface types be built at all.
	configObjectMapper();
    }

    @Override
    public IFixUnit[] deserializeFixUnits(String jsonFixUnits)
	    throws JsonParseException, JsonMappingException, IOException {
	// Each array element is created as a FixUnitDto through the IFixUnit mapping registered in
	// configObjectMapper.
	IFixUnit[] deserializedFixUnits = objectMapper.readValue(jsonFixUnits, IFixUnit[].class);
	return deserializedFixUnits;
    }

    @Override
    public <T> T genericDeserialize(String json, Class<T> clazz)
	    throws JsonParseException, JsonMappingException, IOException {
	// Jackson failures surface as JsonParseException or JsonMappingException, both IOException
	// subtypes, to the caller.
	return objectMapper.readValue(json, clazz);
    }

    @Override
    public String genericSerialize(Object object) throws JsonParseException, JsonMappingException, IOException {
	return objectMapper.writeValueAsString(object);
    }

    private void configObjectMapper() {
        // Extra fields in server replies are skipped instead of failing the whole parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	SimpleModule module = new SimpleModule("CustomModel", Version.unknownVersion());
	SimpleAbstractTypeResolver resolver = new SimpleAbstractTypeResolver();
	// Without these mappings Jackson cannot construct an interface type and reading fails with a
	// JsonMappingException.
	resolver.addMapping(IFixUnit.class, FixUnitDto.class);
	resolver.addMapping(IExtendedFixData.class, FixUnitDto.ExtendedFixData.class);
	resolver.addMapping(ITargetProduct.class, FixTargetProduct.class);

	module.setAbstractTypes(resolver);
	objectMapper.registerModule(module);

    }

}
