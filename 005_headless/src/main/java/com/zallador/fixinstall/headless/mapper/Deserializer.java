package com.zallador.fixinstall.headless.mapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * Jackson mapper of the request and response bodies. Properties of a request that the server's
 * classes do not have are skipped; the version of a fix unit is written as its major, minor,
 * micro and qualifier.
 */
public class Deserializer {

    private final ObjectMapper objectMapper;

    public Deserializer() {
        objectMapper = new ObjectMapper();
        // Clients may send properties the target class has no field for; they are skipped instead
        // of failing the request.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The same module goes to the Vert.x mappers in ServerVerticle, so both write versions
        // alike.
        objectMapper.registerModule(module());
    }

    public <T> T deserialize(String json, Class<T> clazz) throws IOException {
        return objectMapper.readValue(json, clazz);
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * The serializers of the response bodies, for this mapper and for the mappers of Vert.x's Json.
     */
    public static Module module() {
        // A new module on each call, so each mapper that registers it gets its own serializer.
        return new SimpleModule("headless").addSerializer(Version.class, new VersionSerializer());
    }

    /**
     * Writes an OSGi version ("10.5.0.0003") as {"major":10,"minor":5,"micro":0,"qualifier":"0003"}.
     */
    static class VersionSerializer extends StdSerializer<Version> {

        private static final long serialVersionUID = 1L;

        VersionSerializer() {
            super(Version.class);
        }

        @Override
        public void serialize(Version value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // The p2 version is parsed back from its text to reach the four parts; "10.5.0.0002"
            // gives 10, 5, 0 and "0002". Text not in OSGi form makes parseVersion throw
            // IllegalArgumentException.
            org.osgi.framework.Version version = org.osgi.framework.Version.parseVersion(value.toString());
            gen.writeStartObject();
            gen.writeNumberField("major", version.getMajor());
            gen.writeNumberField("minor", version.getMinor());
            gen.writeNumberField("micro", version.getMicro());
            // A version without qualifier is written with the empty string here.
            gen.writeStringField("qualifier", version.getQualifier());
            gen.writeEndObject();
        }
    }
}
