// Stand-in for the platform's com.cyteto.v20.document.flag.FlagType (host program not in this
// repository): the flags a document can be marked with instead of being deleted, each chosen by the
// caption of its action (offered like an archive). Holds only the members the project calls.
package com.cyteto.v20.document.flag;

public enum FlagType {

   MARKED_DELETED( "Mark as deleted" );

   private final String actionCaption;

   FlagType( String actionCaption ) {
      this.actionCaption = actionCaption;
   }

   /** The flag whose action has the caption; null if none has. */
   public static FlagType findByActionCaption( String caption ) {
      for( FlagType type : values() ) {
         if( type.actionCaption.equals( caption ) ) {
            return type;
         }
      }
      return null;
   }

}
