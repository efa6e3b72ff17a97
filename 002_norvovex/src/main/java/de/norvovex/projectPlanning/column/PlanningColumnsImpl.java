package de.norvovex.projectPlanning.column;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;

/**
 * Collects the planning columns that are registered as components of the application.
 */
public class PlanningColumnsImpl implements PlanningColumns, Component {

   /**
    * The version of the planning configuration's fields; stored configurations of an older version
    * are brought up to date (DocumentBasedConfiguration).
    */
   private static final int VERSION = 1;

   private final Application application;

   public PlanningColumnsImpl( Application application ) {
      this.application = application;
   }

   public static int getVersion() {
      return VERSION;
   }

   @Override
   public PlanningColumn get( String field ) {
      // Linear search; the first column with an equal field wins, and a null field finds nothing.
      for( PlanningColumn column : getColumns() ) {
         if( column.getField().equals( field ) ) {
            return column;
         }
      }
      return null;
   }

   @Override
   public Collection<PlanningColumn> getColumns() {
      // Built anew from the current components on every call, so later registrations show up and
      // changing the result changes nothing.
      List<PlanningColumn> columns = new ArrayList<PlanningColumn>();
      for( Object component : application.getComponents() ) {
         if( component instanceof PlanningColumn ) {
            columns.add( (PlanningColumn) component );
         }
      }
      return columns;
   }

}
