/*
 * Checks the sync jobs of Excomm between Exchange calendars served by EwsStandIn and calendar
 * entries held by RestApiFake. setUp starts both servers, registers employees 1 and 2 with the
 * mailboxes of alice and bob, and fills settings so that module "cal" points at both servers. Each
 * test builds a Config from settings, runs Tasks through perform, or through the scheduled start
 * and call. It then reads the result back from both sides: Exchange appointments through
 * AppointmentManager, and REST entities through rest.entities. Any setting a test changes must be
 * set before its Config is built. tearDown stops both servers, so each test starts from empty
 * stores.
 */
package com.cyteto.excomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.excomm.config.Config;
import com.cyteto.excomm.service.ExchangeServiceFactory;
import com.cyteto.excomm.status.ExchangeStatus;
import com.cyteto.excomm.sync.exchange.AppointmentManager;
import com.cyteto.excomm.sync.exchange.ExchangeAppointmentItem;
import com.cyteto.excomm.sync.exchange.ExchangeUtils;
import com.cyteto.excomm.utils.ExcommUtils;
import com.cyteto.excomm.worker.Task;
import com.cyteto.excomm.worker.TaskType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.norvovex.restclient.util.GBean;

import ewsstandin.EwsStandIn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the sync service, against the EWS stand-in and the application's REST API served by
 * RestApiFake.
 */
public class ExcommTest {

  /**
   * Entity path of the calendar entries in RestApiFake, used both to create entries and to look
   * them up by id.
   */
  private static final String ENTRIES = "Team/CalendarEntry";

  private EwsStandIn ews;

  private RestApiFake rest;

  /**
   * JUnit 5 creates a new test instance for each test method by default, so every test starts from
   * the settings setUp writes, plus its own overrides.
   */
  private Properties settings = new Properties();


  @BeforeEach
  public void setUp() throws Exception {
    ews = new EwsStandIn( 0 );
    ews.addUser( "svc@x.com", "pw" );
    ews.addMailbox( "svc@x.com" );
    ews.addMailbox( "alice@x.com" );
    ews.addMailbox( "bob@x.com" );
    ews.start();
    rest = new RestApiFake();
    // Calendar entries name employees by these ids; the email links each id to a mailbox, so an id
    // with no employee here, such as "99", has no calendar.
    employee( "1", "alice@x.com" );
    employee( "2", "bob@x.com" );
    settings.setProperty( "projectile.url", rest.getUrl() );
    settings.setProperty( "conflictResolution", "LOG" );
    settings.setProperty( "interval", "1" );
    settings.setProperty( "modules", "cal" );
    settings.setProperty( "cal.exchange.url", ews.getUrl() );
    settings.setProperty( "cal.exchange.user", "svc@x.com" );
    settings.setProperty( "cal.exchange.password", "pw" );
    // The two synced accounts, comma separated; which account a Task names decides whose calendar
    // it works on.
    settings.setProperty( "cal.accounts", "alice@x.com, bob@x.com" );
  }


  @AfterEach
  public void tearDown() {
    ews.stop();
    rest.stop();
  }


  @Test
  public void entryMadeInTheApplicationAppearsInExchange() throws Exception {
    // Creates an entry for employee 1 only, so only alice is concerned.
    String first = entry( "Review", "1" );
    // an employee the application does not know is left out
    String second = entry( "Planning", "99", "1", "2" );
    // The test reads both sides right after perform returns, so it relies on perform finishing the
    // task in the calling thread.
    Excomm excomm = new Excomm( new Config( settings ) );
    // SyncProjectile with no item id covers all of alice's entries in the application.
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );

