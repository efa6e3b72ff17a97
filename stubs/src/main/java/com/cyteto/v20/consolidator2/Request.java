// Stand-in for the platform's consolidator (not in this repository): what a consolidator is asked
// for: client id, request type and further keys (e.g. a period); helper requests are computed in the
// same run.
package com.cyteto.v20.consolidator2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Request implements Serializable {

   private static final long serialVersionUID = 1L;

   /** Client id, type, then the further keys. */
   private final List<Object> keys = new ArrayList<>();
   private final List<Request> helperRequests = new ArrayList<>();

   public Request( String clientId, String type, Object[] keys ) {
      this.keys.add( clientId );
      this.keys.add( type );
      this.keys.addAll( Arrays.asList( keys ) );
   }

   /** The empty result this request's figures are summed into. */
   public abstract Result createInitialResult();

   public String getClientId() {
      return (String)keys.get( 0 );
   }

   public String getType() {
      return (String)keys.get( 1 );
   }

   /** Number of keys (client id and type included). */
   public int size() {
      return keys.size();
   }

   public Object getKey( int index ) {
      return keys.get( index );
   }

   public void addHelperRequest( Request request ) {
      helperRequests.add( request );
   }

   public List<Request> getHelperRequests() {
      return helperRequests;
   }

   public boolean equals( Object o ) {
      return o instanceof Request && keys.equals( ( (Request)o ).keys );
   }

   public int hashCode() {
      return keys.hashCode();
   }
}
