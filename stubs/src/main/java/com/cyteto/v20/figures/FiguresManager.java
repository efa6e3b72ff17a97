// Stand-in for the platform's key figure framework (not in this repository): the registry of key
// figure factories; computes a key figure's result by its registered factory and keeps it for
// callers that accept its age.
package com.cyteto.v20.figures;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.util.TimePeriod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FiguresManager {

   private final Map<FigureId, FigureFactory> factories = new LinkedHashMap<>();
   private final FigureIdManager idManager = new FigureIdManager();
   /** The computed results by client and result id. */
   private final Map<String, Result> results = new HashMap<>();

   /** Registers the factory under its figure id (a later one replaces an earlier one). */
   public synchronized void register( FigureFactory factory ) {
      factories.put( factory.getFigureId(), factory );
      idManager.add( factory.getFigureId() );
   }

   public synchronized boolean isRegistered( FigureId id ) {
      return factories.containsKey( id );
   }

   public FigureIdManager getIdManager() {
      return idManager;
   }

   /** The registered figure id of that name ("Type.Source.DocumentType"). */
   public FigureId getId( String name ) throws InvalidIdException {
      return idManager.getId( name );
   }

   /**
    * The figure's result for the parameters: a stored one young enough for maxAge (any, when no
    * age is given), else computed now by its registered factory and stored; null when no factory
    * is registered for the id.
    */
   public Result getFigure( String clientId, FigureId id, FigureParam param, FigureAgeDefinition maxAge, boolean calculate ) {
      return getFigure( clientId, id, param, maxAge, calculate, true, true );
   }

   /**
    * Computes the figures for all documents and periods in one go, by the factories that can;
    * stores the results for later requests of the same figure, document and period, and returns
    * them.
    */
   public Collection<Result> createBulk( String clientId, Collection<BulkKey> figures, Collection<TimePeriod> periods,
         Collection<Document> documents ) {
      List<Result> results = new ArrayList<>();
      for( BulkKey key : figures ) {
         FigureFactory factory;
         synchronized( this ) {
            factory = factories.get( key.getFigureId() );
         }
         if( factory == null ) {
            continue;
         }
         Collection<Result> bulk = factory.createBulk( clientId, key.getRange(), key.getInterval(), documents, periods, this,
               new FigureAgeDefinition( 0.0 ), key.isFlat() );
         if( bulk != null ) {
            results.addAll( bulk );
         }
      }
      synchronized( this ) {
         for( Result result : results ) {
            if( result.getId() != null ) {
               this.results.put( clientId + "|" + result.getId(), result );
            }
         }
      }
      return results;
   }

   /**
    * As above; calculate false only reads a stored result, store false keeps a computed one out of
    * the store, recalculateOutdated false hands out a stored result however old.
    */
   public Result getFigure( String clientId, FigureId id, FigureParam param, FigureAgeDefinition maxAge, boolean calculate,
         boolean store, boolean recalculateOutdated ) {
      String key = clientId + "|" + new SimpleResultId( id, param.getId() );
      FigureFactory factory;
      Result stored;
      synchronized( this ) {
         factory = factories.get( id );
         stored = results.get( key );
      }
      if( stored != null && ( !calculate || !recalculateOutdated || maxAge == null || maxAge.accepts( stored.getValue().getDate() ) ) ) {
         return stored;
      }
      if( factory == null || !calculate ) {
         return null;
      }
      Result result = factory.create( clientId, param, this, maxAge );
      if( result != null && store ) {
         synchronized( this ) {
            results.put( key, result );
         }
      }
      return result;
   }
}
