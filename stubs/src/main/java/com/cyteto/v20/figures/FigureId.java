// Stand-in for the platform's key figure framework (not in this repository): identifies a key
// figure by type, source and the document type it is computed for.
package com.cyteto.v20.figures;

public interface FigureId {

   FigureType getFigureType();

   FigureSource getFigureSource();

   String getDocumentType();
}
