// Stand-in for the platform's permission key com.cyteto.v20.document.access.DocumentActionsKey (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The rights to run the actions on documents of a type: the key below the key of the document type
 * that holds one key per action.
 */
public class DocumentActionsKey extends SimpleKey {

   public DocumentActionsKey( String documentType ) {
      super( new SimpleKey( RootKey.ROOT, "document." + documentType, new LocalizedString( "Document", documentType ) ),
         "actions", new LocalizedString( "Action", "Actions" ) );
   }

}
