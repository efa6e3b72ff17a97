/*
 * Holds one occupation record as named property values in the EntityBean base and exposes them
 * through the typed Occupation accessors. Getters cast the stored value to the declared type, and
 * setters store under the same name. The static maps returned by getRenames and getRetypes are
 * shared by every instance, and the only rename pairs occupation with id.
 */
package de.norvovex.api.project;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class OccupationBean extends EntityBean<Occupation>
  implements Occupation {
  
  
  private static final long serialVersionUID = 1L;
  
  
  private static Map<String,String> renames = new HashMap<>();
  private static Map<String,TwoWayConverter> retypes = new HashMap<>();
  
  
  static {
    // Pairs occupation with id, the property that getId and setId use.
    renames.put( "occupation", "id" );
  }
  
  
  public OccupationBean() {
    super( Occupation.class );
  }
  
  

  protected Map<String, String> getRenames() {
    return renames;
  }
  
  

  protected Map<String, TwoWayConverter> getRetypes() {
    return retypes;
  }
  
  

  @Override
  public String getId() {
    return (String)get( "id" );
  }
  
  

  @Override
  public void setId( String value ) {
    set( "id", value );
  }
  
  

  @Override
  public String getDescription() {
    return (String)get( "description" );
  }
  
  

  @Override
  public void setDescription( String value ) {
    set( "description", value );
  }
  
  

  @Override
  public String getParentOccupation() {
    return (String)get( "parentOccupation" );
  }
  
  

  @Override
  public void setParentOccupation( String value ) {
    set( "parentOccupation", value );
  }
  
  

  @Override
  public String getNote() {
    return (String)get( "note" );
  }
  
  

  @Override
  public void setNote( String value ) {
    set( "note", value );
  }
  
  

  @Override
  public boolean getActiveOccupation() {
    // Unlike the boxed getters, this unboxes into a primitive boolean, so the property must hold a
    // value: a null throws NullPointerException.
    return (Boolean)get( "activeOccupation" );
  }
  
  

  /**
   * The primitive argument is autoboxed, so this setter always passes a non-null Boolean to set.
   */
  @Override
  public void setActiveOccupation( boolean value ) {
    set( "activeOccupation", value );
  }
  
  

  @Override
  public boolean getTravelOccupation() {
    // Same precondition as getActiveOccupation: a missing value throws NullPointerException on
    // unboxing.
    return (Boolean)get( "travelOccupation" );
  }
  
  

  @Override
  public void setTravelOccupation( boolean value ) {
    set( "travelOccupation", value );
  }
  
  

  @Override
  public Double getHourlyPrice() {
    // Boxed Double, so an unset price is returned as null.
    return (Double)get( "hourlyPrice" );
  }
  
  

  @Override
  public void setHourlyPrice( Double value ) {
    set( "hourlyPrice", value );
  }
  
  
  
  
}
