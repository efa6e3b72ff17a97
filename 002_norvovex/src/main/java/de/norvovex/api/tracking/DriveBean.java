package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic bean for a drive; some incoming field names are renamed to property names.
 */
public class DriveBean extends EntityBean<Drive>
    implements Drive {

  private static final long serialVersionUID = 1L;

  private static Map<String, String> renames = new HashMap<String, String>();
  /**
   * Stays empty, so no property gets a custom type conversion.
   */
  private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();


  static {
    // An incoming "drive" field is stored as the "id" property.
    renames.put( "drive", "id" );
    // An incoming "carCharacteristic" field is stored as "vehicle".
    renames.put( "carCharacteristic", "vehicle" );
  }


  /**
   * Constructor
   */
  public DriveBean() {

    super( Drive.class );

  }


  /**
   * The static map is shared by all DriveBean instances.
   */
  protected Map<String, String> getRenames() {
    return renames;
  }


  protected Map<String, TwoWayConverter> getRetypes() {
    return retypes;
  }


  /**
   * Get the ID.
   *
   * @return The ID as String or null.
   */
  @Override
  public String getId() {
    return (String) get( "id" );
  }


  /**
   * Set the ID.
   *
   * @param value The ID as String or null.
   */
  @Override
  public void setId( String value ) {
    set( "id", value );
  }


  /**
   * Get the Project.
   *
   * @return The Project as String or null.
   */
  @Override
  public String getProject() {
    return (String) get( "project" );
  }


  /**
   * Set the Project.
   *
   * @param value The Project as String or null.
   */
  @Override
  public void setProject( String value ) {
    set( "project", value );
  }


  /**
   * Get the Travel.
   *
   * @return The Travel as String or null.
   */
  @Override
  public String getTravel() {
    return (String) get( "travel" );
  }


  /**
   * Set the Travel.
   *
   * @param value The Travel as String or null.
   */
  @Override
  public void setTravel( String value ) {
    set( "travel", value );
  }


  /**
   * Get the EmployeeID.
   *
   * @return The EmployeeID as String or null.
   */
  @Override
  public String getEmployee() {
    return (String) get( "employee" );
  }


  /**
   * Set the EmployeeID.
   *
   * @param value The EmployeeID as String or null.
   */
  @Override
  public void setEmployee( String value ) {
    set( "employee", value );
  }


  /**
   * Get the TripBeginning.
   *
   * @return The TripBeginning as Date or null.
   */
  @Override
  public Date getDriveBegin() {
    // Begin and end hold full Date values, not PureDate, so they keep the time of day.
    return (Date) get( "driveBegin" );
  }


  /**
   * Set the TripBeginning.
   *
   * @param value The TripBeginning as Date or null.
   */
  @Override
  public void setDriveBegin( Date value ) {
    set( "driveBegin", value );
  }


  /**
   * Get the Date of Trip Ending.
   *
   * @return The Date of Trip Ending as Date or null.
   */
  @Override
  public Date getDriveEnd() {
    return (Date) get( "driveEnd" );
  }


  /**
   * Set the Date of Trip Ending.
   *
   * @param value The Date of Trip Ending as Date or null.
   */
  @Override
  public void setDriveEnd( Date value ) {
    set( "driveEnd", value );
  }


  /**
   * Get the Vehicle.
   *
   * @return The Vehicle as String or null.
   */
  @Override
  public String getVehicle() {
    return (String) get( "vehicle" );
  }


  /**
   * Set the Vehicle.
   *
   * @param value The Vehicle as String or null.
   */
  @Override
  public void setVehicle( String value ) {
    set( "vehicle", value );
  }


  /**
   * Get the Route.
   *
   * @return The Route as String or null.
   */
  @Override
  public String getRoute() {
    return (String) get( "route" );
  }


  /**
   * Set the Route.
   *
   * @param value The Route as String or null.
   */
  @Override
  public void setRoute( String value ) {
    set( "route", value );
  }


  /**
   * Get the TripPurpose.
   *
   * @return The TripPurpose as String or null.
   */
  @Override
  public String getPurpose() {
    return (String) get( "purpose" );
  }


  /**
   * Set the TripPurpose.
   *
   * @param value The TripPurpose as String or null.
   */
  @Override
  public void setPurpose( String value ) {
    set( "purpose", value );
  }


  /**
   * Get the Distance.
   *
   * @return The Distance as Double or null.
   */
  @Override
  public Double getDistance() {
    return (Double) get( "distance" );
  }


  /**
   * Set the Distance.
   *
   * @param value The Distance as Double or null.
   */
  @Override
  public void setDistance( Double value ) {
    set( "distance", value );
  }


  /**
   * Get the PassengerNumber.
   *
   * @return The PassengerNumber as Integer or null.
   */
  @Override
  public Integer getPassengerNumber() {
    // The cast throws ClassCastException if a non-Integer number was stored here.
    return (Integer) get( "passengerNumber" );
  }


  /**
   * Set the PassengerNumber.
   *
   * @param value The PassengerNumber as Integer or null.
   */
  @Override
  public void setPassengerNumber( Integer value ) {
    set( "passengerNumber", value );
  }


  /**
   * Get the PassengerName.
   *
   * @return The PassengerName as String or null.
   */
  @Override
  public String getPassengerName() {
    return (String) get( "passengerName" );
  }


  /**
   * Set the PassengerName.
   *
   * @param value The PassengerName as String or null.
   */
  @Override
  public void setPassengerName( String value ) {
    set( "passengerName", value );
  }


  /**
   * Get the DrivePriceId.
   *
   * @return The DrivePriceId as String or null.
   */
  @Override
  public String getCost() {
    // Holds an id as a String, not an amount.
    return (String) get( "cost" );
  }


  /**
   * Set the DrivePriceId.
   *
   * @param value The DrivePriceId as String or null.
   */
  @Override
  public void setCost( String value ) {
    set( "cost", value );
  }


}
