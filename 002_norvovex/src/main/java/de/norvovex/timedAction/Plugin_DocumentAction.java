/*
 * Runs a scheduled chart for a planned action and mails the result. doesHandle accepts an action
 * whose document type is in the chart list given to the constructor. performAction then loads the
 * action's configuration document and adjusts its chart action, input query and period. It
 * prepares a view bound to that document, executes the chart and adds mail entries for each
 * recipient. The configuration document is the shared state: each step writes values that the
 * later chart execution reads, so the order of the steps matters.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.timedaction.BackgroundAction;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_DocumentAction extends AbstractPlugin {
    
    
    /**
     * Document types this plugin accepts; doesHandle wraps the action's type string in a Value
     * before the contains check, so entries are compared as Values.
     */
    private ValueList availableCharts;

    /**
     * Creates a new instance of Plugin_DocumentAction
     */
    public Plugin_DocumentAction( TimedActionPlugins timedActions, ValueList availableCharts ) {
        super(timedActions, null, RECIPIENTS_AS_DEFINED);
        this.availableCharts = availableCharts;
    }

    /**
     * An action with no document type is never handled, which also keeps a null out of the Value
     * built for the lookup.
     */
    @Override
    public boolean doesHandle(PlannedAction action) {
        String documentType = action.getDocumentType();
        return documentType != null &&
               availableCharts.contains(new Value(documentType));
    }
    
    
    
    /**
     * A configuration that cannot be loaded raises a RuntimeException naming the action. From view
     * creation onward, any exception is only logged, and mails already added for earlier
     * recipients stay in the collection.
     */
    @Override
    public void performAction( Application application, PlannedAction action, Document nullSource, MailRecipient[] recipients, CollectedMails mails ) {

        Projectile projectile = application.getComponentOfType(Projectile.class);
        projectile.getUser();
        
        // Access control is switched off on the link so the configuration loads whatever the
        // running user's rights are.
        DocumentLink configurationLink = action.getConfiguration();
        configurationLink.setAccessControl(false);
        Document configuration;
        try {
            configuration = application.getDocument(configurationLink);
        }
        catch( Exception ex ) {
            throw new RuntimeException("No configuration can be found for timed action '" + action.getName() + "'", ex);
        }
        
        // The configuration is reloaded so the run sees its latest stored state; if the reload
        // throws a DatastoreException, the copy already loaded is used.
        try {
            configuration.reload();
        }
        catch( DatastoreException ex ) {
        }
        
        ReportSelectionPersister reportSelectionPersister = application.getComponentOfType(ReportSelectionPersister.class);
        reportSelectionPersister.reload();

        // The action's extra result directory is stored under ChartResultPath, set when the value
        // exists and added otherwise, so the chart finds it either way.
        if( configuration.hasValue("ChartResultPath") ) {
            configuration.setValue("ChartResultPath", action.getAdditionalChartResultDirectory());
        } else {
            configuration.addValue("ChartResultPath", action.getAdditionalChartResultDirectory());
        }

        String actionType = configuration.stringValue("ChartAction");


        // Utilization charts switch to their value-based variants when UseValueBasedFormats is
        // present and true. For example, ChartAction "PerformUtilizationChart" with the flag true
        // becomes "PerformUtilizationValueBasedChart", which then selects the chart from
        // ChartRegistry.
        if( actionType.equals("PerformUtilizationChart") && configuration.hasValue("UseValueBasedFormats") ) {
            boolean useValueBasedFormats = configuration.booleanValue("UseValueBasedFormats");
            if( useValueBasedFormats ) {
                actionType = "PerformUtilizationValueBasedChart";
            }
        }
        if( actionType.equals("PerformProjectUtilizationChart") && configuration.hasValue("UseValueBasedFormats") ) {
            boolean useValueBasedFormats = configuration.booleanValue("UseValueBasedFormats");
            if( useValueBasedFormats ) {
                actionType = "PerformProjectUtilizationValueBasedChart";
            }
        }

        // The stored query is applied for every non-background action, and for background actions
        // only when the Projectile settings ask for input data queries. A non-null IDQL value
        // first empties the fixed Inputdata collection; ChartUtils.addIDQL runs whenever the IDQL
        // value exists.
        if( !(action instanceof BackgroundAction) ||
            projectile.getSettings().getQueryInputdata() ) {
            if( configuration.hasValue("IDQL") ) {
                if( !configuration.getValue("IDQL").isNull() ) {
                    configuration.collectionValue("Inputdata").clear();
                }
                ChartUtils.addIDQL(configuration);
            }
        }
        
        // Only non-background actions recompute Start and End from a named ChartPeriod, so a
        // background action keeps the dates stored in its configuration.
        if( !(action instanceof BackgroundAction) ) {
            if( configuration.hasValue("ChartPeriod") ) {
                if( configuration.stringValue("ChartPeriod") != null ) {
                    String periodName = configuration.stringValue("ChartPeriod");
                    TimePeriod period = DateUtils.createPeriod(periodName);
                    configuration.setValue("Start", period.getStart());
                    configuration.setValue("End", period.getEnd());
                }
            }
        }

        View view = null;

        // A non-blank DefaultView name makes the view manager build that view around the
        // configuration. The BeforeViewCreation and AfterViewCreation view actions then run in
        // that order, and a failure in either is only logged.
        try {
            
            if( configuration.getProperty("DefaultView") != null ) {
                String defaultViewName = configuration.getProperty("DefaultView").stringValue();
                if( defaultViewName != null && defaultViewName.trim().length() > 0 ) {
                    view = application.getViewManager().newView(defaultViewName, configuration);
                    if( view != null ) {
                        if( configuration.getProperty("BeforeViewCreation") != null ) {
                            String actionName = configuration.getProperty("BeforeViewCreation").stringValue();
                            try {
                                application.performViewAction(view, actionName);
                            }
                            catch( Exception ex ) {
                                application.log(ex);
                            }
                        }
                        if( configuration.getProperty("AfterViewCreation") != null ) {
                            String actionName = configuration.getProperty("AfterViewCreation").stringValue();
                            try {
                                application.performViewAction(view, actionName);
                            }
                            catch( Exception ex ) {
                                application.log(ex);
                            }
                        }
                    }
                }
            }

            // Without a named view, the document's own view is used, or else an empty BorderView.
            // Any other view is wrapped in a BorderView so that the cast and install below hold.
            // In this path the document is set only after both view actions have run.
            if( view == null ) {
                view = application.getViewManager().getViewForDocument(new DocumentLink(configuration));
                if( view == null ) {
                    view = new BorderView(application);
                }
                
                if( !(view instanceof BorderView) ) {
                    view = new BorderView(view);
                }
                
                if( configuration.getProperty("BeforeViewCreation") != null ) {
                    String actionName = configuration.getProperty("BeforeViewCreation").stringValue();
                    try {
                        application.performViewAction(view, actionName);
                    }
                    catch( Exception ex ) {
                        application.log(ex);
                    }
                }
                if( configuration.getProperty("AfterViewCreation") != null ) {
                    String actionName = configuration.getProperty("AfterViewCreation").stringValue();
                    try {
                        application.performViewAction(view, actionName);
                    }
                    catch( Exception ex ) {
                        application.log(ex);
                    }
                }
                view.setDocument(configuration);
                ((BorderView)view).install((byte) 0, true, false);
            }

            // The chart is chosen by the configuration's document type together with the possibly
            // adjusted action type, and it runs with the configuration as its parameters.
            Chart chart = ChartRegistry.createChart(application, configuration.getType(), actionType);
            chart.setPerformingSource("TimedAction");
            ChartResult result = chart.execute(new DocumentBasedChartParameters(configuration), false);

            // With getIgnoreEmptyResult set, an invalid result ends the run without adding any
            // mail.
            if( action.getIgnoreEmptyResult() &&
                !result.getValid() ) {
                return;
            }

            // An explicit mail subject wins. Otherwise a background action gets the localized
            // "Action completed" caption, a colon and the display name, and other actions get the
            // display name alone.
            String subTitle = configuration.getDisplayName();
            String subject = action.getMailSubject();
            if( subject == null ) {
                if( action instanceof BackgroundAction ) {
                    subject = application.getCaption("System", "Action completed") + ": " + subTitle;
                } else {
                    subject = subTitle;
                }
            }

            // Background recipients get only a link to the result document; others get that link
            // plus a second entry carrying the result files.
            for( int i=0; i<recipients.length; i++ ) {
                if( action instanceof BackgroundAction ) {
                    mails.add(recipients[i], subject, subTitle, result.getDocument(application).createDocumentLink());
                }
                else {
                    mails.add(recipients[i], subject, subTitle, result.getDocument(application).createDocumentLink());
                    mails.add(recipients[i], subject, subTitle, result.getFiles());
                }
            }
        }
        catch( Exception ex ) {

            application.log(ex);

        }
    }

    public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        return null;
    }

}
