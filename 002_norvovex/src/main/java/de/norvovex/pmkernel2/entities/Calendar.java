/*
 * Declares a working-time calendar record made of strings, one date, one int and several double
 * attributes for hours, days and time limits. Each attribute has a getter, a setter, a getNull_
 * query and a no-argument setNull_ method. DEFAULT_ constants are null for the strings and the
 * date and 0 for every number. No attribute refers to another entity, so no getter declares
 * DataNotFoundException. The interface shares its simple name with java.util.Calendar, so code
 * that needs both must write one of them fully qualified.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

import java.util.Date;

/**
 * Interface for entity Calendar
 */
public interface Calendar extends Entity {

	/**
	 * Attribute Filiale
	 */
    public static final String DEFAULT_Filiale = null;

    /**
     * Getter/Setter Filiale
     */
    public String getFiliale();

    public void setFiliale( String p );

    public boolean getNull_Filiale();

    public void setNull_Filiale();

	/**
	 * Attribute Description
	 */
    public static final String DEFAULT_Description = null;

    /**
     * Getter/Setter Description
     */
    public String getDescription();

    public void setDescription( String p );

    public boolean getNull_Description();

    public void setNull_Description();

	/**
	 * Attribute WorkingHoursDay
	 */
    public static final double DEFAULT_WorkingHoursDay = 0;

    /**
     * Getter/Setter WorkingHoursDay
     */
    public double getWorkingHoursDay();

    /**
     * WorkingHoursDay, WorkingHoursWeek and WorkingDaysWeek are stored separately as doubles,
     * which allows fractional values such as 7.5. None is derived from the others, so setting 8
     * hours a day and 5 days a week does not by itself set the week to 40.
     */
    public void setWorkingHoursDay( double p );

    public boolean getNull_WorkingHoursDay();

    public void setNull_WorkingHoursDay();

	/**
	 * Attribute WorkingHoursWeek
	 */
    public static final double DEFAULT_WorkingHoursWeek = 0;

    /**
     * Getter/Setter WorkingHoursWeek
     */
    public double getWorkingHoursWeek();

    public void setWorkingHoursWeek( double p );

    public boolean getNull_WorkingHoursWeek();

    public void setNull_WorkingHoursWeek();

	/**
	 * Attribute WorkingDaysWeek
	 */
    public static final double DEFAULT_WorkingDaysWeek = 0;

    /**
     * Getter/Setter WorkingDaysWeek
     */
    public double getWorkingDaysWeek();

    public void setWorkingDaysWeek( double p );

    public boolean getNull_WorkingDaysWeek();

    public void setNull_WorkingDaysWeek();

	/**
	 * Attribute VacationExpiresDate
	 */
    public static final Date DEFAULT_VacationExpiresDate = null;

    /**
     * Getter/Setter VacationExpiresDate
     */
    public Date getVacationExpiresDate();

    public void setVacationExpiresDate( Date p );

    public boolean getNull_VacationExpiresDate();

    public void setNull_VacationExpiresDate();

	/**
	 * Attribute MaxFlexibleWorkingHours
	 */
    public static final double DEFAULT_MaxFlexibleWorkingHours = 0;

    /**
     * Getter/Setter MaxFlexibleWorkingHours
     */
    public double getMaxFlexibleWorkingHours();

    /**
     * MaxFlexibleWorkingHours and MinFlexibleWorkingHours both default to 0. The interface imposes
     * no order between them, so the type does not exclude a maximum below the minimum.
     */
    public void setMaxFlexibleWorkingHours( double p );

    public boolean getNull_MaxFlexibleWorkingHours();

    public void setNull_MaxFlexibleWorkingHours();

	/**
	 * Attribute MinFlexibleWorkingHours
	 */
    public static final double DEFAULT_MinFlexibleWorkingHours = 0;

    /**
     * Getter/Setter MinFlexibleWorkingHours
     */
    public double getMinFlexibleWorkingHours();

    public void setMinFlexibleWorkingHours( double p );

    public boolean getNull_MinFlexibleWorkingHours();

    public void setNull_MinFlexibleWorkingHours();

	/**
	 * Attribute MaxSpecialTime
	 */
    public static final double DEFAULT_MaxSpecialTime = 0;

    /**
     * Getter/Setter MaxSpecialTime
     */
    public double getMaxSpecialTime();

    /**
     * The special-time limits follow the same pattern as the flexible hours: two doubles, both 0
     * by default, with no declared relation between them.
     */
    public void setMaxSpecialTime( double p );

    public boolean getNull_MaxSpecialTime();

    public void setNull_MaxSpecialTime();

	/**
	 * Attribute MinSpecialTime
	 */
    public static final double DEFAULT_MinSpecialTime = 0;

    /**
     * Getter/Setter MinSpecialTime
     */
    public double getMinSpecialTime();

    public void setMinSpecialTime( double p );

    public boolean getNull_MinSpecialTime();

    public void setNull_MinSpecialTime();

	/**
	 * Attribute Period
	 */
    public static final String DEFAULT_Period = null;

    /**
     * Getter/Setter Period
     */
    public String getPeriod();

    public void setPeriod( String p );

    public boolean getNull_Period();

    public void setNull_Period();

	/**
	 * Attribute TimeDifference
	 */
    public static final int DEFAULT_TimeDifference = 0;

    /**
     * Getter/Setter TimeDifference
     */
    public int getTimeDifference();

    /**
     * TimeDifference is an int, so only whole units fit, and a fractional difference has to be
     * rounded before it is set.
     */
    public void setTimeDifference( int p );

    public boolean getNull_TimeDifference();

    public void setNull_TimeDifference();

	/**
	 * Attribute Note
	 */
    public static final String DEFAULT_Note = null;

    /**
     * Getter/Setter Note
     */
    public String getNote();

    public void setNote( String p );

    public boolean getNull_Note();

    public void setNull_Note();

}
