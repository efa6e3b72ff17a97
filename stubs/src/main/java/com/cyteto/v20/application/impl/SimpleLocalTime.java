// Stand-in for the platform's local time (host program not in this repository): the machine's
// clock in its default time zone.
package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;
import java.util.Date;

public class SimpleLocalTime implements LocalTime {

   public DateTime now() {
      return new DateTime( new Date() );
   }

   public DateTime today() {
      Calendar calendar = Calendar.getInstance();
      calendar.set( Calendar.HOUR_OF_DAY, 0 );
      calendar.set( Calendar.MINUTE, 0 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
      return new DateTime( calendar.getTime() );
   }

}
