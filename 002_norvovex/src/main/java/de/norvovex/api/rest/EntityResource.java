/*
 * Maps REST requests on one entity type to abstract backend operations, beneath the login and
 * error handling of ProjectileResource. GET uses the path attributes to choose between meta,
 * local, a single get and the list. POST and PUT parse the body and copy it onto a fresh bean from
 * createBean, and DELETE passes only the id. Each result is a Reply rendered by
 * createRepresentation in the requested format. Parsing or copying errors are rethrown unchecked,
 * so ProjectileResource logs them and replies with an error.
 */
package de.norvovex.api.rest;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.rest.restlet.RestletUtils;

import de.norvovex.api.ProjectileBackend;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.LazyDynaBean;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;

/**
 * Extension for backend based resources.<br/>
 * 
 */
public abstract class EntityResource<T> extends ProjectileResource {

	@Override
	protected Representation doGet(ProjectileBackend backend, Representation entity) {
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		String id = J.safe(decode((String) getRequest().getAttributes().get("id")));
		String subCommand = J.safe(decode((String) getRequest().getAttributes().get("subCommand")));
		String field = J.safe(decode((String) getRequest().getAttributes().get("field")));
		// The subCommand branches are tested before the plain id lookup, so a meta or local
		// request never reaches get; list is the fallback when no branch returns, as for a bare
		// collection URL.
		if (J.equal("meta", subCommand) && J.notEmpty(id)) {
			Reply<?> reply = meta(backend, id, field);
			return createRepresentation(format, reply);
		}
		if (J.equal("local", subCommand) && J.notEmpty(id)) {
			Reply<?> reply = local(backend, id, field);
			return createRepresentation(format, reply);
		}
		if (J.notEmpty(id)) {
			Reply<T> reply;
			reply = get(backend, id);
			return createRepresentation(format, reply);
		}
		Reply<T> list = list(backend);
		return createRepresentation(format, list);
	}

	@Override
	protected Representation doPost(ProjectileBackend backend, Representation entity) {
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		Object input = null;
		String encoding = getEncodingFromHeader();
		// A request without a body still gets an empty dynamic bean, so the copy step below runs
		// and create receives the defaults of createBean.
		if (entity == null) {
			input = new LazyDynaBean();
		} else
			try {
				input = RestletUtils.getData2(entity, encoding);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		Object newEntity = createBean();
		// Any format starting with a lowercase or uppercase j, such as json, uses the JSON helper;
		// every other value, including xml or an empty format, goes to the XML helper.
		if (format.toLowerCase().startsWith("j")) {
			try {
				fromJsonHelper.copyProperties(newEntity, input);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				fromXmlHelper.copyProperties(newEntity, input);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		Reply<T> reply;
		reply = create(backend, newEntity);
		return createRepresentation(format, reply);
	}

	/**
	 * Reads the encoding header; when the header series is missing the call throws, which is
	 * logged, and null goes to the body parser.
	 */
	private String getEncodingFromHeader() {
		String encoding;
		try {
			encoding = ((Series) getRequest().getAttributes().get("org.restlet.http.headers")).getFirstValue("encoding");
		} catch (Exception e) {
			BsmLogger.log(e);
			encoding = null;
		}
		return encoding;
	}

	@Override
	protected Representation doPut(ProjectileBackend backend, Representation entity) {
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		Object input = null;
		String encoding = getEncodingFromHeader();
		if (entity == null) {
			input = new LazyDynaBean();
		} else
			try {
				input = RestletUtils.getData2(entity, encoding);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		String id = J.safe(decode((String) getRequest().getAttributes().get("id")));
		Object newEntity = createBean();
		// fill entity with data
		if (format.toLowerCase().startsWith("j")) {// JSON
			try {
				fromJsonHelper.copyProperties(newEntity, input);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				fromXmlHelper.copyProperties(newEntity, input);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		Reply<T> reply;
		// With the implicitCreate system property true, a PUT whose id the backend reports as not
		// found creates the entity instead; any other status from get falls through to update.
		if (Value.toBoolean(System.getProperty("bsm.rest.implicitCreate", "0"))) {
			reply = get(backend, id);
			if (reply.getStatusCode() == StatusCode.DATA_NOT_FOUND) {
				reply = create(backend, newEntity);
				return createRepresentation(format, reply);
			}
		}
		reply = update(backend, id, newEntity);
		return createRepresentation(format, reply);
	}

	@Override
	protected Representation doDelete(ProjectileBackend backend, Representation data) {
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		String id = J.safe(decode((String) getRequest().getAttributes().get("id")));
		Reply<?> reply = delete(backend, id);
		return createRepresentation(format, reply);
	}

	protected abstract Object createBean();

	protected abstract Reply<T> list(ProjectileBackend backend);

	protected abstract Reply<?> meta(ProjectileBackend backend, String id, String field);

	protected abstract Reply<?> local(ProjectileBackend backend, String id, String field);

	protected abstract Reply<T> create(ProjectileBackend backend, Object entity);

	protected abstract Reply<T> get(ProjectileBackend backend, String id);

	protected abstract Reply<T> update(ProjectileBackend backend, String id, Object entity);

	protected abstract Reply<?> delete(ProjectileBackend backend, String id);

	public List<String> getBsmExtraFields(ServerResource resource) {
		List<String> extraFieldList = new ArrayList<String>();
		String extraFields = resource.getQueryValue("bsmExtraFields");
		// A missing query value gives an empty list; otherwise each comma-separated token is
		// trimmed, so "name, id" yields name and id.
		if (J.notNull(extraFields)) {
			for (String s : J.tokenize(extraFields, ",")) {
				extraFieldList.add(s.trim());
			}
		}
		return extraFieldList;
	}

}
