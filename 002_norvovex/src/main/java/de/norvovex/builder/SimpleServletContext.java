/*
 * Gives a servlet that runs outside a container a ServletContext that keeps init parameters and
 * attributes in two hash maps and hands out one SimpleServletConfig built on itself. Lookups of
 * resources, dispatchers, sessions and encodings answer null, zero or an empty collection. Calls
 * that would register servlets, filters or listeners, declare roles or change session or encoding
 * settings throw UnsupportedOperationException. Log output goes to standard output.
 */
package de.norvovex.builder;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * The servlet context a servlet is initialised with outside a container: attributes and init
 * parameters only; it serves no resources and registers no servlets, filters or listeners.
 */
public class SimpleServletContext implements ServletContext {

	/**
	 * Init parameters, written only through setInitParameter, which never replaces an entry once
	 * set.
	 */
	private Map<String,String> params = new HashMap<String,String>();
	/**
	 * Attributes by name; since setAttribute removes on null, no name maps to null here.
	 */
	private Map<String,Object> attributes = new HashMap<String,Object>();
	/**
	 * Created during field initialisation with this context; the two maps are declared above, so
	 * they already exist when the reference is passed.
	 */
	private SimpleServletConfig servletConfig = new SimpleServletConfig( this );

	public SimpleServletConfig getServletConfig() {
		return servletConfig;
	}

	public String getContextPath() {
		return "";
	}

	public ServletContext getContext( String uripath ) {
		return null;
	}

	/**
	 * Servlet API 4.0 is reported for both the declared and the effective version.
	 */
	public int getMajorVersion() {
		return 4;
	}

	public int getMinorVersion() {
		return 0;
	}

	public int getEffectiveMajorVersion() {
		return 4;
	}

	public int getEffectiveMinorVersion() {
		return 0;
	}

	public String getMimeType( String file ) {
		return null;
	}

	public Set<String> getResourcePaths( String path ) {
		return null;
	}

	public URL getResource( String path ) {
		return null;
	}

	public InputStream getResourceAsStream( String path ) {
		return null;
	}

	public RequestDispatcher getRequestDispatcher( String path ) {
		return null;
	}

	public RequestDispatcher getNamedDispatcher( String name ) {
		return null;
	}

	public Servlet getServlet( String name ) {
		return null;
	}

	/**
	 * A new empty enumeration on every call, as nothing is ever registered here.
	 */
	public Enumeration<Servlet> getServlets() {
		return new Vector<Servlet>().elements();
	}

	public Enumeration<String> getServletNames() {
		return new Vector<String>().elements();
	}

	/**
	 * Messages are printed to System.out rather than to any container log.
	 */
	public void log( String msg ) {
		System.out.println( msg );
	}

	/**
	 * Swaps the arguments and delegates, so both exception variants print alike.
	 */
	public void log( Exception exception, String msg ) {
		log( msg, exception );
	}

	/**
	 * Prints the message, then the stack trace to the same stream; throwable must be non-null, as
	 * printStackTrace is called on it directly.
	 */
	public void log( String message, Throwable throwable ) {
		System.out.println( message );
		throwable.printStackTrace( System.out );
	}

	public String getRealPath( String path ) {
		return null;
	}

	public String getServerInfo() {
		return "SimpleServletContext";
	}

	public String getInitParameter( String name ) {
		return params.get( name );
	}

	/**
	 * Enumerates a Vector copied from the key set at call time, so parameters added later do not
	 * appear in an enumeration already handed out.
	 */
	public Enumeration<String> getInitParameterNames() {
		return new Vector<String>( params.keySet() ).elements();
	}

	/**
	 * A name can be set only once: setting a to 1 and then a to 2 keeps 1, and the second call
	 * returns false.
	 */
	public boolean setInitParameter( String name, String value ) {
		if ( params.containsKey( name ) ) {
			return false;
		}
		params.put( name, value );
		return true;
	}

	public Object getAttribute( String name ) {
		return attributes.get( name );
	}

	public Enumeration<String> getAttributeNames() {
		return new Vector<String>( attributes.keySet() ).elements();
	}

	/**
	 * A null value deletes the entry like removeAttribute; any other value replaces what the name
	 * held.
	 */
	public void setAttribute( String name, Object object ) {
		if ( object == null ) {
			attributes.remove( name );
		} else {
			attributes.put( name, object );
		}
	}

	public void removeAttribute( String name ) {
		attributes.remove( name );
	}

	public String getServletContextName() {
		return null;
	}

	/**
	 * Servlets can be neither added nor created; the lookups below accordingly report none
	 * registered.
	 */
	public ServletRegistration.Dynamic addServlet( String servletName, String className ) {
		throw new UnsupportedOperationException();
	}

	public ServletRegistration.Dynamic addServlet( String servletName, Servlet servlet ) {
		throw new UnsupportedOperationException();
	}

	public ServletRegistration.Dynamic addServlet( String servletName,
			Class<? extends Servlet> servletClass ) {
		throw new UnsupportedOperationException();
	}

	public ServletRegistration.Dynamic addJspFile( String servletName, String jspFile ) {
		throw new UnsupportedOperationException();
	}

	public <T extends Servlet> T createServlet( Class<T> clazz ) {
		throw new UnsupportedOperationException();
	}

	/**
	 * null and an empty map agree with getServlets that no servlet exists.
	 */
	public ServletRegistration getServletRegistration( String servletName ) {
		return null;
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return Collections.emptyMap();
	}

	/**
	 * Filters are handled like servlets: adding or creating throws, and lookups report none.
	 */
	public FilterRegistration.Dynamic addFilter( String filterName, String className ) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration.Dynamic addFilter( String filterName, Filter filter ) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration.Dynamic addFilter( String filterName,
			Class<? extends Filter> filterClass ) {
		throw new UnsupportedOperationException();
	}

	public <T extends Filter> T createFilter( Class<T> clazz ) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration getFilterRegistration( String filterName ) {
		return null;
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return Collections.emptyMap();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return null;
	}

	/**
	 * Session tracking cannot be configured, so both mode queries answer with an empty set.
	 */
	public void setSessionTrackingModes( Set<SessionTrackingMode> sessionTrackingModes ) {
		throw new UnsupportedOperationException();
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return Collections.emptySet();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return Collections.emptySet();
	}

	/**
	 * Listeners cannot be added or created in any of the three forms.
	 */
	public void addListener( String className ) {
		throw new UnsupportedOperationException();
	}

	public <T extends EventListener> void addListener( T t ) {
		throw new UnsupportedOperationException();
	}

	public void addListener( Class<? extends EventListener> listenerClass ) {
		throw new UnsupportedOperationException();
	}

	public <T extends EventListener> T createListener( Class<T> clazz ) {
		throw new UnsupportedOperationException();
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return null;
	}

	/**
	 * Answers with the loader that loaded this class itself.
	 */
	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

	public void declareRoles( String... roleNames ) {
		throw new UnsupportedOperationException();
	}

	public String getVirtualServerName() {
		return null;
	}

	/**
	 * A timeout of 0 is reported, and setting one is unsupported.
	 */
	public int getSessionTimeout() {
		return 0;
	}

	public void setSessionTimeout( int sessionTimeout ) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No request or response encoding is configured; both getters return null and both setters
	 * throw.
	 */
	public String getRequestCharacterEncoding() {
		return null;
	}

	public void setRequestCharacterEncoding( String encoding ) {
		throw new UnsupportedOperationException();
	}

	public String getResponseCharacterEncoding() {
		return null;
	}

	public void setResponseCharacterEncoding( String encoding ) {
		throw new UnsupportedOperationException();
	}

}
