/*
 * Validates an XML document posted in the request body, optionally against a schema named by the
 * "xsd" query parameter, and answers in plain text with the validator's message, "OK" when it
 * reports nothing, or a description of any exception raised.
 */
package de.norvovex.api.rest;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.restlet.TextRepresentation;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.xsd.XsdUtils;

import de.norvovex.api.ProjectileBackend;

import java.net.URI;
import java.net.URL;
import java.util.Date;

import org.restlet.representation.Representation;

public class XmlValidator extends ProjectileResource {

	public XmlValidator() {
	}

	@Override
	protected Representation doGet(ProjectileBackend backend, Representation data) {
		// Only POST does any work; GET, PUT and DELETE return null.
		return null;
	}

	@Override
	protected Representation doPost(ProjectileBackend backend, Representation data) {
		try {
			String xsdLocation = getQueryValue("xsd");
			URL url = null;
			if (J.notNull(xsdLocation)) {
				// Only the schemas this API publishes under doc/xsd/down are read.
				URI xsd = new URI(xsdLocation).normalize();
				// The prefix test runs on the normalized URI, so a location like
				// .../doc/xsd/down/../other.xsd becomes .../doc/xsd/other.xsd and is rejected.
				if (!xsd.toString().startsWith(Html.url(getRequest().getRootRef().toString(), "doc/xsd/down/"))) {
					throw new IllegalArgumentException("Not a schema of this API: " + xsdLocation);
				}
				url = xsd.toURL();
			}
			String result = XsdUtils.validate(data.getStream(), url);
			// A null result from the validator counts as success.
			if (J.isNull(result)) {
				result = "OK";
			}
			return new TextRepresentation(result, new Date(), new Date());
		} catch (Exception e) {
			// Any failure, a rejected schema location included, is returned as text rather than
			// thrown.
			return new TextRepresentation(ExceptionUtils.describe(e).toString(), new Date(), new Date());
		}
	}

	@Override
	protected Representation doPut(ProjectileBackend backend, Representation data) {
		return null;
	}

	@Override
	protected Representation doDelete(ProjectileBackend backend, Representation data) {
		return null;
	}

}
