/*
 * REST resource for calendar entries that supports every entity operation, each mapped directly
 * onto the matching backend call. Listing builds a CalendarEntryFilter from the request's query
 * parameters, and single reads pass the extra-field selection from getBsmExtraFields.
 */
package de.norvovex.api.team;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class CalendarEntryResource extends EntityResource<CalendarEntry>
{


  /**
   * Supplies a CalendarEntryBean, whose rename table maps title, text and user onto the entry's
   * own keys.
   */
  protected DynaBean createBean()
  {
    return new CalendarEntryBean();
  }

  @Override
  protected Reply<CalendarEntry> list( ProjectileBackend backend )
  {
    CalendarEntryFilter filter = new CalendarEntryFilter( this );
    return backend.listCalendarEntries( filter, getBsmExtraFields( this ) );
  }

  @Override
  protected EntityReply<CalendarEntry> create( ProjectileBackend backend, Object entity )
  {
    // The incoming object is cast to CalendarEntry; any other type fails with a
    // ClassCastException.
    return backend.createCalendarEntry( (CalendarEntry) entity );
  }

  @Override
  protected EntityReply<CalendarEntry> get( ProjectileBackend backend, String id )
  {
    return backend.getCalendarEntry( id, getBsmExtraFields( this ) );
  }

  @Override
  protected EntityReply<CalendarEntry> update( ProjectileBackend backend, String id, Object entity )
  {
    return backend.updateCalendarEntry( id, (CalendarEntry) entity );
  }

  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id )
  {
    return backend.deleteCalendarEntry( id );
  }

  @Override
  protected Reply<?> meta( ProjectileBackend backend, String id, String field )
  {
    return backend.metaCalendarEntry( id, field );
  }

  @Override
  protected Reply<?> local( ProjectileBackend backend, String id, String field )
  {
    return backend.localCalendarEntry( id, field );
  }


}
