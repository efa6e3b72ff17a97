// Stand-in for the platform's adapter com.cyteto.v20.document.pojo.DocumentKeyCollectionAdapter
// (the platform is not available here): a collection of document links read as the list of the
// linked documents' keys.
package com.cyteto.v20.document.pojo;

import java.util.ArrayList;
import java.util.List;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class DocumentKeyCollectionAdapter implements ValueAdapter {

   public Object fromValue( Value value ) {
      List<String> keys = new ArrayList<String>();
      if( value == null || value.isNull() ) {
         return keys;
      }
      ValueList links = value.collectionValue();
      for( int i = 0; i < links.size(); i++ ) {
         Value link = links.get( i );
         if( !link.isNull() ) {
            keys.add( link.documentLinkValue().getKey( 0 ) );
         }
      }
      return keys;
   }
}
