// Stand-in for com.cyteto.v20.gui.layouts.LayoutManager of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.application.Application;

public class LayoutManager {

   private static final LayoutManager INSTANCE = new LayoutManager();

   /** The layouts of the application (the stand-in renderer has one set for all). */
   public static LayoutManager getInstance( Application application ) {
      return INSTANCE;
   }

   /**
    * The layout the client's view of the document takes: the stand-in renderer has only the
    * standard layout, whose id is null (as that of the views showing it).
    */
   public Layout get( String clientId, com.cyteto.v20.document.Document document ) {
      return new Layout() {
         public boolean isFieldOnTab( String field, String tab ) {
            return false;
         }

         public String getId() {
            return null;
         }
      };
   }

   /**
    * The named layout of the document for the client: the stand-in renderer places each field on the
    * tab its "Tab" property names (the same in every layout of the type).
    */
   public Layout get( String clientId, final com.cyteto.v20.document.Document document, final String layoutName ) {
      return new Layout() {
         public boolean isFieldOnTab( String field, String tab ) {
            com.cyteto.v20.document.Value fieldTab = document.getProperty( field, "Tab" );
            return fieldTab != null && !fieldTab.isNull() && fieldTab.stringValue().equals( tab );
         }

         public String getId() {
            return layoutName;
         }
      };
   }

   /**
    * Whether the client has its own layout of that name for the type; the stand-in renderer holds
    * only the standard layouts.
    */
   public boolean hasCustomLayout( String clientId, String datastoreName, String documentType, String layoutName ) {
      return false;
   }

}
