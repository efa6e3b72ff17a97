// Stand-in for the platform GUI's com.cyteto.v20.gui.tabs.Tabs (the renderer is not rebuilt here): the
// tabs of a view, one of them selected. Holds only the members the project calls.
package com.cyteto.v20.gui.tabs;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tabs implements Iterable<Tab> {

   private final List<Tab> tabs = new ArrayList<Tab>();
   private final Document document;
   private final View view;
   private int selected;

   private static class SimpleTab implements Tab {

      private final String name;
      private final String caption;

      SimpleTab( String name, String caption ) {
         this.name = name;
         this.caption = caption;
      }

      public String getName() {
         return name;
      }

      public String getCaption() {
         return caption;
      }
   }

   /**
    * Tabs of the view (with the all tab first unless it is NONE); the view gets them.
    */
   public Tabs( Document document, AllTab allTab, View view, VisualConfig visualConfig ) {
      this.document = document;
      this.view = view;
      if( allTab != null ) {
         tabs.add( allTab );
      }
      if( view != null ) {
         view.setTabs( this );
      }
   }

   public void addTab( String name, String caption ) {
      tabs.add( new SimpleTab( name, caption ) );
   }

   public int size() {
      return tabs.size();
   }

   public int getTabCount() {
      return tabs.size();
   }

   public String getTabName( int index ) {
      return tabs.get( index ).getName();
   }

   public int getSelectedTabIndex() {
      return selected;
   }

   public void select( int index ) {
      if( index < 0 || index >= tabs.size() ) {
         throw new IndexOutOfBoundsException( "No tab " + index + " of " + tabs.size() );
      }
      selected = index;
   }

   /** Selects the tab of that name; false (selection kept) if there is none. */
   public boolean select( String name ) {
      for( int i = 0; i < tabs.size(); i++ ) {
         if( tabs.get( i ).getName().equals( name ) ) {
            selected = i;
            return true;
         }
      }
      return false;
   }

   public Iterator<Tab> iterator() {
      return tabs.iterator();
   }

}
