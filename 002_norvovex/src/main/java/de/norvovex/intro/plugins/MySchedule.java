/*
 * Intro plugin that publishes the "MySchedule" portlet class and creates a MySchedulePortlet for
 * each portal placement. The isNew flag is ignored.
 */
package de.norvovex.intro.plugins;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.impl.AbstractDocumentListPlugin;

public class MySchedule extends AbstractDocumentListPlugin {


  /**
   * Shared by all instances and handed to ProjectileIntroPlugins through getPortletClass.
   */
  private static PortletClass portletClass = new PortletClass( "MySchedule", "calendar", MySchedule.class );


  public MySchedule( Application application ) {

    super( application );

  }


  @Override
  public Portlet createPortlet( PortalView portalView, PortletConfig portletConfig, boolean isNew ) {

    return new MySchedulePortlet( application, portalView, portletConfig );

  }


  public static PortletClass getPortletClass() {

    return portletClass;

  }


}
