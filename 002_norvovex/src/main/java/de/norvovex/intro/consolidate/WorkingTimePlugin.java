/*
 * Loads the current user's WorkingTime records for a date range and turns each into a consolidate
 * entry. Subclasses supply the entry conversion and the presence types to leave out of the query.
 * The constructor reads the consolidate view config from the Projectile component, so that
 * component must be resolvable when this plugin is built. The remaining plugin operations do
 * nothing, return false, or report no overdue date.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

abstract public class WorkingTimePlugin implements ConsolidatePlugin, ApplicationComponent {


  /**
   * Kept for lookups made after construction, such as the Projectile component, the clock and
   * running queries.
   */
  protected Application application;
  protected PMEntityRealm entityRealm;
  /**
   * Taken once at construction from Projectile and shared with subclasses.
   */
  protected ConsolidateViewConfig config;


  public WorkingTimePlugin( Application application, PMEntityRealm entityRealm ) {

    this.application = application;
    this.entityRealm = entityRealm;
    config = getProjectile().getConsolidateViewConfig();

  }


  @Override
  public List<ConsolidateEntry> loadEntries( Date begin, Date end, boolean allEntries ) {

    Document employeeDocument = getProjectile().getUser();

    // With no current user there is no Employee link to filter on, so an empty list is returned
    // rather than null.
    if ( employeeDocument == null ) {
      return Collections.emptyList();
    }

    DateTime today = application.now();
    today.setMidnight( false );

    // Unless every entry is requested, past records are dropped by raising begin to today; e.g. a
    // begin a week ago becomes today. The end is left alone, so an end before today yields no
    // rows.
    if ( !allEntries && begin.before( today.getTime() ) ) {
      begin = today.getTime();
    }


    List<ConsolidateEntry> result = new ArrayList<>();
    Query query = Query.create( true, "WorkingTime" );
    query.add( "Employee", "=", new Value( employeeDocument.createDocumentLink() ) );
    // Together with the next condition this gives a half-open range: begin inclusive, end
    // exclusive.
    query.add( "Date", ">=", new Value( new DateTime( begin ) ) );
    query.add( "Date", "<", new Value( new DateTime( end ) ) );

    // Adds one != condition per type that the subclass excludes.
    for ( WorkingTimeType workingTimeType : getExcludedPresences() )
    {
      query.add( "Presence", "!=", new Value( workingTimeType.getName() ) );
    }

    query.sort( "Date", true );

    // Entries are appended in query order, so the result keeps the Date sort requested above.
    CollectionDocument documents = application.perform( query, "Default" );

    for ( int i = 0; i < documents.getDocumentCount(); i++ )
    {
      Document document = documents.getDocument( i );

      // Keeps a row when exactly one of two things holds: this is an AbsencesPlugin, or the
      // Presence value passes isValidName. An AbsencesPlugin therefore takes only rows whose
      // Presence fails isValidName, and every other subclass only rows whose Presence passes it.
      if ( this instanceof AbsencesPlugin ^ WorkingTimeType.isValidName( document.stringValue( "Presence" ) ) ) {
        result.add( createEntry( document, today.getTime() ) );
      }
    }

    return result;

  }


  /**
   * Receives today as computed in loadEntries, so entries can be judged against the current day.
   */
  protected abstract ConsolidateEntry createEntry( Document document, Date todayMidnight );


  protected abstract Collection<WorkingTimeType> getExcludedPresences();


  @Override
  public void actionPerformed( ActionEvent arg0 ) throws Exception {

  }


  /**
   * Returning null means this plugin reports no earliest overdue date.
   */
  @Override
  public Date findEarliestOverdue() {

    return null;

  }


  /**
   * Looked up on each call instead of being cached.
   */
  private Projectile getProjectile() {

    return application.getComponentOfType( Projectile.class );

  }


  @Override
  public boolean getSupportsNewEntry() {

    return false;

  }


  @Override
  public void createNew( DateTime day, String title ) {

  }


  @Override
  public boolean getSupportsAutoClose() {

    return false;

  }


}
