// Stand-in for the platform's tree node com.cyteto.v20.util.tree.TreeNode (the platform is not
// available here): a named node with its child nodes. Holds only the members the project calls.
package com.cyteto.v20.util.tree;

public interface TreeNode extends Iterable<TreeNode> {

   String getName();

   void add( TreeNode child );

   /** The node of that name below this one (searched in depth), or null. */
   TreeNode find( String name );

   boolean isLeaf();

   int size();

}
