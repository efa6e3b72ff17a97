// Stand-in for the platform's calendar address com.cyteto.v20.collab.icalendar.CalAddress (the
// platform's iCalendar support is not available here): a mail address with the shown name.
package com.cyteto.v20.collab.icalendar;

import java.io.Serializable;

public class CalAddress implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String email;
   private final String name;

   public CalAddress( String email, String name ) {
      this.email = email;
      this.name = name;
   }

   public String toString() {
      return name == null ? "mailto:" + email : name + " <mailto:" + email + ">";
   }

}
