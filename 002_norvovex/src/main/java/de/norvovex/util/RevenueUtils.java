package de.norvovex.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.common.constants.TimeInterval;

import de.norvovex.pmkernel.ProjectActivity;

import java.util.Calendar;
import java.util.Map;

/**
 * Revenue of the sales staff: the projects an employee looks after as business development
 * manager, his planned revenue per month and a project's revenue of a past month.
 */
public class RevenueUtils {

   /**
    * The top projects (no parent) for external customers whose business development manager is
    * the user, apart from those without commission or lost; a project closed live (CLOSED_LIVE)
    * only when it was closed after start or has no closing date. When the data's "Customers" hold
    * customers, only their projects.
    */
   public static CollectionDocument getProjects( Application application, Document data, Document user, DateTime start,
                                                 DateTime end ) {
      CollectionDocument projects = new CollectionDocument( application );
      // Without a user, an empty collection.
      if ( user == null ) {
         return projects;
      }
      Query query = new Query();
      query.setDocumentType( "Project" );
      // An empty parent marks a top project.
      query.add( "ParentProject", "=", new Value( "" ) );
      query.add( "External", "=", new Value( true ) );
      query.add( "BusinessDevelopmentManager", "=", new Value( user.createDocumentLink() ) );
      query.add( "Active", "!=", new Value( ProjectActivity.NO_COMMISSION.toString() ) );
      query.add( "Active", "!=", new Value( ProjectActivity.LOST.toString() ) );
      // A missing or empty "Customers" list means no customer filter.
      ValueList customers = data != null && data.hasValue( "Customers" ) ? data.collectionValue( "Customers" ) : null;
      CollectionDocument found = application.performQuery( query );
      for ( int p = 0; p < found.getDocumentCount(); p++ ) {
         Document project = found.getDocument( p );
         // Projects without an activity state are never returned.
         if ( project.getValue( "Active" ).isNull() ) {
            continue;
         }
         if ( customers != null && customers.size() > 0 && !customers.contains( project.getValue( "Customer" ) ) ) {
            continue;
         }
         // A closed-live project is dropped only when start is on or after its closing date; with
         // no closing date or no start it is kept.
         if ( project.stringValue( "Active" ).equals( ProjectActivity.CLOSED_LIVE.toString() )
              && !project.getValue( "LastActivityChangeClosed" ).isNull() && start != null
              && start.compareTo( project.dateValue( "LastActivityChangeClosed" ) ) >= 0 ) {
            continue;
         }
         projects.addDocument( project );
      }
      return projects;
   }


   /**
    * Sets the data's "Projects" to the user's projects from start to end (see getProjects), which
    * its field also offers: the collection "RevenueProjects_" and the user's key.
    */
   public static void setProjects( Application application, Document data, Document user, DateTime start, DateTime end ) {
      ValueList links = new ValueListImpl( application );
      for ( Document project : getProjects( application, data, user, start, end ) ) {
         links.add( project.createDocumentLink() );
      }
      data.setValue( "Projects", new Value( links ) );
      // The user is read for the name, so it must not be null here; the name is per employee, so
      // each user's list replaces only his own earlier one.
      String collection = "RevenueProjects_" + user.stringValue( "Employee" );
      application.getCollectionManager().setCollection( collection, new ValueListImpl( links ) );
      data.setProperty( "Projects", "Collection", new Value( collection ) );
   }


   /**
    * The revenue the employee plans in the month of the date: his revenue forecasts (documents
    * RevenueForecast) of that month that belong to no project.
    */
   public static double calculatePlannedRevenue( Document employee, DateTime date ) {
      if ( employee == null || date == null ) {
         return 0.0;
      }
      // Example: 15 March gives from 1 March 00:00 till before 1 April 00:00, the upper bound
      // excluded.
      DateTime from = new DateTime( date );
      from.set( Calendar.DAY_OF_MONTH, 1 );
      from.setMidnight( false );
      DateTime to = new DateTime( from );
      to.add( Calendar.MONTH, 1 );
      Query query = Query.create( false, "RevenueForecast" );
      query.add( "Employee", "=", new Value( employee.createDocumentLink() ) );
      query.add( "Date", ">=", new Value( from ) );
      query.add( "Date", "<", new Value( to ) );
      double revenue = 0.0;
      for ( Document forecast : employee.getApplication().perform( query ) ) {
         // Forecasts tied to a project are left out.
         if ( forecast.getValue( "Project" ).isNull() ) {
            revenue += forecast.doubleValue( "Amount" );
         }
      }
      return revenue;
   }


   /**
    * The revenue of the project in the month starting at month: of a fixed price project
    * ("Festpreis") the revenue since the last estimation of its state of that month (found in
    * stateProjectDateMap by project and month), else the figure (e.g. the tracked turnover) of
    * the project in the month.
    */
   public static double calculateRevenue( Application application, Document project, String typeCommission,
                                          DateTime month, FiguresManager figuresManager,
                                          FigureAgeDefinition figureAgeDefinition, FigureId figureId,
                                          Map<SimpleCompoundKey, Document> stateProjectDateMap ) {
      // Exact match; a null typeCommission takes the figure path.
      if ( "Festpreis".equals( typeCommission ) ) {
         Document state = stateProjectDateMap == null ? null
            : stateProjectDateMap.get( new SimpleCompoundKey( project.createDocumentLink(), month ) );
         return state == null ? 0.0 : state.doubleValue( "RevenueSinceLastEstimation" );
      }
      if ( figuresManager == null ) {
         return 0.0;
      }
      // Last day of the month, e.g. 1 March gives 31 March.
      DateTime end = new DateTime( month );
      end.add( Calendar.MONTH, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
      Result result = figuresManager.getFigure( application.getClientId(), figureId,
         new BasicParam( project, FigureRange.PERIOD, TimeInterval.MONTHLY, month.getTime(), end.getTime(), false ),
         figureAgeDefinition, true );
      // A missing figure or value gives 0.
      return result == null || result.getValue() == null ? 0.0 : result.getValue().doubleValue();
   }

}
