/*
 * Calendar entry held as a dynamic bean: each accessor reads or writes one key through the
 * inherited get and set and casts the result to the interface's type. A static block fills the
 * shared rename table once, before any instance exists. toString formats the start and end dates
 * into a one-line summary.
 */
package de.norvovex.api.team;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarEntryBean extends EntityBean<CalendarEntry>
                          implements CalendarEntry
{


  private static final long serialVersionUID = 1L;
  private static Map<String, String> renames =
    new HashMap<String, String>();
  /**
   * Left empty; no converter is added for any property.
   */
  private static Map<String, TwoWayConverter> retypes =
    new HashMap<String, TwoWayConverter>();

  /**
   * Runs once at class load and maps the keys title, text and user to name, description and
   * employees, the keys these accessors use.
   */
  static
  {

      renames.put( "title", "name" );
      renames.put( "text", "description" );
      renames.put( "user", "employees" );
  }

  public CalendarEntryBean()
  {
    super( CalendarEntry.class );
  }

  protected Map<String, String> getRenames()
  {
    return renames;
  }

  protected Map<String, TwoWayConverter> getRetypes()
  {
    return retypes;
  }



  @Override
  public String getId()
  {
    return (String) get( "id" );
  }



  @Override
  public void setId( String value )
  {
    set( "id", value );
  }



  @Override
  public String getDescription()
  {
    return (String) get( "description" );
  }



  @Override
  public void setDescription( String value )
  {
    set( "description", value );
  }



  @Override
  public List<String> getEmployees()
  {
    // The raw List cast checks no element types, so a list holding non-strings fails only when an
    // element is later read as a String.
    return (List) get( "employees" );
  }



  @Override
  public void setEmployees( List<String> value )
  {
    set( "employees", value );
  }



  public String getName()
  {
    return (String) get( "name" );
  }



  public void setName( String value )
  {
    set( "name", value );
  }



  @Override
  public String getType()
  {
    return (String) get( "type" );
  }



  @Override
  public void setType( String value )
  {
    set( "type", value );
  }



  @Override
  public Date getStart()
  {
    return (Date) get( "start" );
  }



  @Override
  public void setStart( Date value )
  {
    set( "start", value );
  }



  @Override
  public Date getEnd()
  {
    return (Date) get( "end" );
  }



  @Override
  public void setEnd( Date value )
  {
    set( "end", value );
  }



  @Override
  public long getTimestamp()
  {
    // setTimestamp boxes the long into a Long, which is the type this cast expects. If get returns
    // null, the getter returns 0 instead of throwing a NullPointerException on unboxing.
    Long value = (Long) get( "timestamp" );
    return value == null ? 0 : value.longValue();
  }



  @Override
  public void setTimestamp( long value )
  {
    set( "timestamp", value );
  }



  @Override
  public String getTimeEntry_Category()
  {
    return (String) get( "timeEntry_Category" );
  }



  @Override
  public void setTimeEntry_Category( String value )
  {
    set( "timeEntry_Category", value );
  }



  @Override
  public String getTimeEntry_Name()
  {
    return (String) get( "timeEntry_Name" );
  }



  @Override
  public void setTimeEntry_Name( String value )
  {
    set( "timeEntry_Name", value );
  }



  public String toString()
  {
    String s = new DateTime( getStart() ).toString();
    // A missing end prints as the word null. For example, description Vacation with no end gives
    // "Vacation <start> - null (<id>)".
    String e = getEnd() == null ? "null" : new DateTime( getEnd() ).toString();
    return getDescription() + " " + s + " - " + e +
                 " (" + getId() + ")";
  }


}
