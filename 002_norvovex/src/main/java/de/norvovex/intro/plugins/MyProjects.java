/*
 * Intro plugin that publishes the "MyProjects" portlet class and creates a MyProjectsPortlet for
 * each portal placement. It also keeps its own cached list of top-level projects that the current
 * user manages, loaded on first access.
 */
package de.norvovex.intro.plugins;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.impl.AbstractDocumentListPlugin;

import de.norvovex.projectile.Projectile;

public class MyProjects extends AbstractDocumentListPlugin {

  /**
   * Shared by all instances and handed to ProjectileIntroPlugins through getPortletClass for
   * registration.
   */
  private static PortletClass portletClass = new PortletClass( "MyProjects", "project", MyProjects.class );

  // Cached list-data; loaded on first access.
  private ValueList data;

  public MyProjects( Application application ) {

    super( application );

  }

  @Override
  protected ValueList getListData() {

    // After the first load the cached list is returned as is, until reloadListData runs again.
    if (data == null) {reloadListData();}

    return data;

  }


  /**
   * Requires a current user, because the user's document link is placed in the query.
   */
  protected void reloadListData()
  {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    Document employee = projectile.getUser();
    Query query = Query.create( false, "Project" );
    // Compares against a document-link Value that carries no link, so only projects without a
    // parent project match.
    query.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK )));
    query.add( Query.exp( "ProjectManagers", "contains", new Value( employee.createDocumentLink())));
    // Replaces the cache with the query result from the application's default datastore.
    data = application.perform( query, application.getDefaultDatastore() ).getCollection();
  }


  /**
   * isNew is not used; a new portlet is built on every call.
   */
  @Override
  public Portlet createPortlet( PortalView portalView, PortletConfig portletConfig, boolean isNew ) {

    return new MyProjectsPortlet( application, portalView, portletConfig );

  }


  public static PortletClass getPortletClass() {

    return portletClass;

  }


}
