/*
 * Receives every GET, POST, PUT and DELETE, fetches a Login for the caller's authentication from
 * one shared BackendPool, and hands the login's backend to the matching abstract handler. A failed
 * login is answered with the Login itself as the reply, and LOGIN_FAILED also sets HTTP 401. Any
 * exception is logged and turned into an error Reply, and the finally block returns the Login to
 * the pool on every path.
 */
package de.norvovex.api.rest;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.bean.FromJsonBeanHelper;
import com.cyteto.v20.bean.FromXmlBeanHelper;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;
import com.cyteto.v20.rest.restlet.BsmResource;
import com.cyteto.v20.rest.restlet.RestletUtils;
import com.cyteto.v20.util.html.Html;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.backend.BackendPool;
import de.norvovex.api.backend.Login;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

public abstract class ProjectileResource extends BsmResource {
	
	/**
	 * One static pool serves all instances and subclasses; each login call must be matched by
	 * logoff, which the four verb methods do in their finally blocks.
	 */
	static private BackendPool pool;
	
	static {
		pool = new BackendPool();
	}
	
	/**
	 * Per-instance helpers that subclasses use to copy a parsed request body onto a bean.
	 */
	protected FromJsonBeanHelper fromJsonHelper = new FromJsonBeanHelper();
	protected FromXmlBeanHelper fromXmlHelper = new FromXmlBeanHelper();
	
	protected Login login() {
		AuthenticationInfo auth = getAuthenticationInfo();
		return pool.getBackend(auth);
	}

	@Get
	public Representation doGet(Representation data) {
		RestletUtils.makeResponseHeaders(this);
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		Login login = login();
		try {
			// Login is itself a Reply, so its error status and message become the response body.
			if (login.isError()) {
				if (login.getStatusCode() == StatusCode.LOGIN_FAILED) {
					// This only sets the 401 status; the method still goes on to return the
					// login's reply as the body.
					doError(Status.CLIENT_ERROR_UNAUTHORIZED, login.getMessage());
				}
				return createRepresentation(format, login);
			}
			ProjectileBackend backend = login.getBackend();
			return doGet(backend, data);
		} catch (Exception e) {
			BsmLogger.log(e);
			// The translator is null when the login has no backend, so the error Reply is then
			// built with a null translator.
			return createRepresentation(format, new Reply(e, getTranslator(login)));
		} finally {
			logoff(login);
		}
	}
	
	@Post
	public Representation doPost(Representation data) {
		RestletUtils.makeResponseHeaders(this);
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		Login login = login();
		try {
			if (login.isError()) {
				if (login.getStatusCode() == StatusCode.LOGIN_FAILED) {
					doError(Status.CLIENT_ERROR_UNAUTHORIZED, login.getMessage());
				}
				return createRepresentation(format, login);
			}
			ProjectileBackend backend = login.getBackend();
			return doPost(backend, data);
		} catch (Exception e) {
			BsmLogger.log(e);
			return json(new Reply(e, getTranslator(login)));
		} finally {
			logoff(login);
		}
	}
	
	@Put
	public Representation doPut(Representation data) {
		RestletUtils.makeResponseHeaders(this);
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		Login login = login();
		try {
			if (login.isError()) {
				if (login.getStatusCode() == StatusCode.LOGIN_FAILED) {
					doError(Status.CLIENT_ERROR_UNAUTHORIZED, login.getMessage());
				}
				return createRepresentation(format, login);
			}
			ProjectileBackend backend = login.getBackend();
			return doPut(backend, data);
		} catch (Exception e) {
			BsmLogger.log(e);
			return createRepresentation(format, new Reply(e, getTranslator(login)));
		} finally {
			logoff(login);
		}
	}
	
	/**
	 * Returns null when the login or its backend is missing, for example after a login error, so
	 * callers must accept a null translator.
	 */
	protected Translator getTranslator(Login login) {
		if (login != null && login.getBackend() != null) {
			return login.getBackend().getTranslator();
		}
		return null;
	}

	public Representation createRepresentation(String format, Reply<?> reply) {
		// Points the reply's schema links at doc/xsd/down under the request's root reference
		// before rendering it in the given format.
		String schemaBaseUrl = Html.url(getRequest().getRootRef().toString(), "doc/xsd/down");
		reply.setSchemaBaseUrl(schemaBaseUrl);
		return representation(format, reply);
	}

	@Delete
	public Representation doDelete(Representation data) {
		RestletUtils.makeResponseHeaders(this);
		String format = J.safe(decode((String) getRequest().getAttributes().get("format")));
		Login login = login();
		try {
			if (login.isError()) {
				if (login.getStatusCode() == StatusCode.LOGIN_FAILED) {
					doError(Status.CLIENT_ERROR_UNAUTHORIZED, login.getMessage());
				}
				return createRepresentation(format, login);
			}
			ProjectileBackend backend = login.getBackend();
			return doDelete(backend, data);
		} catch (Exception e) {
			BsmLogger.log(e);
			return createRepresentation(format, new Reply(e, getTranslator(login)));
		} finally {
			logoff(login);
		}
	}
	
	protected void logoff(Login login) {
		pool.returnBackend(login);
	}

	protected abstract Representation doGet(ProjectileBackend backend, Representation data);

	protected abstract Representation doPost(ProjectileBackend backend, Representation data);

	protected abstract Representation doPut(ProjectileBackend backend, Representation data);

	protected abstract Representation doDelete(ProjectileBackend backend, Representation data);

}
