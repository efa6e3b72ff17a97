/*
 * Accessor contract for a job record: id, description, project and occupation as strings, plus
 * free and copy flags as Boolean, which may be null.
 */
package de.norvovex.api.tracking;

public interface FreeJob {

  public abstract String getId();


  public abstract void setId( String value );


  public abstract String getDescription();


  public abstract void setDescription( String value );


  public abstract String getProject();


  public abstract void setProject( String value );


  public abstract String getOccupation();


  public abstract void setOccupation( String value );


  public abstract Boolean getFree();


  public abstract void setFree( Boolean value );


  public abstract Boolean getCopy();


  public abstract void setCopy( Boolean value );


}
