package de.norvovex.api.tracking;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.bean.converter.JsonDateTimeConverter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

/**
 * Absence entry built from a document; its id is composed from date, employee and type.
 */
public class AbsenceBean extends EntityBean<Absence>
    implements Absence {

  private static final long serialVersionUID = 1L;

  private static Map<String, String> renames = new HashMap<String, String>();
  private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();


  /**
   * Example: a date, employee "100" and type "X" give date + "_100_TYPE_X". A null part appears as
   * "null".
   */
  public static String createAbsenceId( PureDate date, String employeeId, String type ) {
    return date + "_" + employeeId + "_TYPE_" + type;
  }


  /**
   * Reverses createAbsenceId. The date is the text before the first "_", so the date text itself
   * must not contain "_". An employee id containing "_TYPE_" would be split at the wrong place.
   */
  public static void parseId( String id, AbsenceBean absenceBean ) {

    JsonDateTimeConverter dateTimeConverter = new JsonDateTimeConverter( false );
    // Converter built with false; the text before the first "_" is parsed as a PureDate.
    absenceBean.setDate( (PureDate) dateTimeConverter.convert( PureDate.class, J.beforeFirst( id, "_" ) ) );
    id = J.afterFirst( id, "_" );
    absenceBean.setEmployee( J.beforeFirst( id, "_TYPE_" ) );
    id = J.afterFirst( id, "_TYPE_" );
    absenceBean.setAbsenceType( id );

  }


  /**
   * Constructor
   */
  public AbsenceBean() {

    super( Absence.class );

  }


  /**
   * Copies employee, date, presence type and duration from the document, then derives the id from
   * them.
   */
  public AbsenceBean( Document doc ) {

    this();

    Application app = doc.getApplication();
    try {
      // If the linked employee cannot be found, the error is logged and employee stays null, so
      // the id gets "null" in place of the employee.
      setEmployee( Links.getFirstKey( app, doc.documentLinkValue( "Employee" ) ) );
    } catch ( DataNotFoundException dnfe ) {
      app.log( dnfe );
    }
    setDate( new PureDate( doc.dateValue( "Date" ) ) );
    setAbsenceType( doc.stringValue( "Presence" ) );
    setDuration( doc.doubleValue( "Duration" ) );

    // Must run after the three setters above, since the id is built from the values they store.
    setId( createAbsenceId( getDate(), getEmployee(), getAbsenceType() ) );

  }


  protected Map<String, String> getRenames() {
    return renames;
  }


  protected Map<String, TwoWayConverter> getRetypes() {
    return retypes;
  }


  /**
   * Get the Absence ID.
   *
   * @return The Absence ID as String or null.
   */
  @Override
  public String getId() {
    return (String) get( "id" );
  }


  /**
   * Set the Absence ID.
   *
   * @param value The Absence ID as String or null.
   */
  @Override
  public void setId( String value ) {
    set( "id", value );
  }


  /**
   * Get the Employee.
   *
   * @return The Employee as String or null.
   */
  @Override
  public String getEmployee() {
    return (String) get( "employee" );
  }


  /**
   * Set the Employee.
   *
   * @param value The Employee as String or null.
   */
  @Override
  public void setEmployee( String value ) {
    set( "employee", value );
  }


  /**
   * Get the Absenceart.
   *
   * @return The Absenceart as String or null.
   */
  @Override
  public String getAbsenceType() {
    return (String) get( "absenceType" );
  }


  /**
   * Set the Absenceart.
   *
   * @param value The Absenceart as String or null.
   */
  @Override
  public void setAbsenceType( String value ) {
    set( "absenceType", value );
  }


  /**
   * Get the Date.
   *
   * @return The Date as PureDate or null.
   */
  @Override
  public PureDate getDate() {
    return (PureDate) get( "date" );
  }


  /**
   * Set the Date.
   *
   * @param value The Date as PureDate or null.
   */
  @Override
  public void setDate( PureDate value ) {
    set( "date", value );
  }


  /**
   * Get the Duration.
   *
   * @return The Duration as Double or null.
   */
  @Override
  public Double getDuration() {
    return (Double) get( "duration" );
  }


  /**
   * Set the Duration.
   *
   * @param value The Duration as Double or null.
   */
  @Override
  public void setDuration( Double value ) {
    set( "duration", value );
  }


}
