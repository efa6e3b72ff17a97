// Stand-in for the platform's state flow definition com.cyteto.v20.stateflow.StateFlow (the platform is
// not available here): which field of which document type holds the state the flow's transitions
// change, read from a StateFlow document. Holds only the members the project calls.
package com.cyteto.v20.stateflow;

import com.cyteto.v20.document.Document;

public class StateFlow {

   private final String datastore;
   private final String documentType;
   private final String stateField;

   private StateFlow( Document flow ) {
      datastore = flow.hasValue( "Datastore" ) ? flow.stringValue( "Datastore" ) : "Default";
      documentType = flow.stringValue( "DocumentType" );
      stateField = flow.stringValue( "StateField" );
   }

   /** The flow of the StateFlow document (Datastore, else "Default"; DocumentType; StateField). */
   public static StateFlow create( Document flow ) {
      return new StateFlow( flow );
   }

   public String getDatastore() {
      return datastore;
   }

   public String getDocumentType() {
      return documentType;
   }

   public String getStateField() {
      return stateField;
   }

}
