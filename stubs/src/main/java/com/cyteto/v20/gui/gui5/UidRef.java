// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.UidRef (the renderer is not rebuilt here): a
// view reference made unique by a generated id. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5;

public class UidRef extends Gui5Ref {

   /**
    * A reference with a new unique id.
    */
   public UidRef() {
      this( "uid" + java.util.UUID.randomUUID() );
   }

   public UidRef( String uid ) {
      super( uid );
   }

}
