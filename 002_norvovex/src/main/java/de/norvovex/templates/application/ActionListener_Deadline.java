/*
 * Reacts to lifecycle events of a deadline document. On creation it presets the report date to
 * today and the employee to the current user. Validity checking also requires that the report date
 * is not after the milestone date. Before an insert or update with a linked milestone, it creates
 * rights through a Deadline wrapper. After an insert, update or delete, it finds the latest
 * milestone date among all deadlines of the milestone and saves it on the milestone; after an
 * insert, it also reloads any open milestone view.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Deadline;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Deadline implements ExtendedActionListener {

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        // All branches below treat the event source as the deadline document itself.
        Document deadline = ( Document ) e.getSource();
        Application application = deadline.getApplication();

        if ( e.getActionCommand().equals( "AfterCreate" ) ) {
            DateTime today = application.now();
            // The current date is stored as a date-typed value.
            deadline.setValue( "ReportDate", new Value( today, Value.TYPE_DATE ) );

            Projectile projectile = application.getComponentOfType( Projectile.class );
            Document user = projectile.getUser();

            // With no current user, the Employee field stays empty.
            if ( user != null ) {
                deadline.setValue( "Employee", new DocumentLink( user ) );
            }

        } else if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( deadline );
        } else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( deadline );
        } else if ( e.getActionCommand().equals( "BeforeInsert" ) ) {
            // only if a milestone is set
            if ( deadline.getValue( "Milestone" ).documentLinkValue() != null ) {
                // A DataNotFoundException is swallowed, so the save goes on without the rights;
                // other datastore failures go to the application's exception handler.
                try {
                    Deadline dl = new Deadline( deadline );
                    dl.createRights( false );
                } catch ( DataNotFoundException ex ) {
                } catch ( DatastoreException ex ) {
                    application.handleException( ex );
                }
            }
        } else if ( e.getActionCommand().equals( "BeforeUpdate" ) ) {
            // Same rights step as before an insert, so editing a deadline with a milestone creates
            // rights again.
            if ( deadline.getValue( "Milestone" ).documentLinkValue() != null ) {
                try {
                    Deadline dl = new Deadline( deadline );
                    dl.createRights( false );
                } catch ( DataNotFoundException ex ) {
                } catch ( DatastoreException ex ) {
                    application.handleException( ex );
                }
            }
        } else if ( e.getActionCommand().equals( "AfterInsert" ) ) {
            DocumentLink msLink = deadline.documentLinkValue( "Milestone" );
            // The reload action runs only if the milestone is open in a view; otherwise nothing is
            // shown to refresh.
            View msView = application.getViewManager().getViewForDocument( msLink );

            if ( msView != null ) {
                application.performViewAction( msView, "actionEvent:AfterReload" );
            }

            // Runs after the reload action, so the stored last deadline date is recomputed after
            // the view is refreshed.
            findAndSetLastDeadline( deadline );
        } else if ( e.getActionCommand().equals( "AfterUpdate" ) ) {
            findAndSetLastDeadline( deadline );
        } else if ( e.getActionCommand().equals( "AfterDelete" ) ) {
            findAndSetLastDeadline( deadline );
        }
    }

    protected boolean valid( Document deadline ) {
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( deadline );

        // acceptChange runs first so that its validity, if any, is already on the document when it
        // is merged below.
        acceptChange( deadline );

        if ( validity == null ) {
            validity = deadline.getValidity();
        } else {
            // add other, for example accept change
            validity.add( deadline.getValidity() );
        }

        DateTime reportDate = new DateTime( deadline.getValue( "ReportDate" ).dateValue() );
        DateTime msDate = new DateTime( deadline.getValue( "MilestoneDate" ).dateValue() );

        // The date rule is added only when no other problem was found. Example: a report date two
        // days after the milestone date gives compare > 0 and an error on ReportDate; equal dates
        // pass.
        if ( reportDate.compare( msDate ) > 0 && validity == null ) {
            validity = new DocumentValidity( deadline, ( byte ) 2, null );
            validity.invalidateField( "ReportDate", ( byte ) 2,
                                      "Date of milestone must be later than report date" );
        }

        if ( validity != null ) {
            // make sure to add the document validity to itself, because it is needed
            // for accepting changes and error messages
            deadline.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }

    protected boolean acceptChange( Document deadline ) {
        DocumentValidity validity = null;

        if ( validity != null ) {
            deadline.setValidity( validity );
            return false;
        }

        return true;
    }

    /**
     * Recomputes LastDeadlineDate for the deadline's milestone. It returns early when the
     * milestone template has no such field or the deadline has no milestone. Otherwise it loads
     * each deadline in the milestone's Deadlines collection, keeps the latest MilestoneDate,
     * stores it and saves the milestone. Load and save failures are logged or ignored, never
     * thrown.
     */
    protected void findAndSetLastDeadline( Document deadline ) {
        Value lastDeadline = null;
        Application application = deadline.getApplication();
        DocumentTemplate milestoneTemplate = application.getTemplate( "Milestone" );

        // Without the field, nothing is loaded or saved at all.
        if ( !milestoneTemplate.hasValue( "LastDeadlineDate" ) ) {
            return;
        }

        lastDeadline = new Value( "" );

        if ( deadline.getValue( "Milestone" ).isNull() ) {
            return;
        }

        DocumentLink msLink = deadline.documentLinkValue( "Milestone" );
        // Access control is switched off on this link and on each deadline link below before
        // loading.
        msLink.setAccessControl( false );

        Document milestone = null;

        try {
            // An AccessException leaves the milestone null, which ends the method below without
            // any change.
            milestone = application.getDocument( msLink );
        } catch ( AccessException ex ) {
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }

        if ( milestone != null ) {
            ValueList deadlines = milestone.collectionValue( "Deadlines" );
            DateTime lastDate = null;

            // Example: three loaded deadlines with MilestoneDates on days 3, 7 and 5 seed lastDate
            // with day 3, replace it with day 7, keep day 7 for day 5, and store day 7.
            for ( int i = 0; i < deadlines.size(); i++ ) {
                DocumentLink dlLink = deadlines.get( i ).documentLinkValue();
                dlLink.setAccessControl( false );
                Document dlDoc = null;

                try {
                    dlDoc = application.getDocument( dlLink );
                } catch ( AccessException ex ) {
                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }

                // Deadlines that could not be loaded are skipped and do not affect the maximum.
                if ( dlDoc != null ) {
                    if ( lastDate == null ) {
                        lastDate = dlDoc.dateValue( "MilestoneDate" );
                    } else {
                        DateTime dlDate = dlDoc.dateValue( "MilestoneDate" );

                        if ( lastDate.compare( dlDate ) < 0 ) {
                            lastDate = new DateTime( dlDate );
                        }
                    }
                }
            }

            // If no deadline could be loaded, lastDate is still null, and that empty date is what
            // gets stored.
            lastDeadline = new Value( lastDate );
        }

        if ( milestone == null ) {
            return;
        }

        milestone.setValue( "LastDeadlineDate", lastDeadline );

        // A failed save is only logged, so the event that triggered the recomputation still
        // completes.
        try {
            milestone.save( true );
        } catch ( DatastoreException ex ) {
            application.log( ex );

            return;
        } catch ( ApplicationException ex ) {
            application.log( ex );

            return;
        }

    }

}
