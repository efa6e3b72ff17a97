// Stand-in for the platform's key figure framework (not in this repository): finds the ids of the
// registered key figures by the names of type, source and document type.
package com.cyteto.v20.figures;

import com.cyteto.v20.figures.exceptions.InvalidIdException;

import java.util.ArrayList;
import java.util.List;

public class FigureIdManager {

   private final List<FigureId> ids = new ArrayList<>();

   synchronized void add( FigureId id ) {
      if( !ids.contains( id ) ) {
         ids.add( id );
      }
   }

   /** The registered figure id of that type, source and document type. */
   public synchronized FigureId getId( String type, String source, String documentType ) throws InvalidIdException {
      for( FigureId id : ids ) {
         if( id.getFigureType().getName().equals( type ) && id.getFigureSource().getName().equals( source )
               && id.getDocumentType().equals( documentType ) ) {
            return id;
         }
      }
      throw new InvalidIdException( type + "." + source + "." + documentType );
   }

   /** The registered figure id of that name ("Type.Source.DocumentType"). */
   public synchronized FigureId getId( String name ) throws InvalidIdException {
      for( FigureId id : ids ) {
         if( id.toString().equals( name ) ) {
            return id;
         }
      }
      throw new InvalidIdException( name );
   }
}
