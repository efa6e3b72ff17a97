/*
 * Registers the intro portlet classes when the component is constructed: MyProjects, MySchedule,
 * the chart portlet, and the call-center portlet if the menu has a "CallCenter" node. Each class
 * is registered only if the intro access manager allows its factory class. The public add methods
 * find the registered instance through the application, so they only work once this component
 * exists.
 */
package de.norvovex.intro.plugins;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.intro.my.PluginRegistry;

import de.norvovex.intro.chart.ChartPortletFactory;
import de.norvovex.modules.callCenter2.CallCenterPortletFactory;

public class ProjectileIntroPlugins implements ApplicationComponent {

  private Application application;

  public ProjectileIntroPlugins( Application application, PluginRegistry pluginRegistry, IntroAccessManager introAccessManager ) {

    this.application = application;

    add( application, pluginRegistry, MyProjects.getPortletClass(), introAccessManager );
    add( application, pluginRegistry, MySchedule.getPortletClass(), introAccessManager );
    add( application, pluginRegistry, ChartPortletFactory.getPortletClass(), introAccessManager );

    // The call-center portlet is offered only when the menu tree has a "CallCenter" entry.
    if ( application.getMenu().getRoot().find( "CallCenter" ) != null ) {

      add( application, pluginRegistry, CallCenterPortletFactory.getPortletClass(), introAccessManager );

    }

  }

  /**
   * Forwards to the ProjectileIntroPlugins instance registered with the application.
   */
  public static void add( Application application, PortletClass portletClass ) {
    ProjectileIntroPlugins.getInstance( application ).add( portletClass );
  }

  public void add( PortletClass portletClass ) {

    // Fetches the access manager and the plugin registry from the application at call time,
    // instead of keeping the ones passed to the constructor.
    IntroAccessManager introAccessManager = IntroAccessManager.getInstance( application );
    PluginRegistry pluginRegistry = PluginRegistry.getInstance( application );

    ProjectileIntroPlugins.getInstance( application ).add( application, pluginRegistry, portletClass, introAccessManager );

  }

  private void add( Application application, PluginRegistry pluginRegistry, PortletClass portletClass, IntroAccessManager introAccessManager ) {

    // When access is denied, the portlet class is skipped without any signal. When it is allowed,
    // the factory class is first registered as an application component and then added to the
    // plugin registry.
    if ( introAccessManager.getPluginAllowed( portletClass.getFactoryClass() ) ) {

      application.registerComponentClass( portletClass.getFactoryClass() );
      pluginRegistry.add( portletClass );

    }
  }

  /**
   * Returns the instance the application holds for this component type.
   */
  public static ProjectileIntroPlugins getInstance( Application application ) {
    return application.getComponentOfType( ProjectileIntroPlugins.class );
  }
}
