// Stand-in for the platform's key figure framework (not in this repository): the registry of key
// figure factories; computes a key figure's result by its registered factory.
package com.cyteto.v20.figures;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.util.TimePeriod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java.util.LinkedHashMap;
import java.util.Map;

public class FiguresManager {

   private final Map<FigureId, FigureFactory> factories = new LinkedHashMap<>();
   private final FigureIdManager idManager = new FigureIdManager();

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
    * Computes the figure for the parameters by its registered factory; null when no factory is
    * registered for the id.
    */
   public Result getFigure( String clientId, FigureId id, FigureParam param, FigureAgeDefinition maxAge, boolean calculate ) {
      FigureFactory factory;
      synchronized( this ) {
         factory = factories.get( id );
      }
      if( factory == null ) {
         return null;
      }
      return factory.create( clientId, param, this, maxAge );
   }

   /**
    * Computes the figures for all documents and periods in one go, by the factories that can;
    * returns the results.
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
      return results;
   }

   public Result getFigure( String clientId, FigureId id, FigureParam param, FigureAgeDefinition maxAge, boolean calculate,
         boolean store, boolean recalculateOutdated ) {
      return getFigure( clientId, id, param, maxAge, calculate );
   }
}
