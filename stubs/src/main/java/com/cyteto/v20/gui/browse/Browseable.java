// Stand-in for com.cyteto.v20.gui.browse.Browseable of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.browse;

public interface Browseable {

   String getName();

   Browseable getChild( String name );

   java.util.Collection<Browseable> getChildren();

   boolean hasChildren();

}
