/*
 * Builds an input dialog that asks for exactly one portfolio or project, a time period or explicit
 * start and end dates, optional matrix axis categories and a duration format, then opens a budget
 * matrix view from those choices. The constructor fills a Document with typed fields and their
 * display properties and shows it as the dialog. The public handlers with the (ActionEvent, View)
 * signature read the input back from the view's document. oK checks the fields in a fixed order
 * and shows the first error found; otherwise it loads the chosen entity and builds the
 * BudgetMatrix. setProject lets callers prefill the project after construction.
 */
package de.norvovex.tracking.budget;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.common.constants.DurationFormat;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.matrix.MatrixView;
import com.cyteto.v20.gui.matrix.MatrixViewConfig;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.modules.detailBudget.DetailBudgetConfig;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Portfolio;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.awt.event.ActionEvent;
import java.util.Date;

public class BudgetMatrixDialog implements ApplicationComponent, InstantiatingComponent {

    /**
     * Bound to this instance and handed to the dialog, so the dialog's actions can reach the
     * handler methods below.
     */
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(
        this );

    private final static LocalizedString MESSAGE_PORTFOLIO_OR_PROJECT =
        new LocalizedString(
            "Budget", "Please select a portfolio or a project" );
    /**
     * The $0 placeholder is filled in oK with the caption of the empty field.
     */
    private final static LocalizedString MESSAGE_FIELD_EMPTY =
        new LocalizedString(
            "Error", "Field '$0' may not be empty" );

    private VisualConfig visualConfig;
    private DetailBudgetConfig moduleConfig;
    /**
     * Set to the dialog at the end of the constructor; setProject reads and redisplays its
     * document.
     */
    private View view;

