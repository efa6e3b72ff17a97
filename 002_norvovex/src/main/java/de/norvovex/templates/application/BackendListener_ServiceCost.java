/*
 * Rolls up costs when a cost document's Status becomes "Valid". It adds the document's own
 * sum-field contributions and then, depending on its host's type, the actual costs of the host's
 * nested components, products and services, each scaled by the product of the Amount values along
 * the path. The totals are written onto the document's sum fields and saved. Then a fresh
 * ServiceCosts entry is created on each parent of the host, copied from that parent's current
 * actual cost and stamped with this document's ValidFrom and Status. The sums map is the single
 * accumulator passed through every calculate method, and calculateImpl is the only method that
 * writes to it.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.util.ServiceCostUtils;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BackendListener_ServiceCost extends DefaultTemplateActionListener {

    public void onChange_Status( ActionEvent event,
                                 Document document )
        throws AccessException, ApplicationException, DatastoreException {

        String status = document.stringValue( "Status" );

        // The whole roll-up runs only for the status "Valid"; for any other status the handler
        // returns without touching the document or any parent.
        if( J.equal( status, "Valid" )) {

            Application application = document.getApplication();

            // The host is the document resolved by ServiceCostUtils.getHost, and its type string
            // selects which traversal below is used.
            Document host = ServiceCostUtils.getHost( document );

            String hostType = host.getType();

            Map<String, Double> sums = new HashMap<String, Double>();

            // The document's own values enter first with factor 1.0, so a field with SumField
            // "Total" and value 250 contributes 250 before any child cost is added.
            calculateImpl( document, sums, 1.0d );

            // The host itself is walked with considerCost false, so its own actual cost is left
            // out and only its children count, each starting at factor 1. For a ProductComponent
            // host this adds nothing, and a host of any other type adds nothing beyond the
            // document's own values.
            try {

                if( hostType.equals( "ProductComponent" ) ) {

                    calculateProductComponent( host, sums, false, 1.0d );

                } else if( hostType.equals( "Product" ) ) {

                    calculateProduct( host, sums, false, 1d );

                } else if( hostType.equals( "Service" ) ) {

                    calculateService( host, sums, false, 1d );
                }

            } catch( DataNotFoundException ex ) {

                // A failed load stops the walk at that point, but whatever was already summed is
                // still written below, so the totals can be partial.
                application.log( ex );
            }

            for( String sumField : sums.keySet() ) {

                // Each total overwrites the field it is keyed by; fields that no cost document
                // named as a SumField keep their previous value.
                document.setValue( sumField, sums.get( sumField ).doubleValue() );
            }

            document.save( true, false );

            createServiceCostForParents( document, host, application );
        }
    }

    /**
     * Creates one new ServiceCosts entry under each parent of the host. For a ProductComponent the
     * parents come from Products, for a Product from ParentProducts and Services, and for a
     * Service from ParentServices. Entries that ServiceCostUtils.getParent resolves to null are
     * skipped. The HashSet drops links that compare equal, so a parent reached twice with equal
     * links is handled once.
     */
    private void createServiceCostForParents( Document         document,
                                              Document         host,
                                              Application      application ) {

        String hostType = host.getType();

        Set<DocumentLink> parentLinks = new HashSet<DocumentLink>();

        if( hostType.equals( "ProductComponent" )) {

            for( Value value : host.collectionValue( "Products" )) {

                Document parent = ServiceCostUtils.getParent( application, value );

                if( parent != null ) {

                    parentLinks.add( new DocumentLink( parent ));
                }
            }
        }
        else if( hostType.equals( "Product" )) {

            for( Value value : host.collectionValue( "ParentProducts" )) {

                Document parent = ServiceCostUtils.getParent( application, value );

                if( parent != null ) {

                    parentLinks.add( new DocumentLink( parent ));
                }
            }

            for( Value value : host.collectionValue( "Services" )) {

                Document parent = ServiceCostUtils.getParent( application, value );

                if( parent != null ) {

                    parentLinks.add( new DocumentLink( parent ));
                }
            }
        }
        else if( hostType.equals( "Service" )) {

            for( Value value : host.collectionValue( "ParentServices" )) {

                Document parent = ServiceCostUtils.getParent( application, value );

                if( parent != null ) {

                    parentLinks.add( new DocumentLink( parent ));
                }
            }
        }

        for( DocumentLink link : parentLinks ) {

            Document parent = null;

            // A parent that cannot be loaded is logged and skipped, and the loop goes on with the
            // next link.
            try { parent = application.load( link ); }
            catch( DataNotFoundException ex ) { application.log( ex ); }

            if( parent != null ) {

                // The new entry is created in the parent's ServiceCosts collection and starts from
                // a copy of the parent's current actual cost when one exists.
                Document newServiceCost = parent.createNew( "ServiceCosts" );

                Document actualCostParent = ServiceCostUtils.getActualCost( parent );

                if( actualCostParent != null ) {

                    for( int i = 0; i < actualCostParent.size(); i++ ) {

                        // Every non-key field is copied except the Service, Product and
                        // ProductComponent references and Status. The new entry keeps the parent's
                        // cost values but not its keys, host links or old status.
                        if( !actualCostParent.isKey( i ) &&
                             !actualCostParent.getName( i ).equals( "Service" ) &&
                             !actualCostParent.getName( i ).equals( "Product" ) &&
                              !actualCostParent.getName( i ).equals( "ProductComponent" ) &&
                               !actualCostParent.getName( i ).equals( "Status" ) ) {

                            newServiceCost.setValue( i, actualCostParent.getValue( i ) );
                        }
                    }
                }

                // ValidFrom and Status come from the triggering document. This method is only
                // reached inside the "Valid" branch, so every entry created here gets Status
                // "Valid" and the same start date.
                newServiceCost.set( "ValidFrom", document.getValue( "ValidFrom" ) );
                newServiceCost.set( "Status", document.getValue( "Status" ) );

                // A failed save is logged, and the remaining parents are still processed.
                try { newServiceCost.save( true, false ); }
                catch( Exception ex ) { application.log( ex ); }
            }
        }
    }

    /**
     * Adds the component's actual cost scaled by amount, but only when considerCost is true; with
     * false the call has no effect.
     */
    private void calculateProductComponent( Document            document,
                                            Map<String, Double> sums,
                                            boolean             considerCost,
                                            double              amount ) {

        if( considerCost ) {

            Document actualCost = ServiceCostUtils.getActualCost( document );

            if( actualCost != null ) {

                calculateImpl( actualCost, sums, amount );
            }
        }
    }

    /**
     * Adds this product's actual cost when considerCost is set, then recurses into each
     * ProductComponents and SubProducts entry. Each entry is a link document whose Component field
     * points at the real child and whose Amount is the quantity. A failed load propagates to the
     * caller as DataNotFoundException.
     */
    private void calculateProduct( Document            document,
                                   Map<String, Double> sums,
                                   boolean             considerCost,
                                   double              amount )
        throws DataNotFoundException {

        Application application = document.getApplication();

        if( considerCost ) {

            Document actualCost = ServiceCostUtils.getActualCost( document );

            if( actualCost != null ) {

                calculateImpl( actualCost, sums, amount );
            }
        }

        for( Value value : document.collectionValue( "ProductComponents" )) {

            Document numberProductComponent = application.load( value.documentLinkValue() );

            DocumentLink link = numberProductComponent.documentLinkValue( "Component" );

            Document productComponent = application.load( link );

            // The Amount on the link document is the quantity. It is multiplied by this
            // product's amount and applied to the component's own cost.
            calculateProductComponent(
                productComponent,
                sums,
                true,
                amount * numberProductComponent.doubleValue( "Amount" ) );
        }

        for( Value value : document.collectionValue( "SubProducts" )) {

            Document numberProduct = application.load( value.documentLinkValue() );

            DocumentLink link = numberProduct.documentLinkValue( "Component" );

            Document product = application.load( link );

            // Nested products get their own Amount multiplied by the parent's amount, so with
            // quantities 2 and 3 the inner cost is scaled by 6.
            calculateProduct(
                product,
                sums,
                true,
                amount * numberProduct.doubleValue( "Amount" ) );
        }
    }

    /**
     * Follows the same pattern one level up. It adds the service's actual cost when considerCost
     * is set, then walks its Products and SubServices link documents, multiplying amount by each
     * link's Amount. A service holding 2 of a product that holds 3 of a component adds that
     * component's cost times 6.
     */
    private void calculateService( Document            document,
                                   Map<String, Double> sums,
                                   boolean             considerCost,
                                   double              amount )
        throws DataNotFoundException {

        Application application = document.getApplication();

        if( considerCost ) {

            Document actualCost = ServiceCostUtils.getActualCost( document );

            if( actualCost != null ) {

                calculateImpl( actualCost, sums, amount );
            }
        }

        for( Value value : document.collectionValue( "Products" )) {

            Document numberProduct = application.load( value.documentLinkValue() );

            DocumentLink link = numberProduct.documentLinkValue( "Component" );

            Document product = application.load( link );

            calculateProduct(
                product,
                sums,
                true,
                amount * numberProduct.doubleValue( "Amount" ) );
        }

        for( Value value : document.collectionValue( "SubServices" )) {

            Document numberService = application.load( value.documentLinkValue() );

            DocumentLink link = numberService.documentLinkValue( "Component" );

            Document service = application.load( link );

            calculateService(
                service,
                sums,
                true,
                amount * numberService.doubleValue( "Amount" ) );
        }
    }

    /**
     * Scans every field of costDocument; a field whose SumField property is non-empty names the
     * total it feeds. Its value times amount is added to that total, but only if costDocument
     * itself also has the total field. Example: Labour 40 and Material 10, both with SumField
     * "Total", at amount 2 add 100 to Total.
     */
    private void calculateImpl( Document            costDocument,
                                Map<String, Double> sums,
                                double              amount ) {

        for( int i = 0; i < costDocument.size(); i++ ) {

            Value property = costDocument.getProperty( i, "SumField" );

            if( J.notNull( property ) && J.notEmpty( property.stringValue() ) ) {

                String sumField = property.stringValue();

                if( costDocument.hasValue( sumField ) ) {

                    double sum = costDocument.doubleValue( i ) * amount;

                    if( sums.containsKey( sumField ) ) {

                        // Several fields, or several cost documents, may name the same SumField,
                        // and their contributions accumulate here.
                        sum += sums.get( sumField );
                    }

                    sums.put( sumField, sum );
                }
            }
        }
    }

}
