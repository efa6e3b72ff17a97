// Stand-in for com.cyteto.v20.gui.layouts.LayoutUtils of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts;

public class LayoutUtils {

   /**
    * The datastore of the named layouts (read from the path by the platform): here the application's
    * datastore of that name, else its default datastore.
    */
   public static com.cyteto.v20.datastore.Datastore getLayouts( com.cyteto.v20.application.Application application,
      String name, String path ) {
      com.cyteto.v20.datastore.Datastore layouts = application.getDatastore( name );
      return layouts != null ? layouts : application.getDefaultDatastore();
   }

   /**
    * The layout of the document type: a new document of the type as its template defines it (its
    * fields and their properties).
    */
   public static com.cyteto.v20.document.Document getLayout( com.cyteto.v20.datastore.Datastore layouts, String type ) {
      return layouts.getApplication().createDocument( layouts, type );
   }

}
