// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.impl.HypergridUtils (the renderer is
// not rebuilt here): helpers to build the intro grid: shades of the cell colors and access keys by
// caption. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.gui.cgi.hypergrid.access.NamedHypergridKey;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

public class HypergridUtils {

   /** The action that shows the documents the IDQL query finds (the query is its argument). */
   public static com.cyteto.v20.application.Action createIdqlAction( com.cyteto.v20.application.Application application,
         String idql ) {
      return new com.cyteto.v20.application.Action( "idql", null, idql, true, true, null, null, null, null, null, null,
         (byte) 0 );
   }

   /** The action text that opens a new document of the type. */
   public static String createNewDocumentAction( String documentType ) {
      return "new:" + documentType;
   }

   /** Whether the application knows documents of the type, so the user can create one. */
   public static boolean creatable( com.cyteto.v20.application.Application application, String documentType ) {
      return application.hasTemplate( documentType );
   }

   /** The color moved by percent of the way towards black. */
   public static Color darker( Color color, int percent ) {
      return new Color( shade( color.getRed(), 0, percent ), shade( color.getGreen(), 0, percent ),
         shade( color.getBlue(), 0, percent ) );
   }

   /** The color moved by percent of the way towards white. */
   public static Color brighter( Color color, int percent ) {
      return new Color( shade( color.getRed(), 255, percent ), shade( color.getGreen(), 255, percent ),
         shade( color.getBlue(), 255, percent ) );
   }

   private static int shade( int value, int target, int percent ) {
      return value + ( target - value ) * percent / 100;
   }

   /** The access key of the cell with that caption (named by its category and text). */
   public static NamedHypergridKey namedKey( LocalizedString caption ) {
      return new NamedHypergridKey( caption.getCategory() + "." + caption, caption );
   }

}
