/*
 * Visits each active employee, reads the CostCenter of the linked unit and writes it into the
 * employee's own CostCenter. The employee is saved only when the value differs. An employee
 * without a unit gets an empty value. Exceptions are logged inside performAction and are not
 * thrown.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

/**
 * Timed action that shows each active employee's cost center in the employee's master data: the
 * employee takes the CostCenter of the unit it belongs to. Registered when the Employee template
 * sets the property RefreshCostCenter.
 */
public class Plugin_RefreshEmployeeCostCenter extends AbstractPlugin {

    public Plugin_RefreshEmployeeCostCenter( TimedActionPlugins timedActions ) {
        super( timedActions, "Refresh employee cost center", NO_RECIPIENTS );
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document source,
        MailRecipient[] recipients, CollectedMails collectedMails ) {
        try {
            // When Unit is empty, followLink is skipped. A link that resolves to null also leads
            // to the empty value.
            Document unit = source.getValue( "Unit" ).isNull() ? null : source.followLink( "Unit", false );
            Value costCenter = unit == null ? new Value( "" ) : unit.getValue( "CostCenter" );
            // Comparing first avoids a save for employees whose cost center already matches.
            if ( !source.getValue( "CostCenter" ).equals( costCenter ) ) {
                source.setValue( "CostCenter", costCenter );
                source.save( true );
            }
        } catch ( Exception ex ) {
            application.log( ex );
        }
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        Query q = Query.create( false, "Employee" );
        // Only employees with Active set to true are visited, so inactive ones keep their current
        // cost center.
        q.add( Query.exp( "Active", "=", new Value( true ) ) );
        return application.performQuery( q ).toList();
    }
}
