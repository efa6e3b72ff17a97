// Stand-in for the platform's permission key com.cyteto.v20.document.access.DocumentActionKey (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The right to run an action on documents of a type: a key below the key of the document type.
 */
public class DocumentActionKey extends SimpleKey {

   public DocumentActionKey( String documentType, String action ) {
      super( new SimpleKey( RootKey.ROOT, "document." + documentType, new LocalizedString( "Document", documentType ) ),
         action, new LocalizedString( "Action", action ) );
   }

   /**
    * The right to run the action: a key below the type's actions key.
    */
   public DocumentActionKey( DocumentActionsKey actions, String action ) {
      super( actions, action, new LocalizedString( "Action", action ) );
   }

}
