/*
 * Variable selects this converter through its own annotation. Because the text comes from
 * getValue, a null value writes nothing, and the element carries only its name attribute. Reading
 * is not supported: unmarshal returns null, so the converter serves export only.
 */
package de.norvovex.util.eloexport;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Schreibt eine Variable als Element mit Attribut "name" und dem escapten Wert als Inhalt.
 */
public class SingleValueConverter implements Converter {

	@SuppressWarnings("unchecked")
	public boolean canConvert(final Class type) {
		return type.isAssignableFrom(Variable.class);
	}

	public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		Variable variable = (Variable) source;
		writer.addAttribute("name", variable.name);
		String value = variable.getValue();
		if (value != null) {
			writer.setValue(value);
		}
	}

	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		return null;
	}

}
