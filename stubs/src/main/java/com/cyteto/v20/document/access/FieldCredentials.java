// Stand-in for the platform's com.cyteto.v20.document.access.FieldCredentials (host program not in
// this repository): the access of the application's user to one field. A field whose "Credentials"
// property names a group is written by the members of that group only and hidden from the others;
// every other field has the access the user has to documents (full without a user). Holds only the
// members the project calls.
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

public class FieldCredentials {

   private final Application application;

   public FieldCredentials( Application application ) {
      this.application = application;
   }

   public byte getAccess( DocumentTemplate template, int index ) {
      return getAccess( template.getField( index ).getProperty( "Credentials" ) );
   }

   public byte getAccess( Document document, int index ) {
      return getAccess( document.getProperty( index, "Credentials" ) );
   }

   private byte getAccess( Value credentials ) {
      if( application.getUser() == null ) {
         return AccessManager.DELETE;
      }
      if( credentials == null || credentials.isNull() || credentials.stringValue().length() == 0 ) {
         return AccessManager.WRITE;
      }
      AccessManager accessManager = application.getAccessManager();
      Group group = accessManager.getGroupByName( application.getUser().getClientId(), credentials.stringValue() );
      return group != null && accessManager.hasUser( group, application.getUser(), true ) ? AccessManager.WRITE : AccessManager.NONE;
   }

}
