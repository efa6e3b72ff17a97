// Stand-in for the platform's consolidator (not in this repository): the requests one run of a
// consolidator over the documents answers together.
package com.cyteto.v20.consolidator2;

import java.util.ArrayList;
import java.util.List;

public class Loop {

   private final List<Request> requests = new ArrayList<>();

   public void addRequest( Request request ) {
      if( !requests.contains( request ) ) {
         requests.add( request );
      }
   }

   public List<Request> getRequests() {
      return requests;
   }
}
