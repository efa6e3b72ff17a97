// Stand-in for the platform's com.cyteto.v20.area2.Area (the platform area registry is not available
// here): an area of the application (name, icon, caption, color) with the document and chart types it
// covers. Holds only the members the project calls.
package com.cyteto.v20.area2;

import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Area {

   private final String name;
   private final String icon;
   private final LocalizedString caption;
   private final Color color;
   private final List<String> documentTypes = new ArrayList<String>();
   private final List<String> chartDocumentTypes = new ArrayList<String>();

   public Area( String name, String icon, LocalizedString caption, Color color ) {
      this.name = name;
      this.icon = icon;
      this.caption = caption;
      this.color = color;
   }

   public String getName() {
      return name;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   /** Adds a document type (as "<datastore>.<type>"). */
   public void addDocumentType( String datastore, String type ) {
      documentTypes.add( datastore + "." + type );
   }

   public void addChartDocumentType( String datastore, String type ) {
      chartDocumentTypes.add( datastore + "." + type );
   }

   public boolean covers( String datastore, String type ) {
      return documentTypes.contains( datastore + "." + type );
   }

   public List<String> getDocumentTypes() {
      return documentTypes;
   }

}
