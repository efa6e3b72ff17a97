// Stand-in for the platform's com.cyteto.v20.document.StandardCollectionSource (the platform is not
// available here): a choice list given as values, as a named collection or as the results of a named
// query. Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public class StandardCollectionSource implements CollectionSource {

   private final ValueList values;
   private final byte valueType;
   private String collection;
   private String query;

   public StandardCollectionSource( ValueList values, byte valueType ) {
      this.values = values;
      this.valueType = valueType;
   }

   /** The values of the collection of that name. */
   public static StandardCollectionSource namedCollection( String name ) {
      StandardCollectionSource source = new StandardCollectionSource( null, (byte) 0 );
      source.collection = name;
      return source;
   }

   /** The documents found by the stored query of that name, as links. */
   public static StandardCollectionSource namedQuery( String name ) {
      StandardCollectionSource source = new StandardCollectionSource( null, Value.TYPE_DOCUMENT_LINK );
      source.query = name;
      return source;
   }

   public byte getValueType() {
      return valueType;
   }

   public ValueList getValues( Application application, Document context, boolean forceReload ) {
      if( collection != null ) {
         ValueList named = application.getCollectionManager().getCollection( collection );
         return named == null ? new ValueList( application ) : named;
      }
      if( query != null ) {
         CollectionDocument found = application.getQueryManager().getQueryResult( application, query, true, context );
         return found == null ? new ValueList( application ) : found.getCollection();
      }
      return values;
   }

   public void setFieldProperty( Document document, String fieldName ) {
      if( collection != null ) {
         document.setProperty( fieldName, "Collection", new Value( collection ) );
      }
      else if( query != null ) {
         document.setProperty( fieldName, "Query", new Value( query ) );
      }
   }

}
