package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic bean for a free job; an incoming "job" field is renamed to "id".
 */
public class FreeJobBean extends EntityBean<FreeJob>
    implements FreeJob {

  private static final long serialVersionUID = 1L;

  private static Map<String, String> renames = new HashMap<String, String>();
  /**
   * Stays empty, so no property gets a custom type conversion.
   */
  private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();


  /**
   * Constructor
   */
  public FreeJobBean() {

    super( FreeJob.class );

  }


  static {
    // Runs once when the class loads, filling the shared rename map.
    renames.put( "job", "id" );
  }


  protected Map<String, String> getRenames() {
    return renames;
  }


  protected Map<String, TwoWayConverter> getRetypes() {
    return retypes;
  }


  /**
   * Get the JobId.
   *
   * @return The JobId as String or null.
   */
  @Override
  public String getId() {
    return (String) get( "id" );
  }


  /**
   * Set the JobId.
   *
   * @param value The JobId as String or null.
   */
  @Override
  public void setId( String value ) {
    set( "id", value );
  }


  /**
   * Get the Description.
   *
   * @return The Description as String or null.
   */
  @Override
  public String getDescription() {
    return (String) get( "description" );
  }


  /**
   * Set the Description.
   *
   * @param value The Description as String or null.
   */
  @Override
  public void setDescription( String value ) {
    set( "description", value );
  }


  /**
   * Get the ProjectId.
   *
   * @return The ProjectId as String or null.
   */
  @Override
  public String getProject() {
    return (String) get( "project" );
  }


  /**
   * Set the ProjectId.
   *
   * @param value The ProjectId as String or null.
   */
  @Override
  public void setProject( String value ) {
    set( "project", value );
  }


  /**
   * Get the Occupation.
   *
   * @return The Occupation as String or null.
   */
  @Override
  public String getOccupation() {
    return (String) get( "occupation" );
  }


  /**
   * Set the Occupation.
   *
   * @param value The Occupation as String or null.
   */
  @Override
  public void setOccupation( String value ) {
    set( "occupation", value );
  }


  /**
   * Get the IsFree.
   *
   * @return The IsFree as Boolean or null.
   */
  @Override
  public Boolean getFree() {
    // Returns null if the flag was never set, so callers should not unbox it directly.
    return (Boolean) get( "free" );
  }


  /**
   * Set the IsFree.
   *
   * @param value The IsFree as Boolean or null.
   */
  @Override
  public void setFree( Boolean value ) {
    set( "free", value );
  }


  /**
   * Get the IsCopy.
   *
   * @return The IsCopy as Boolean or null.
   */
  @Override
  public Boolean getCopy() {
    return (Boolean) get( "copy" );
  }


  /**
   * Set the IsCopy.
   *
   * @param value The IsCopy as Boolean or null.
   */
  @Override
  public void setCopy( Boolean value ) {
    set( "copy", value );
  }


}
