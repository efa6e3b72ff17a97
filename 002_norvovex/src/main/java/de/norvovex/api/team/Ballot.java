package de.norvovex.api.team;

/**
 * The Ballot entity of the REST API, as its bean BallotBean holds it.
 */
public interface Ballot {

   String getId();

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getName();

   void setName( String value );

   String getComment();

   void setComment( String value );

   /**
    * Accepted and rejected are separate Boolean fields, so each may be null as well as true or
    * false.
    */
   Boolean getAccepted();

   void setAccepted( Boolean value );

   Boolean getRejected();

   void setRejected( Boolean value );

   String getDelegator();

   void setDelegator( String value );

}
