/*
 * Implements the Calendar entity as a thin layer over a named-data object held in the inherited
 * data field. Every getter, setter, null test and clear forwards to that object under a fixed
 * field name, and nothing is cached here, so each read goes straight to the store. The
 * constructors differ only in where the store comes from. Each one registers the calendar realm
 * type and passes "Filiale" to the superclass, the same field that getId and setId read and write.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Calendar;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

public class CalendarImpl
  extends AbstractEntityImpl
  implements Calendar
{


  /**
   * Uses the given named-data object as the store.
   */
  public CalendarImpl( final EntityRealm realm, final NamedDataSupport data )
  {
    super( realm, PMKernelEntityRealmType.CALENDAR, data, "Filiale" );
  }


  /**
   * Builds the store from a document. The realm is cast to AbstractEntityRealm for
   * DocumentNamedDataSupport, so any other EntityRealm implementation fails here with
   * ClassCastException.
   */
  public CalendarImpl( final EntityRealm realm, final Document document )
  {
    super(
      realm, PMKernelEntityRealmType.CALENDAR,
      new DocumentNamedDataSupport(
      ( AbstractEntityRealm ) realm, document ), "Filiale" );
  }


  /**
   * Starts from a new, empty SimpleNamedDataSupport, for a calendar not backed by a document.
   */
  public CalendarImpl( final EntityRealm realm )
  {
    super(
      realm,
      PMKernelEntityRealmType.CALENDAR,
      new SimpleNamedDataSupport(), "Filiale" );
  }


  /**
   * Takes the data object of another entity instead of building one, so this calendar reads
   * whatever that object holds under the names used below; entity must not be null.
   */
  public CalendarImpl( final EntityRealm realm, final AbstractEntityImpl entity )
  {
    super(
      realm, PMKernelEntityRealmType.CALENDAR, entity.getData(), "Filiale" );
  }



  @Override
  public String getFiliale()
  {
    // Keys are plain literals matching the constants in CalendarFields; renaming one side without
    // the other makes the two disagree.
    return data.stringValue( "Filiale" );
  }


  @Override
  public void setFiliale( final String value )
  {
    data.setValue( "Filiale", value );
  }



  @Override
  public boolean getNull_Filiale()
  {
    // Empty state is kept by the store, so this test is how a caller tells an empty field from a
    // stored value; the typed getters alone do not show it.
    return data.getNull( "Filiale" );
  }


  @Override
  public void setNull_Filiale()
  {
    data.setNull( "Filiale" );
  }



  @Override
  public String getDescription()
  {
    return data.stringValue( "Description" );
  }


  @Override
  public void setDescription( final String value )
  {
    data.setValue( "Description", value );
  }



  @Override
  public boolean getNull_Description()
  {
    return data.getNull( "Description" );
  }


  @Override
  public void setNull_Description()
  {
    data.setNull( "Description" );
  }



  @Override
  public double getWorkingHoursDay()
  {
    // Hours and day counts are all read as double, so fractional values such as 7.5 hours or 4.5
    // days fit.
    return data.doubleValue( "WorkingHoursDay" );
  }


  @Override
  public void setWorkingHoursDay( final double value )
  {
    data.setValue( "WorkingHoursDay", value );
  }



  @Override
  public boolean getNull_WorkingHoursDay()
  {
    return data.getNull( "WorkingHoursDay" );
  }


  @Override
  public void setNull_WorkingHoursDay()
  {
    data.setNull( "WorkingHoursDay" );
  }



  @Override
  public double getWorkingHoursWeek()
  {
    return data.doubleValue( "WorkingHoursWeek" );
  }


  @Override
  public void setWorkingHoursWeek( final double value )
  {
    data.setValue( "WorkingHoursWeek", value );
  }



  @Override
  public boolean getNull_WorkingHoursWeek()
  {
    return data.getNull( "WorkingHoursWeek" );
  }


  @Override
  public void setNull_WorkingHoursWeek()
  {
    data.setNull( "WorkingHoursWeek" );
  }



  @Override
  public double getWorkingDaysWeek()
  {
    return data.doubleValue( "WorkingDaysWeek" );
  }


  @Override
  public void setWorkingDaysWeek( final double value )
  {
    data.setValue( "WorkingDaysWeek", value );
  }



  @Override
  public boolean getNull_WorkingDaysWeek()
  {
    return data.getNull( "WorkingDaysWeek" );
  }


  @Override
  public void setNull_WorkingDaysWeek()
  {
    data.setNull( "WorkingDaysWeek" );
  }



  @Override
  public Date getVacationExpiresDate()
  {
    // Dates pass through dateValue unchanged; check getNull_VacationExpiresDate before relying on
    // the result.
    return data.dateValue( "VacationExpiresDate" );
  }


  @Override
  public void setVacationExpiresDate( final Date value )
  {
    data.setValue( "VacationExpiresDate", value );
  }



  @Override
  public boolean getNull_VacationExpiresDate()
  {
    return data.getNull( "VacationExpiresDate" );
  }


  @Override
  public void setNull_VacationExpiresDate()
  {
    data.setNull( "VacationExpiresDate" );
  }



  @Override
  public double getMaxFlexibleWorkingHours()
  {
    return data.doubleValue( "MaxFlexibleWorkingHours" );
  }


  @Override
  public void setMaxFlexibleWorkingHours( final double value )
  {
    data.setValue( "MaxFlexibleWorkingHours", value );
  }



  @Override
  public boolean getNull_MaxFlexibleWorkingHours()
  {
    return data.getNull( "MaxFlexibleWorkingHours" );
  }


  @Override
  public void setNull_MaxFlexibleWorkingHours()
  {
    data.setNull( "MaxFlexibleWorkingHours" );
  }



  @Override
  public double getMinFlexibleWorkingHours()
  {
    return data.doubleValue( "MinFlexibleWorkingHours" );
  }


  @Override
  public void setMinFlexibleWorkingHours( final double value )
  {
    data.setValue( "MinFlexibleWorkingHours", value );
  }



  @Override
  public boolean getNull_MinFlexibleWorkingHours()
  {
    return data.getNull( "MinFlexibleWorkingHours" );
  }


  @Override
  public void setNull_MinFlexibleWorkingHours()
  {
    data.setNull( "MinFlexibleWorkingHours" );
  }



  @Override
  public double getMaxSpecialTime()
  {
    return data.doubleValue( "MaxSpecialTime" );
  }


  @Override
  public void setMaxSpecialTime( final double value )
  {
    data.setValue( "MaxSpecialTime", value );
  }



  @Override
  public boolean getNull_MaxSpecialTime()
  {
    return data.getNull( "MaxSpecialTime" );
  }


  @Override
  public void setNull_MaxSpecialTime()
  {
    data.setNull( "MaxSpecialTime" );
  }



  @Override
  public double getMinSpecialTime()
  {
    return data.doubleValue( "MinSpecialTime" );
  }


  @Override
  public void setMinSpecialTime( final double value )
  {
    data.setValue( "MinSpecialTime", value );
  }



  @Override
  public boolean getNull_MinSpecialTime()
  {
    return data.getNull( "MinSpecialTime" );
  }


  @Override
  public void setNull_MinSpecialTime()
  {
    data.setNull( "MinSpecialTime" );
  }



  @Override
  public String getPeriod()
  {
    return data.stringValue( "Period" );
  }


  @Override
  public void setPeriod( final String value )
  {
    data.setValue( "Period", value );
  }



  @Override
  public boolean getNull_Period()
  {
    return data.getNull( "Period" );
  }


  @Override
  public void setNull_Period()
  {
    data.setNull( "Period" );
  }



  @Override
  public int getTimeDifference()
  {
    // TimeDifference is the only int field and is read through intValue, unlike the double-valued
    // hour fields.
    return data.intValue( "TimeDifference" );
  }


  @Override
  public void setTimeDifference( final int value )
  {
    data.setValue( "TimeDifference", value );
  }



  @Override
  public boolean getNull_TimeDifference()
  {
    return data.getNull( "TimeDifference" );
  }


  @Override
  public void setNull_TimeDifference()
  {
    data.setNull( "TimeDifference" );
  }



  @Override
  public String getNote()
  {
    return data.stringValue( "Note" );
  }


  @Override
  public void setNote( final String value )
  {
    data.setValue( "Note", value );
  }



  @Override
  public boolean getNull_Note()
  {
    return data.getNull( "Note" );
  }


  @Override
  public void setNull_Note()
  {
    data.setNull( "Note" );
  }



  @Override
  public String getId()
  {
    // Filiale serves as the id, so setId below writes the same field and changes what getFiliale
    // returns.
    return getFiliale();
  }


  public void setId( final String value )
  {
    setFiliale( value );
  }

}
