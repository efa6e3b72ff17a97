// Stand-in for Restlet (org.restlet, not served by any registry here): a handler of one call.
package org.restlet;

public abstract class Restlet {

   public abstract void handle( Request request, Response response );

}
