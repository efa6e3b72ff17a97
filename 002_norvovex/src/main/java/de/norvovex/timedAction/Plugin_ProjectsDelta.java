/*
 * Runs over every top-level project, meaning a project whose ParentProject is empty. For each
 * project that has both a planned begin date and a planned end date, it fills a ProjectChart
 * document with the project link and that period. It then runs ProjectDelta on that document and
 * queues one mail per recipient, each with a link to the chart's result document. Any exception
 * while building the chart or queueing the mails is logged, and only that project's run ends.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.charts.projectCharts.ProjectDelta;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

/**
 * Timed action that runs the project delta chart (estimated against actual working time) for each
 * top project over its planned period, as the project's "Delta" action does, and mails the
 * defined recipients a link to the result.
 */
public class Plugin_ProjectsDelta extends AbstractPlugin {

    public Plugin_ProjectsDelta( TimedActionPlugins timedActions ) {
        // "Projects delta" is also the caption key used below for the default subject.
        super( timedActions, "Projects delta", RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document source,
        MailRecipient[] recipients, CollectedMails collectedMails ) {
        // A project without planned dates has no period to compare.
        if ( source.getValue( "ProjectBeginDatePlanning" ).isNull() || source.getValue( "ProjectEndDatePlanning" ).isNull() ) {
            return;
        }
        try {
            Document dataDoc = application.createDocument( "ProjectChart" );
            dataDoc.setValue( "ChartAction", "PerformProjectDelta" );
            // The project is the only entry in Inputdata, so the chart covers just this project.
            dataDoc.collectionValue( "Inputdata" ).add( new Value( source.createDocumentLink() ) );
            dataDoc.setValue( "Start", new DateTime( source.dateValue( "ProjectBeginDatePlanning" ) ) );
            dataDoc.setValue( "End", new DateTime( source.dateValue( "ProjectEndDatePlanning" ) ) );
            ChartResult result = new ProjectDelta( application ).execute( new DocumentBasedChartParameters( dataDoc ), false );
            // Nothing is sent only when the action ignores empty results and the chart result is
            // invalid; in every other case the link is mailed, even for an invalid result.
            if ( action.getIgnoreEmptyResult() && !result.getValid() ) {
                return;
            }
            String subject = action.getMailSubject();
            if ( subject == null ) {
                // Default subject: the localized caption, then ": ", then the project's display
                // name.
                subject = application.getCaption( "TimedActions", "Projects delta" ) + ": " + source.getDisplayName();
            }
            for ( int i = 0; i < recipients.length; i++ ) {
                // Each recipient gets its own entry in the collected mails, with the project's
                // display name as title and the result document's link as content.
                collectedMails.add( recipients[i], subject, source.getDisplayName(),
                    result.getDocument( application ).createDocumentLink() );
            }
        } catch ( Exception ex ) {
            application.log( ex );
        }
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        Query q = Query.create( false, "Project" );
        // Top projects are the ones whose ParentProject equals the empty value.
        q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
        return application.performQuery( q ).toList();
    }
}
