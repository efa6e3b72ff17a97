// Stand-in for the platform GUI's com.cyteto.v20.gui.view.BorderView (the renderer is not rebuilt here):
// a view laid out from its document's template, one table per tab ("Tab<n>"). Holds only the members the
// project calls.
package com.cyteto.v20.gui.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class BorderView extends View {

   private String type;
   private boolean supportNewTabs;
   private boolean installed;

   public BorderView( Application application ) {
      super( application );
   }

   public BorderView( Application application, Gui5Ref ref ) {
      super( application, ref );
   }

   /** A border view of the other view's document. */
   public BorderView( View view ) {
      super( view.getApplication() );
      setDocument( view.getDocument() );
   }

   /** The name of the table that holds the components of tab number tab. */
   public static String tabTableName( int tab ) {
      return "Tab" + tab;
   }

   public TableComponent getTabTable( String tab ) {
      return (TableComponent) get( tab );
   }

   /**
    * Lays out the view's components (the host renders them from the document's template).
    */
   public void install( byte mode, boolean readOnly, boolean withTabs ) {
      installed = true;
   }

   public void setType( String type ) {
      this.type = type;
   }

   public void setSupportNewTabs( boolean supportNewTabs ) {
      this.supportNewTabs = supportNewTabs;
   }

}
