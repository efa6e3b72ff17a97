package com.cyteto.excomm.utils;

import com.cyteto.excomm.ExecutionContext;
import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.sync.exchange.AppointmentManager;

import de.norvovex.api.team.CalendarEntry;
import de.norvovex.restclient.team.CalendarEntryManager;

import java.util.Collection;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.LocalDate;

/**
 * Static helpers shared by the sync modules.
 */
public class ExcommUtils {
  
  /**
   * Get all calendar entries for an employee within the configured time range
   */
  public static Collection<CalendarEntry> getCalendarEntries(
      String employeeId,
      ExecutionContext context,
      ModuleConfig moduleConfig ) {

    CalendarEntryManager service = context.getCalendarEntryManager();

    // Both bounds are whole days taken from today's date in the default time zone.
    LocalDate today = new LocalDate();

    // Example: with 7 days past and 30 days future, the window is today minus 7 to today plus 30.
    LocalDate start = today.minusDays( moduleConfig.getDaysPast() );
    LocalDate end = today.plusDays( moduleConfig.getDaysFuture() );

    return service.findAllBetween( employeeId, start.toDate(), end.toDate() );

  }

  /**
   * Get all appointments within the configured time range
   */
  public static Collection<Appointment> getAppointments( 
      ExecutionContext context, 
      ModuleConfig moduleConfig ) throws Exception {

    AppointmentManager manager = context.getAppointmentManager();

    // Same window rule as getCalendarEntries, so both sides query the same date range.
    LocalDate today = new LocalDate();

    LocalDate start = today.minusDays( moduleConfig.getDaysPast() );
    LocalDate end = today.plusDays( moduleConfig.getDaysFuture() );

    return manager.findAllBetween( start.toDate(), end.toDate() );

  }

  /**
   * Encodes the platform-default bytes of s as Base64. A null s throws.
   */
  public static String encode64( String s ) {

    return Base64.encodeBase64String( s.getBytes() );

  }

  /**
   * Decodes a Base64 string and maps the URL-safe characters
   * '-', '_' and ',' to '+', '/' and '='
   */
  public static String decode64( String s ) {

    // The character mapping runs on the Base64 input, before it is decoded.
    s = s.replace( '-', '+' ).replace( '_', '/' ).replace( ',', '=' );

    // The decoded bytes become a String using the platform default charset.
    s = new String( Base64.decodeBase64( s ) );

    return s;

  }

  /**
   * True when the email manager maps this address to an employee.
   */
  public static boolean employeeWithEmailExists( 
      ExecutionContext context, 
      String email ) {

    return context.getEmailManager().getEmployeeForEmail( email ) != null;

  }

}
