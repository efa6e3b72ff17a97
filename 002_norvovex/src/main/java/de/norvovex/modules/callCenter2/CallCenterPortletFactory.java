/*
 * Creates call-center portlets for the portal. The application given to the constructor is passed
 * to each new CallCenterPortlet, and one shared PortletClass describes this kind of portlet.
 */
package de.norvovex.modules.callCenter2;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;

public class CallCenterPortletFactory implements PortletFactory, ApplicationComponent {


	/**
	 * Static and created once when the class loads, so every caller of getPortletClass gets the
	 * same instance.
	 */
	private static PortletClass portletClass = new PortletClass( "CallCenter", "phone", CallCenterPortletFactory.class );

	private WebBasedApplication application;



	public CallCenterPortletFactory( WebBasedApplication application ) {

		this.application = application;

	} // constructor



	@Override
	public Portlet createPortlet( PortalView portalView, PortletConfig portletConfig, boolean newPortlet ) {

		// The newPortlet flag is not used, so new and restored portlets are built the same way.
		return new CallCenterPortlet( application, portalView, portletConfig );

	} // createPortlet



	public static PortletClass getPortletClass() {

		return portletClass;

	} // getPortletClass


}
