// Stand-in for the platform's com.cyteto.v20.area.impl.AreaBrowseView (the platform area navigation is
// not available here): the view listing the documents an area's action found. Holds only the members the
// project calls.
package com.cyteto.v20.area.impl;

import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

public class AreaBrowseView extends View {

   private ValueList collection = new ValueList();

   private View paramView;

   /** The view of the parameters (e.g. a period) of the area that lists here; null without one. */
   public View getParamView() {
      return paramView;
   }

   public void setParamView( View paramView ) {
      this.paramView = paramView;
   }

   /** The listed documents (their links). */
   public ValueList getCollection() {
      return collection;
   }

   public void setCollection( ValueList collection ) {
      this.collection = collection;
      redisplay();
   }

}
