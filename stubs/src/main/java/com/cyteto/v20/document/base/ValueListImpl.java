// Stand-in for the platform's list of values com.cyteto.v20.document.base.ValueListImpl (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.base;

import com.cyteto.v20.document.ValueList;

public class ValueListImpl extends ValueList {

   public ValueListImpl() {
   }

   public ValueListImpl( com.cyteto.v20.application.Application application ) {
   }

   public ValueListImpl( ValueList values ) {
      addAll( values );
   }

}
