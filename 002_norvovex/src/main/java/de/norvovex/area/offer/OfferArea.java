/*
 * Builds the offers area of the navigation tree, covering offer and confirmation header and line
 * document types. The constructor registers the area under a key below the standard areas key.
 * Only when the QueryManager feature is enabled does it add one queries node, which is wired to
 * the IDQL query manager and the query manager action. Events reaching the area are forwarded to
 * an ActionListenerHelper bound to it, and the area hands itself out as its action.
 */
package de.norvovex.area.offer;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.area.gui.AreaQueryManagerNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import de.norvovex.access.acl.ProjectileAcl;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class OfferArea extends AbstractArea implements ProjectileAcl {
    
    private static final long serialVersionUID = 1L;
    public static final String NAME = "offerarea";
    
    /**
     * Parent of the other keys in this class, so they all sit below the offer area.
     */
    public static final BuildKey OFFER_AREA_KEY = new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );
    public static final BuildKey OFFER_QUERIES_KEY = new SimpleBuildKey( OFFER_AREA_KEY, "offerqueries" );
    public static final BuildKey OFFER_FILTERS_KEY = new SimpleBuildKey( OFFER_AREA_KEY, "offerfilters" );

    public static final LocalizedString CAPTION =  Loc.name( "Offers" );

    /**
     * Populated once by the static block. The same instance is handed to the base area and to the
     * queries node.
     */
    public static final List<String> SUPPORTED_TYPES = new ArrayList<String>();
    static {
        SUPPORTED_TYPES.add( "OfferHeader" );
        SUPPORTED_TYPES.add( "OfferLine" );
        SUPPORTED_TYPES.add( "ConfirmationHeader" );
        SUPPORTED_TYPES.add( "ConfirmationLine" );
    }

    private static final String ICON = "bill";

    private static final String COLOR = "#758da7";


    /**
     * Bound to this area after the super constructor completes; actionPerformed forwards each
     * event to it.
     */
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );


    public OfferArea( Application application ) {

        // COLOR is a hex string that Value converts to a color before it reaches the base area.
        super( application, NAME, CAPTION, OFFER_AREA_KEY, OFFER_AREA, ICON, 
                SUPPORTED_TYPES, new Value( COLOR ).colorValue() );

        // When the QueryManager feature is off, this constructor adds no child node.
        if ( application.hasFeature( "QueryManager" ) ) {
            IdqlQueryManager idqlQueryManager =
                application.getComponentOfType( IdqlQueryManager.class );
            QueryManagerAction queryManagerAction =
                application.getComponentOfType( QueryManagerAction.class );

            AreaQueryManagerNode queries = new AreaQueryManagerNode(
                application,
                this,
                idqlQueryManager,
                queryManagerAction,
                OFFER_QUERIES_KEY,
                "find",
                Loc.system( "Queries" ),
                OFFER_QUERIES,
                SUPPORTED_TYPES );

            add( queries );
        }


    }


    @Override
    public String getChartDocumentType() {
        // The chart methods and getParamView all return null: no chart type, no chart collection
        // and no parameter view.
        return null;
    }


    public RegisteredCollection getCharts() {
        return null;
    }


    protected void beforeAction() {
    }


    protected void beforeChildAction() {
    }


    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        actionListenerHelper.handle( actionEvent );
    }


    public Action getAction() {
        return this;
    }


    public View getParamView() {
        return null;
    }

}
