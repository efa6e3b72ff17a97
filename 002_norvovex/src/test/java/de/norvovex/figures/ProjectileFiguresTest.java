package de.norvovex.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicParam;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ProjectileFiguresTest {

   private Application application;

   private Document store( String type, String key, String field, Value value ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      if( value != null ) {
         document.setValue( field, value );
      }
      document.save();
      return document;
   }

   private Document job( String key, Double calculatedTime ) throws Exception {
      return store( "Job", key, "CalculatedTime", calculatedTime == null ? null : new Value( calculatedTime.doubleValue() ) );
   }

   @Test
   void projectFigureIsComputedFromStoredJobsAndSubprojects() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.<Class<? extends Component>>singletonList( ProjectileFigures.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:figures" + System.nanoTime() ) );
      application.addComponent( new FiguresManager() );
      // the host creates the registered figure repository with its figures manager
      application.getComponentOfType( ProjectileFigures.class );
      FiguresManager figuresManager = application.getFiguresManager();

      Document sub = store( "Project", "P2", "Jobs", new Value( Arrays.asList( job( "J3", 2.5 ).createDocumentLink() ) ) );
      Document top = new Document( application );
      top.setType( "Project" );
      top.setValue( "Project", new Value( "P1" ) );
      // the harmless mistake: a job without a calculated time adds nothing
      top.setValue( "Jobs", new Value( Arrays.asList( job( "J1", 5.0 ).createDocumentLink(), job( "J2", 3.0 ).createDocumentLink(),
            job( "J4", null ).createDocumentLink() ) ) );
      top.setValue( "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      top.save();
      Document project = application.load( top.createDocumentLink() );

      FigureId id = figuresManager.getIdManager().getId( "Time", "Calculated", "Project" );
      FigureAgeDefinition current = new FigureAgeDefinition( 0.0 );
      assertEquals( 8.0, figuresManager.getFigure( "0", id, BasicParam.total( project, true ), current, true )
            .getValue().doubleValue(), 1e-9 );
      assertEquals( 10.5, figuresManager.getFigure( "0", id, BasicParam.total( project, false ), current, true )
            .getValue().doubleValue(), 1e-9 );
   }
}
