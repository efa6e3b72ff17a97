/*
 * Moves all or part of a project's preliminary invoice amount to another project through an input
 * dialog. perform fills an input document with a fixed source project, the hidden available
 * amount, a destination picker, a comment, a description and a negative amount. The dialog's
 * listener validates these entries, asks for confirmation and then creates a pair of cross-linked
 * invoices: a negative one on the source project and a positive one on the destination.
 * includeInvoice saves and bills each valid invoice, and the collected billing logs are shown as
 * bubbles. getProjects supplies the destination candidates, and createInvoice builds each invoice
 * header with its single line.
 */
package de.norvovex.modules.preliminaryInvoice;

import com.cyteto.v20.J;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;

import java.awt.event.ActionEvent;

/**
 * handling moving invoice amounts in status preliminary
 *
 */
public class MovePreliminaryInvoiceAmount extends GeneralAction
{

  @Override
  public void perform( Object source )
  {
    // The source must be a View showing the project document; its PreliminaryInvoiceAmount sets
    // the default amount and the upper bound of the move.
    Document projectDoc = ( (View) source ).getDocument();

    Document data = new Document( application );

    try
    {

      // SourceProject is preset to the current project and disabled, so the origin of the move
      // cannot be changed in the dialog.
      data.addValue( "SourceProject", new Value( Value.TYPE_DOCUMENT_LINK ), false ); // DocumentLink
      data.setProperty( "SourceProject", "AllowedDocumentType", new Value( "Project" ) );
      data.setProperty( "SourceProject", "Enabled", new Value( false ) );
      data.setValue( "SourceProject", projectDoc.createDocumentLink() );
      // The available amount is carried along hidden, so the OK check can compare the entered
      // amount with it.
      data.addValue( "PreliminaryInvoiceAmount",
                     projectDoc.getValue( "PreliminaryInvoiceAmount" ), false );
      data.setProperty( "PreliminaryInvoiceAmount", "Visible", new Value( false ) );

      // The destination list is stored under a name built from the user id and this class name, so
      // each user gets a separate collection for this dialog.
      String collectionName = "TopProjects" + "_" + application.getUserId() + "_" + getClass().getName();
      data.addValue( "DestProject", new Value( Value.TYPE_DOCUMENT_LINK ), false );
      data.setProperty( "DestProject", "Collection", new Value( collectionName ) );
      data.setProperty( "DestProject", "DefaultType", new Value( "DOCUMENT_LINK" ) );
      data.setProperty( "DestProject", "AllowedDocumentType", new Value( "Project" ) );
      data.setProperty( "DestProject", "IsSelectBox", new Value( "1" ) );
      // Confirming a destination raises onConfirmDestProject, which fills Description with a text
      // naming both projects.
      data.setProperty( "DestProject", "OnConfirm", new Value( "actionEvent:onConfirmDestProject" ) );
      data.setProperty( "DestProject", "FilterCombo", new Value( "0" ) );

      // The candidates from getProjects are registered under the collection name that DestProject
      // refers to.
      application.getCollectionManager().setCollection( collectionName, getProjects( projectDoc ) );

      data.addValue( "Comment", new Value( Value.TYPE_STRING ), false ); // Text
      data.setProperty( "Comment", "Size", new Value( 255 ) );

      data.addValue( "Description", new Value( Value.TYPE_STRING ), false ); // Text
      data.setProperty( "Description", "Size", new Value( 255 ) );

      // Amount defaults to the negated preliminary amount, so moving everything needs no input;
      // for example, a preliminary amount of 500 gives a default of -500.
      data.addValue( "Amount", new Value( -1.0 * projectDoc.doubleValue( "PreliminaryInvoiceAmount" ) ), false ); // double
      data.setProperty( "Amount", "SubType", new Value( "MONEY" ) );
    }
    catch( DuplicateValueException ex )
    {
    }

    String header =
             application.getCaption( "MovePreliminaryInvoiceAmount",
                                     "Moving preliminary amounts" );

    // The prompt joins the selection request with the movable amount, printed with a precision of
    // two.
    String caption = application.getCaption( "MovePreliminaryInvoiceAmount", "Please select a project" ) + " ";

    caption +=
             application.getCaption( "MovePreliminaryInvoiceAmount",
                                     "The amount of $0 can be moved to another project.",
                                     StringUtils.printPrecision(
                                     projectDoc.doubleValue( "PreliminaryInvoiceAmount" ),
                                     2 ) );

    SimpleInputDialog dialog =
            new SimpleInputDialog(
                     caption,
                     data,
                     new ExtendedActionListener()
                     {

                       @Override
                       public void actionPerformed( ActionEvent e ) throws Exception
                       {
                         // The listener works on the document of the view that raised the event.
                         View view = (View) e.getSource();
                         Document data = view.getDocument();

                         if( e.getActionCommand().equals( "OK" ) )
                         {
                           // The checks run in order and stop at the first failure: destination,
                           // then description, then amount. Each failure only shows an error
                           // dialog and leaves the form open.
                           if( J.isNull( data.getValue( "DestProject" ) ) )
                           {
                             view.showDialog( new ViewDialog( (byte) 2,
                                                              Phrase.mustNotBeEmpty( application.getCaption( "Document", "DestProject" ) ).toString( application ),
                                                              null ) );
                           }
                           else if( J.isNull( data.getValue( "Description" ) ) )
                           {
                             view.showDialog( new ViewDialog( (byte) 2,
                                                              Phrase.mustNotBeEmpty( application.getCaption( "Document", "Description" ) ).toString( application ),
                                                              null ) );
                           }
                           else if( MathUtils.equal( data.doubleValue( "Amount" ),
                                                     0.0, 0.0001 ) ||
                                    MathUtils.greater(
                                             data.doubleValue( "Amount" ), 0.0, 0.0001 ) ||
                                    MathUtils.greater( -1.0 * data.doubleValue( "Amount" ),
                                                       data.doubleValue( "PreliminaryInvoiceAmount" ), 0.0001 ) )
                           {
                             // The error text shows the allowed range, from -0.01 to the negated
                             // available amount, in the default currency.
                             String message =
                                     "Please enter a amount between $0 and $1";
                             view.showDialog( new ViewDialog(
                                              (byte) 2,
                                              application.getCaption( "Application",
                                                                      message,
                                                                      application.formatInDefaultCurrency( -0.01 ),
                                                                      application.formatInDefaultCurrency( -1.0
                                                                                                           * data.doubleValue( "PreliminaryInvoiceAmount" ) ) ),
                                              null ) );

                           }
                           else
                           {
                             // Runs when the user answers yes: it creates both invoices, links
                             // each to the other, closes the dialog and bills them.
                             SimpleCallback create =
                                            new SimpleCallback()
                                            {

                                              @Override
                                              public void callback( String value )
                                              {
                                                // Amount is read when the callback runs; because the
                                                // input fields are disabled while the confirmation
                                                // is open, it still holds the checked value.
                                                double amount = data.doubleValue( "Amount" );

                                                // The collection keeps the two invoices in order,
                                                // source first, for the billing loop below.
                                                CollectionDocument invoices = new CollectionDocument( application );

                                                try
                                                {
                                                  // Create Invoice for source project
                                                  Document sourceInvoice = createInvoice( data.documentLinkValue( "SourceProject" ),
                                                                                          amount,
                                                                                          data.stringValue( "Comment" ),
                                                                                          data.stringValue( "Description" ) );
                                                  // The source invoice carries the entered negative
                                                  // amount, so createInvoice marks its line as
                                                  // charging the preliminary amount.
                                                  invoices.addDocument( sourceInvoice );

                                                  // Create invoice for destination project
                                                  Document destInvoice = createInvoice( data.documentLinkValue( "DestProject" ),
                                                                                        -amount,
                                                                                        data.stringValue( "Comment" ),
                                                                                        data.stringValue( "Description" ) );
                                                  // The destination invoice gets the positive counter
                                                  // amount, so the two invoice amounts sum to zero.
                                                  invoices.addDocument( destInvoice );

                                                  // Set reference to both invoices
                                                  sourceInvoice.setValue( "ReferenceInvoice",
                                                                          new Value( destInvoice.createDocumentLink() ) );
                                                  // Each invoice can only point to the other once both
                                                  // exist, so the references are set and saved after
                                                  // both are created.
                                                  sourceInvoice.save( true );
                                                  destInvoice.setValue( "ReferenceInvoice",
                                                                        new Value( sourceInvoice.createDocumentLink() ) );
                                                  destInvoice.save( true );

                                                  // The input dialog is closed before the billing loop
                                                  // starts.
                                                  application.close( view );

                                                  String message = "";
                                                  String createdInvoicesMessage = "";

                                                  // Valid invoices are billed and their log text is
                                                  // collected; invalid ones are not billed and
                                                  // contribute their validity comment instead, when
                                                  // they have one.
                                                  for( Document includableInvoice : invoices )
                                                  {
                                                    if( includableInvoice.isValid() )
                                                    {

                                                      message += includeInvoice( includableInvoice )
                                                                 + "\n";

                                                      // A creation notice is added only for an invoice
                                                      // that is saved and whose status is BILLED after
                                                      // billing.
                                                      if( includableInvoice.getChangeState().equals( ChangeState.Saved ) && includableInvoice.stringValue(
                                                               "InvoiceStatus"
                                                      ).equals(
                                                               InvoiceStatus.BILLED.toString() ) )
                                                      {
                                                        createdInvoicesMessage
                                                        +=
                                                        Phrase.wasCreated( includableInvoice ).toString(
                                                                                                        application )
                                                        + "\n";
                                                      }
                                                    }
                                                    else
                                                    {
                                                      if( includableInvoice.getValidity() != null )
                                                      {
                                                        message
                                                        += includableInvoice.
                                                           getValidity().
                                                           getComment( application.getLanguage() )
                                                           + "\n";
                                                      }
                                                    }
                                                  }
                                                  // Creation notices and the collected log or validity
                                                  // text are shown as two separate bubbles, each only
                                                  // if it has content.
                                                  if( createdInvoicesMessage.length() > 0 )
                                                  {
                                                    application.bubble( createdInvoicesMessage );
                                                  }
                                                  if( !message.trim().isEmpty() )
                                                  {
                                                    application.bubble( message );
                                                  }
                                                }
                                                catch( DatastoreException ex1 )
                                                {
                                                  // Each of these failures closes the dialog and shows
                                                  // the exception; invoices saved before the failure
                                                  // stay as they are.
                                                  application.close( view );
                                                  application.show( ex1 );
                                                }
                                                catch( ApplicationException ex1 )
                                                {
                                                  application.close( view );
                                                  application.show( ex1 );
                                                }
                                                catch( NumberExceededException ex2 )
                                                {
                                                  application.close( view );
                                                  application.show( ex2 );
                                                }
                                                catch( AutoNumberException ex2 )
                                                {
                                                  application.close( view );
                                                  application.show( ex2 );
                                                }

                                              }
                                            };

                             // Runs on no: it re-enables the four fields that were locked for the
                             // confirmation, so the entries can be edited again.
                             SimpleCallback cancel = new SimpleCallback()
                             {

                               @Override
                               public void callback( String value )
                               {
                                 data.setProperty( "Comment", "Enabled", new Value( true ) );
                                 data.setProperty( "Description", "Enabled", new Value( true ) );
                                 data.setProperty( "Amount", "Enabled", new Value( true ) );
                                 data.setProperty( "DestProject", "Enabled", new Value( true ) );
                               }
                             };

                             // The fields are locked while the confirmation is pending, so the
                             // values checked above cannot change before create reads them.
                             data.setProperty( "Comment", "Enabled", new Value( false ) );
                             data.setProperty( "Description", "Enabled", new Value( false ) );
                             data.setProperty( "Amount", "Enabled", new Value( false ) );
                             data.setProperty( "DestProject", "Enabled", new Value( false ) );

                             String message = "Do you really want to proceed?";

                             ViewDialog dialog = ViewDialog.
                                     pleaseConfirm(
                                                   application.getCaption(
                                                                          "MovePreliminaryInvoiceAmount",
                                                                          message ),
                                                   Loc.system( "YES" ).
                                                   toString( application ),
                                                   Loc.system( "NO" ).
                                                   toString( application ),
                                                   create, cancel );
                             dialog.setUseDefaultOkCancelIcons( true );

                             view.showDialog( dialog );
                           }
                         }
                         else if( e.getActionCommand().equals( "Cancel" ) )
                         {
                           // Cancel closes the dialog without creating anything, and errors while
                           // closing are ignored.
                           try
                           {
                             application.close( view );
                           }
                           catch( Exception ex )
                           {
                           }
                         }
                         else if( e.getActionCommand().equals( "onConfirmDestProject" ) )
                         {
                           // Setting Description
                           String description =
                                    application.getCaption(
                                    "MovePreliminaryInvoiceAmount",
                                    "Moving preleminary amount from project $0 to project $1",
                                    application.getCaption(
                                    data.documentLinkValue( "SourceProject" ), false ),
                                    application.getCaption(
                                    data.documentLinkValue( "DestProject" ), false ) );

                           // The description is built from the captions of both project links and
                           // overwrites any text entered before the destination was chosen.
                           data.setValue( "Description", description );
                         }
                       }

                     } );

    dialog.setCaption( header );
    application.show( dialog );
  }

