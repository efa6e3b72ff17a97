/*
 * Checks that ProjectileDefault falls back to defaults while no settings document exists and,
 * after a reload, reads the values stored under its document type and name.
 */
package de.norvovex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProjectileDefaultTest {

   @Test
   void settingsComeFromTheStoredDocumentWithDefaultsForTheRest() throws Exception {
      // A plain application on an in-memory database of its own, named with a nanoTime suffix.
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:settings" + System.nanoTime() ) );
      // No settings document exists yet, so the defaults are false, NONE and GREEDY.
      ProjectileDefault unset = new ProjectileDefault( application );
      assertFalse( unset.getUseJobPlannings() );
      assertEquals( NotificationType.NONE, unset.getNotifyDelegates() );
      assertEquals( ConsumptionMode.GREEDY, unset.getConsumptionMode() );

      // The document is keyed by DOCUMENT_NAME under DOCUMENT_TYPE, the pair the settings object
      // reads.
      Document document = application.create( ProjectileDefault.DOCUMENT_TYPE );
      document.setValue( ProjectileDefault.DOCUMENT_TYPE, new Value( ProjectileDefault.DOCUMENT_NAME ) );
      document.setValue( "UseJobPlannings", new Value( true ) );
      document.setValue( "MaxJobsPerDay", new Value( 3 ) );
      // Enum settings are stored as their names, as strings.
      document.setValue( "NotifyDelegates", new Value( "INTERNAL_MAIL" ) );
      document.setValue( "ConsumptionMode", new Value( "COOPERATIVE" ) );
      // a mode name no PriorityMode has is left out
      document.setValue( "PriorityModes", new Value( Arrays.asList( new Object[] { "OLDER_FIRST", "NO_SUCH_MODE" } ) ) );
      document.save();
      // The same instance is reloaded and from then on returns the saved values.
      unset.reload();

      assertTrue( unset.getUseJobPlannings() );
      assertEquals( 3, unset.getMaxJobsPerDay() );
      assertEquals( NotificationType.INTERNAL_MAIL, unset.getNotifyDelegates() );
      assertEquals( ConsumptionMode.COOPERATIVE, unset.getConsumptionMode() );
      // Of the two stored names only OLDER_FIRST maps to a PriorityMode, so the list has one
      // entry.
      assertEquals( Arrays.asList( new Object[] { PriorityMode.OLDER_FIRST } ), unset.getPriorityModes() );
      // A setting never stored comes back as null.
      assertNull( unset.getThresholdProjectTime() );
   }

}
