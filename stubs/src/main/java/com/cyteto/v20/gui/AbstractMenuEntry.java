// Stand-in for com.cyteto.v20.gui.AbstractMenuEntry of the platform GUI (renderer not rebuilt here): the
// base of menu entries: name, caption, application, parent and child entries, and the plain answers of
// an entry that is neither bold, selectable nor expandable.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractMenuEntry implements com.cyteto.v20.gui.MenuEntry {

   protected Application application;

   private final String name;
   private LocalizedString caption;
   private MenuEntry parent;
   private boolean expanded;
   private final List<TreeNode> children = new ArrayList<TreeNode>();

   public AbstractMenuEntry( MenuEntry parent, String name ) {
      this.parent = parent;
      this.name = name;
   }

   public void setApplication( Application application ) {
      this.application = application;
   }

   public void setCaption( LocalizedString caption ) {
      this.caption = caption;
   }

   public String getName() {
      return name;
   }

   public MenuEntry getParent() {
      return parent;
   }

   public void setParent( MenuEntry parent ) {
      this.parent = parent;
   }

   public void add( TreeNode child ) {
      children.add( child );
      if( child instanceof MenuEntry ) {
         ( (MenuEntry) child ).setParent( this );
      }
   }

   public TreeNode find( String name ) {
      for( TreeNode child : children ) {
         if( name.equals( child.getName() ) ) {
            return child;
         }
         TreeNode found = child.find( name );
         if( found != null ) {
            return found;
         }
      }
      return null;
   }

   public boolean isLeaf() {
      return children.isEmpty();
   }

   public int size() {
      return children.size();
   }

   public Iterator<TreeNode> iterator() {
      return children.iterator();
   }

   public boolean getBold() {
      return false;
   }

   public String getImage() {
      return null;
   }

   public String getDisabledImage() {
      return null;
   }

   public String getSecondaryImage() {
      return null;
   }

   public boolean getExpandable() {
      return !children.isEmpty();
   }

   public boolean getExpanded() {
      return expanded;
   }

   public void setExpanded( boolean expanded ) {
      this.expanded = expanded;
   }

   public boolean getSelectable() {
      return false;
   }

   public boolean getSelected() {
      return false;
   }

   public void setSelected( boolean selected ) {
   }

   public MenuEntryRenderer getRenderer() {
      return null;
   }

   public Scroller getScroller() {
      return null;
   }

}