  /**
   * Saves and bills one invoice through a temporary document view, and returns that view's log
   * text, or an empty string when the view has no log view.
   */
  private String includeInvoice( Document invoice ) throws ApplicationException, DatastoreException, NumberExceededException, AutoNumberException
  {

    // The view is created first because BillingUtils.billInvoice takes it and the log is read from
    // it afterwards.
    View invoiceView = application.createDocumentView( invoice );

    // An empty Description is filled by auto-numbering before the save.
    if( invoice.getValue( "Description" ).isNull() )
    {
      invoice.autoNumber( "Description" );
    }
    // Save errors are logged and not rethrown, so billing runs even after a failed save.
    try
    {
      invoice.save( true );
    }
    catch( Exception ex )
    {
      application.log( ex );
    }
    BillingUtils.billInvoice( application, invoice, invoiceView );

    LogView logView = invoiceView.getLogView();
    String message = ( logView != null ) ? logView.getLog().toString( application ) : "";

    // The temporary view is closed only after its log has been read.
    invoiceView.close();

    return message;
  }

  /**
   * Lists active top projects other than the given one that are external, share its currency and
   * value added tax, and match its effective customer, and returns them as document links.
   */
  private ValueList getProjects( Document projectDoc )
  {

    Query queryOriginal =
          application.getQueryManager().getQuery(
          application.getClientId(),
          "ActiveTopProjects" );

    // The filters are added to a new Query built from the stored ActiveTopProjects query, after
    // application variables are applied.
    Query query = new Query( queryOriginal );
    query.setApplicationVariables( application );
    query.add( "External", "=", new Value( true ) );
    query.add( "Project", "!=", projectDoc.getValue( "Project" ) ); // Not Self

    // The effective customer is CustomerAltern when it is set, and Customer otherwise.
    Value customerValue = projectDoc.getValue( "Customer" );
    if( !projectDoc.getValue( "CustomerAltern" ).isNull() )
    {
      customerValue = projectDoc.getValue( "CustomerAltern" );
    }

    if( projectDoc.getValue( "CustomerAltern" ).isNull() )
    {
      query.add( new QueryExpression( false,
                                      new QueryExpression[] {
                                      Query.exp( "Customer", "=", customerValue ),
                                      Query.exp( "CustomerAltern", "=", customerValue ) } ) );
    }
    else
    {
      query.add( new QueryExpression( false,
                                      new QueryExpression[] {
                                      Query.exp( "Customer", "=", customerValue ),
                                      Query.exp( "CustomerAltern", "=", customerValue ) } ) );
    }
    query.add( "ProjectCurrency", "=", projectDoc.getValue( "ProjectCurrency" ) );
    query.add( "ValueAddedTax", "=", projectDoc.getValue( "ValueAddedTax" ) );

    CollectionDocument projects = application.perform( query );

    ValueList result = new ValueList( application );
    // The results are filtered again in code: a candidate with CustomerAltern must match the
    // effective customer on that field, and one without it must match on Customer. For example, if
    // the source has Customer A and CustomerAltern B, a candidate with Customer B and no alternate
    // is kept, but one with Customer B and CustomerAltern C is dropped.
    for( Document project : projects )
    {
      if( !project.getValue( "CustomerAltern" ).isNull() )
      {
        if( project.getValue( "CustomerAltern" ).compareTo( (byte) 0, customerValue ) )
        {
          result.add( new Value( project.createDocumentLink() ) );
        }
      }
      else if( !project.getValue( "Customer" ).isNull() && project.getValue( "Customer" ).compareTo( (byte) 0, customerValue ) )
      {
        result.add( new Value( project.createDocumentLink() ) );
      }
    }
    return result;
  }

