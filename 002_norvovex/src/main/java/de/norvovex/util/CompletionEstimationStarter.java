/*
 * Asks for an estimation date and a choice of top-level projects, then opens
 * CompletionEstimationView for them. getProjects queries accepted contracts whose project is an
 * active top-level project with recorded time, the commission type "Festpreis" and the current
 * user as manager or content manager. That list is stored as a per-user collection that feeds the
 * TopProjects choice. On OK, an empty choice falls back to a fresh run of getProjects; any other
 * command closes the dialog.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Display a dialog asking for a date and a set of top projects, then show
 * {@link CompletionEstimationView}.
 */
public class CompletionEstimationStarter extends GeneralAction {
  
  
  /**
   * Runs the contract query and collects each contract's Project link into a list. The result can
   * be empty, and callers check its size.
   */
  private ValueList getProjects() {
    Projectile projectile =
      this.application.getComponentOfType( Projectile.class );
    
    Query query = new Query();
    // Access control is turned off, so the user's read rights do not filter the contracts; only
    // the conditions below do.
    query.setAccessControl( false );
    query.setType( "Contract" );
    // Links each Contract to its Project so the conditions below can test project fields.
    query.add( "Contract.Project", "->", "Project" );
    // An empty ParentProject marks a top-level project.
    query.add( "Project.ParentProject", "=", new Value( "" ) );
    query.add( "Project.Active", "=",
               new Value( ProjectActivity.ACTIVE.toString() ) );
    query.add( "Project.ActualTime", ">", new Value( 0.0 ) );
    query.add( "Project.TypeCommision", "=", new Value( "Festpreis" ) );
    query.add( "ContractStatus", "=",
               new Value( ContractStatus.ACCEPTED.toString() ) );
    // Compares the current user's document link with the project's ProjectManagers and
    // ContentManager fields, using the operators given by the byte codes.
    query.add( new QueryExpression( false, new QueryExpression[] {
                                    new QueryExpression( "Project.ProjectManagers", 
                                                         (byte) 9,
                                                         new Value( projectile.getUser().createDocumentLink() ) ),
                                    new QueryExpression( "Project.ContentManager", 
                                                         (byte) 0,
                                                         new Value( projectile.getUser().createDocumentLink() ) ) } ) );
    
    CollectionDocument contracts = this.application.perform( query );
    ValueList projects = new ValueList();
    for( Document contract : contracts ) {
      projects.add( contract.documentLinkValue( "Project" ) );
    }
    
    return projects;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public void perform( Object obj ) {
    // The obj argument is not read. The dialog's document has two fields, Until and TopProjects,
    // and both carry a "0" Null property.
    Document data = new Document( this.application );
    data.addValue( "Until", new Value( Value.TYPE_DATE ), false );
    data.setProperty( "Until", "Null", new Value( "0" ) );
    DateTime until = this.application.getLocalTime().now();
    // Setting the day of month to 1 and then subtracting one day gives the last day of the
    // previous month; for example, any day in March becomes the last day of February.
    until.set( Calendar.DAY_OF_MONTH, 1 );
    until.add( Calendar.DATE, -1 );
    // Applied after the date arithmetic, so it changes only the time of day of the
    // last-of-previous-month date.
    until.setMidnight( false );
    data.setValue( "Until", until );
    
    data.addValue( "TopProjects", new Value(
      new ValueListImpl( this.application ) ), false );
    data.setProperty( "TopProjects", "Null", new Value( "0" ) );
    
    // Appending the user id gives each user a separate collection, so one user's project choices
    // do not replace another's.
    String collectionName =
      "TopProjects_" + this.application.getUserId();
    // The candidate list is fixed when the dialog opens. The OK handler queries again only if the
    // user leaves the choice empty.
    this.application.getCollectionManager().setCollection(
      collectionName, getProjects() );
    data.setProperty( "TopProjects", "AllowedDocumentType",
                      new Value( "Project" ) );
    data.setProperty( "TopProjects", "Collection",
                      new Value( collectionName ) );
    
    String title =
      this.application.getCaption( "Menu", "CompletionEstimation" );
    SimpleInputDialog dialog = new SimpleInputDialog( title, data,
      new ExtendedActionListener() {
        public void actionPerformed( ActionEvent action ) throws Exception {
          View view = (View) action.getSource();
          Document doc = view.getDocument();
          
          // Any command other than "OK" simply closes the dialog.
          if( action.getActionCommand().equals( "OK" ) ) {
            // The date is checked before anything else. Without it the user only gets a hint, and
            // the dialog stays open.
            if( J.notNull( doc.getValue( "Until" ) ) ) {
              DateTime until = doc.dateValue( "Until" );
              ValueList topProjects = doc.collectionValue( "TopProjects" );
              // No selection means every eligible project. If that list is also empty, the info
              // message below is shown.
              if( topProjects.size() == 0 ) {
                topProjects = getProjects();
              }
              if( topProjects.size() > 0 ) {
                CompletionEstimationStarter.this.application.show( 
                  new CompletionEstimationView( CompletionEstimationStarter.this.application,
                                                until, topProjects ) );
              } else {
                view.showInfo( "CompletionEstimation",
                               "No suitable projects available" );
              }
            } else {
              view.showInfo( "CompletionEstimation",
                             "Please enter estimation date" );
            }
          } else {
            CompletionEstimationStarter.this.application.close( view );
          }
        }
      } );
    this.application.show( dialog );
  }
  
}
