/*
 * List portlet that shows the top-level projects managed by the current user. The list is
 * read-only and limited to the Project document type. Rows come from a query that runs on first
 * access and again on each reloadPortlet call.
 */
package de.norvovex.intro.plugins;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.impl.ListPortlet;

import de.norvovex.projectile.Projectile;

public class MyProjectsPortlet extends ListPortlet {


  // Cached list-data; loaded on first access.
  private ValueList data;


  public MyProjectsPortlet( Application application, PortalView portalView, PortletConfig portletConfig ) {

    super( application, portalView, portletConfig );

    // Restrict the list to project documents
    getDocument().setProperty( "List", "AllowedDocumentType", "Project" );

    // The list is forced to read-only.
    getDocument().setProperty( "List", FieldProperty.ForceReadOnlyList, new Value( true ) );

  }


  @Override
  protected ValueList getListData() {

    // Loaded lazily. Later calls reuse the cache until reloadPortlet replaces it.
    if ( data == null ) { reloadPortlet(); }

    return data;


  }


  /**
   * Uses the same query as MyProjects.reloadListData. It matches projects with no parent link
   * whose ProjectManagers contain the current user, and needs that user to exist.
   */
  @Override
  public void reloadPortlet()
  {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    Document employee = projectile.getUser();
    Query query = Query.create( false, "Project" );
    query.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
    query.add( Query.exp( "ProjectManagers", "contains", new Value( employee.createDocumentLink() ) ) );
    data = application.perform( query, application.getDefaultDatastore() ).getCollection();
  }


  @Override
  public String getTitle() {

    // The title comes from the application's caption lookup under the "Intro" group.
    return application.getCaption( "Intro", "My projects" );

  }


  @Override
  public String getExtraConfig() {

    // Null: this portlet offers no extra configuration.
    return null;

  }


}
