/*
 * Keeps offer grouping positions in step with their lines and block. Both before insert and before
 * update, GroupingPositionsUtils.aggregateFields runs. On update, a changed OfferLines list also
 * recomputes HoursManual from the lines' Hours. onChange_VA pushes VA onto each line, and
 * onChange_OfferBlock takes VA from the linked offer block.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.modules.groupingPositions.GroupingPositionsUtils;
import de.norvovex.pmkernel.DocumentType;

import java.awt.event.ActionEvent;

public class BackendListener_OfferGroupingPosition extends DefaultTemplateActionListener {

    @Override
    public void beforeUpdate( ActionEvent event, Document document ) throws Exception {
        GroupingPositionsUtils.aggregateFields( document );

        Application app = document.getApplication();

        // Hours are summed only when OfferLines itself changed; later edits to a line's Hours are
        // not picked up here.
        if ( document.getValue( "OfferLines" ).hasChanged() ) {
            double hours = 0.0;
            for ( Value currentLineLink : document.collectionValue( "OfferLines" ) ) {
                Document offerLine = app.load( currentLineLink.documentLinkValue() );
                hours += offerLine.doubleValue( "Hours" );
            }

            if ( document.hasValue( "HoursManual" ) ) {
                // Precision comes from HoursManual's Precision property and defaults to 3; the sum
                // is summed but not written when HoursManual does not exist.
                int precision = document.getProperty( "HoursManual", "Precision", new Value( 3 ) ).intValue();
                hours = GroupingPositionsUtils.convertToPt( document, hours, precision );
                document.setValue( "HoursManual", hours );
            }
        }
    }

    @Override
    public void beforeInsert( ActionEvent event, Document document ) throws Exception {
        // Inserts only aggregate; the Hours sum is computed on later updates.
        GroupingPositionsUtils.aggregateFields( document );
    }

    public void onChange_VA( ActionEvent event, Document doc ) {
        Application app = doc.getApplication();
        Value vaValue = null;
        // Same as the offer block handler: with no VA value, every line is left unchanged, and
        // failures are logged per line.
        if ( doc.hasValue( "VA" ) && !J.isNull( doc.getValue( "VA" ) ) ) {
            vaValue = doc.getValue( "VA" );
        }

        for ( Value lineValue : doc.collectionValue( "OfferLines" ) ) {
            try {
                Document line = app.load( lineValue.documentLinkValue() );
                if ( vaValue != null ) {
                    line.setValue( "VA", vaValue );
                    line.save( true );
                }
            }
            catch( Exception ex ) {
                app.log( ex );
            }
        }
    }

    public void onChange_OfferBlock( ActionEvent event, Document gp ) {
        Value vaValue = null;
        // VA is read through the offer block link; with no linked block, or a null result, the
        // position's VA stays as it is.
        if ( gp.getValue( DocumentType.OFFER_BLOCK ).isNull() == false ) {
            vaValue = gp.getLinked( DocumentType.OFFER_BLOCK + ".VA" );
        }
        if ( vaValue != null ) {
            gp.setValue( "VA", vaValue );
        }
    }
}
