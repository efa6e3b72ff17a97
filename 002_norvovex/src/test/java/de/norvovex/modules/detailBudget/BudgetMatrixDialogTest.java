package de.norvovex.modules.detailBudget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.matrix.MatrixView;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;
import de.norvovex.tracking.budget.BudgetMatrix;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The detail budget of a project, from its view with the DetailBudget module of the shipped
 * installation: the dialog asks for the period and opens the budget matrix (employees across,
 * occupations down) holding the project's budgets of that period.
 */
class BudgetMatrixDialogTest {

   @Test
   void theProjectViewOpensTheBudgetMatrixOfTheProject() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         User user = new User( 7304, Server.getServer().getClientId(), "admin" );
         Server.getServer().getAccessManager().addUser( user );
         UserApplication application = new UserApplication( user );
         Document project = application.create( "Project" );
         project.setValue( "Project", new Value( "P1" ) );
         project.save();
         Document occupation = application.create( "Occupation" );
         occupation.setValue( "Occupation", new Value( "Developer" ) );
         occupation.save();
         for( String month : new String[] { "3", "4" } ) {
            Document budget = application.create( "DetailBudget" );
            budget.setValue( "DetailBudget", new Value( "B" + month ) );
            budget.setValue( "Project", new Value( project.createDocumentLink() ) );
            budget.setValue( "Employee", new Value( new DocumentLink( "Default", "Employee", new Value( "admin" ) ) ) );
            budget.setValue( "OccupationJob", new Value( occupation.createDocumentLink() ) );
            budget.setValue( "DateBegin", new Value( new DateTime( "1." + month + ".2026", true ) ) );
            budget.setValue( "DateEnd", new Value( new DateTime( "20." + month + ".2026", true ) ) );
            budget.setValue( "TargetTime", new Value( 10.0 ) );
            budget.save();
         }

         application.show( project );
         application.performViewAction( application.getCurrentView(), "CreateDetailBudget" );
         View dialog = application.getCurrentView();
         assertEquals( project.createDocumentLink(), dialog.getDocument().documentLinkValue( "Project" ) );
         dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.1.2026", true ) ) );
         dialog.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         application.performViewAction( dialog, "OK" );

         Field model = MatrixView.class.getDeclaredField( "model" );
         model.setAccessible( true );
         BudgetMatrix matrix = (BudgetMatrix) model.get( application.getCurrentView() );
         assertEquals( 1, matrix.getXCount() );
         // the occupations down (the installation's Administration first)
         assertEquals( "Developer", matrix.getYCaption( 1 ) );
         assertEquals( 10.0, matrix.get( 0, 1 ).doubleValue(), 1e-9 );
      } finally {
         runner.stopServer();
      }
   }

}
