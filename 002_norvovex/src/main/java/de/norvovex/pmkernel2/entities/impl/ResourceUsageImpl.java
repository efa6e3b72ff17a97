/*
 * Persistent resource-usage entity that reads and writes every property through the inherited data
 * store, keyed by a field name string such as "DurationOfUse" or "Project". The constructors
 * differ only in where that store comes from. After construction, each getter, setter and null
 * accessor is a one-line delegation to the store. Each property has four methods: a typed getter,
 * a setter, a getNull_ test and a setNull_ clear, so a caller tells a null value from an empty or
 * zero one by asking getNull_, not by inspecting the getter result. The ResourceUsage field also
 * serves as the identifier through getId and setId.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.ResourceItem;
import de.norvovex.pmkernel2.entities.ResourceUsage;

import java.util.Collection;
import java.util.Date;

public class ResourceUsageImpl extends AbstractEntityImpl
  implements ResourceUsage
{

  /**
   * Wraps a data store the caller already holds. The last argument names the same field that getId
   * and setId map to, so the two must change together if the key field is renamed.
   */
  public ResourceUsageImpl( EntityRealm realm, NamedDataSupport data )
  {
    super( realm, PMKernelEntityRealmType.RESOURCE_USAGE, data, "ResourceUsage" );
  }

  /**
   * Adapts a document to named-field access. The realm is cast to AbstractEntityRealm, so passing
   * any other EntityRealm implementation throws ClassCastException here.
   */
  public ResourceUsageImpl( EntityRealm realm, Document document )
  {
    super( realm,
           PMKernelEntityRealmType.RESOURCE_USAGE,
           new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
          "ResourceUsage"
         );
  }

  /**
   * Starts with an empty SimpleNamedDataSupport, so every field has to be filled afterwards
   * through the setters.
   */
  public ResourceUsageImpl( EntityRealm realm )
  {
    super( realm, PMKernelEntityRealmType.RESOURCE_USAGE, new SimpleNamedDataSupport(), "ResourceUsage" );
  }

  /**
   * Builds the entity on the data object returned by another entity's getData(), treating those
   * fields as a resource usage without going through a document.
   */
  public ResourceUsageImpl( EntityRealm realm, AbstractEntityImpl entity )
  {
    super( realm, PMKernelEntityRealmType.RESOURCE_USAGE, entity.getData(), "ResourceUsage" );
  }

  public String getResourceUsage()
  {
    return data.stringValue( "ResourceUsage" );
  }

  public void setResourceUsage( String value )
  {
    data.setValue( "ResourceUsage", value );
  }

  public boolean getNull_ResourceUsage()
  {
    return data.getNull( "ResourceUsage" );
  }

  public void setNull_ResourceUsage()
  {
    data.setNull( "ResourceUsage" );
  }

  public String getDescription()
  {
    return data.stringValue( "Description" );
  }

  public void setDescription( String value )
  {
    data.setValue( "Description", value );
  }

  public boolean getNull_Description()
  {
    return data.getNull( "Description" );
  }

  public void setNull_Description()
  {
    data.setNull( "Description" );
  }

  /**
   * The stored reference is cast to ResourceItem, so a Type field holding another entity kind
   * throws ClassCastException. A DataNotFoundException from the lookup passes straight to the
   * caller.
   */
  public ResourceItem getType()
    throws DataNotFoundException
  {
    return (ResourceItem) data.entityValue( "Type" );
  }

  public void setType( ResourceItem value )
  {
    data.setValue( "Type", value );
  }

  public boolean getNull_Type()
  {
    return data.getNull( "Type" );
  }

  public void setNull_Type()
  {
    data.setNull( "Type" );
  }

  public String getResourceStatus()
  {
    return data.stringValue( "ResourceStatus" );
  }

  public void setResourceStatus( String value )
  {
    data.setValue( "ResourceStatus", value );
  }

  public boolean getNull_ResourceStatus()
  {
    return data.getNull( "ResourceStatus" );
  }

  public void setNull_ResourceStatus()
  {
    data.setNull( "ResourceStatus" );
  }

  /**
   * As with getType: the reference is cast to Project, and DataNotFoundException from the lookup
   * propagates.
   */
  public Project getProject()
    throws DataNotFoundException
  {
    return (Project) data.entityValue( "Project" );
  }

  public void setProject( Project value )
  {
    data.setValue( "Project", value );
  }

  public boolean getNull_Project()
  {
    return data.getNull( "Project" );
  }

  public void setNull_Project()
  {
    data.setNull( "Project" );
  }

  /**
   * Returns a raw Collection straight from the store; its elements are untyped, so callers cast
   * each one themselves.
   */
  public Collection getEmployee()
  {
    return data.collectionValue( "Employee" );
  }

  public void setEmployee( Collection value )
  {
    data.setValue( "Employee", value );
  }

  public boolean getNull_Employee()
  {
    return data.getNull( "Employee" );
  }

  public void setNull_Employee()
  {
    data.setNull( "Employee" );
  }

  /**
   * Read through dateTimeValue, as is DateEnd, whereas StateImpl reads its ReportDate with
   * dateValue.
   */
  public Date getDateStart()
  {
    return data.dateTimeValue( "DateStart" );
  }

  public void setDateStart( Date value )
  {
    data.setValue( "DateStart", value );
  }

  public boolean getNull_DateStart()
  {
    return data.getNull( "DateStart" );
  }

  public void setNull_DateStart()
  {
    data.setNull( "DateStart" );
  }

  public Date getDateEnd()
  {
    return data.dateTimeValue( "DateEnd" );
  }

  public void setDateEnd( Date value )
  {
    data.setValue( "DateEnd", value );
  }

  public boolean getNull_DateEnd()
  {
    return data.getNull( "DateEnd" );
  }

  public void setNull_DateEnd()
  {
    data.setNull( "DateEnd" );
  }

  /**
   * The three time figures are stored as doubles. Because a primitive cannot be null, check
   * getNull_DurationOfUse before treating the returned number as a measured duration.
   */
  public double getDurationOfUse()
  {
    return data.doubleValue( "DurationOfUse" );
  }

  public void setDurationOfUse( double value )
  {
    data.setValue( "DurationOfUse", value );
  }

  public boolean getNull_DurationOfUse()
  {
    return data.getNull( "DurationOfUse" );
  }

  public void setNull_DurationOfUse()
  {
    data.setNull( "DurationOfUse" );
  }

  public double getActualTime()
  {
    return data.doubleValue( "ActualTime" );
  }

  public void setActualTime( double value )
  {
    data.setValue( "ActualTime", value );
  }

  public boolean getNull_ActualTime()
  {
    return data.getNull( "ActualTime" );
  }

  public void setNull_ActualTime()
  {
    data.setNull( "ActualTime" );
  }

  public double getBilledTime()
  {
    return data.doubleValue( "BilledTime" );
  }

  public void setBilledTime( double value )
  {
    data.setValue( "BilledTime", value );
  }

  public boolean getNull_BilledTime()
  {
    return data.getNull( "BilledTime" );
  }

  public void setNull_BilledTime()
  {
    data.setNull( "BilledTime" );
  }

  public String getNote()
  {
    return data.stringValue( "Note" );
  }

  public void setNote( String value )
  {
    data.setValue( "Note", value );
  }

  public boolean getNull_Note()
  {
    return data.getNull( "Note" );
  }

  public void setNull_Note()
  {
    data.setNull( "Note" );
  }

  /**
   * The identifier is the ResourceUsage field itself: getId reads it and setId overwrites it, and
   * there is no separate ID slot.
   */
  public String getId()
  {
    return getResourceUsage();
  }

  public void setId( String value )
  {
    setResourceUsage( value );
  }

  
}

/*
vim:ai:ts=2:sw=2
*/