    List<ExchangeAppointmentItem> calendar = appointments( "alice@x.com" );
    // Both entries reach alice's calendar; on Planning the attendees are alice and bob, and
    // employee 99 is gone.
    assertEquals( 2, calendar.size() );
    List<String> subjects = new ArrayList<String>();
    for( ExchangeAppointmentItem item : calendar ) {
      subjects.add( item.getSubject() );
      if( item.getSubject().equals( "Planning" ) ) {
        assertEquals( "[alice@x.com, bob@x.com]", item.getRequiredAttendees().toString() );
      }
    }
    assertTrue( subjects.contains( "Review" ) && subjects.contains( "Planning" ) );
    // The run writes records to Sync/SyncInfo in the application; exactly two are expected after
    // this first run.
    assertEquals( 2, rest.entities( "Sync/SyncInfo" ).size() );
    // bob's run leaves the shared entry to alice's calendar
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "bob@x.com", null ) );
    // Planning also names bob, yet his run adds no appointment; both entries stay in the
    // application, so the run neither copies nor deletes the shared entry.
    assertTrue( appointments( "bob@x.com" ).isEmpty() );
    assertTrue( rest.entities( ENTRIES ).containsKey( first ) && rest.entities( ENTRIES ).containsKey( second ) );
  }


  @Test
  public void changeAndDeletionInExchangeFlowBack() throws Exception {
    String kept = entry( "Review", "1" );
    String dropped = entry( "Planning", "1" );
    Excomm excomm = new Excomm( new Config( settings ) );
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );

    // Changes are made directly in alice's mailbox with the service credentials, outside Excomm,
    // so the next runs must detect them.
    AppointmentManager exchange = exchange( "alice@x.com" );
    for( ExchangeAppointmentItem appointment : appointments( "alice@x.com" ) ) {
      if( appointment.getSubject().equals( "Review" ) ) {
        appointment.setSubject( "Review moved" );
        appointment.addAttendee( "bob@x.com" );
        // One update sends both the new subject and the added attendee.
        exchange.update( appointment.getAppointment() );
      } else {
        exchange.delete( appointment.getAppointment() );
      }
    }
    // SyncExchange carries the Exchange side back into the application; the SyncProjectile after
    // it must not restore what Exchange changed or deleted.
    excomm.perform( new Task( TaskType.SyncExchange, "cal", "alice@x.com", null ) );
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );

    JsonObject entry = rest.entities( ENTRIES ).get( kept );
    assertEquals( "Review moved", entry.get( "timeEntry_Name" ).getAsString() );
    // Two employees: alice's id and bob's, which the added attendee maps back to through the email
    // registered in setUp.
    assertEquals( 2, entry.getAsJsonArray( "employees" ).size() );
    assertFalse( rest.entities( ENTRIES ).containsKey( dropped ) );
  }


  @Test
  public void entryStaysWhileExchangeIsUnreachable() throws Exception {
    String id = entry( "Review", "1" );
    Excomm excomm = new Excomm( new Config( settings ) );
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );

    // Exchange goes down after the first sync, so the single-item sync of the entry cannot reach
    // it; the entry must survive rather than be treated as deleted.
    ews.stop();
    excomm.perform( new Task( TaskType.SyncProjectileItem, "cal", "alice@x.com", id ) );
    assertTrue( rest.entities( ENTRIES ).containsKey( id ) );
  }


  @Test
  public void conflictIsResolvedByTheConfiguredResolution() throws Exception {
    // Set before the Config below is built from settings.
    settings.setProperty( "conflictResolution", "EAST" );
    String id = entry( "Review", "1" );
    String other = entry( "Planning", "1" );
    Excomm excomm = new Excomm( new Config( settings ) );
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );

    // addProperty on the object returned by entities changes the stored entity itself, so this
    // acts as an edit made in the application.
    rest.entities( ENTRIES ).get( id ).addProperty( "timeEntry_Name", "Review (application)" );
    rest.entities( ENTRIES ).get( other ).addProperty( "timeEntry_Name", "Planning (application)" );
    AppointmentManager exchange = exchange( "alice@x.com" );
    for( ExchangeAppointmentItem appointment : appointments( "alice@x.com" ) ) {
      if( appointment.getSubject().equals( "Review" ) ) {
        appointment.setSubject( "Review (Exchange)" );
        exchange.update( appointment.getAppointment() );
      }
    }
    // Review changed on both sides, a conflict; under EAST the Exchange subject ends up in the
    // application entry.
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );

    assertEquals( "Review (Exchange)", rest.entities( ENTRIES ).get( id ).get( "timeEntry_Name" ).getAsString() );
    // no conflict where only the application changed
    List<String> subjects = new ArrayList<String>();
    for( ExchangeAppointmentItem appointment : appointments( "alice@x.com" ) ) {
      subjects.add( appointment.getSubject() );
    }
    // Planning changed only in the application and flows to Exchange unchanged.
    assertTrue( subjects.contains( "Review (Exchange)" ) && subjects.contains( "Planning (application)" ) );
  }


  @Test
  public void loggedConflictIsResolvedByTheReplyGivenToIt() throws Exception {
    // Same setup as above, but with the LOG resolution from setUp.
    String id = entry( "Review", "1" );
    Excomm excomm = new Excomm( new Config( settings ) );
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );

    rest.entities( ENTRIES ).get( id ).addProperty( "timeEntry_Name", "Review (application)" );
    AppointmentManager exchange = exchange( "alice@x.com" );
    ExchangeAppointmentItem appointment = appointments( "alice@x.com" ).get( 0 );
    appointment.setSubject( "Review (Exchange)" );
    exchange.update( appointment.getAppointment() );
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );
    // The SyncExchange run after the conflict must not record it a second time.
    excomm.perform( new Task( TaskType.SyncExchange, "cal", "alice@x.com", null ) );

    JsonObject conflict = null;
    for( JsonObject info : rest.entities( "Sync/SyncInfo" ).values() ) {
      if( info.get( "messageClass" ).getAsString().equals( "CONFLICT" ) ) {
        // Fails if more than one record has messageClass CONFLICT.
        assertEquals( null, conflict );
        conflict = info;
      }
    }
    assertEquals( id, conflict.get( "internalEntityId" ).getAsString() );
    // With LOG, neither side is overwritten yet: Exchange keeps its own subject.
    assertEquals( "Review (Exchange)", appointments( "alice@x.com" ).get( 0 ).getSubject() );

    // Answering the stored record: the next SyncProjectile applies the application's value to
    // Exchange and removes the record.
    conflict.addProperty( "replyCode", "OVERWRITE-EXTERNAL" );
    excomm.perform( new Task( TaskType.SyncProjectile, "cal", "alice@x.com", null ) );
    assertEquals( "Review (application)", appointments( "alice@x.com" ).get( 0 ).getSubject() );
    assertFalse( rest.entities( "Sync/SyncInfo" ).containsValue( conflict ) );
  }


  @Test
  public void scheduledSyncsRunThroughQueueAndWorker() throws Exception {
    entry( "Review", "1" );
    entry( "Planning", "2" );
    Excomm excomm = new Excomm( new Config( settings ) );
    // start runs the scheduler and worker in the background, with an interval of "1" from
    // settings. The loop polls every 200 ms for up to 30 s until both calendars hold an
    // appointment. stop sits in finally, so the threads end even when the wait or a call fails.
    excomm.start();
    try {
      long until = System.currentTimeMillis() + 30000;
      while( ( appointments( "alice@x.com" ).isEmpty() || appointments( "bob@x.com" ).isEmpty() )
          && System.currentTimeMillis() < until ) {
        Thread.sleep( 200 );
      }
    } finally {
      excomm.stop();
    }
    // Exactly one each: Review for employee 1 (alice) and Planning for employee 2 (bob). Repeated
    // scheduled runs during the wait must add no duplicates.
    assertEquals( 1, appointments( "alice@x.com" ).size() );
    assertEquals( 1, appointments( "bob@x.com" ).size() );
  }


  @Test
  public void exchangeStatusIsReported() {
    Excomm excomm = new Excomm( new Config( settings ) );
    // call(SYNC) without start runs the scheduling step once: it checks Exchange and queues tasks
    // without running them; 4 are expected for the two accounts.
    excomm.call( Excomm.SYNC );
    assertEquals( ExchangeStatus.OK, excomm.getStatus( "cal" ).getExchange() );
    assertEquals( 4, excomm.getQueue().size() );

    // The queue is cleared so that the next count covers only the second call.
    excomm.getQueue().clear();
    ews.stop();
    excomm.call( Excomm.SYNC );
    // With Exchange down, the status turns NO_CONNECTION, one message is kept and no task is
    // queued.
    assertEquals( ExchangeStatus.NO_CONNECTION, excomm.getStatus( "cal" ).getExchange() );
    assertEquals( 1, excomm.getStatus( "cal" ).getMessages().size() );
    assertEquals( 0, excomm.getQueue().size() );
  }


  /**
   * A value decodes to the text it was encoded from, its hyphens, underscores and commas kept.
   */
  @Test
  public void decodedValueKeepsItsText() {
    // Round trip of text holding a hyphen, an underscore, a comma and a space.
    assertEquals( "Smith-Jones_2, Anna", ExcommUtils.decode64( ExcommUtils.encode64( "Smith-Jones_2, Anna" ) ) );
    // A fixed encoded text containing a hyphen must decode to the expected three characters.
    assertEquals( ">>>", ExcommUtils.decode64( "Pj4-" ) );
  }


  /**
   * Stores an employee under the id the caller chooses; the id returned by rest.add is not needed.
   */
  private void employee( String id, String email ) {
    JsonObject employee = new JsonObject();
    employee.addProperty( "id", id );
    employee.addProperty( "email", email );
    rest.add( "HR/Employee", employee );
  }


  /**
   * A calendar entry from 10:00 to 11:00 tomorrow.
   */
  private String entry( String name, String... employees ) {
    JsonObject entry = new JsonObject();
    // Truncates the clock to the whole hour since the epoch and adds 24 h. For example, a clock at
    // 14:37 UTC gives 14:00 UTC tomorrow, and the entry ends one hour later. Zones with a
    // whole-hour offset get the same local hour.
    long tomorrow = System.currentTimeMillis() / 3600000 * 3600000 + 24 * 3600000L;
    entry.addProperty( "type", "TimeEntry" );
    entry.addProperty( "timeEntry_Name", name );
    entry.addProperty( "start", GBean.formatDate( new Date( tomorrow ) ) );
    entry.addProperty( "end", GBean.formatDate( new Date( tomorrow + 3600000 ) ) );
    JsonArray list = new JsonArray();
    for( String employee : employees ) {
      list.add( employee );
    }
    entry.add( "employees", list );
    // rest.add returns the stored entity with its assigned id, which tests use to find the entry
    // again.
    return rest.add( ENTRIES, entry ).get( "id" ).getAsString();
  }


  /**
   * The appointments of the coming days in the account's Exchange calendar.
   */
  private List<ExchangeAppointmentItem> appointments( String account ) throws Exception {
    List<ExchangeAppointmentItem> list = new ArrayList<ExchangeAppointmentItem>();
    long now = System.currentTimeMillis();
    // The window runs from now to three days ahead and covers the entries from entry. In EWS,
    // found appointments carry only some of their properties (attendees, for example, are left
    // out), so each one is loaded fully before it is wrapped.
    for( Appointment appointment : exchange( account ).findAllBetween( new Date( now ), new Date( now + 3 * 24 * 3600000L ) ) ) {
      ExchangeUtils.loadFully( appointment );
      list.add( new ExchangeAppointmentItem( appointment ) );
    }
    return list;
  }


  private AppointmentManager exchange( String account ) {
    // Builds a fresh Config from the current settings and uses module cal's Exchange settings,
    // which are the service user's credentials, acting on the given mailbox.
    return new AppointmentManager( new ExchangeServiceFactory( new Config( settings ).getModule( "cal" ).getExchange() ), account );
  }

}
