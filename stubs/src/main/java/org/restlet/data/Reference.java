// Stand-in for Restlet (org.restlet, not served by any registry here): a URI reference.
package org.restlet.data;

public class Reference {

   private final String uri;

   public Reference( String uri ) {
      this.uri = uri;
   }

   @Override
   public String toString() {
      return uri;
   }

}
