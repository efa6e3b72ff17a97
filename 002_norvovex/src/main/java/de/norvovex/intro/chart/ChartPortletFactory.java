/*
 * Creates chart portlets for the portal. It stores the Projectile and user preferences that every
 * new ChartPortlet needs and registers the portlet under a static PortletClass.
 */
package de.norvovex.intro.chart;

import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;
import com.cyteto.v20.userpref.UserPreferences;

import de.norvovex.projectile.Projectile;

public class ChartPortletFactory
    implements PortletFactory
{

    /**
     * Shared by all factory instances; getPortletClass returns this same object each time.
     */
    private static PortletClass portletClass =
            new PortletClass(
            "Chart",
            "printer",
            ChartPortletFactory.class );
    private Projectile projectile;
    private UserPreferences userPref;


    public ChartPortletFactory( Projectile projectile,
            UserPreferences userPref )
    {

        this.projectile = projectile;
        this.userPref = userPref;

    }


    /**
     * newPortlet is passed on unchanged; ChartPortlet uses it to decide whether stored preferences
     * are discarded or read.
     */
    public Portlet createPortlet( PortalView portalView,
			PortletConfig portletConfig,
			boolean newPortlet )
    {

        return new ChartPortlet( projectile,
                userPref,
                portalView,
                portletConfig,
                newPortlet );

    }


	public static PortletClass getPortletClass()
	{

		return portletClass;

	}

}
