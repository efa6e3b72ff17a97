/*
 * Builds the invoices area of the navigation tree for four invoice-related document types. The
 * constructor registers the area under its own key below the standard areas key. Only when the
 * QueryManager feature is on does it add a queries node, which uses the IDQL query manager and the
 * query manager action. Events sent to the area go to an ActionListenerHelper bound to it, the
 * area returns itself as its action, and the chart and parameter-view lookups return null.
 */
package de.norvovex.area.invoice;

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

public class InvoiceArea extends AbstractArea implements ProjectileAcl {
    
    private static final long serialVersionUID = 1L;
    public static final String NAME = "invoicearea";
    
    /**
     * The child keys below are built from this one, so they nest under the invoice area.
     */
    public static final BuildKey INVOICE_AREA_KEY = new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );
    public static final BuildKey INVOICE_QUERIES_KEY = new SimpleBuildKey( INVOICE_AREA_KEY, "invoicequeries" );
    public static final BuildKey INVOICE_FILTERS_KEY = new SimpleBuildKey( INVOICE_AREA_KEY, "invoicefilters" );

    public static final LocalizedString CAPTION =  Loc.name( "Invoices" );

    /**
     * The static block fills this list once. The same instance goes to the base area and to the
     * queries node.
     */
    public static final List<String> SUPPORTED_TYPES = new ArrayList<String>();
    static {
        SUPPORTED_TYPES.add( "InvoiceHeader" );
        SUPPORTED_TYPES.add( "InvoiceLine" );
        SUPPORTED_TYPES.add( "ForeignInvoice" );
        SUPPORTED_TYPES.add( "ForeignInvoiceLine" );
    }

    private static final String ICON = "bill";

    private static final String COLOR = "#61a12b";


    /**
     * Bound to this area once the super constructor has returned; actionPerformed hands every
     * event to it.
     */
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );


    public InvoiceArea( Application application ) {

        // The hex string in COLOR is parsed into a color value by Value.
        super( application, NAME, CAPTION, INVOICE_AREA_KEY, INVOICE_AREA, ICON, 
                SUPPORTED_TYPES, new Value( COLOR ).colorValue() );

        // Without the QueryManager feature, this constructor adds no child node at all.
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
                INVOICE_QUERIES_KEY,
                "find",
                Loc.system( "Queries" ),
                INVOICE_QUERIES,
                SUPPORTED_TYPES );

            add( queries );
        }


    }


    @Override
    public String getChartDocumentType() {
        return null;
    }


    public RegisteredCollection getCharts() {
        return null;
    }


    /**
     * Both hooks are empty, so nothing is done before the area's own action or a child's action.
     */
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
