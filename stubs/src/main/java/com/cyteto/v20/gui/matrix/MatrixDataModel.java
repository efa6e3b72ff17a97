// Stand-in for com.cyteto.v20.gui.matrix.MatrixDataModel of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.matrix;

import com.cyteto.v20.document.Value;

/**
 * The cells of a matrix view: x columns by y rows, with the captions of the axes and their entries.
 */
public interface MatrixDataModel {

   int getXCount();

   int getYCount();

   boolean has( int x, int y );

   Value get( int x, int y );

   void set( int x, int y, Value value );

   String getXAxisCaption();

   String getYAxisCaption();

   String getXCaption( int x );

   String getYCaption( int y );

   /** Stores the cells changed (the view's Save). */
   void save() throws com.cyteto.v20.application.ApplicationException, com.cyteto.v20.datastore.DatastoreException;

}
