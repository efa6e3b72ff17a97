package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

/**
 * Timed action that hands the ILV data of a project unit entry (ProjectUnitILVData) that is valid
 * today on to its project: the project takes the entry's Unit and IncludeInILV once the entry's
 * period has begun, as saving the entry does.
 */
public class Plugin_RefreshProjectUnit extends AbstractPlugin {

    public Plugin_RefreshProjectUnit( TimedActionPlugins timedActions ) {
        super( timedActions, "Refresh project units", NO_RECIPIENTS );
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document source,
        MailRecipient[] recipients, CollectedMails collectedMails ) {
        // Both ends of the period count as days. An entry ending today still applies; one
        // beginning tomorrow waits for a later run.
        DateTime today = application.getLocalTime().today();
        // An entry counts from its begin date on, up to its end date when it has one.
        if ( source.getValue( "BeginDate" ).isNull() || source.dateValue( "BeginDate" ).compareTo( today ) > 0 ) {
            return;
        }
        if ( !source.getValue( "EndDate" ).isNull() && source.dateValue( "EndDate" ).compareTo( today ) < 0 ) {
            return;
        }
        try {
            Document project = source.followLink( "Project", false );
            // A missing project link leaves nothing to update.
            if ( project == null ) {
                return;
            }
            // Unit and IncludeInILV are compared one by one. The project is saved at most once,
            // and only if one of them differs.
            boolean changed = false;
            if ( !project.getValue( "Unit" ).equals( source.getValue( "Unit" ) ) ) {
                project.setValue( "Unit", source.getValue( "Unit" ) );
                changed = true;
            }
            if ( !project.getValue( "IncludeInILV" ).equals( source.getValue( "IncludeInILV" ) ) ) {
                project.setValue( "IncludeInILV", source.getValue( "IncludeInILV" ) );
                changed = true;
            }
            if ( changed ) {
                project.save( true, false );
            }
        } catch ( Exception ex ) {
            application.log( ex );
        }
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        // Every entry is listed; performAction checks whether its period has begun.
        return application.performQuery( Query.create( false, "ProjectUnitILVData" ) ).toList();
    }
}
