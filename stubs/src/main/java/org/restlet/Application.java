// Stand-in for Restlet (org.restlet, not served by any registry here): an application whose
// inbound root (usually a router) is created on the first call and then handles every call.
package org.restlet;

public abstract class Application extends Restlet {

   private Restlet inboundRoot;

   public abstract Restlet createInboundRoot();

   public synchronized Restlet getInboundRoot() {
      if( inboundRoot == null ) {
         inboundRoot = createInboundRoot();
      }
      return inboundRoot;
   }

   @Override
   public void handle( Request request, Response response ) {
      getInboundRoot().handle( request, response );
   }

}
