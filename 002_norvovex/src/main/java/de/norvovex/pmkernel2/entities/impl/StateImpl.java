/*
 * Persistent state entity that, like ResourceUsageImpl, keeps all its properties in the inherited
 * data store and reaches each by a capitalised key such as "ReportDate". The constructors choose
 * where that store comes from and pass "ID" as the key field, the same field that getId and setId
 * alias. Each property has a getter, a setter, a getNull_ test and a setNull_ clear, all one-line
 * delegations.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.State;

import java.util.Date;

public class StateImpl extends AbstractEntityImpl
  implements State
{

  /**
   * The "ID" argument names the key field; it must stay in step with getID and the FIELD_ID
   * constant.
   */
  public StateImpl( EntityRealm realm, NamedDataSupport data )
  {
    super( realm, PMKernelEntityRealmType.STATE, data, "ID" );
  }

  /**
   * The realm is cast to AbstractEntityRealm, so any other EntityRealm implementation fails here
   * with ClassCastException.
   */
  public StateImpl( EntityRealm realm, Document document )
  {
    super( realm,
           PMKernelEntityRealmType.STATE,
           new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
          "ID"
         );
  }

  public StateImpl( EntityRealm realm )
  {
    super( realm, PMKernelEntityRealmType.STATE, new SimpleNamedDataSupport(), "ID" );
  }

  public StateImpl( EntityRealm realm, AbstractEntityImpl entity )
  {
    super( realm, PMKernelEntityRealmType.STATE, entity.getData(), "ID" );
  }

  public String getID()
  {
    return data.stringValue( "ID" );
  }

  public void setID( String value )
  {
    data.setValue( "ID", value );
  }

  public boolean getNull_ID()
  {
    return data.getNull( "ID" );
  }

  public void setNull_ID()
  {
    data.setNull( "ID" );
  }

  public String getNumber()
  {
    return data.stringValue( "Number" );
  }

  public void setNumber( String value )
  {
    data.setValue( "Number", value );
  }

  public boolean getNull_Number()
  {
    return data.getNull( "Number" );
  }

  public void setNull_Number()
  {
    data.setNull( "Number" );
  }

  /**
   * Cast to Project, so a different stored entity kind throws ClassCastException, and a
   * DataNotFoundException from the lookup passes up.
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
   * ReportDate is read with dateValue, whereas the ResourceUsage dates use dateTimeValue.
   */
  public Date getReportDate()
  {
    return data.dateValue( "ReportDate" );
  }

  public void setReportDate( Date value )
  {
    data.setValue( "ReportDate", value );
  }

  public boolean getNull_ReportDate()
  {
    return data.getNull( "ReportDate" );
  }

  public void setNull_ReportDate()
  {
    data.setNull( "ReportDate" );
  }

  /**
   * State is a primitive double, so check getNull_State before treating the number as a reported
   * value.
   */
  public double getState()
  {
    return data.doubleValue( "State" );
  }

  public void setState( double value )
  {
    data.setValue( "State", value );
  }

  public boolean getNull_State()
  {
    return data.getNull( "State" );
  }

  public void setNull_State()
  {
    data.setNull( "State" );
  }

  /**
   * Employee is a single reference returned uncast as a plain Entity, unlike the Employee
   * collection of a resource usage. A DataNotFoundException from the lookup reaches the caller.
   */
  public Entity getEmployee()
    throws DataNotFoundException
  {
    return data.entityValue( "Employee" );
  }

  public void setEmployee( Entity value )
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

  public String getExplanation()
  {
    return data.stringValue( "Explanation" );
  }

  public void setExplanation( String value )
  {
    data.setValue( "Explanation", value );
  }

  public boolean getNull_Explanation()
  {
    return data.getNull( "Explanation" );
  }

  public void setNull_Explanation()
  {
    data.setNull( "Explanation" );
  }

  /**
   * getId and getID read the same "ID" field, so setId and setID overwrite one shared value.
   */
  public String getId()
  {
    return getID();
  }

  public void setId( String value )
  {
    setID( value );
  }

  
}

/*
vim:ai:ts=2:sw=2
*/
