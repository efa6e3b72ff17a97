// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.hierarchic.HierarchyLevel (the renderer is
// not rebuilt here): one level of a hierarchy view: the layout of its documents and the list field that
// leads to the next level. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts.hierarchic;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class HierarchyLevel {

   private final Document layout;
   private final LocalizedString listCaption;
   private final String listField;
   private final String listColumns;

   public HierarchyLevel( Document layout, LocalizedString listCaption ) {
      this( layout, listCaption, null, null );
   }

   /**
    * A level reached through the list field of the level above, listed with these columns (e.g.
    * "Date DESC, ToDo").
    */
   public HierarchyLevel( Document layout, LocalizedString listCaption, String listField, String listColumns ) {
      this.layout = layout;
      this.listCaption = listCaption;
      this.listField = listField;
      this.listColumns = listColumns;
   }

   public Document getLayout() {
      return layout;
   }

}
