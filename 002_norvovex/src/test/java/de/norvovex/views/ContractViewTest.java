/*
 * Tests the contract view on a running test server, signed in as an administrator. Each step
 * reloads the contract from the store, performs a view action and then reloads again to check what
 * was saved.
 */
package de.norvovex.views;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.pmkernel.ContractStatus;

import org.junit.jupiter.api.Test;

/**
 * The contract view of the shipped installation: a confirmed project brings its dates, the state
 * dialog accepts a contract with a payment plan, and the status dialog sets another status.
 */
class ContractViewTest {

   /**
    * Loads a fresh copy by link and shows it, so each action starts from the stored state rather
    * than from the in-memory contract.
    */
   private static View open( UserApplication application, Document document ) throws Exception {
      application.show( application.load( document.createDocumentLink() ) );
      return application.getCurrentView();
   }

   @Test
   void theContractViewTakesTheProjectsDatesAndSetsItsStates() throws Exception {
      TestServer.runAs( 4303, "admin", application -> {
         Document project = stored( application, "Project", "P1", "ProjectBeginDatePlanning", new DateTime( "1.7.2026", true ),
            "ProjectEndDatePlanning", new DateTime( "30.6.2027", true ) );
         Document contract = stored( application.create( "Contract" ), null, "Contract", "K1", "Project", project, "Status", "Active" );
         stored( application, "PaymentPlan", "PP1", "Contract", contract, "InvoiceAmount", 100.0 );

         View view = open( application, contract );
         // Confirming the linked project is expected to copy its planned begin date into the
         // contract's DateBegin.
         application.performViewAction( view, "OnConfirm_Project" );
         assertEquals( new DateTime( "1.7.2026", true ), view.getDocument().dateValue( "DateBegin" ) );

         application.performViewAction( open( application, contract ), "SetContractStatus" );
         View dialog = application.getCurrentView();
         assertTrue( dialog instanceof de.norvovex.views.project.ChangeContractStatusDialog );
         // The action name is built from the enum constant, so a renamed constant changes the name
         // of the action.
         application.performViewAction( dialog, "ChangeState_" + ContractStatus.ACCEPTED );
         // Reloaded so that the assertion checks the persisted status and not the dialog's copy.
         assertEquals( ContractStatus.ACCEPTED.toString(), application.load( contract.createDocumentLink() ).stringValue( "ContractStatus" ) );

         application.performViewAction( open( application, contract ), "SetContractStatusMM" );
         View status = application.getCurrentView();
         // The status dialog's own document carries the new value, which OKStatus writes back to
         // the contract.
         status.getDocument().setValue( "Status", new Value( "Closed" ) );
         application.performViewAction( status, "OKStatus" );
         assertEquals( "Closed", application.load( contract.createDocumentLink() ).stringValue( "Status" ) );
      } );
   }

}
