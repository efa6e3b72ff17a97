// Stand-in for the platform's installation build task com.cyteto.v20.ant.CopyFieldValueTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Copies the value of one field (attribute from) of the document into another (attribute to).
 */
public class CopyFieldValueTask extends DocumentTask {

   private String from;
   private String to;

   public void setFrom( String from ) {
      this.from = from;
   }

   public void setTo( String to ) {
      this.to = to;
   }

   @Override
   protected void change( Document changed ) {
      changed.setValue( to, new Value( changed.getValue( from ) ) );
   }

}
