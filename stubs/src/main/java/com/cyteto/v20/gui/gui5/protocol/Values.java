// Stand-in for the values part of a web GUI reply of the platform (the renderer is not rebuilt here):
// the field values sent for each view. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Values {

   private final Map<Gui5Ref, List<Value>> values = new LinkedHashMap<Gui5Ref, List<Value>>();

   public void addValue( Gui5Ref ref, Value value ) {
      List<Value> list = values.get( ref );
      if( list == null ) {
         list = new ArrayList<Value>();
         values.put( ref, list );
      }
      list.add( value );
   }

   public List<Value> get( Gui5Ref ref ) {
      return values.get( ref );
   }

}
