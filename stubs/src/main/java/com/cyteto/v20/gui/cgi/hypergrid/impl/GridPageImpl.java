// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.impl.GridPageImpl (the renderer is not
// rebuilt here): a page of the intro grid with its caption and its elements by cell. Holds only the
// members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.locale.LocalizedString;

import java.util.LinkedHashMap;
import java.util.Map;

public class GridPageImpl implements GridPage {

   private final LocalizedString caption;
   private final Map<Geometry, Object> elements = new LinkedHashMap<Geometry, Object>();

   public GridPageImpl( LocalizedString caption ) {
      this.caption = caption;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   public void addElement( Geometry geometry, Object element ) {
      elements.put( geometry, element );
   }

}
