// Stand-in for the platform's chart framework (not in this repository): gathers a chart's source
// documents by type: the chart's input documents (parameter "Inputdata") that pass the filter, as
// stored (their back-link collections hold what was stored since a view took them in hand), and
// for input projects the time bits of their jobs (of a top project's whole tree) in the chart's
// period (Start to End). Another type without input documents has no entry: the charts then query
// the stored documents they need themselves. The configuration file the platform reads is only
// kept by name.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartInputDataFilter {

   private final Application application;
   private final Filter filter;
   private final String configuration;

   public ChartInputDataFilter( Application application, Filter filter, String configuration ) {
      this.application = application;
      this.filter = filter;
      this.configuration = configuration;
   }

   public String getConfiguration() {
      return configuration;
   }

   public Map<String, CollectionDocument> getSourceData( Document parameters ) {
      return getSourceData( parameters, true );
   }

   /** The filtered source documents of the chart by document type. */
   public Map<String, CollectionDocument> getSourceData( Document parameters, boolean useAccessControl ) {
      Map<String, CollectionDocument> data = new LinkedHashMap<>();
      if( parameters != null && parameters.hasValue( "Inputdata" ) ) {
         for( Object o : parameters.collectionValue( "Inputdata" ) ) {
            Value input = (Value)o;
            if( input.isNull() || input.getType() != Value.TYPE_DOCUMENT_LINK ) {
               continue;
            }
            Document document = load( input.documentLinkValue() );
            if( document != null ) {
               add( data, document, parameters );
            }
         }
      }
      if( data.containsKey( "Project" ) ) {
         List<QueryExpression> projects = new ArrayList<>();
         for( Document project : data.get( "Project" ) ) {
            projects.add( Query.exp( "Job.Project", "=", new Value( project.createDocumentLink() ) ) );
            projects.add( Query.exp( "Job.TopProject", "=", new Value( project.createDocumentLink() ) ) );
         }
         Query query = Query.create( useAccessControl, "TimeBit" );
         query.add( Query.or( projects ) );
         if( parameters.hasValue( "Start" ) && !parameters.getValue( "Start" ).isNull() ) {
            query.add( Query.exp( "Date", ">=", parameters.getValue( "Start" ) ) );
         }
         if( parameters.hasValue( "End" ) && !parameters.getValue( "End" ).isNull() ) {
            query.add( Query.exp( "Date", "<=", parameters.getValue( "End" ) ) );
         }
         data.put( "TimeBit", application.performQuery( query ) );
      }
      return data;
   }

   private void add( Map<String, CollectionDocument> data, Document document, Document parameters ) {
      if( filter.accepts( document, parameters ) ) {
         data.computeIfAbsent( document.getType(), k -> new CollectionDocumentImpl( application ) ).addDocument( document );
      }
   }

   /** The stored document the link names; a document in hand only while it is not stored. */
   private Document load( DocumentLink link ) {
      if( link.getDocument() != null && link.getDocument().getStoreId() == 0 ) {
         return link.getDocument();
      }
      Datastore datastore = application.getDatastore( link.getDatastoreName() );
      if( datastore == null ) {
         datastore = application.getDefaultDatastore();
      }
      try {
         return datastore == null ? null : datastore.getDocument( link );
      }
      catch( DatastoreException ex ) {
         application.log( ex );
         return null;
      }
   }
}
