/*
 * Shows one chart, chosen by the user, inside a portal portlet. The constructor adds a Chart link
 * field to the portlet's document and fills it from the portlet config, or from older user
 * preferences. It then lays out a CHART_SELECT row for picking the chart and a CHART_PARAM table
 * that holds the chart view. Picking a chart through confirmChart or setChartDocument writes the
 * link back to the portlet config. Either path then clears the cached chart document and calls
 * updateChart, which rebuilds the chart sub view. getView, reloadPortlet and setCustomize also
 * call updateChart, so the layout follows the current link and customize mode.
 */
package de.norvovex.intro.chart;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.ViewBasedPortlet;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import de.norvovex.charts.gui.SimpleChartView;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.List;

public class ChartPortlet
    extends ViewBasedPortlet
{

    /**
     * Prefix of the user preference key that older portlets used to store their chart link;
     * loadChart appends the padded instance index and ".DOCUMENT".
     */
    public static final String USERPREF_PREFIX = "intro.ChartIntro.";
    /**
     * Caches the result of looking up the linked chart, even when that result is null, so a failed
     * lookup is not retried until the field is reset to null.
     */
    private SimpleObjectAdapter<Document> chartDocumentAdapter = null;
    /**
     * Wraps this portlet and is installed as the view's action listener in the constructor.
     */
    private ActionListenerHelper actionForwarder = new ActionListenerHelper( this );
    private static final String CHART_FIELD = "Chart";
    /**
     * Built on the first updateChart that finds a chart document and reused after that; later
     * calls only update it.
     */
    private SimpleChartView chartView;


    public ChartPortlet( Projectile projectile,
            UserPreferences userPreferences,
            PortalView portal,
            PortletConfig portletConfig,
            boolean newPortlet )
    {

        super( projectile.getApplication(),
                portal,
                portletConfig );

        // The document must exist before the field definitions below are added to it.
        getDocument( true );

        setActionListener( actionForwarder );

        // The Chart field is a document link; its Query property restricts choices to the
        // AllCharts query, which confirmChart also uses to check the chart's document type.
        document.addValue( CHART_FIELD, (byte)8 );
        document.setProperty( CHART_FIELD, "Query", "AllCharts" );
        document.setProperty( CHART_FIELD, "IsSelectBox", false );
        document.setProperty( CHART_FIELD, "OnConfirm", "actionEvent:ConfirmChart" );

        // Load the link before showTools is computed, because an empty link forces the selection
        // row to be shown.
        loadChart( userPreferences, newPortlet );

        Geometry g = new Geometry();

        // The selection row appears in customize mode or when no chart is linked yet, so a fresh
        // portlet always offers a way to pick one.
        boolean showTools = getCustomize() || document.get( CHART_FIELD ).isNull();

        if ( showTools )
        {

            ViewComponent c = addTable( "CHART_SELECT", g );
            ((TableComponent)c).setComponentSpacing( 3 );

            g=g.newLine();

        }


        // CHART_PARAM starts empty; updateChart later adds the sub view component that holds the
        // chart.
        addTable( "CHART_PARAM", g );


        g=g.newLine();

        if ( showTools )
        {

            // The selection row's contents are placed from a fresh Geometry into the CHART_SELECT
            // table added above, not into the portlet grid.
            g = new Geometry();

            // The heading is the Chart field caption followed by the instance index, so with index
            // 2 it reads "<caption> 2".
            addLabel( g,
                    application.getCaption( "Document", CHART_FIELD ) + " " + getInstanceIndex(),
                    "CHART_SELECT" )
                    .setFontSize( 4 );

            g = g.next();

            addSpace( g, "CHART_SELECT" )
                    .setWidth( "60" );

            g = g.next();

            addLabel( g,
                    application.getCaption( "System", "Show original document" ) + ": ",
                    "CHART_SELECT" );

            g = g.next();

            addField( g, CHART_FIELD, "CHART_SELECT" );

            g=g.newLine();

        }


    }


    /**
     * A new portlet keeps only an explicit extra config and drops any stored preference for its
     * key. Otherwise the portlet config's extra config is the source of the link. The user
     * preference is read only when the config is empty, and is then copied into the config and
     * saved, so later loads come from the config.
     */
    private void loadChart( UserPreferences userPreferences, boolean newPortlet )
    {

        if ( newPortlet )
        {

			// New Portlet, Do not use old preferences
			if ( J.isEmpty( portletConfig.getExtraConfig() ) )
			{
				// Without this, a new portlet that reuses an instance index would pick up the
				// chart of an earlier portlet with the same key.
				userPreferences.remove( USERPREF_PREFIX + getPluginKey() + ".DOCUMENT" );
			}

        }
        else
        {

            Value chartLink = null;

            if ( J.notEmpty( portletConfig.getExtraConfig() ) )
            {

                try
                {

                    chartLink = new Value( new DocumentLink( portletConfig.getExtraConfig() ) );

                }
                catch ( MalformedDocumentLinkException ex )
                {
                    application.log( ex );

                    // An unparsable link gives an empty link value, so the portlet opens with no
                    // chart instead of failing.
                    chartLink = new Value( Value.TYPE_DOCUMENT_LINK );

                }

            }
            else
            {

                chartLink = userPreferences.get( USERPREF_PREFIX + getPluginKey() + ".DOCUMENT" );

                if ( J.notNull( chartLink ) )
                {

                    portletConfig.setExtraConfig( chartLink.stringValue() );

                    portalView.getPortalConfig().save();

                }

            }


            // chartLink can still be null here, when neither the config nor the preferences hold a
            // link.
            getDocument().setValue( CHART_FIELD, chartLink );

        }

    }


    /**
     * With no chart document, every CHART_PARAM component is removed. Otherwise the selection row
     * is removed and a fresh sub view component is added to CHART_PARAM. The chart view is
     * attached to it, and is run first when performChart is true. The method always ends with
     * redisplay.
     */
    private void updateChart( boolean performChart )
    {

        Document chartDocument = getChartDocument();

        if ( chartDocument == null )
        {

            for ( ViewComponent c : getAll( (byte)-1, "CHART_PARAM" ) )
            {

                removeComponent( c, null );

            }

        }
        else
        {

            for ( ViewComponent c : getAll( (byte)-1, "CHART_SELECT" ) )
            {

                removeComponent( c, null );

            }

            // Drop any earlier sub view component (type 4) so repeated calls do not stack several
            // chart views.
            for ( ViewComponent old : getAll( (byte)4, "CHART_PARAM" ) )
            {

                removeComponent( old, null );

            }

            ViewComponent c = add( (byte)4, new Geometry(), "CHART_PARAM" );

            if ( chartView == null )
            {
                chartView = new SimpleChartView( chartDocument, this );
            }
            else
            {

                chartView.update();

            }

            if ( performChart )
            {

                // A failing chart run is logged and shown under a phrase built from the portlet
                // title; the sub view is still attached afterwards.
                try
                {

                    chartView.performNow();

                }
                catch ( Exception ex )
                {

                    LocalizeableObject message = Phrase.errorWhilePerforming( getTitle() );

                    application.log( ex, message.toString( application ) );

                    show( new BaseException( ex, message ) );

                }

            }

            ( (SubViewComponent)c ).setSubView( chartView );


        }

        redisplay();

    }


    /**
     * A missing link or any exception while loading gives null, and that null is cached in the
     * adapter as well.
     */
    private Document getChartDocument()
    {

        if ( chartDocumentAdapter == null )
        {

            Document document = getDocument();

            DocumentLink chartLink = document.documentLinkValue( CHART_FIELD );

            Document chartDocument = null;

            if ( chartLink != null )
            {

                try
                {

                    chartDocument = application.getDocument( chartLink );

                }
                catch ( Exception ex )
                {

                    // Ignore

                }

            }

            chartDocumentAdapter = new SimpleObjectAdapter( chartDocument );

        }

        return chartDocumentAdapter.get();

    }


    /**
     * Handles confirmation of the chart field in the view given as source. The chosen chart's type
     * must be one of the document types of the query named in the field's Query property. A
     * rejected choice shows an error, empties the field and returns before anything is stored. A
     * DataNotFoundException while loading the choice is only logged, and the choice is then stored
     * anyway.
     */
    public void confirmChart( ActionEvent actionEvent, View source )
    {

        // Reset the cache first, so that updateChart looks up the newly chosen chart.
        chartDocumentAdapter = null;


        Document sourceDocument = source.getDocument();
		Value queryValue = sourceDocument.getProperty( CHART_FIELD, "Query" );

		if ( queryValue != null )
		{

			Query query = application.getQueryManager().getQuery( application.getClientId(), queryValue.stringValue() );

			List<String> allowedDocumentTypes = query.getDocumentTypes();

			try
			{

				if ( !sourceDocument.getValue( CHART_FIELD ).isNull() )
				{

					DocumentLink selectedChartLink = sourceDocument.getValue( CHART_FIELD ).documentLinkValue();

					Document selectedChartDocument = application.load( selectedChartLink );

					String selectedDocumentType = selectedChartDocument.getType();

					if ( !allowedDocumentTypes.contains( selectedDocumentType ) )
					{

						source.showError( Phrase.notAllowed( Loc.name( "DocumentType" ).append( " ", Loc.name( selectedDocumentType ) ) ) );

						// Clearing to an empty link value makes the field show no chart instead of
						// the rejected one.
						sourceDocument.setValue( CHART_FIELD, Value.create( (byte)8 ) );

						return;
					}
				}

			}
			catch ( DataNotFoundException e )
			{

				application.log( e );

			}

		}

		storeUserPrefs();

		setCustomize( true );

		updateChart( false );

	}


    /**
     * Despite its name, this writes the current link string to the portlet config's extra config,
     * which loadChart reads first on the next load, and saves the portal config.
     */
    private void storeUserPrefs()
    {

        portletConfig.setExtraConfig( document.stringValue( CHART_FIELD ) );

        portalView.getPortalConfig().save();

    }


    /**
     * Pads the instance index to two digits for the preference key: index 3 gives "03", index 12
     * gives "12".
     */
    private String getPluginKey()
    {

        String pluginKey = "" + getInstanceIndex();

		if ( getInstanceIndex() < 10 )
		{

			pluginKey = "0" + getInstanceIndex();

		}

		return pluginKey;

    }


    public void reloadPortlet()
    {

		updateChart( true );

	}


    /**
     * Without a link, the title is the localized name of the Chart field; otherwise it is the
     * linked document's caption.
     */
    public String getTitle()
    {

		DocumentLink link = document.documentLinkValue( CHART_FIELD );

		if ( link == null )
		{

			return BSM.name( CHART_FIELD ).toString( application );

		}

		return application.getCaption( link, false );

	}


    @Override
    public View getView()
    {

		// Rebuild the chart layout each time the view is requested, without running the chart.
		updateChart( false );

		return super.getView();

	}


    /**
     * Selects a chart from code. It takes the same steps as confirmChart after its type check,
     * without doing that check.
     */
    public void setChartDocument( Document document )
    {

        this.document.setValue( CHART_FIELD, new DocumentLink( document ) );

        chartDocumentAdapter = null;

        storeUserPrefs();

        setCustomize( true );

        updateChart( false );

    }


    @Override
    public void setCustomize( boolean customize )
    {

		// True only on the switch from not customizing to customizing; in that case the method
		// also rebuilds the chart.
		boolean switchToParameterView = !getCustomize() && customize;

		super.setCustomize( customize );

		if ( switchToParameterView )
		{

			// This nested call takes the recursion branch only if getCustomize still reports false
			// after super.setCustomize, so that branch runs only once.
			setCustomize( true );

			updateChart( false );

		}

	}


    /**
     * Returns the link string that storeUserPrefs also writes, so the value the portal reads back
     * matches the one stored.
     */
    public String getExtraConfig()
    {

        return getDocument().stringValue( CHART_FIELD );

    }


}
