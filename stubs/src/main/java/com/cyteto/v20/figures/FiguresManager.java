// Stand-in for the platform's key figure framework (not in this repository): the registry of key
// figure factories; computes a key figure's result by its registered factory.
package com.cyteto.v20.figures;

import com.cyteto.v20.figures.exceptions.InvalidIdException;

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

   public Result getFigure( String clientId, FigureId id, FigureParam param, FigureAgeDefinition maxAge, boolean calculate,
         boolean store, boolean recalculateOutdated ) {
      return getFigure( clientId, id, param, maxAge, calculate );
   }
}
