package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic bean for an absence application; each property is kept under its own string key through
 * get and set.
 */
public class AbsenceApplicationBean extends EntityBean<AbsenceApplication>
    implements AbsenceApplication {

  private static final long serialVersionUID = 1L;

  /**
   * Stays empty, so no incoming field names are mapped to other property names.
   */
  private static Map<String, String> renames = new HashMap<String, String>();
  /**
   * Stays empty, so no property gets a custom two-way type conversion.
   */
  private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();


  /**
   * Constructor
   */
  public AbsenceApplicationBean() {

    // Passing the interface class lets EntityBean derive the property set from the
    // AbsenceApplication interface.
    super( AbsenceApplication.class );

  }


  /**
   * Shared by all instances because the map is static.
   */
  protected Map<String, String> getRenames() {
    return renames;
  }


  protected Map<String, TwoWayConverter> getRetypes() {
    return retypes;
  }


  /**
   * Get the Id.
   *
   * @return The Id as String.
   */
  @Override
  public String getId() {
    // The cast throws ClassCastException if a non-String value was stored under "id".
    return (String) get( "id" );
  }


  /**
   * Set the Id.
   *
   * @param value The Id as String.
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
   * Get the StartDate.
   *
   * @return The StartDate as PureDate or null.
   */
  @Override
  public PureDate getStartDate() {
    return (PureDate) get( "startDate" );
  }


  /**
   * Set the StartDate.
   *
   * @param value The StartDate as PureDate or null.
   */
  @Override
  public void setStartDate( PureDate value ) {
    set( "startDate", value );
  }


  /**
   * Get the EndDate.
   *
   * @return The EndDate as PureDate or null.
   */
  @Override
  public PureDate getEndDate() {
    return (PureDate) get( "endDate" );
  }


  /**
   * Set the EndDate.
   *
   * @param value The EndDate as PureDate or null.
   */
  @Override
  public void setEndDate( PureDate value ) {
    set( "endDate", value );
  }


  /**
   * Get the IsDelete.
   *
   * @return The IsDelete as Boolean or null.
   */
  @Override
  public Boolean getIsDeleteRequest() {
    // Returns a Boolean that may be null, while the setter takes a primitive and so always stores
    // a Boolean.
    return (Boolean) get( "isDeleteRequest" );
  }


  /**
   * Set the IsDelete.
   *
   * @param value The IsDelete as Boolean.
   */
  @Override
  public void setIsDeleteRequest( boolean value ) {
    set( "isDeleteRequest", value );
  }


  /**
   * Get the Comment.
   *
   * @return The Comment as String or null.
   */
  @Override
  public String getComment() {
    return (String) get( "comment" );
  }


  /**
   * Set the Comment.
   *
   * @param value The Comment as String or null.
   */
  @Override
  public void setComment( String value ) {
    set( "comment", value );
  }


}
