package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

/**
 * Handler für Template <TT>Job</TT>.
 */
public class ActionListener_Job extends DefaultTemplateActionListener {

    /**
     * Presets the job's unit and occupation, where the job has these fields and they are empty, from
     * the job's employee.
     */
    public static void presetUnitAndOccupation( Document job ) throws AccessException, DataNotFoundException {
        // Without an employee there is nothing to take the values from.
        if ( !job.hasValue( "Employee" ) || job.getValue( "Employee" ).isNull() ) {
            return;
        }
        Document employee = job.followLink( "Employee", false );
        // The link leads to no document, so the job stays unchanged.
        if ( employee == null ) {
            return;
        }
        for ( String field : new String[] { "Unit", "Occupation" } ) {
            // A field the job lacks, or one already filled, is left alone; an empty employee value
            // is never copied.
            if ( job.hasValue( field ) && job.getValue( field ).isNull()
                    && employee.hasValue( field ) && !employee.getValue( field ).isNull() ) {
                job.setValue( field, employee.getValue( field ) );
            }
        }
    }

}