    public BudgetMatrixDialog( Application application,
        VisualConfig visualConfig, DetailBudgetConfig moduleConfig ) {

        this.visualConfig = visualConfig;
        this.moduleConfig = moduleConfig;

        Document data = new Document( application );


        //
        // Entity (Portfolio or Project)

        data.addValue( "Portfolio", new Value( Value.TYPE_DOCUMENT_LINK ),
            false );
        data.setProperty( "Portfolio", "AllowedDocumentType",
            new Value( "Portfolio" ) );
        data.setProperty( "Portfolio", "Query",
            new Value( "Portfolios" ) );

        data.addValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ), false );
        data.setProperty( "Project", "AllowedDocumentType",
            new Value( "Project" ) );
        data.setProperty( "Project", "Query",
            new Value( "TopProjects" ) );

        //
        // Time Period

        data.addValue( "TimePeriod", new Value( Value.TYPE_STRING ), false );
        data.setProperty( "TimePeriod", "OnConfirm",
            new Value( "actionEvent:ConfirmTimePeriod" ) );
        data.setProperty( "TimePeriod", "CaptionsCategory",
            new Value( "Value.ChartPeriod" ) );
        data.setProperty( "TimePeriod", "AutoTranslate",
            new Value( true ) );

        // When the module config limits the periods, the named collection from the application's
        // collection manager is cleared before adding, so entries from an earlier fill are not
        // kept. An empty list falls back to the ChartPeriods collection.
        ValueList allowedPeriods = moduleConfig.getAllowedTimePeriods();
        if ( allowedPeriods.size() > 0 ) {

            ValueList collection =
                application.getCollectionManager().getCollection(
                    "BudgetMatrixAllowedPeriods" );

            collection.clear();
            collection.add( allowedPeriods, false );

            data.setProperty( "TimePeriod", "Collection",
                new Value( "BudgetMatrixAllowedPeriods" ) );

        }
        else {

            data.setProperty( "TimePeriod", "Collection",
                new Value( "ChartPeriods" ) );

        }

        //
        // Start/End date

        data.addValue( "Start", new Value( Value.TYPE_DATE ), false );
        data.addValue( "End", new Value( Value.TYPE_DATE ), false );

        //
        // X-Category/Y-Category

        if ( moduleConfig.getTrackingFixedXCategory() == null ) {

            data.addValue( "XCategory", new Value( Value.TYPE_STRING ), false );
            data.setProperty( "XCategory", "Collection",
                new Value( "BudgetMatrixAxis" ) );
            data.setProperty( "XCategory", "CaptionsCategory",
                new Value( "Document" ) );
            data.setProperty( "XCategory", "AutoTranslate",
                new Value( true ) );

        }

        if ( moduleConfig.getTrackingFixedYCategory() == null ) {

            data.addValue( "YCategory", new Value( Value.TYPE_STRING ), false );
            data.setProperty( "YCategory", "Collection",
                new Value( "BudgetMatrixAxis" ) );
            data.setProperty( "YCategory", "CaptionsCategory",
                new Value( "Document" ) );
            data.setProperty( "YCategory", "AutoTranslate",
                new Value( true ) );

        }

        //
        // Duration Format

        Value durationFormat;
        // A configured format is preselected by name; otherwise the field starts empty. An
        // unrecognized name still works, because oK falls back to DurationFormat.DEFAULT.
        if ( moduleConfig.getDurationFormat() != null ) {

            durationFormat = new Value(
                moduleConfig.getDurationFormat().getName() );
        }
        else {

            durationFormat = new Value( Value.TYPE_STRING );

        }

        data.addValue( "DurationFormat", durationFormat, false );
        data.setProperty( "DurationFormat", "Collection",
            new Value( "DurationFormat" ) );
        data.setProperty( "DurationFormat", "CaptionsCategory",
            new Value( "Value.DurationFormat2" ) );

        //
        // Create view

        SimpleInputDialog dialog = new SimpleInputDialog(
            MESSAGE_PORTFOLIO_OR_PROJECT.toString( application ),
            data, actionListenerHelper );
        application.show( dialog );

        this.view = dialog;

    }

    /**
     * Handler for the period's confirm event: it overwrites both dates with the period's bounds,
     * replacing any dates already entered.
     */
    public void confirmTimePeriod( ActionEvent actionEvent, View view ) {

        confirmTimePeriod( view.getDocument(), true );

    }

    /**
     * Turns the TimePeriod string into start and end dates with DateUtils.createPeriod. With
     * overwrite false, only empty dates are filled. For example, if Start was typed, End is empty
     * and a period is chosen, Start is kept and End comes from the period.
     */
    private void confirmTimePeriod( Document document, boolean overwrite ) {

        TimePeriod timePeriod = DateUtils.createPeriod(
            document.stringValue( "TimePeriod" ) );

        if ( overwrite || document.getValue( "Start" ).isNull() ) {

            document.setValue( "Start", timePeriod.getStart() );

        }

        if ( overwrite || document.getValue( "End" ).isNull() ) {

            document.setValue( "End", timePeriod.getEnd() );

        }

    }

    public void oK( ActionEvent actionEvent, View view ) {

        Document data = view.getDocument();
        Application application = data.getApplication();

        // Only runs when a period is chosen and never overwrites, so explicitly entered dates take
        // priority over the period at OK time.
        if ( !data.getValue( "TimePeriod" ).isNull() ) {

            confirmTimePeriod( data, false );

        }

        // Rejects both the case where neither link is set and the case where both are set, with
        // the same message.
        if ( ( data.getValue( "Portfolio" ).isNull() && data.getValue( "Project" ).isNull() )
            || ( !data.getValue( "Portfolio" ).isNull() && !data.getValue( "Project" ).isNull() ) ) {

            view.showError( MESSAGE_PORTFOLIO_OR_PROJECT );

        }
        else if ( data.getValue( "Start" ).isNull() ) {

            view.showError( new LocalizedString(
                MESSAGE_FIELD_EMPTY.getCaptionCategory(),
                MESSAGE_FIELD_EMPTY.getMessage(),
                application.getCaption( "Document", "Start" ) ) );

        }
        else if ( data.getValue( "End" ).isNull() ) {

            view.showError( new LocalizedString(
                MESSAGE_FIELD_EMPTY.getCaptionCategory(),
                MESSAGE_FIELD_EMPTY.getMessage(),
                application.getCaption( "Document", "End" ) ) );

        }
        else if ( data.hasValue( "XCategory" ) && data.getValue( "XCategory" ).isNull() ) {

            view.showError( new LocalizedString(
                MESSAGE_FIELD_EMPTY.getCaptionCategory(),
                MESSAGE_FIELD_EMPTY.getMessage(),
                application.getCaption( "Document", "XCategory" ) ) );

        }
        else if ( data.hasValue( "YCategory" ) && data.getValue( "YCategory" ).isNull() ) {

            view.showError( new LocalizedString(
                MESSAGE_FIELD_EMPTY.getCaptionCategory(),
                MESSAGE_FIELD_EMPTY.getMessage(),
                application.getCaption( "Document", "YCategory" ) ) );

        }
        else {

            DocumentEntityFactory entityFactory =
                new DocumentEntityFactory(
                    application.getDefaultDatastore() );

            Date start = data.dateValue( "Start" ).getTime();
            Date end = data.dateValue( "End" ).getTime();

            BudgetCategoryType xType;
            try {

                // The category name comes from the field when present, else from the fixed config
                // value. A name that BudgetCategoryType.forName does not know surfaces as a
                // RuntimeException.
                String category =
                    data.hasValue( "XCategory" ) ?
                        data.stringValue( "XCategory" ) :
                        moduleConfig.getTrackingFixedXCategory();
                xType =
                    BudgetCategoryType.forName( category );

            } catch ( ClassNotFoundException ex ) {

                throw new RuntimeException( ex );

            }

            BudgetCategoryType yType;
            try {

                String category =
                    data.hasValue( "YCategory" ) ?
                        data.stringValue( "YCategory" ) :
                        moduleConfig.getTrackingFixedYCategory();
                yType =
                    BudgetCategoryType.forName( category );

            } catch ( ClassNotFoundException ex ) {

                throw new RuntimeException( ex );

            }

            BudgetMatrix budgetMatrix = null;

            // The checks above guarantee exactly one link here, so the else branch always has a
            // Project.
            if ( !data.getValue( "Portfolio" ).isNull() ) {

                try {

                    // Resolves the link to its first key and loads the portfolio through the
                    // entity factory. If no record exists, DataNotFoundException is rethrown
                    // unchecked.
                    String key = Links.getFirstKey( application,
                        data.documentLinkValue( "Portfolio" ) );
                    Portfolio portfolio =
                        (Portfolio) entityFactory.find(
                            EntityType.PORTFOLIO, key );

                    budgetMatrix = new BudgetMatrix( application, entityFactory,
                        portfolio, start, end, xType, yType );

                } catch ( DataNotFoundException ex ) {

                    throw new RuntimeException( ex );

                }

            }
            else {

                try {

                    String projectKey = Links.getFirstKey( application,
                        data.documentLinkValue( "Project" ) );
                    Project project =
                        (Project) entityFactory.find(
                            EntityType.PROJECT, projectKey );

                    budgetMatrix = new BudgetMatrix( application, entityFactory,
                        project, start, end, xType, yType );

                } catch ( DataNotFoundException ex ) {

                    throw new RuntimeException( ex );

                }

            }

            // If the stored name is empty or not a known format, forName throws, the catch does
            // nothing, and DEFAULT stays in effect.
            DurationFormat durationFormat =
                DurationFormat.DEFAULT;
            try {

                durationFormat =
                    DurationFormat.forName(
                        data.stringValue(
                            "DurationFormat" ) );

            }
            catch ( ClassNotFoundException ex ) {
            }

            Integer textColumnsX = moduleConfig.getTextColumnsX();

            // The title combines the DetailBudget caption, ": " and the format's caption from
            // Value.DurationFormat2. textColumnsX is passed through as configured and may be null.
            MatrixViewConfig viewConfig = new MatrixViewConfig(
                null,
                application.getCaption( "Document", "DetailBudget" ) + ": "
                    + application.getCaption( "Value.DurationFormat2",
                        durationFormat.getName() ),
                SubType.DURATION, durationFormat, textColumnsX );
            // Any exception while creating or showing the matrix view is passed to
            // application.show instead of being thrown to the caller.
            try {
                application.show( new MatrixView(
                    application, budgetMatrix, viewConfig, visualConfig ) );

            } catch ( Exception ex ) {

                application.show( ex );

            }

        }

    }

    /**
     * Replaces the project link and redisplays the view so the new value appears. If a portfolio
     * is also set, oK will still reject the input until one of the two is cleared.
     */
    public void setProject( DocumentLink projectLink ) {

        Document data = view.getDocument();
        if ( data.hasValue( "Project" ) ) {

            data.setValue( "Project", projectLink );
            view.redisplay();

        }

    }

}
