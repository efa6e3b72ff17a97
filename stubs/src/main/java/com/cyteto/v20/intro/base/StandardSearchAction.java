// Stand-in for the platform intro page's com.cyteto.v20.intro.base.StandardSearchAction (the
// renderer is not rebuilt here): the search of the intro page and how its result list is shown.
// Holds only the members the project calls.
package com.cyteto.v20.intro.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;

import java.util.ArrayList;
import java.util.List;

public class StandardSearchAction {

   /**
    * Sets the columns the result list shows (its property "Columns"): the fields of the first
    * document of sample, their captions taken from the category.
    */
   public static void configureSearchResultColumns( Application application, CollectionDocument result,
         CollectionDocument sample, String category ) {
      List<String> columns = new ArrayList<String>();
      if( sample.getDocumentCount() > 0 ) {
         for( Object field : sample.getDocument( 0 ).getFieldNames() ) {
            columns.add( (String) field );
         }
      }
      result.setProperty( "Columns", columns );
      result.setProperty( "ColumnCaptions", category );
   }

}
