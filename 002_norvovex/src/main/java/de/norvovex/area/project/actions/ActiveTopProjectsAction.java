/*
 * Shows the top-level projects, either in the area's browse view or on their own. perform takes
 * them from a collection named on the Default Project template, or else from an IDQL query, and
 * builds a CollectionDocument from them. That document's collection then goes to the
 * AreaBrowseView found for the stored build key.
 */
package de.norvovex.area.project.actions;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.access.acl.ProjectileAcl;

public class ActiveTopProjectsAction extends AbstractAction {

   /**
    * Build key of the area whose browse view receives the result; only perform reads it.
    */
   private BuildKey areaKey;

   public ActiveTopProjectsAction( BuildKey areaKey ) {

      super(
         ProjectileAcl.TOP_PROJECTS.getName(),
         "project",
         new LocalizedString( "Document", "TopProjects" ),
         ProjectileAcl.TOP_PROJECTS );

      this.areaKey = areaKey;
   }

   public void perform( Application application ) {

      try {
         CollectionDocument result = new CollectionDocument( application );
         DocumentTemplate projectTemplate = application.getTemplate( "Default", "Project" );
         // The template property takes priority: when it is set, its string value names a stored
         // collection of document links, and each linked document is loaded into result one by
         // one.
         if ( projectTemplate != null
            && projectTemplate.getProperty( "Collection_AreaTopProjects" ) != null ) {
            String collectionName =
               projectTemplate.getProperty( "Collection_AreaTopProjects" ).stringValue();
            CollectionManager collectionManager = application.getCollectionManager();
            ValueList resultValueList = collectionManager.getCollection( collectionName );
            for ( Value value : resultValueList )
               result.addDocument( application.load( value.documentLinkValue() ) );
         } else {
            // Fallback query over Project documents, filtered on ParentProject and on an Active
            // value of Active or Advance, sorted by Description; its result replaces the empty
            // document created above.
            String idql =
               "Project : ( ( ParentProject = \"\" ) AND ( ( Active = \"Active\" ) OR ( Active = \"Advance\" ) ) ) SORT Description";
            Query query = QueryManager.parse( idql, application, false );
            result = application.perform( query );
         }

         AreaBrowseView areaBrowseView =
            BrowseUtils.findAreaBrowseView( (ServletApplication) application, areaKey );

         // When no browse view exists for areaKey, the whole result is shown as a document;
         // otherwise only its collection is passed to the view.
         if ( areaBrowseView == null )
            application.show( result );
         else
            areaBrowseView.setCollection( result.getCollection() );

      } catch ( Exception ex ) {
         // Any exception from loading, querying or finding the view is shown to the user instead
         // of being thrown.
         application.show( ex );
      }

   }

}
