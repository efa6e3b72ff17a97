package de.norvovex.modules.hoai;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * With the HOAI module of the shipped installation, the view of a scope of service's additional costs
 * is bound to the module's listener: transferring them copies them onto the work stages below it.
 */
class FrontendListener_AdditionalCostsTest {

   /**
    * The scope of service has a fee configuration and the stage an empty one, so the stage is the
    * one that receives the copy.
    */
   @Test
   void transferringAdditionalCostsCopiesThemOntoTheWorkStages() throws Exception {
      TestServer.runAs( 7101, "ann", application -> {
         stored( application, "Employee", "ann" );
         Document scope = stored( application, "Project", "P1", "FeeConfiguration", stored( application, "FeeConfiguration", "F1" ) );
         Document stage = stored( application, "Project", "S1", "ParentProject", scope,
            "FeeConfiguration", new Value( Value.TYPE_DOCUMENT_LINK ) );
         // The scope also lists the stage in its Subprojects, so the link is set in both
         // directions before the transfer.
         scope.collectionValue( "Subprojects" ).add( new Value( stage.createDocumentLink() ) );
         scope.save();
         // Mother is left empty on the original. The copies point their Mother at it, and the
         // query below finds them by that link.
         Document costs = stored( application, "AdditionalCosts", "A1", "Project", scope,
            "Mother", new Value( Value.TYPE_DOCUMENT_LINK ), "Amount", 100.0, "AdditionalCostsTyp", "Travel" );

         application.show( costs );
         application.performViewAction( application.getCurrentView(), "TransferredAdditionalCosts" );

         Query query = Query.create( false, "AdditionalCosts" );
         query.add( Query.exp( "Mother", "=", new Value( costs.createDocumentLink() ) ) );
         CollectionDocument copies = application.performQuery( query );
         // There is exactly one copy, because the scope has one stage.
         assertEquals( 1, copies.getDocumentCount() );
         assertEquals( stage.createDocumentLink(), copies.getDocument( 0 ).documentLinkValue( "Project" ) );
         assertEquals( 100.0, copies.getDocument( 0 ).doubleValue( "Amount" ), 1e-9 );
      } );
   }

   /**
    * HOAI on the installation's projects: the work stage below a scope of service takes the additional
    * costs transferred onto it as a share of its fee, and both sum their costs.
    */
   @Test
   void aWorkStageSumsItsTransferredAdditionalCosts() throws Exception {
      TestServer.runAs( 4309, "ann", application -> {
         stored( application, "Employee", "ann" );
         Document scope = stored( application, "Project", "P1", "FeeConfiguration", stored( application, "FeeConfiguration", "F1" ) );
         // The percentage applies to this fee budget: 10 % of 1000.0 is 100.0.
         Document stage = stored( application, "Project", "S1", "ParentProject", scope, "FeeBudget", 1000.0 );
         Document costs = stored( application, "AdditionalCosts", "A1", "Project", scope,
            "Mother", new Value( Value.TYPE_DOCUMENT_LINK ), "AdditionalCostsPercent", 10.0, "AdditionalCostsTyp", "Travel" );

         application.show( costs );
         application.performViewAction( application.getCurrentView(), "TransferredAdditionalCosts" );
         // 10 % of the stage's fee budget, and the scope of service sums its stage
         Document workStage = application.load( stage.createDocumentLink() );
         // The stage's costs are 1000.0 plus 100.0, giving 1100.0. The scope has this one stage,
         // so its sum is the same.
         assertEquals( 100.0, workStage.doubleValue( "AdditionalCostsSum" ), 1e-9 );
         assertEquals( 1100.0, workStage.doubleValue( "CostsAmount" ), 1e-9 );
         assertEquals( 1100.0, application.load( scope.createDocumentLink() ).doubleValue( "CostsAmount" ), 1e-9 );
      } );
   }

}
