/*
 * Reacts to the lifecycle of WorkingTime documents. On creation it builds a filtered presence list
 * and registers it as the collection PresenceNew. It binds the Presence field to that list and
 * fills Employee, Date and Duration defaults. Before insert it creates the entry's rights. After
 * insert, update and delete it mirrors the change to Notes when that setting is on, passes the
 * document to the iCal module if one exists, and ends with the SAP absence export named after the
 * operation. validityChecking merges the generic validator's result with daily-sum, calendar,
 * planned-time and LOGA checks and stores any failure on the document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.persistence.RoleLink;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.access.defaults.EmployeeRole;
import de.norvovex.access.defaults.ProjectmanagerRole;
import de.norvovex.calendar.Calendar;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.absence2ical.Absence2iCalModule;
import de.norvovex.modules.notes.NotesExport;
import de.norvovex.modules.sap.SAPUtils;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.WorkingTimeUtils;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;

public class BackendListener_WorkingTime extends DefaultTemplateActionListener {

  /**
   * Each create rebuilds PresenceNew in the application's collection manager from the current
   * Presence collection, so the list reflects the presences defined at that moment.
   */
  public void afterCreate(
                           ActionEvent actionEvent,
                           Document document )
    throws
    Exception
  {
    Application application = document.getApplication();
    ValueList presences =
      application.getCollectionManager().getCollection( "Presence" );

    ValueList presencesNew = new ValueListImpl( application );

    Projectile projectile = ProjectileImpl.getInstance( application );

    // Null entries and null-valued entries are skipped, so they never reach PresenceNew.
    for ( int i = 0; i < presences.size(); ++i )
    {
      Value entry = presences.get( i );
      if ( entry == null || entry.isNull() )
      {
        continue;
      }

      String presence = entry.stringValue();

      if ( presence.equals( "OverTime" )
           || presence.equals( "SpecialTime" )
           || presence.equals( WorkingTimeType.PRESENT.toString() )
           || presence.equals( WorkingTimeType.PRESENT_PLANNED.toString() ) )
      {
        // these presences are not offered for selection
      }
      else
      {
        // isPreliminary stays false when forName throws ClassNotFoundException, so a presence name
        // with no matching WorkingTimeType is still offered. Only resolved types that report
        // preliminary are dropped.
        boolean isPreliminary = false;
        try
        {
          WorkingTimeType workingTimeType =
            WorkingTimeType.forName( presence );
          isPreliminary = workingTimeType.isPreliminary();
        }
        catch ( ClassNotFoundException ex )
        {
        }

        if ( !isPreliminary )
        {
          // only non-preliminary types
          presencesNew.add( entry, (byte) 1 );
        }
      }
    }
    // The filtered list is registered under PresenceNew before the property change below, so the
    // Presence field can find the collection by that name.
    application.getCollectionManager().setCollection(
                    "PresenceNew",
                    presencesNew );

    // Only this document's Collection property for the field changes; the Presence collection
    // itself is read but not modified.
    document.setProperty( "Presence", "Collection", new Value( "PresenceNew" ) );

    // Logged-in employee is attached by default; for project manager and
    // employee role the field is disabled
    Document user = projectile.getUser();
    if ( user != null )
    {
      // The role is resolved from the user's DefaultRole link within the user's client, while the
      // comparisons below use the application's client id.
      RoleLink roleLink =
        RoleLink.forLink(
                          application,
                          user.getClientId(),
                          user.documentLinkValue( "DefaultRole" ) );


      // A null role link skips the role test, which leaves Employee enabled but still filled with
      // the user.
      if ( !roleLink.isNull() )
      {
        ProjectmanagerRole projectManagerRole =
          application.getComponentOfType( ProjectmanagerRole.class );
        EmployeeRole employeeRole =
          application.getComponentOfType( EmployeeRole.class );

        String clientId = application.getClientId();

        // Only these two default roles lock the field; any other role keeps Employee editable.
        if ( roleLink.equals( projectManagerRole.getRoleLink( clientId ) )
             || roleLink.equals( employeeRole.getRoleLink( clientId ) ) )
        {
          document.setProperty( "Employee", "Enabled", new Value( false ) );
        }
      }
      // This is set regardless of role whenever getUser returns a user, so the logged-in user
      // becomes the default employee.
      document.setValue( "Employee", new DocumentLink( user ) );
    }


    // Date defaults to the application's local current time, stored as a date-typed value.
    DateTime today = application.getLocalTime().now();

    document.setValue( "Date", new Value( today, Value.TYPE_DATE ) );

    Calendar calendar = projectile.getStandardCalendar();

    // Without a standard calendar, Duration stays unset. Otherwise it takes the calendar's daily
    // working hours, for example 8.0 for an eight-hour day.
    if ( calendar != null )
    {
      double workingHoursDay = calendar.getWorkingHoursDay();
      document.setValue( "Duration", new Value( workingHoursDay ) );
    }
  }


  /**
   * Runs before storing, so the entry is written with the rights that WorkingTime.createRights
   * sets up for it.
   */
  public void beforeInsert(
                            ActionEvent actionEvent,
                            Document document ) throws Exception
  {
    WorkingTime.createRights( document, false );

  }


  /**
   * Creates notes event in iNotes if selected
   */
  public void afterInsert(
                           ActionEvent actionEvent,
                           Document document )
    throws
    Exception
  {
    Application application = document.getApplication();

    Projectile projectile = ProjectileImpl.getInstance( application );

    // Append iCal entry to user's iNotes
    if ( projectile.getSettings().getUseNotesExport() )
    {
      // The Employee value is dereferenced without a null check, so an inserted entry must carry
      // an employee. Access control is turned off on the link so the employee record can be loaded
      // independently of the current user's rights.
      DocumentLink employeeLink =
        document.getValue( "Employee" ).documentLinkValue();

      employeeLink.setAccessControl( false );

      Document employee =
        application.getDocument( employeeLink );

      // Both tests guard the Notes call: hasValue covers a missing NotesUser field and the null
      // test covers a null value. Only then is the entry sent with 1.
      if (
           employee.hasValue( "NotesUser" )
           && employee.stringValue( "NotesUser" ) != null
         )
      {
        NotesExport.appendWorkingTimeEvents(
                 1,
                 employee.stringValue( "NotesUser" ),
                 document,
                 application );
      }
    }

    // Remove planned presences for the past if that setting is selected
    if ( projectile.getSettings().getRemovePlannedPresencesPast() )
    {
      // Only a PRESENT entry triggers the cleanup. The planned counterpart is looked up by the key
      // array Employee, Date, PRESENT_PLANNED. For example, a PRESENT entry for an employee on one
      // day removes that employee's PRESENT_PLANNED entry for the same day.
      if (
           document.stringValue( "Presence" ).equals(
                   WorkingTimeType.PRESENT.toString() ) )
      {
        Value[] keys = new Value[3];
        keys[0] = document.getValue( "Employee" );
        keys[1] = document.getValue( "Date" );
        keys[2] =
          new Value( WorkingTimeType.PRESENT_PLANNED.toString() );

        DocumentLink presentPlannedLink =
          new DocumentLink(
                            "Default",
                            "WorkingTime",
                            keys );
        presentPlannedLink.setAccessControl( false );

        // A failing lookup or delete surfaces as DatastoreException and is swallowed, so the
        // insert completes whether or not a planned entry existed.
        try
        {
          Document presentPlanned = application.getDocument(
                                                            presentPlannedLink );

          if ( presentPlanned != null )
          {
            // Datastore actions are switched off only around the delete. The finally block turns
            // them back on even when the delete throws, so later operations on this datastore run
            // with actions active.
            document.getDatastore().activateActions( false );
            try
            {
              presentPlanned.delete( true, true, null );
            }
            finally
            {
              document.getDatastore().activateActions( true );
            }
          }
        }
        catch ( DatastoreException ex )
        {
          // ignored: there is no planned presence to remove
        }
      }
    }

    // export absence data to ical
    Absence2iCalModule absence2ical = Absence2iCalModule.getInstance( application );
    // getInstance can yield null; the iCal step is then skipped while the SAP export still runs.
    if ( absence2ical != null )
    {
      absence2ical.insert( document );
    }

    // do automatic SAP export
    SAPUtils.exportAbsences( document, null, null, "insert" );
  }


  /**
   * Notes is touched only when the presence differs from the stored version, while iCal and SAP
   * are informed on every update.
   */
  public void afterUpdate(
                           ActionEvent actionEvent,
                           Document document )
    throws
    Exception
  {
    Application application = document.getApplication();

    Projectile projectile = ProjectileImpl.getInstance( application );

    // Update iNotes events if presence changed
    if ( projectile.getSettings().getUseNotesExport() )
    {
      // Reload the stored version of the entry
      Document original =
        new DocumentImpl( document, true, false );
      // The copy is filled from the current document and then reloaded to obtain the stored
      // values. A DatastoreException is only logged, and the method continues with whatever the
      // copy holds.
      try
      {
        original.cloneFrom( document, true, false, false );
        original.reload();
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }

      Value presenceThen = original.getValue( "Presence" );
      Value presenceNow = document.getValue( "Presence" );

      // only update iNotes if presence has changed!
      if ( !presenceThen.compareTo( (byte) 0, presenceNow ) )
      {
        // On a changed presence, the stored version is sent with 2 and then the current document
        // with 1, in that order. Unlike afterInsert, only the null test guards NotesUser here.
        DocumentLink employeeLink =
          document.getValue( "Employee" ).documentLinkValue();

        employeeLink.setAccessControl( false );

        Document employee =
          application.getDocument( employeeLink );

        if (
             employee.stringValue( "NotesUser" ) != null
           )
        {
          NotesExport.appendWorkingTimeEvents(
                   2,
                   employee.stringValue( "NotesUser" ),
                   original,
                   application );
          NotesExport.appendWorkingTimeEvents(
                   1,
                   employee.stringValue( "NotesUser" ),
                   document,
                   application );
        }
      }
    }

    // export absence data to ical
    Absence2iCalModule absence2ical = Absence2iCalModule.getInstance( application );
    if ( absence2ical != null )
    {
      absence2ical.update( document );
    }

    // do automatic SAP export
    SAPUtils.exportAbsences( document, null, null, "update" );
  }


  public void afterDelete(
                           ActionEvent actionEvent,
                           Document document )
    throws
    Exception
  {
    Application application = document.getApplication();

    Projectile projectile = ProjectileImpl.getInstance( application );

    // The employee is loaded before any setting is checked because both the Notes step and the
    // mail step below use it.
    DocumentLink employeeLink =
      document.getValue( "Employee" ).documentLinkValue();

    employeeLink.setAccessControl( false );

    Document employee =
      application.getDocument( employeeLink );

    // Delete entry from iNotes
    if (
             projectile.getSettings().getUseNotesExport()
             && employee.stringValue( "NotesUser" ) != null
     )
    {
      NotesExport.appendWorkingTimeEvents(
               2,
               employee.stringValue( "NotesUser" ),
               document,
               application );
    }

    // inform if an applied-for absence is deleted
    try
    {
      // The ClassNotFoundException catch covers this whole block, so a presence name that forName
      // cannot resolve skips the mail without failing the delete.
      ProjectileSettings projectileSettings = projectile.getSettings();

      if ( projectileSettings.getMailDeleteAppliedHoliday() )
      {
        Employee employeeEntity =
          new EmployeeDocument( employee );


        // inform on deleted presence but only if the presence is from the
        // kind that could have been an applied-for entry
        WorkingTimeType presence =
          WorkingTimeType.forName(
                                   document.stringValue( "Presence" ) );

        // Only types that report isAppliedFor send the mail. The same type is passed twice, and
        // the date comes from the deleted entry.
        if ( presence.isAppliedFor() )
        {
          WorkingTimeUtils.informOnDeletingAbsence(
                                                    application,
                                                    employeeEntity,
                                                    presence,
                                                    document.dateValue( "Date" ),
                                                    null,
                                                    presence );
        }
      }
    }
    catch ( ClassNotFoundException ex )
    {
      // unknown working time type: it has not been an applied-for absence
    }

    // export absence data to ical
    Absence2iCalModule absence2ical = Absence2iCalModule.getInstance( application );
    // As in the other hooks, a missing iCal module skips only this step.
    if ( absence2ical != null )
    {
      absence2ical.delete( document );
    }

    // do automatic SAP export
    SAPUtils.exportAbsences( document, null, null, "delete" );
  }


  /**
   * Does the validity checkings and sets the resulting validity on the
   * document (if present)
   *
   * @param actionEvent
   * @param document
   *
   * @return true if everything is ok, false otherwise
   */
  @Override
  public boolean validityChecking(
                                   ActionEvent actionEvent,
                                   Document document )
  {
    Application application = document.getApplication();

    // The generic validator's result is the base. A null result falls back to the document's own
    // validity, and a non-null one absorbs it.
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity =
      validator.validate( document );

    document.setValidity( null );

    if ( validity == null )
    {
      validity = document.getValidity();
    }
    else
    {
      validity.add( document.getValidity() );
    }

    // summate all durations of the same employee on that day -> must not be more than 24h
    double timeSum = 0;

    // The sum starts with this entry's own duration. The query adds stored WorkingTime entries
    // matched by operator 0 on Employee and Date and operator 1 on Presence. For example, 8h here
    // plus matches of 10h and 7h gives 25, which fails the 24-hour check below.
    timeSum += document.getValue( "Duration" ).doubleValue();

    Value date = document.getValue( "Date" );

    Value presence = document.getValue( "Presence" );

    Value employee = null;

    if (
         document.getValue( "Employee" ) != null
         && ( !document.getValue( "Employee" ).isNull() )
       )
    {
      employee = document.getValue( "Employee" );
    }

    // The sum, calendar, planned-time and LOGA checks run only when both an employee and a date
    // are set; otherwise only the generic result decides.
    if ( ( employee != null ) && ( !J.isNull( date ) ) )
    {
      // overtime summation check
      Query                query = new Query();
      CollectionDocument   collection;
      Document             workingTime;
      Value                tmpValue = null;


      query.setDocumentType( "WorkingTime" );
      query.addQueryExpression(
                                new QueryExpression(
                                                     "Employee",
                                                     (byte) 0,
                                                     employee ) );
      query.addQueryExpression(
                                new QueryExpression(
                                                     "Date",
                                                     (byte) 0,
                                                     date ) );
      query.addQueryExpression(
                                new QueryExpression(
                                                     "Presence",
                                                     (byte) 1,
                                                     presence ) );

      collection = application.performQuery( query );

      int workTimeEntries = collection.getDocumentCount();
      for ( int workIndex = 0; workIndex < workTimeEntries; workIndex++ )
      {
        workingTime = collection.getDocument( workIndex );

        // Null documents in the query result are skipped rather than counted.
        if ( workingTime != null )
        {
          tmpValue = workingTime.getValue( "Duration" );
          timeSum += tmpValue.doubleValue();
        }
      }

      // calendar check
      Calendar calendar      = null;
      Document employeeDoc   = null;
      Value    branch        = null;

      // A missing or inaccessible employee is passed to handleException and leaves employeeDoc
      // null.
      try
      {
        DocumentLink empLink = new DocumentLink( employee.
                documentLinkValue() );
        empLink.setAccessControl( false );

        employeeDoc = application.getDocument( empLink );
      }
      catch ( DataNotFoundException ex )
      {
        application.handleException( ex );
      }
      catch ( AccessException ex )
      {
        application.handleException( ex );
      }

      if ( employeeDoc != null )
      {
        branch = employeeDoc.getValue( "Filiale" );
      }

      Projectile projectile = ProjectileImpl.getInstance( application );

      // The calendar is chosen by the employee's Filiale value.
      calendar = projectile.getCalendar( branch.stringValue() );

      boolean isWorkDay = true;
      // Only a result of 2 from isWorkingDay marks the day as non-working; any other value counts
      // as a working day.
      if (
           projectile.isWorkingDay(
                           calendar,
                           employeeDoc,
                           new PureDate( date.dateValue() ),
                           null,
                           null ) == 2 )
      {
        isWorkDay = false;
      }

      // sickness and holiday need not be booked on non-working days
      if ( !isWorkDay
           && (
                presence.compareTo( (byte) 0, new Value( "Sickness" ) )
                || presence.compareTo( (byte) 0, new Value( "Holyday" ) )
              ) )
      {
        // In this check, the 24-hour check and the planned-time check, a message is recorded only
        // when no validity exists yet. A validity already produced by the validator or by an
        // earlier check gains no further message from them.
        if ( validity == null )
        {
          validity = new DocumentValidity(
                                           document,
                                           (byte) 2,
                                           null );
          validity.
            invalidateField(
                             "Date",
                             (byte) 2,
                             "Day of this date is on a weekend or on a bank holiday, not necessary to book absent time" );
        }
      }

      // The limit is strict: a daily total of exactly 24.0 passes, and 24.5 fails.
      if ( timeSum > 24 )
      {
        if ( validity == null )
        {
          validity = new DocumentValidity(
                                           document,
                                           (byte) 2,
                                           null );
          validity.
            invalidateField(
                             "Duration",
                             (byte) 2,
                             "Sum of duration in entries per head and day must not exceed 24 hours" );
        }
      }

      de.norvovex.project.Employee empUtil = new de.norvovex.project.Employee( employeeDoc );
      double   timePlanned   = 0.0;

      try
      {
        // A DatastoreException leaves timePlanned at 0.0, so any positive duration of a qualifying
        // presence then exceeds it.
        timePlanned   = empUtil.getEstimatedWorkingTime( date.dateValue() );
      }
      catch ( DatastoreException ex )
      {
        application.handleException( ex );
      }
      double timeEntered = document.doubleValue( "Duration" );

      // only show warning if the entered time is too high, except for
      // present, LOGA and Zeus entries
      if ( timeEntered > timePlanned &&
           presence.compareTo(
                            (byte) 1,
                            new Value( WorkingTimeType.PRESENT.toString() ) ) &&
           !presence.stringValue().startsWith( "LOGA" ) && !presence.
              stringValue().equals( "ZeusWorkingTime" ) )
      {
        if ( validity == null )
        {
          validity = new DocumentValidity(
                                           document,
                                           (byte) 2,
                                           null );
          validity.
            invalidateField(
                             "Duration",
                             (byte) 2,
                             "Duration may not exceed planned time for the day" );
        }
      }

      // only allow LOGA entries up to a certain duration
      if ( !J.isNull( presence ) && presence.stringValue().startsWith( "LOGA" ) )
      {
        // Valid LOGA durations lie above 0 and up to 15: 0 and 15.5 fail, while 15 passes. Unlike
        // the checks above, this one creates the validity only if needed and then always adds its
        // message.
        if ( timeEntered <= 0 || timeEntered > 15 )
        {
          if ( validity == null )
          {
            validity =
              new DocumentValidity(
                                    document,
                                    (byte) 2,
                                    null );
          }

          validity.invalidateField(
                                    "Duration",
                                    (byte) 2,
                                    "Duration has to be between 0 and 15 hours!" );
        }
      }
    }

    // Any validity reaching here, whether from the validator or from a check, is stored on the
    // document and makes the result false. The result is true only when none was produced.
    if ( validity != null )
    {
      document.setValidity( validity );

      return false;
    }

    return true;
  }


}
