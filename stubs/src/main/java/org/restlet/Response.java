// Stand-in for Restlet (org.restlet, not served by any registry here): the status and body
// answered to a call.
package org.restlet;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

public class Response {

   private Status status = Status.SUCCESS_OK;
   private Representation entity;
   private final Series<Object> headers = new Series<Object>();

   public Status getStatus() {
      return status;
   }

   public void setStatus( Status status ) {
      this.status = status;
   }

   public Representation getEntity() {
      return entity;
   }

   public void setEntity( Representation entity ) {
      this.entity = entity;
   }

   public Series<Object> getHeaders() {
      return headers;
   }

}
