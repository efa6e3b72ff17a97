/*
 * Detached, in-memory copy of a resource usage that keeps each property in its own SnapshotValue
 * field instead of a data store. A snapshot is built either empty or from any ResourceUsage, by
 * calling that object's getters once and storing the results. A null field reference means the
 * property was never set or was cleared. In that case the getters return the DEFAULT_ constant, or
 * 0.0 for the three doubles. The Entity methods that would need a realm return null or false, or
 * do nothing, so a snapshot is never saved, removed or reloaded.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.ResourceItem;
import de.norvovex.pmkernel2.entities.ResourceUsage;

import java.util.Collection;
import java.util.Date;

public class ResourceUsageSnapshot extends AbstractSnapshotEntity
  implements ResourceUsage
{
  /**
   * Each field holds one property. Null means unset or cleared with setNull_, which has() reports
   * as false. A non-null holder may still wrap a null value, which getNull_ reports through
   * isNull.
   */
  private SnapshotValue resourceUsage;
  private SnapshotValue description;
  private SnapshotValue type;
  private SnapshotValue resourceStatus;
  private SnapshotValue project;
  private SnapshotValue employee;
  private SnapshotValue dateStart;
  private SnapshotValue dateEnd;
  private SnapshotValue durationOfUse;
  private SnapshotValue actualTime;
  private SnapshotValue billedTime;
  private SnapshotValue note;


  /**
   * Leaves all fields null, so every getNull_ returns true and has() returns false until the
   * setters run.
   */
  public ResourceUsageSnapshot()
  {
  }


  /**
   * Copies through the setters, so each field gets a holder containing whatever the original's
   * getter returned. The original's getNull_ flags are not consulted, so a null double property is
   * stored as the number its getter gave back.
   */
  public ResourceUsageSnapshot( ResourceUsage original )
  {
    setResourceUsage( original.getResourceUsage() );
    setDescription( original.getDescription() );
    // If the Type reference cannot be found, the exception is swallowed and type stays null. The
    // snapshot then reports Type as null and getType returns DEFAULT_Type, instead of the whole
    // copy failing.
    try
    {
      setType( original.getType() );
    }
    catch( DataNotFoundException ex )
    {
    }

    setResourceStatus( original.getResourceStatus() );
    try
    {
      // Same as for Type: a missing referenced project leaves project null instead of aborting the
      // copy.
      setProject( original.getProject() );
    }
    catch( DataNotFoundException ex )
    {
    }

    setEmployee( original.getEmployee() );
    setDateStart( original.getDateStart() );
    setDateEnd( original.getDateEnd() );
    setDurationOfUse( original.getDurationOfUse() );
    setActualTime( original.getActualTime() );
    setBilledTime( original.getBilledTime() );
    setNote( original.getNote() );
  }


  /**
   * Checks the null flag first, so an unset or null-valued field yields DEFAULT_ResourceUsage
   * rather than a NullPointerException on a missing holder.
   */
  public String getResourceUsage()
  {
    if( getNull_ResourceUsage() )
    {
      return DEFAULT_ResourceUsage;
    }
    return resourceUsage.stringValue();
  }


  public void setResourceUsage( String value )
  {
    // Each set replaces the holder with a fresh SnapshotValue, even for a null argument, so
    // has("resourceUsage") becomes true after setResourceUsage(null).
    resourceUsage = new SnapshotValue( value );
  }


  public boolean getNull_ResourceUsage()
  {
    return (resourceUsage == null || resourceUsage.isNull());
  }


  /**
   * Clearing drops the holder entirely, so getNull_ResourceUsage returns true and
   * has("resourceUsage") returns false.
   */
  public void setNull_ResourceUsage()
  {
    resourceUsage = null;
  }


  public String getDescription()
  {
    if( getNull_Description() )
    {
      return DEFAULT_Description;
    }
    return description.stringValue();
  }


  public void setDescription( String value )
  {
    description = new SnapshotValue( value );
  }


  public boolean getNull_Description()
  {
    return (description == null || description.isNull());
  }


  public void setNull_Description()
  {
    description = null;
  }


  public ResourceItem getType()
    throws DataNotFoundException
  {
    if( getNull_Type() )
    {
      return DEFAULT_Type;
    }
    // The holder's entity is cast to ResourceItem, and a DataNotFoundException from entityValue
    // reaches the caller.
    return (ResourceItem) type.entityValue();
  }


  public void setType( ResourceItem value )
  {
    type = new SnapshotValue( value );
  }


  public boolean getNull_Type()
  {
    return (type == null || type.isNull());
  }


  public void setNull_Type()
  {
    type = null;
  }


  public String getResourceStatus()
  {
    if( getNull_ResourceStatus() )
    {
      return DEFAULT_ResourceStatus;
    }
    return resourceStatus.stringValue();
  }


  public void setResourceStatus( String value )
  {
    resourceStatus = new SnapshotValue( value );
  }


  public boolean getNull_ResourceStatus()
  {
    return (resourceStatus == null || resourceStatus.isNull());
  }


  public void setNull_ResourceStatus()
  {
    resourceStatus = null;
  }


  public Project getProject()
    throws DataNotFoundException
  {
    if( getNull_Project() )
    {
      return DEFAULT_Project;
    }
    return (Project) project.entityValue();
  }


  public void setProject( Project value )
  {
    project = new SnapshotValue( value );
  }


  public boolean getNull_Project()
  {
    return (project == null || project.isNull());
  }


  public void setNull_Project()
  {
    project = null;
  }


  /**
   * Returns DEFAULT_Employee when the field is null; otherwise returns the raw collection the
   * holder returns.
   */
  public Collection getEmployee()
  {
    if( getNull_Employee() )
    {
      return DEFAULT_Employee;
    }
    return employee.collectionValue();
  }


  public void setEmployee( Collection value )
  {
    employee = new SnapshotValue( value );
  }


  public boolean getNull_Employee()
  {
    return (employee == null || employee.isNull());
  }


  public void setNull_Employee()
  {
    employee = null;
  }


  public Date getDateStart()
  {
    if( getNull_DateStart() )
    {
      return DEFAULT_DateStart;
    }
    return dateStart.dateTimeValue();
  }


  public void setDateStart( Date value )
  {
    dateStart = new SnapshotValue( value );
  }


  public boolean getNull_DateStart()
  {
    return (dateStart == null || dateStart.isNull());
  }


  public void setNull_DateStart()
  {
    dateStart = null;
  }


  public Date getDateEnd()
  {
    if( getNull_DateEnd() )
    {
      return DEFAULT_DateEnd;
    }
    return dateEnd.dateTimeValue();
  }


  public void setDateEnd( Date value )
  {
    dateEnd = new SnapshotValue( value );
  }


  public boolean getNull_DateEnd()
  {
    return (dateEnd == null || dateEnd.isNull());
  }


  public void setNull_DateEnd()
  {
    dateEnd = null;
  }


  /**
   * Unlike the object-valued getters, the double getters return a literal 0.0 when null. For
   * example, on a fresh snapshot getDurationOfUse() is 0.0 while getNull_DurationOfUse() is true.
   */
  public double getDurationOfUse()
  {
    if( getNull_DurationOfUse() )
    {
      return 0.0;
    }
    return durationOfUse.doubleValue();
  }


  public void setDurationOfUse( double value )
  {
    durationOfUse = new SnapshotValue( value );
  }


  public boolean getNull_DurationOfUse()
  {
    return (durationOfUse == null || durationOfUse.isNull());
  }


  public void setNull_DurationOfUse()
  {
    durationOfUse = null;
  }


  public double getActualTime()
  {
    if( getNull_ActualTime() )
    {
      return 0.0;
    }
    return actualTime.doubleValue();
  }


  public void setActualTime( double value )
  {
    actualTime = new SnapshotValue( value );
  }


  public boolean getNull_ActualTime()
  {
    return (actualTime == null || actualTime.isNull());
  }


  public void setNull_ActualTime()
  {
    actualTime = null;
  }


  public double getBilledTime()
  {
    if( getNull_BilledTime() )
    {
      return 0.0;
    }
    return billedTime.doubleValue();
  }


  public void setBilledTime( double value )
  {
    billedTime = new SnapshotValue( value );
  }


  public boolean getNull_BilledTime()
  {
    return (billedTime == null || billedTime.isNull());
  }


  public void setNull_BilledTime()
  {
    billedTime = null;
  }


  public String getNote()
  {
    if( getNull_Note() )
    {
      return DEFAULT_Note;
    }
    return note.stringValue();
  }


  public void setNote( String value )
  {
    note = new SnapshotValue( value );
  }


  public boolean getNull_Note()
  {
    return (note == null || note.isNull());
  }


  public void setNull_Note()
  {
    note = null;
  }


  /**
   * As in ResourceUsageImpl, the identifier is the ResourceUsage field.
   */
  public String getId()
  {
    return getResourceUsage();
  }


  public void setId( String value )
  {
    setResourceUsage( value );
  }


  /**
   * Returns true when the field is set; names are lower camel case, and unknown names give
   * false.
   */
  @Override
  public boolean has( String field )
  {
    // Keys use lower camel case, unlike the capitalised data keys of ResourceUsageImpl. For
    // example, has("durationOfUse") checks the holder, while has("DurationOfUse") returns false. A
    // null name throws NullPointerException, because equals is called on it.
    if( field.equals( "resourceUsage" ) )
    {
      return resourceUsage != null;
    }

    if( field.equals( "description" ) )
    {
      return description != null;
    }

    if( field.equals( "type" ) )
    {
      return type != null;
    }

    if( field.equals( "resourceStatus" ) )
    {
      return resourceStatus != null;
    }

    if( field.equals( "project" ) )
    {
      return project != null;
    }

    if( field.equals( "employee" ) )
    {
      return employee != null;
    }

    if( field.equals( "dateStart" ) )
    {
      return dateStart != null;
    }

    if( field.equals( "dateEnd" ) )
    {
      return dateEnd != null;
    }

    if( field.equals( "durationOfUse" ) )
    {
      return durationOfUse != null;
    }

    if( field.equals( "actualTime" ) )
    {
      return actualTime != null;
    }

    if( field.equals( "billedTime" ) )
    {
      return billedTime != null;
    }

    if( field.equals( "note" ) )
    {
      return note != null;
    }


    return false;
  }


  /**
   * No realm or entity type is attached, so both getters return null; code that needs either must
   * use a realm-backed entity.
   */
  public EntityType getEntityType()
  {
    return null;
  }


  public EntityRealm getRealm()
  {
    return null;
  }


  /**
   * The persistence calls do nothing and throw nothing, so a snapshot's values never reach the
   * datastore through save.
   */
  public void save()
    throws ApplicationException, DatastoreException
  {
  }


  public void save( UpdateHints updateHints )
    throws ApplicationException, DatastoreException
  {
  }


  public DocumentValidity checkValid()
  {
    return null;
  }


  public void remove()
    throws ApplicationException, DatastoreException
  {
  }


  /**
   * Reports removal as not allowed, while update and read are allowed.
   */
  public boolean getRemoveAllowed()
  {
    return false;
  }


  public boolean getUpdateAllowed()
  {
    return true;
  }


  /**
   * Returns null whatever includeType is, so callers that need a display label must handle null.
   */
  public String getCaption( boolean includeType )
  {
    return null;
  }


  public void reload()
    throws DatastoreException
  {
  }


  /**
   * An overload taking Entity, not an override of Object.equals. It returns false for every
   * argument, including the snapshot itself.
   */
  public boolean equals( Entity entity )
  {
    return false;
  }


  /**
   * Always false, since no method here writes to a datastore.
   */
  public boolean isPersistent()
  {
    return false;
  }


  public boolean getReadAllowed()
  {
    return true;
  }


  /**
   * Returns no view; the access-rights getter likewise returns null, and setIndividualAccessRights
   * discards its argument.
   */
  public View createView( Application application )
  {
    return null;
  }


  public IndividualAccessRights getIndividualAccessRights()
  {
    return null;
  }


  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights )
  {
  }


  /**
   * Always false, because access rights passed in are never kept.
   */
  public boolean rightsHaveChanged()
  {
    return false;
  }


}

/*
vim:ai:ts=2:sw=2
*/
