/*
 * Rebuilds a document's border view and, when the document's state is not 0 and a tab named
 * "Comments" exists, fills that tab with the comments linked to the document. The constructor
 * saves the view's existing action listener and puts this object in its place, so view actions
 * reach actionPerformed. That method forwards every command except "ReloadComments" to the saved
 * listener, then calls install again. install remembers the selected tab, reinstalls the view,
 * draws the comments through installComments and reselects the remembered tab. installComments
 * lays the comments out as rows in the selected tab's table, and addInfoRow writes one metadata
 * field per row in alternating shades.
 */
package de.norvovex.views.comments;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.util.HtmlUtils;

import de.norvovex.project.Customer;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class CommentsView implements ExtendedActionListener {



    private Application application;
    private Projectile projectile;
    private BorderView view;
    /**
     * Listener the view held before this object replaced it; it may be null, which actionPerformed
     * checks before forwarding.
     */
    private ExtendedActionListener actionListener;

    /**
     * Tab name searched for in install to decide where the comments are drawn.
     */
    public static final String TAB = "Comments";



    public CommentsView( Application application, BorderView view )
        throws ApplicationException {
        this.application = application;
        this.view = view;
        this.projectile =
            application.getComponentOfType( Projectile.class );

        // The view's own listener must be found and saved before this object replaces it;
        // otherwise it could not receive forwarded events.
        view.findActionListener();
        actionListener = view.getActionListener();
        view.setActionListener( this );
        install();
    }



    protected void install() throws ApplicationException {
        // Defaults to the first tab when the view has no tabs yet, as on the first install.
        int currentTab = 0;
        if( view.getTabs() != null ) {
            currentTab = view.getTabs().getSelectedTabIndex();
        }

        // Clearing and reinstalling rebuilds the tabs, which is why the selected index is saved
        // first and reselected afterwards.
        view.clear();
        Document document = view.getDocument();
        view.setComponentSpacing( 0 );
        view.setName( document.getType() );
        view.setOnInit( "actionEvent:OnInit" );
        view.setSupportNewTabs( true );
        view.install( (byte) 0, true, true );

        int commentTab = -1;
        // commentTab stays -1 when no tab carries the TAB name, and the comments are then not
        // loaded.
        for ( int i = 0; i < view.getTabs().getTabCount(); i++ ) {
            if( view.getTabs().getTabName( i ).equals( TAB ) ) {
                commentTab = i;
                break;
            }
        }

        // The comments tab is selected before installComments because that method draws into the
        // table of whichever tab is selected.
        if( document.getState() != 0
            && commentTab != -1 ) {
            view.getTabs().select( commentTab );
            installComments();
        }

          view.getTabs().select( currentTab );

          // Contacts are loaded only for Ticket or ReleaseHead documents that have both a Customer
          // and a Contact value.
          if(  ( document.getType().equals( "Ticket" )
            || document.getType().equals( "ReleaseHead" ) )
          && document.hasValue( "Customer" )
          && document.hasValue( "Contact" )
          ) {
            Customer.loadContacts( view );
        }

        view.redisplay();
    }



    /**
     * Row 0 holds the buttons and row 1 a white spacer. Each comment then gets a block of rows:
     * column 0 holds type, creator, creation date, the optional last-change fields and the
     * optional edit button, and column 1 holds one label spanning the whole block.
     */
    private void installComments() {
        Document document = view.getDocument();

        boolean shaded = false;
        Value shaded1 = application.getSystemProperty( "Shaded1" );
        Value shaded2 = application.getSystemProperty( "Shaded2" );
        Value white = new Value( 0x00FFFFFF );

        // Finds Comment documents that link to this document, ignoring access control and loading
        // all results. The newest creation date comes first, and equal dates are ordered by
        // descending Id.
        Query q = new Query();
        q.setType( "Comment" );
        q.setAccessControl( false );
        q.add( Query.exp(
            "Document",
            "=",
            new Value( new DocumentLink( document ) ) ) );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.descend( "CreationDate" );
        q.descend( "Id" );

        int row2;
        int row;
        int tab = view.getTabs().getSelectedTabIndex();
        String currentTable = BorderView.tabTableName( tab );
        row2 = 0;
        row = row2;
        (  (TableComponent)view.get( currentTable ) ).setComponentSpacing( 0 );

        // Only offered when the access level is above 2. The script creates a Comment already
        // filled with the current user and a link to this document, then shows it.
        if( document.getAccess() > 2 ) {
            String actionScript =
                "commentDocument = application.createDocument( \"Comment\" );"
                + "commentDocument.setValue( \"CreatedBy\", \""
                + new DocumentLink( projectile.getUser() ).toString() + "\" );"
                + "commentDocument.setValue( \"Document\", \""
                + new DocumentLink( document ).toString() + "\" );"
                + "application.show( commentDocument );";
            view.addButton( new Geometry( 1, 1, 0, row ),
                application.getCaption( "CommentsView", "Add Comment" ),
                null, null, actionScript, currentTable );
        }
        view.addButton( new Geometry( 1, 1, 1, row ),
            application.getCaption( "CommentsView", "Reload Comments" ),
            null, null, "actionEvent:ReloadComments", currentTable );

        row++;
        view.addSpace( new Geometry( 2, 1, 0, row ), currentTable )
            .setBackgroundColor( white );
        row++;

        CollectionDocument comments = application.perform( q );
        for ( int i = 0; i < comments.getDocumentCount(); i++ ) {
            // Toggled before each comment, so the first comment uses Shaded1, the second Shaded2,
            // and so on.
            shaded = !shaded;
            Value bgColor = shaded2;
            if( shaded ) {
                bgColor = shaded1;
            }
            int rowStart = row;

            Document comment = comments.getDocument( i );
            // A blank cell stands in for a missing Type so the block's first row is still shaded.
            if( comment.stringValue( "Type" ) != null ) {
                addInfoRow( row, "Type", shaded, comment, currentTable );
            } else {
                view.addSpace( new Geometry( 1, 1, 0, row ), currentTable )
                    .setBackgroundColor( bgColor );
            }
            row++;

            addInfoRow( row, "CreatedBy", shaded, comment, currentTable );
            row++;
            addInfoRow( row, "CreationDate", shaded, comment, currentTable );
            row++;

            // A comment that was never changed takes three rows here; a changed one takes five.
            if( !comment.getValue( "LastChangedDate" ).isNull() ) {
                addInfoRow( row, "LastChangedBy", shaded, comment, currentTable );
                row++;
                addInfoRow( row, "LastChangedDate", shaded, comment, currentTable );
                row++;
            }

            if( document.getAccess() > 2 ) {
                // row++ inside the Geometry gives the edit button a row of its own in column 0.
                view.addButton(
                    new Geometry( 1, 1, 0, row++ ),
                    null,
                    "editmode_b1_lightgray_22.gif",
                    application.getCaption( "CommentsView", "Edit" ),
                    "application.showDocument( application.getDocument( factory.newDocumentLink( \""
                        + new DocumentLink( comment ).toString()
                        + "\" ) ) );", currentTable )
                            .setBackgroundColor( bgColor );
            }
            // rowEnd - rowStart is the text label's height. For example, a block starting at row 2
            // with type, creator and creation date ends with row 5, so the label spans 3 rows.
            int rowEnd = row;


            // Comment
            String msg = "";
            // The text is spread over Text1 to Text10 and joined without separators; null parts
            // are skipped.
            for ( int commentPart = 1; commentPart <= 10; commentPart++ ) {
                if( comment.stringValue( "Text" + commentPart ) != null ) {
                    msg += comment.stringValue( "Text" + commentPart );
                }
            }

            //HTML-Sonderzeichen maskieren und HTML filtern

            msg = HtmlUtils.filterHtml( msg );




            // The title is filtered on its own and prepended after the body is filtered, so the
            // bold and break tags added here are kept.
            if( comment.stringValue( "Title" ) != null ) {
                msg = "<b>" + HtmlUtils.filterHtml( comment.stringValue( "Title" ) ) + "</b><br>" + msg;
            }
            view.addLabel( new Geometry( 1, rowEnd - rowStart, 1, rowStart ),
                msg,
                currentTable )
                .setBackgroundColor( bgColor );

                // A white spacer across both columns separates one comment block from the next.
                view.addSpace( new Geometry( 2, 1, 0, row ), currentTable )
                    .setBackgroundColor( white );
                row++;
        }
    }



    /**
     * Every event ends in a full reinstall; "ReloadComments" is handled by that reinstall alone.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        if( !e.getActionCommand().equals( "ReloadComments" )
            && actionListener != null ) {
            actionListener.actionPerformed( e );
          }
          install();
    }



    /**
     * Uses the same Shaded1/Shaded2 properties as installComments so column 0 matches the text
     * label. A null field gives an empty label. Otherwise a type 8 value shows as the linked
     * document's caption and a type 5 value as a date-time string. A field with a CaptionsCategory
     * property is translated through that category, and anything else shows as its raw string.
     */
    private void addInfoRow(
        int row,
        String field,
        boolean shaded,
        Document comment,
        String currentTable ) {
        Value shade = null;
        if( shaded ) {
            shade = application.getSystemProperty( "Shaded1" );
        } else {
            shade = application.getSystemProperty( "Shaded2" );
        }
        String caption = "";
        if( !comment.getValue( field ).isNull() ) {
            if( comment.getValue( field ).getType() == 8 ) {
                caption = application.getCaption( comment.documentLinkValue( field ), false );
            } else if( comment.getValue( field ).getType() == 5 ) {
                    caption = comment.dateTimeValue( field ).getDateTimeString();
            } else if( comment.getProperty( field, "CaptionsCategory" ) != null ) {
                caption = application.getCaption(
                    comment.getProperty( field, "CaptionsCategory" ).stringValue(),
                    comment.stringValue( field ) );
            } else {
                caption = comment.stringValue( field );
            }
        }
        view.addLabel( new Geometry( 1, 1, 0, row ),
            caption,
            currentTable )
            .setBackgroundColor( shade );
    }
}
