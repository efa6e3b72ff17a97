/*
 * Builds a chain of Costs documents linked through their Subcosts lists in an in-memory H2
 * datastore. It checks which keys Cost.getSubcosts returns for a call with both flags set and one
 * with both cleared. The cost helper saves a Costs document with a key and a list of subcost
 * links. keys turns a ValueList of links into their key strings in list order.
 */
package de.norvovex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CostTest {

   private Application application;

   /**
    * With no subcosts given, Subcosts is stored as an empty list rather than left unset.
    */
   private Document cost( String key, Object... subcosts ) throws Exception {
      Document cost = new Document( application );
      cost.setType( "Costs" );
      cost.setValue( "Costs", new Value( key ) );
      cost.setValue( "Subcosts", new Value( Arrays.asList( subcosts ) ) );
      cost.save();
      return cost;
   }

   private List<String> keys( ValueList links ) throws Exception {
      List<String> keys = new ArrayList<String>();
      for( Value link : links ) {
         keys.add( link.documentLinkValue().getKey().stringValue() );
      }
      return keys;
   }

   @Test
   void subcostsAreCollectedDeep() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:cost" + System.nanoTime() ) );

      Document leaf = cost( "C3" );
      // C4 is saved and then deleted so that only its link remains.
      Document gone = cost( "C4" );
      DocumentLink goneLink = gone.createDocumentLink();
      gone.delete();
      // the harmless mistake: a subcost that no longer exists is listed but not walked
      Document middle = cost( "C2", leaf.createDocumentLink(), goneLink );
      Document top = cost( "C1", middle.createDocumentLink() );

      // Cost wraps the top document freshly loaded through its link, not the instance saved above.
      Cost costUtil = new Cost( application.load( top.createDocumentLink() ) );
      // With both flags true the result holds C1 itself and every level below it, including the
      // dangling C4 link; with both false only C1's direct subcost C2 comes back.
      assertEquals( Arrays.asList( "C1", "C2", "C3", "C4" ), keys( costUtil.getSubcosts( true, true ) ) );
      assertEquals( Arrays.asList( "C2" ), keys( costUtil.getSubcosts( false, false ) ) );
   }

}
