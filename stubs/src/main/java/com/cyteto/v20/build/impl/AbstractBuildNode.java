// Stand-in for the platform's com.cyteto.v20.build.impl.AbstractBuildNode (the platform's application
// building is not available here): a node of the application's navigation tree (menus, areas), named by
// its key, with its child nodes in order. Holds only the members the project calls.
package com.cyteto.v20.build.impl;

import com.cyteto.v20.build.BuildKey;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBuildNode {

   private final BuildKey key;
   private final List<AbstractBuildNode> children = new ArrayList<AbstractBuildNode>();

   protected AbstractBuildNode( BuildKey key ) {
      this.key = key;
   }

   public BuildKey getKey() {
      return key;
   }

   public String getName() {
      return key == null ? null : key.getName();
   }

   /**
    * The child of that name, or null.
    */
   public synchronized AbstractBuildNode getChild( String name ) {
      for( AbstractBuildNode child : children ) {
         if( name != null && name.equals( child.getName() ) ) {
            return child;
         }
      }
      return null;
   }

   public synchronized void add( AbstractBuildNode child ) {
      children.add( child );
   }

   public synchronized void add( AbstractBuildNode child, int index ) {
      children.add( Math.min( index, children.size() ), child );
   }

   /**
    * Adds the child right after the child of that name; at the end when there is none.
    */
   public synchronized void addAfter( AbstractBuildNode child, String name ) {
      AbstractBuildNode before = getChild( name );
      children.add( before == null ? children.size() : children.indexOf( before ) + 1, child );
   }

}
