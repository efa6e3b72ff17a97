// Stand-in for the platform's consolidator (not in this repository): answers requests by running
// once over the documents its query selects, summing each document into the result of each request
// (and helper request) of the run.
package com.cyteto.v20.consolidator2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Consolidator {

   protected final Application application;
   protected final Datastore datastore;
   private final String datastoreName;
   private final String name;
   private final ConsolidatorConfig config;
   private boolean started;

   /** A consolidator over the server's datastore of that name (else its default one). */
   public Consolidator( String datastoreName, String name, ConsolidatorConfig config ) {
      this.application = Server.getServer();
      Datastore named = application.getDatastore( datastoreName );
      this.datastore = named != null ? named : application.getDefaultDatastore();
      this.datastoreName = datastoreName;
      this.name = name;
      this.config = config;
   }

   /** Sums one document into the result of one request. */
   protected abstract void iterate( Request request, Result result, Document document );

   /** The requests answered right at start. */
   public abstract void createDefaultRequests( Loop loop );

   /** Selects the documents to run over. */
   protected abstract Query createQuery();

   public String getName() {
      return name;
   }

   /** Starts the consolidator: answers its default requests once. */
   public synchronized void start() {
      started = true;
      Loop loop = new Loop();
      createDefaultRequests( loop );
      run( loop.getRequests() );
   }

   /** The result of the request, computed now (together with its helper requests). */
   public Result getResult( Request request ) {
      List<Request> requests = new ArrayList<>();
      requests.add( request );
      requests.addAll( request.getHelperRequests() );
      return run( requests ).get( request );
   }

   private synchronized Map<Request, Result> run( List<Request> requests ) {
      Map<Request, Result> results = new LinkedHashMap<>();
      for( Request request : requests ) {
         results.put( request, request.createInitialResult() );
      }
      // the datastore of the server running now (the host runs one; a consolidator outlives a stopped one)
      Datastore current = Server.getServer() == null ? null : Server.getServer().getDatastore( datastoreName );
      CollectionDocument documents = ( current != null ? current : Server.getServer() != null
         ? Server.getServer().getDefaultDatastore() : datastore ).query( createQuery() );
      for( int i = 0; i < documents.getDocumentCount(); ++i ) {
         Document document = documents.getDocument( i );
         for( Map.Entry<Request, Result> entry : results.entrySet() ) {
            iterate( entry.getKey(), entry.getValue(), document );
         }
      }
      return results;
   }
}
