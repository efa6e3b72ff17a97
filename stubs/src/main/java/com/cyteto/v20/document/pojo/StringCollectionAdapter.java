// Stand-in for the platform's adapter com.cyteto.v20.document.pojo.StringCollectionAdapter (the
// platform is not available here): a collection of values read as the list of their texts.
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

public class StringCollectionAdapter implements ValueAdapter {

   public Object fromValue( Value value ) {
      List<String> texts = new ArrayList<String>();
      if( value == null || value.isNull() ) {
         return texts;
      }
      ValueList values = value.collectionValue();
      for( int i = 0; i < values.size(); i++ ) {
         if( !values.get( i ).isNull() ) {
            texts.add( values.get( i ).stringValue() );
         }
      }
      return texts;
   }
}
