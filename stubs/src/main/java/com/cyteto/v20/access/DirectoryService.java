// Stand-in for the platform's directory service interface com.cyteto.v20.access.DirectoryService (the
// platform is not available here): maps between the users of the access manager and the product's
// own person records; the product hands its implementation in.
package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

public interface DirectoryService {

   /** The user that the object (e.g. a link to a person record) stands for; null if none. */
   public User getUser( String clientId, Object userObject );

   /** The person record of the user. */
   public Document remapUser( User user );

   /** A property (e.g. "DisplayName", "Email") of the user or person record. */
   public String getProperty( String clientId, Object entity, String name );

   public boolean mayReceiveInternalMail( String type );

   public boolean mayReceiveExternalMail( String type );

   /** The user whose person record has the external id; null if none. */
   public UserId getUserIdForExternalId( String clientId, String id );

}
