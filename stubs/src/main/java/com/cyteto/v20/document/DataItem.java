// Stand-in for the platform's readable record com.cyteto.v20.document.DataItem (the platform is not
// available here).
package com.cyteto.v20.document;

/**
 * Something with a type and named values, such as a document.
 */
public interface DataItem {

   public String getType();

   public Value get( String name );

   public boolean has( String name );

}
