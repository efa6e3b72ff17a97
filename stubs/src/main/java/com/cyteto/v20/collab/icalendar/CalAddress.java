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

   public boolean equals( Object other ) {
      return other instanceof CalAddress && String.valueOf( email ).equals( String.valueOf( ( (CalAddress) other ).email ) )
         && String.valueOf( name ).equals( String.valueOf( ( (CalAddress) other ).name ) );
   }

   public int hashCode() {
      return String.valueOf( email ).hashCode();
   }

   public String toString() {
      return name == null ? "mailto:" + email : name + " <mailto:" + email + ">";
   }

}
