/*
 * Checks that each row's internal note and location are either both filled or both empty, but only
 * for single-type plausibility data. Null and empty strings both count as unfilled. A filled note
 * with an empty location logs an error naming Location, and the reverse case logs one naming
 * InternalNote. Errors go to the log taken from the data, and nothing is thrown or returned.
 */
package de.norvovex.tracking_2.customized;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;

import de.norvovex.tracking_2.CustomerPlausiCheck;
import de.norvovex.tracking_2.PlausiData;

/**
 * Customer specific plausibility check: internal note and location must be filled together.
 *
 */
public class NetcolognePlausiCheck implements CustomerPlausiCheck {


    @Override
    public void check( PlausiData plausiData ) {

        // Any other data type passes unchecked, with no message logged.
        if ( plausiData.getType() == PlausiData.Type.Single ) {

            Log log = plausiData.getLog();

            for ( PlausiData.Row row : plausiData.getRows() ) {
                String internalNote = row.getInternalNote();
                String location = row.getLocation();

                // A row with both fields empty or null logs nothing. For example, note "x" with
                // location "" logs exactly one error, naming Location.
                if ( internalNote != null && internalNote.length() > 0 ) {
                    if ( location == null || location.length() == 0 ) {
                        LocalizedString message = new LocalizedString( "Error", "Field may not be null:" );
                        message.append( new LocalizedString( "Document", "Location" ) );
                        log.log( LogLevel.ERROR, message );
                    }
                }

                if ( location != null && location.length() > 0 ) {
                    if ( internalNote == null || internalNote.length() == 0 ) {
                        LocalizedString message = new LocalizedString( "Error", "Field may not be null:" );
                        message.append( new LocalizedString( "Document", "InternalNote" ) );
                        log.log( LogLevel.ERROR, message );
                    }
                }

            }
        }

    }

}
