// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): a whole
// number in the document that the bean holds as a string (e.g. numeric ids).
package com.cyteto.v20.bean.twoWayConverter;

import com.cyteto.v20.bean.TwoWayConverter;

public class Long2String implements TwoWayConverter {

   @Override
   public Object toBean( Object documentValue ) {
      if( documentValue == null ) {
         return null;
      }
      if( documentValue instanceof Number ) {
         return String.valueOf( ((Number) documentValue).longValue() );
      }
      return documentValue.toString();
   }

   @Override
   public Object toDocument( Object beanValue ) {
      if( beanValue == null || beanValue.toString().trim().isEmpty() ) {
         return null;
      }
      return Long.valueOf( beanValue.toString().trim() );
   }

}
