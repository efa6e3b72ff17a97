/*
 * Creates test assignments for a test plan and one test execution per test case it reaches. A
 * public action opens an input dialog for a tester and a version link. On OK, an inner listener
 * copies both values into a new TestAssignments document built from the plan and saves it. A
 * static walker then goes through the plan's TestCases and, recursively, its SubTestPlans, saving
 * a TestExecutions document per case that links back to the assignment. The all-around variant
 * only covers test cases whose AllAroundTest flag is true, and deletes the assignment again when
 * no execution was attached to it.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_TestPlan extends AbstractFrontendListener
{


  /**
   * Prompts for a tester, then creates test executions for all test cases
   * of a test plan.
   */
  public void createTestAssignment( ActionEvent event, View view )
  {

    Application application = view.getApplication();
    Document doc = view.getDocument();

    // The dialog's backing document exists only in memory and is never saved here; it just carries
    // the two link fields to the listener.
    Document selectDialog = new Document( application );
    // The document is brand new and the two field names differ, so the duplicate case is swallowed
    // without handling.
    try
    {
      // TYPE_DOCUMENT_LINK is the same type that PastableFromNavigator checks for document links,
      // so both fields start as empty links.
      selectDialog.addValue(
        "Tester", new Value( Value.TYPE_DOCUMENT_LINK ), false );
      selectDialog.setProperty( "Tester", "Type", "DOCUMENT_LINK" );
      // Both fields get the same Type and Query property pair; only the query string differs
      // between Tester and Version.
      selectDialog.setProperty( "Tester", "Query", "Employees" );
      selectDialog.addValue(
        "Version", new Value( Value.TYPE_DOCUMENT_LINK ), false );
      selectDialog.setProperty( "Version", "Type", "DOCUMENT_LINK" );
      selectDialog.setProperty( "Version", "Query", "idql: ModuleVersion:" );
    }
    catch ( DuplicateValueException ex ) {}
    
    // No assignment is created here; all work after the dialog happens in
    // Listener.actionPerformed, which receives the plan document captured from this view.
    application.show(
      new SimpleInputDialog(
        null, selectDialog, new Listener( doc ) ) );

  }
  
  
  
  /**
   * Handles the dialog's buttons for createTestAssignment, acting on the test plan document handed
   * in at construction.
   */
  class Listener implements ExtendedActionListener
  {
    private Document document;
    
    
    public Listener( Document document )
    {
      this.document = document;
    }
    

    @Override
    public void actionPerformed( ActionEvent event ) throws Exception
    {
      
      // The event source is the dialog's own view, whose document holds the Tester and Version
      // values typed in.
      View selecDialogView = (View)event.getSource();
      Application application = selecDialogView.getApplication();
      // Any command other than OK only closes the dialog and creates nothing.
      if ( event.getActionCommand().equals( "OK" ) )
      {
        Document selecDialog = selecDialogView.getDocument();
        // The assignment is created from the plan document, and the dialog values are copied
        // before the dialog closes.
        Document assignment = document.createNew( "TestAssignments" );
        assignment.set( "Tester", selecDialog.getValue( "Tester" ) );
        assignment.set( "Version", selecDialog.getValue( "Version" ) );
        // Closing happens before the save, so the dialog is gone even if saving or creating
        // executions fails.
        application.close( selecDialogView );
        try
        {
            // Saved first so the assignment already exists when createExecutions links each new
            // execution to it.
            assignment.save( true );
            createExecutions( assignment, document );
            // Reloaded after the executions were saved, so the document shown reflects the
            // datastore state left by those saves.
            assignment.reload();
            application.show( assignment );
        }
        catch ( Exception ex ){ application.log( ex ); }
      }
      else
      {
        application.close( selecDialogView );
      }
      
    }
    
    
  }
  

  

  
  
  
  /**
   * Walks one plan level: direct test cases first, then each sub plan by recursion, attaching
   * every execution to the same assignment. For example, a plan with two cases and one sub plan
   * holding three cases yields five executions.
   */
  private static void createExecutions( Document assignment, Document testPlan )
  {
    Application application = testPlan.getApplication();
    // Each case has its own try, so a missing or failing test case is logged and the remaining
    // cases are still processed.
    for ( Value test : testPlan.collectionValue( "TestCases" ) )
    {
      try
      {
        Document testCase = application.load( test.documentLinkValue() );
        // The execution is created from the loaded test case, then linked to the assignment before
        // it is saved.
        Document testExecution = testCase.createNew( "TestExecutions" );
        testExecution.set(
          "TestAssignment", new Value( new DocumentLink( assignment ) ) );
        testExecution.save( true );
      }
      catch ( DataNotFoundException ex )
      {
        application.log( ex );
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
      catch ( ApplicationException ex )
      {
        application.log( ex );
      }
    }
    // Sub plans are handled only after all direct cases; a sub plan that cannot be loaded is
    // logged and skipped.
    for ( Value test : testPlan.collectionValue( "SubTestPlans" ) )
    {
      try
      {
        Document subTestPlan = application.load( test.documentLinkValue() );
        // Passes the same assignment down, so nested executions all point to the one assignment.
        FrontendListener_TestPlan.createExecutions( assignment, subTestPlan );
      }
      catch ( DataNotFoundException ex )
      {
        application.log( ex );
      }
    }
  }
  
  
  
  /**
   * Prompts for a tester, then creates test executions for all 'all around' 
   * test cases of a test plan.
   */
  public void createTestAssignmentAllAroundTest( ActionEvent event, View view )
  {

    // Sets up the same dialog as createTestAssignment; only the listener that handles OK differs.
    Application application = view.getApplication();
    Document doc = view.getDocument();

    Document selectDialog = new Document( application );
    try
    {
      selectDialog.addValue(
        "Tester", new Value( Value.TYPE_DOCUMENT_LINK ), false );
      selectDialog.setProperty( "Tester", "Type", "DOCUMENT_LINK" );
      selectDialog.setProperty( "Tester", "Query", "Employees" );
      selectDialog.addValue(
        "Version", new Value( Value.TYPE_DOCUMENT_LINK ), false );
      selectDialog.setProperty( "Version", "Type", "DOCUMENT_LINK" );
      selectDialog.setProperty( "Version", "Query", "idql: ModuleVersion:" );
    }
    catch ( DuplicateValueException ex ) {}
    
    // Results go to AllAroundListener, which may delete the assignment again if nothing qualified.
    application.show(
      new SimpleInputDialog(
        null, selectDialog, new AllAroundListener( doc ) ) );

  }
  
  
  
  
  /**
   * Handles the dialog for the all-around variant, acting on the test plan document given at
   * construction.
   */
  class AllAroundListener implements ExtendedActionListener
  {
    private Document document;
    
    public AllAroundListener( Document document )
    {
      this.document = document;
    }
    
    
    @Override
    public void actionPerformed( ActionEvent event )
    {
      
      View selecDialogView = (View)event.getSource();
      Application application = selecDialogView.getApplication();
      // Any command other than OK only closes the dialog.
      if ( event.getActionCommand().equals( "OK" ) )
      {
        Document selecDialog = selecDialogView.getDocument();
        Document assignment = document.createNew( "TestAssignments" );
        assignment.set( "Tester", selecDialog.getValue( "Tester" ) );
        assignment.set( "Version", selecDialog.getValue( "Version" ) );
        application.close( selecDialogView );
        try
        {
            // The assignment must be saved before executions can link to it, even though it may be
            // deleted again below.
            assignment.save( true );
            createAllAroundExecutions( assignment, document );
            assignment.reload();
            // Checking hasValue first keeps collectionValue from being read on an absent field; an
            // empty list means no case in the whole plan tree had AllAroundTest set.
            if ( assignment.hasValue( "TestExecutions" )
                 && ! assignment.collectionValue( "TestExecutions" ).isEmpty() )
            {
              // Saved once more after the reload, then shown only in the non-empty case.
              assignment.save( true );
              application.show( assignment );
            }
            else
            {
              // With no executions the assignment is removed again, so nothing is shown to the
              // user.
              assignment.delete( assignment.getDatastoreName() );
            }
        }
        catch ( ApplicationException ex ){ application.log( ex ); }
        catch ( DatastoreException ex ){ application.log( ex ); }
        catch ( AccessException ex ){ application.log( ex ); }
      }
      else
      {
        application.close( selecDialogView );
      }
      
    }
    
    
  }
  

  

  
  
  
  /**
   * Same recursive walk as createExecutions, but a test case only gets an execution when its
   * AllAroundTest value is present and true.
   */
  private static void createAllAroundExecutions( 
    Document assignment, Document testPlan )
  {
    Application application = testPlan.getApplication();
    for ( Value test : testPlan.collectionValue( "TestCases" ) )
    {
      try
      {
        Document testCase = application.load( test.documentLinkValue() );
        // A case without an AllAroundTest value is treated like false; hasValue is checked before
        // booleanValue is read.
        Document testExecution = null;
        if ( testCase.hasValue( "AllAroundTest" )
             && testCase.booleanValue( "AllAroundTest" ) )
        {
          testExecution = testCase.createNew( "TestExecutions" );
          testExecution.set(
            "TestAssignment", new Value( new DocumentLink( assignment ) ) );
          testExecution.save( true );
        }
      }
      catch ( ApplicationException ex )
      {
        application.log( ex );
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
    }
    // Sub plans are recursed after the direct cases; a DatastoreException while loading one is
    // logged and the loop continues.
    for ( Value test : testPlan.collectionValue( "SubTestPlans" ) )
    {
      try
      {
        Document subTestPlan = application.load( test.documentLinkValue() );
        FrontendListener_TestPlan.createAllAroundExecutions( 
          assignment, subTestPlan );
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
    }
  }
  
  
}
