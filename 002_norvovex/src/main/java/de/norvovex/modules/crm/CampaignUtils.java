/*
 * Recomputes the actual participant count on campaign objectives. Starting from a campaign or a
 * single objective, it counts contact states marked as took part and writes that number to every
 * objective measured in participants, saving each one with datastore actions switched off. It runs
 * only when the Objective template makes ActualMeasurand conditionally enabled.
 */
package de.norvovex.modules.crm;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;

public class CampaignUtils {

    /**
     * Calculate the actual measurand entry in all objectives for the given campaign
     * based on the number of participants. This is included in the contact status 'ContactStatus'
     * and need the value 'took part' to be a participant
     *
     * @param document campaign or objective to calculate the actual measurands
     */
    public static void calculateActualMeasurandofObjectives(Document document)
    {
        Application application = document.getApplication();
        boolean needCalculate = false; // check if the template field 'ActualMeasurand' has an enabled condition

        // needCalculate becomes true only if the Objective template exists, has both
        // ActualMeasurand and MeasurandUnit, and ActualMeasurand carries an EnabledCondition
        // property; otherwise the method changes nothing.
        DocumentTemplate objectiveTemplate = application.getTemplate( "Objective" );
        if( objectiveTemplate != null )
        {
            if( objectiveTemplate.hasValue( "ActualMeasurand" ) && objectiveTemplate.hasValue( "MeasurandUnit" ))
            {
                if( objectiveTemplate.getField( "ActualMeasurand" ).getProperty( "EnabledCondition" ) != null )
                {
                    needCalculate = true;
                }
            }
        }

        if (needCalculate) {
            int numberParticipants = 0;
            ValueList objectives;

            // For an objective the list holds just that document and the campaign is reached
            // through its Campaign link; if following it throws, campaign stays the objective
            // itself and the count uses whatever ContactCampaignStates it has.
            boolean useObjectiveDirectly = document.getType().equals("Objective");
            Document campaign;
            if (useObjectiveDirectly) {
                objectives = new ValueList();
                objectives.add(document);
                campaign = document;
                try {
                    campaign = document.followLink("Campaign", false);
                } catch (Exception ex) {
                    application.log( ex );
                }
            } else {
                campaign = document;
                objectives = campaign.collectionValue("Objectives");
            }

            if (campaign.hasValue("ContactCampaignStates"))
            {
                ValueList contactCampaignStates = campaign.collectionValue( "ContactCampaignStates" );

                // Each linked state is loaded and counted only when ContactStatus is exactly 'took
                // part', e.g. states took part, took part and declined give 2; states that fail to
                // load are logged and skipped.
                for( Value value : contactCampaignStates )
                {
                    Document stateDoc = null;
                    try
                    {
                        stateDoc = application.load( value.documentLinkValue() );
                        if( stateDoc.hasValue( "ContactStatus" ) )
                        {
                            if( !stateDoc.getValue( "ContactStatus" ).isNull() )
                            {
                                if( stateDoc.stringValue( "ContactStatus" ).equals( "took part" ))
                                {
                                    numberParticipants++;
                                }
                            }
                        }
                    }
                    catch( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }
                }
            }

            // set all objectives to actual measurands
            boolean actionsActivated = application.getDefaultDatastore().actionsActivated();
            application.getDefaultDatastore().activateActions( false );

            for( Value value : objectives )
            {
                Document objective = null;
                try
                {
                    objective = application.load( value.documentLinkValue() );
                }
                catch( DataNotFoundException ex )
                {
                    application.log( ex );
                }

                // only for objectives, which are measured in participants
                if( objective != null && !objective.getValue( "MeasurandUnit" ).isNull() &&
                        objective.stringValue( "MeasurandUnit" ).equals( "Participant" ) )
                {
                    objective.setValue( "ActualMeasurand", numberParticipants );
                    try
                    {
                        objective.save( true, false );
                    }
                    catch( Exception ex )
                    {
                        application.log( ex );
                    }
                }
            }
            application.getDefaultDatastore().activateActions( actionsActivated );
        }
    }
}
