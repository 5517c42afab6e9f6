/*
 * Writes a statistics model to an output stream as UTF-8 JSON through Jackson.
 */
package com.zallador.fixinstall.spm.internal.statistics;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

public class JSONReprenter {

	public void serialize(IProvisionStatisticModel model, OutputStream os, boolean autoclose)
			throws JsonProcessingException, IOException {
		// Giving the factory an ObjectMapper as codec lets writeObject serialize the model bean
		// through its @JsonProperty getters; a generator without a codec cannot write arbitrary
		// objects.
		JsonFactory jsonf = new JsonFactory(new ObjectMapper());
		JsonGenerator gen = jsonf.createGenerator(os, JsonEncoding.UTF8);
		// Jackson closes the target stream on close() by default; with autoclose false the
		// caller's stream stays open, although close() still flushes it.
		if (!autoclose) {
			gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		}
		gen.writeObject(model);
		gen.close();
	}

}
