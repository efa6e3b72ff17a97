// Stand-in for the platform's web content management (com.cyteto.v20.cms.CMSManager; the platform's
// CMS is not rebuilt here): its sites are the stored documents of the type "Site", each named by its
// field "Id"; its publisher writes a site as a web page into the installation's folder data/cms.
// Holds only the members the project calls.
package com.cyteto.v20.cms;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;

public class CMSManager {

   private final Application application;
   private final SitePublisher publisher = new SitePublisher();

   public CMSManager( Application application ) {
      this.application = application;
   }

   /** The stored site of the Id; null if there is none. */
   public Site getSite( String id ) {
      if( id == null ) {
         return null;
      }
      Query query = Query.create( false, "Site" );
      query.add( Query.exp( "Id", "=", new Value( id ) ) );
      CollectionDocument sites = application.perform( query );
      return sites.getDocumentCount() == 0 ? null : new Site( id, sites.getDocument( 0 ) );
   }

   /** The publisher of the sites. */
   public SitePublisher getSitePublishher() {
      return publisher;
   }

}
