// Stand-in for com.cyteto.v20.gui.access.MenuEntryKey of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.access;

public class MenuEntryKey extends com.cyteto.v20.access.acl.base.SimpleKey {

   public MenuEntryKey( String id ) {
      super( null, id, null );
   }

}
