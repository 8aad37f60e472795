package net.evvivo.lib.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import net.evvivo.lib.config.Setting;

import org.junit.Test;

/**
 * The fields of a private server entry, built as ServerEntryDialogFragment builds them. The
 * checks follow FormValidator's order (parse, validate, bind); move this onto FormValidator once
 * it is in the build.
 */
public class ServerEntryFieldsTest {

	private final Map<String, Object> bound = new HashMap<>();
	private final Setting server = new Setting();

	private FieldBinder binder(String name) {
		return (target, value, text) -> bound.put(name, value);
	}

	private final Field intHost = Fields.inetAddressField().required(true).fieldName("Internal Host")
			.addRule(new LocalAddressRule()).bind(binder("intHost")).build();
	private final Field intPort = Fields.longField().required(true).fieldName("Internal Port")
			.bind(binder("intPort")).build();
	private final Field extPort = Fields.longField().fieldName("External Port").bind(binder("extPort")).build();
	private final Field password = new BasicField.Builder<>().parser(new StringParser())
			.fieldName("Password").bind(binder("password")).build();

	/** The error FormValidator reports for the text, null when the field is bound. */
	private String enter(Field field, String text) {
		if (!field.parse(text)) {
			return field.hasError() ? field.getError()
					: String.format("Unable to parse '%s', '%s'", field.getFieldName(), field.getValue());
		}
		if (!field.validate()) {
			return field.getError();
		}
		field.bind(server);
		return null;
	}

	@Test
	public void rejectsEmptyRequiredFieldNonNumericPortAndNonLocalAddress() {
		assertEquals("'Internal Host' is required", enter(intHost, ""));
		assertEquals("Unable to parse 'Internal Port', '36x9'", enter(intPort, "36x9"));
		assertEquals("'Internal Host' must be a local network address", enter(intHost, "8.8.8.8"));
		assertFalse(bound.containsKey("intHost") || bound.containsKey("intPort"));
	}

	@Test
	public void acceptsGoodEntryAndBindsParsedValues() throws Exception {
		assertNull(enter(intHost, "192.168.1.20"));
		assertNull(enter(intPort, "3689"));
		assertNull(enter(extPort, ""));
		assertNull(enter(password, ""));

		assertEquals(InetAddress.getByName("192.168.1.20"), bound.get("intHost"));
		assertEquals(3689L, bound.get("intPort"));
		assertFalse(bound.containsKey("extPort"));
		assertEquals("", bound.get("password"));
	}
}
