// Stand-in for the platform's local time of an application (host program not in this repository).
package com.cyteto.v20.application;

import com.cyteto.v20.util.DateTime;

/**
 * The clock of an application: the current time and the current day.
 */
public interface LocalTime {

   public DateTime now();

   /**
    * The current day at midnight.
    */
   public DateTime today();

}
