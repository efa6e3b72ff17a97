/*
 * Holds one project record as named property values in the EntityBean base and exposes them
 * through the typed Project accessors. Each getter casts the stored value to its declared type,
 * and each setter stores under the same name. Besides the scalar fields, three properties hold
 * lists of strings. The static rename and retype maps are shared by every instance and returned
 * through getRenames and getRetypes. The only rename pairs project with id.
 */
package de.norvovex.api.project;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectBean extends EntityBean<Project>
  implements Project {
  
  
  private static final long serialVersionUID = 1L;
  
  
  private static Map<String,String> renames = new HashMap<>();
  /**
   * Nothing in this class adds an entry to this map.
   */
  private static Map<String,TwoWayConverter> retypes = new HashMap<>();
  
  
  static {
    // Pairs project with id, the property read and written by getId and setId.
    renames.put( "project", "id" );
  }
  
  
  public ProjectBean() {
    super( Project.class );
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
  public String getNumber() {
    return (String)get( "number" );
  }
  
  

  @Override
  public void setNumber( String value ) {
    set( "number", value );
  }
  
  

  @Override
  public String getActive() {
    // The active flag is typed as String here, not Boolean, so its value is cast as text; a
    // Boolean stored under active would throw ClassCastException.
    return (String)get( "active" );
  }
  
  

  @Override
  public void setActive( String value ) {
    set( "active", value );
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
  public PureDate getProjectBeginDatePlanning() {
    // Returns null when no planned begin date is stored.
    return (PureDate)get( "projectBeginDatePlanning" );
  }
  
  

  @Override
  public void setProjectBeginDatePlanning( PureDate value ) {
    set( "projectBeginDatePlanning", value );
  }
  
  

  @Override
  public PureDate getProjectEndDatePlanning() {
    return (PureDate)get( "projectEndDatePlanning" );
  }
  
  

  @Override
  public void setProjectEndDatePlanning( PureDate value ) {
    set( "projectEndDatePlanning", value );
  }
  
  

  @Override
  public Boolean getExternal() {
    return (Boolean)get( "external" );
  }
  
  

  @Override
  public void setExternal( Boolean value ) {
    set( "external", value );
  }
  
  

  @Override
  public String getCustomer() {
    return (String)get( "customer" );
  }
  
  

  @Override
  public void setCustomer( String value ) {
    set( "customer", value );
  }
  
  

  @Override
  public String getContact() {
    return (String)get( "contact" );
  }
  
  

  @Override
  public void setContact( String value ) {
    set( "contact", value );
  }
  
  

  @Override
  public String getUnit() {
    return (String)get( "unit" );
  }
  
  

  @Override
  public void setUnit( String value ) {
    set( "unit", value );
  }
  
  

  @Override
  public List<String> getProjectManagers() {
    // Raw List cast, so only the list itself is checked; its elements are checked as String only
    // when a caller reads them, and a non-String element throws ClassCastException at that point.
    return (List)get( "projectManagers" );
  }
  
  

  @Override
  public void setProjectManagers( List<String> value ) {
    set( "projectManagers", value );
  }
  
  

  @Override
  public List<String> getProjectTeam() {
    return (List)get( "projectTeam" );
  }
  
  

  @Override
  public void setProjectTeam( List<String> value ) {
    set( "projectTeam", value );
  }
  
  

  @Override
  public List<String> getSubprojects() {
    return (List)get( "subprojects" );
  }
  
  

  @Override
  public void setSubprojects( List<String> value ) {
    set( "subprojects", value );
  }
  
  
  
  
}
