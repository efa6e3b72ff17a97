package de.norvovex.gui.mobile;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.base.RequestSizeException;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;

public class MRequestData implements GuiRuntime {

	private Request request;
	private HttpServletResponse response;
	private HttpSession session;
	private MServletApplication application;	
	private TemplateManager templateManager;
	private String encodedURI;
	private String encodedURL;
	private PrintWriter out;
	
	/**
	 * Constructor
	 */
	public MRequestData(MServletApplication application,
			 HttpServletRequest request,
			 HttpServletResponse response,
			 long maxRequestSize ){
		this.application = application;
		this.response= response;
		// Wraps the servlet request with the size limit. It is enforced only by
		// checkRequestValidity.
		this.request = new Request( request,maxRequestSize );
		// Always creates a session if none exists.
		this.session = request.getSession( true );
		
		// Both URLs are encoded once at construction, so a session ID added by URL rewriting
		// reflects the session state at that time.
		this.encodedURL = 
				this.response.encodeURL(
						this.request.getServletRequest().getRequestURL().toString() );
		
		this.encodedURI= 
				this.response.encodeURL(
						this.request.getServletRequest().getRequestURI() );
	}
	 

	/**
	 * Returns the url for the servlet for file delivery.
	 * This url is composed by the application context and the servlet mapping. The url
	 * is encoded.
	 * @see HttpServletResponse#encodeURL(String)
	 * @return servlet url
	 */
	public  String getFileServletPath(){
		return response.encodeURL(
				request.getServletRequest().getContextPath() 
				+ "/" 
				+ "startFile");
	}
	
	
	/**
	 * Retrieves the template of the given name 
	 * from the templateManager
	 */
	public Template getTemplate( String name ) 
			throws GuiRuntimeException {
		return getTemplateManager().get( name, getGuiLevel() );
	}
	
	/**
	 * @return the templateManager of this [GuiRuntime]
	 */
	public TemplateManager getTemplateManager(){
		// Created lazily on first use and reused for the lifetime of this object.
		if( templateManager == null ){
			templateManager = TemplateManager.getInstance( application );
		}
		return templateManager;
	}

	/**
	 * Returns the ServletOutputStream associated with the Response.
	 * @see javax.servlet.ServletResponse#getOutputStream()
	 * @return the ServletOutputStream associated with the Response
	 * @throws GuiRuntimeException If an I/O error has
	 * occurred.
	 */
	public ServletOutputStream getServletOutputStream() 
			throws GuiRuntimeException {
		ServletOutputStream out = null;
		try {
			out = response.getOutputStream();
		} 
		catch (IOException e) {
			throw new GuiRuntimeException( e );
		}
		return out;
	}

	/**
	 * Returns the output of this response
	 * @return the output of this response
	 */
	@Override
	public PrintWriter getOut(){
		// The writer is fetched once. If that fails, the error is logged and null is returned;
		// later calls try again.
		if( out == null ){
			try {
				out = response.getWriter();
			} 
			catch (IOException e) {
				application.logFatal( 
						"Response writer is not availiable:\n" + e.getMessage() );
			}
		}
		return out;
	}
	
	
	/**
	 * @throws RequestSizeException If the size of the
	 * request exceeds the maximum allowed.
	 */
	public void checkRequestValidity() throws RequestSizeException {
		request.checkRequestValidity();
	}
	
	

	/**
	 * @return the session associated with the current request
	 */
	@Override
	public HttpSession getSession(){
		return session;
	}
	
	/**
	 * Returns the encoded url from this session object.
	 * @see HttpServletRequest#getRequestURL()
	 * @see HttpServletResponse#encodeURL(String)
	 * @return the encoded url from this session object.
	 */
	public String getEncodedURL() {
		return encodedURL;
	}
	
	/**
	 * Returns the encoded uri from this session object.
	 * @see HttpServletRequest#getRequestURI()
	 * @see HttpServletResponse#encodeURL(String)
	 * @return the encoded uri from this session object.
	 */
	public String getEncodedURI(){
		return encodedURI;
	}
	
	/**
	 * Returns the BSM-Request-Facade for [GuiOperation]
	 * @return the BSM-Request-Facade 
	 */
	@Override
	public Request getBSMRequestFacade(){
		return request;
	}
	 
	/**
	 * @return the response
	 */
	@Override
	public HttpServletResponse getServletResponse() {
		return response;
	}


	/**
	 * @return the application
	 */
	@Override
	public MServletApplication getApplication() {
		return application;
	}
	
	/**
	 * Add a cookie to the set of cookies going back to the client with the
	 * response. Multiple cookies can be added. The Set-Cookie response header
	 * will be sent, if there some cookies added to this request.
	 * @param cookie
	 */
	public void addCookie( Cookie cookie ) {
		response.addCookie( cookie );
	}
	
	/**
	 * No operation; this runtime writes its output through getOut instead.
	 */
	public void commitResponse(GuiEntity guiEntity, String applicationName, boolean supportGui4) throws GuiRuntimeException {
		
	}


	/**
	 * This runtime always reports gui level THREE, matching isGui3 and isGui4.
	 */
	public GuiLevel getGuiLevel() {
		return GuiLevel.THREE;
	}


	public boolean isGui3() {
		return true;
	}


	public boolean isGui4() {
		return false;
	}

}