  /**
   * Creates and saves an invoice header for the project, then a single invoice line with the
   * amount, and returns the header.
   */
  private Document createInvoice( DocumentLink projectLink,
                                  double amount,
                                  String comment,
                                  String description )
         throws DatastoreException, NumberExceededException, AutoNumberException, ApplicationException
  {
    // The header's BillingPeriod is PreliminaryMove, its Description is auto-numbered and its
    // change state is set to New before the first save.
    Document invoiceHeader = application.createDocument( "InvoiceHeader" );
    invoiceHeader.setValue( "Project", new Value( projectLink ) );
    invoiceHeader.setValue( "BillingPeriod", new Value( "PreliminaryMove" ) );
    invoiceHeader.autoNumber( "Description" );
    invoiceHeader.setChangeState( ChangeState.New );
    invoiceHeader.setValue( "Note", new Value( comment ) );
    invoiceHeader.setValue( "PaymentTerms", new Value( "sofort" ) );

    // The header is saved before the line is created, because the line stores a link to it.
    invoiceHeader.save( false );

    Document invoiceLine = application.createDocument( "InvoiceLine" );
    invoiceLine.setValue( "Invoice", invoiceHeader.createDocumentLink() );
    invoiceLine.setValue( "Description", description );
    // The sign of the amount chooses the line flag: a negative amount sets
    // ChargingPreliminaryInvoice, and zero or a positive amount sets PreliminaryInvoice. For a
    // move of -500, the source line gets ChargingPreliminaryInvoice with AmountExternal -500, and
    // the destination line gets PreliminaryInvoice with 500.
    if( amount < 0.0 )
    {
      invoiceLine.setValue( "ChargingPreliminaryInvoice", new Value( true ) );
    }
    else
    {
      invoiceLine.setValue( "PreliminaryInvoice", new Value( true ) );
    }
    invoiceLine.setValue( "AmountExternal", new Value( amount ) );
    invoiceLine.save( false );

    return invoiceHeader;
  }

}
