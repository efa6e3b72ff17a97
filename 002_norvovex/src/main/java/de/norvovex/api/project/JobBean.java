/*
 * Holds one job record as named property values in the EntityBean base and exposes them through
 * the typed Job getters and setters. Each getter reads a property by name and casts it to its
 * declared type, and each setter stores the value under the same name. The two static maps are
 * shared by every instance and handed to the base class through getRenames and getRetypes. The
 * only rename pairs job with id.
 */
package de.norvovex.api.project;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

public class JobBean extends EntityBean<Job>
  implements Job {
  
  
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Static, so one map serves every JobBean; the static block fills it once, when the class loads
   * and before any instance exists.
   */
  private static Map<String,String> renames = new HashMap<>();
  /**
   * Nothing in this class adds an entry to this map.
   */
  private static Map<String,TwoWayConverter> retypes = new HashMap<>();
  
  
  static {
    // Pairs the name job with id, the property that getId and setId read and write.
    renames.put( "job", "id" );
  }
  
  
  public JobBean() {
    // Passes Job.class to the base constructor, matching the EntityBean<Job> type parameter.
    super( Job.class );
  }
  
  

  protected Map<String, String> getRenames() {
    return renames;
  }
  
  

  protected Map<String, TwoWayConverter> getRetypes() {
    return retypes;
  }
  
  

  @Override
  public String getId() {
    // Returns null when no id is stored; a stored value that is not a String throws
    // ClassCastException.
    return (String)get( "id" );
  }
  
  

  @Override
  public void setId( String value ) {
    set( "id", value );
  }
  
  

  @Override
  public String getNumber() {
    return (String)get( "number" );
  }
  
  

  @Override
  public void setNumber( String value ) {
    set( "number", value );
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
  public PureDate getClosed() {
    // The cast needs a PureDate in the property; a value of another type, such as plain text,
    // throws ClassCastException.
    return (PureDate)get( "closed" );
  }
  
  

  @Override
  public void setClosed( PureDate value ) {
    set( "closed", value );
  }
  
  

  @Override
  public String getOccupation() {
    return (String)get( "occupation" );
  }
  
  

  @Override
  public void setOccupation( String value ) {
    set( "occupation", value );
  }
  
  

  @Override
  public String getProject() {
    return (String)get( "project" );
  }
  
  

  @Override
  public void setProject( String value ) {
    set( "project", value );
  }
  
  

  @Override
  public String getEmployee() {
    return (String)get( "employee" );
  }
  
  

  @Override
  public void setEmployee( String value ) {
    set( "employee", value );
  }
  
  

  @Override
  public PureDate getBeginDatePlanning() {
    return (PureDate)get( "beginDatePlanning" );
  }
  
  

  @Override
  public void setBeginDatePlanning( PureDate value ) {
    set( "beginDatePlanning", value );
  }
  
  

  @Override
  public PureDate getEndDatePlanning() {
    return (PureDate)get( "endDatePlanning" );
  }
  
  

  @Override
  public void setEndDatePlanning( PureDate value ) {
    set( "endDatePlanning", value );
  }
  
  

  @Override
  public Boolean getExternal() {
    // Boxed Boolean, so null means no value was stored, which is kept apart from false.
    return (Boolean)get( "external" );
  }
  
  

  @Override
  public void setExternal( Boolean value ) {
    set( "external", value );
  }
  
  

  @Override
  public Double getExternalPrice() {
    // Boxed Double, so an unset price comes back as null rather than 0.
    return (Double)get( "externalPrice" );
  }
  
  

  @Override
  public void setExternalPrice( Double value ) {
    set( "externalPrice", value );
  }
  
  

  @Override
  public Boolean getFree() {
    return (Boolean)get( "free" );
  }
  
  

  @Override
  public void setFree( Boolean value ) {
    set( "free", value );
  }
  
  

  @Override
  public String getTopProject() {
    return (String)get( "topProject" );
  }
  
  

  @Override
  public void setTopProject( String value ) {
    set( "topProject", value );
  }
  
  
  
  
}
