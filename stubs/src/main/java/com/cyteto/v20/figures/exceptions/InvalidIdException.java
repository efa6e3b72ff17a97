// Stand-in for the platform's key figure framework (not in this repository): thrown for a key
// figure id that is not registered.
package com.cyteto.v20.figures.exceptions;

public class InvalidIdException extends Exception {

   public InvalidIdException( String id ) {
      super( "Unknown key figure: " + id );
   }
}
