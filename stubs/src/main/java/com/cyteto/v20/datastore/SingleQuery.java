// Stand-in for the platform's com.cyteto.v20.datastore.SingleQuery (the platform is not available
// here): a query over the documents of one type.
package com.cyteto.v20.datastore;

public class SingleQuery extends Query {

   public SingleQuery( String documentType ) {
      setDocumentType( documentType );
   }

}
