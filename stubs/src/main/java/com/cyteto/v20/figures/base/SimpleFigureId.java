// Stand-in for the platform's key figure framework (not in this repository): a key figure id from
// type, source and document type; equal when all three are.
package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

public class SimpleFigureId implements FigureId {

   private final FigureType type;
   private final FigureSource source;
   private final String documentType;

   public SimpleFigureId( FigureType type, FigureSource source, String documentType ) {
      this.type = type;
      this.source = source;
      this.documentType = documentType;
   }

   public FigureType getFigureType() {
      return type;
   }

   public FigureSource getFigureSource() {
      return source;
   }

   public String getDocumentType() {
      return documentType;
   }

   public boolean equals( Object o ) {
      if( !( o instanceof FigureId ) ) {
         return false;
      }
      FigureId other = (FigureId)o;
      return toString().equals( other.toString() );
   }

   public int hashCode() {
      return toString().hashCode();
   }

   /** "Type.Source.DocumentType". */
   public String toString() {
      return ( type == null ? "null" : type.getName() ) + "." + ( source == null ? "null" : source.getName() ) + "." + documentType;
   }
}
