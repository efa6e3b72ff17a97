/*
 * Configures the structure editor for offers and exposes static helpers that can be used without
 * an instance. Column names come from a column map supplied by the base class when one exists, and
 * otherwise from a fixed list. A shorter list names a subset of those fields. The background color
 * comes from the value-based visual formats of the OfferHeader template. A document stays editable
 * while its offer status is neither included nor cancelled.
 */
package de.norvovex.modules.groupingPositions;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import de.norvovex.pmkernel.OfferStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OfferStructureEditorConfig extends AbstractDocumentStructureEditorConfig {


    public static final Gui5Ref REF = new Gui5Ref("OfferStructureEditor");

    // all columns in display order
    private static List<String> columns = Arrays.asList(
            "PositionNumber",
            "Description",
            "HoursManual",
            "HoursPT",
            "Hours",
            "VA",
            "Placeholder",
            "Margin",
            "TradeDiscount",
            "SurchargeInternalCost",
            "DayRate",
            "HourlyPrice",
            "CareDayRate",
            "PriceEffortOnePT",
            "SumEffort",
            "CostOnceOne",
            "PriceOnceOne",
            "SumOnce",
            "CostYearOne",
            "PriceYearOne",
            "SumYear",
            "CostMonthOne",
            "PriceMonthOne",
            "SumMonth",
            "PriceServiceOne",
            "SumService",
            "EffortYearOne",
            "Employee",
            "Employer",
            "TermContract4",
            "CycleMaintenancePayments",
            "InterestRate",
            "InterestRateYear",
            "InterestRateAdd" );


    /**
     * Subset returned by getVisibleFields. All six entries also appear, in the same relative
     * order, in the full column list above.
     */
    private static List<String> visible = Arrays.asList(
            "PositionNumber",
            "Description",
            "HoursManual",
            "HoursPT",
            "VA",
            "Placeholder"
    );

    public OfferStructureEditorConfig(String headerField, String headerType, String lineType, String blockType, String groupingPositionType, Application application) {
        super(headerField, headerType, lineType, blockType, groupingPositionType, application);
    }

    public Gui5Ref getRef() {
        return REF;
    }

    //from the configuration document if there is one
    @Override
    public Collection<String> getColumnNames() {
        // Uses the base class's column map when one is configured and returns its field names.
        // With no map, it falls back to the fixed list of thirty-four fields.
        Map<String, ViewConfig.Column> columns = getColumns();
        if (columns != null) {
            return columns.keySet();
        } else {
            return getFields();
        }
    }

    /**
     * Returned directly. Arrays.asList gives a fixed-size list, so callers cannot add or remove
     * entries.
     */
    public static List<String> getFields() {
        return columns;
    }

    public static List<String> getVisibleFields() {
        return visible;
    }


    public String getColor(Gui5EnabledView view, Application app) {
        // Delegates to the static overload using the document shown in the view.
        return getColor(view.getDocument(),app);
    }

    /**
     * Fetches the value-based formats for the OfferHeader template under the name Offer. It
     * evaluates them against the offer's document type, with the application values as variables,
     * and prefixes a matching background color's hex form with "#". Returns null when there is no
     * format set, nothing matches, or the match has no background color.
     */
    public static String getColor(Document offer, Application app) {
            ValueFormatContainer c =
                    app.getComponentOfType( ValueFormatContainer.class );
            ValueBasedFormat format = null;
            ValueBasedFormats formats =
                    c.getVisualFormat( app, app.getTemplate( "OfferHeader" ), "Offer" );
            if( formats != null ) {
                Map<String, Value> variables = app.getApplicationValues();
                format =
                        formats.evaluate(
                                new Value( offer.getType() ),
                                variables );
            }
            if( J.notNull( format ) && J.notNull( format.getBackgroundColor() ) ) {
                return "#"+Value.toHex( format.getBackgroundColor() );
            }
            return null;
        }

    @Override
    public boolean isEditable(Document document) {
        // Whether a whole document is editable follows the offer status check below.
        return isEnabled(document);
    }

    public static boolean isEnabled(Document offer) {
        String status = offer.stringValue("OfferStatus");
        // Because && binds tighter than ||, this reads as "null, or (not included and not
        // cancelled)". A missing status gives true, a cancelled or included status gives false,
        // and any other status gives true.
        boolean isEnabled = (status == null || !(status.equals(OfferStatus.INCLUDED.getName())) &&
                !(status.equals(OfferStatus.CANCELLED.getName())));
        return isEnabled;
    }



}
