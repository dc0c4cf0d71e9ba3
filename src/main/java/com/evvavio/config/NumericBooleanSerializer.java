/*
 * Jackson serializer that writes a Boolean as the JSON number 1 or 0 and writes null as 0.
 */
package com.evvavio.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class NumericBooleanSerializer extends JsonSerializer<Boolean> {

	@Override
	public void serialize(Boolean value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// Null is written as 0, so readers cannot tell null from false.
		if (null == value) {
			gen.writeNumber(0);
		} else {
			gen.writeNumber(value ? 1 : 0);
		}

	}

}
