/*
 * Reads consolidate-view settings from one configuration document and falls back to defaults when
 * a field is missing. It also builds entry captions: it picks a caption-pattern field by document
 * type and renders the pattern as a Velocity template, with the application and the document in
 * the template context.
 */
package de.norvovex.intro.consolidate.config;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;

import de.norvovex.pmkernel.WorkingTimeType;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class ConsolidateViewConfig {


  private Document configDocument;


  public ConsolidateViewConfig( Document configDocument ) {

    this.configDocument = configDocument;

  }


  /**
   * A missing field allows creation; only an explicit false value disables it.
   */
  public boolean allowCreateNewEntry() {

    if ( configDocument.hasValue( "AllowCreateNewEntry" ) ) {

      return configDocument.booleanValue( "AllowCreateNewEntry" );

    }

    return true;

  }


  /**
   * A type-specific field is preferred over the global one, and a field holding a null value
   * counts as absent. For example, documentType "Project" first checks
   * "AllowedProjectStatesProject" and then "AllowedProjectStates". If neither is set, a new empty
   * ValueList is returned.
   */
  public ValueList getAllowedProjectStates( String documentType ) {

    ValueList ret = new ValueList();
    String globalField = "AllowedProjectStates";
    String typeDependentField = globalField + documentType;

    if ( configDocument.hasValue( typeDependentField ) && !configDocument.getValue( typeDependentField ).isNull() ) {

      ret = configDocument.collectionValue( typeDependentField );

    } else if ( configDocument.hasValue( globalField ) && !configDocument.getValue( globalField ).isNull() ) {

      ret = configDocument.collectionValue( globalField );

    }

    return ret;

  }


  /**
   * The document's display name is the default caption. It is replaced only when a pattern field
   * exists for the type and rendering succeeds.
   */
  public LocalizedString createCaption( Document document ) {

    LocalizedString caption = Loc.untranslated( document.getDisplayName() );
    String type = document.getType();

    if ( type.equals( "WorkingTime" ) ) {

      // Consolidate holidays use the holiday pattern; everything else falls back to the absence pattern.
      WorkingTimeType workingTimeType = null;

      try {

        workingTimeType = WorkingTimeType.forName( document.stringValue( "Presence" ) );


      } catch (ClassNotFoundException e) {

      }

      // WorkingTime records are routed to the pattern fields "CaptionPatternHoliday" or
      // "CaptionPatternAbsence". A Presence value that cannot be resolved leaves workingTimeType
      // null and falls through to Absence.
      if ( workingTimeType != null && WorkingTimeType.getConsolidateHolidays().contains( workingTimeType ) ) {

        type = "Holiday";

      } else {

        type = "Absence";

      }

    }

    String fieldName = "CaptionPattern" + type;

    if ( configDocument.hasValue( fieldName ) && !configDocument.getValue( fieldName ).isNull() ) {

      String pattern = configDocument.stringValue( fieldName );

      Application application = document.getApplication();
      VelocityComponent velocity = VelocityComponent.getInstance( application );
      // The resolved type doubles as the template's name.
      VelocityTemplateAdapter templateAdapter = new StringTemplateAdapter( type, pattern );

      try {

        Template template = velocity.getTemplate( templateAdapter );
        StringWriter result = new StringWriter();

        VelocityContext velocityContext = new VelocityContext();
        velocityContext.put( "application", application );
        velocityContext.put( "document", document );

        template.merge( velocityContext, result );

        String resultString;

        // A template that sets a caption variable overrides its own rendered output. Otherwise the
        // merged text becomes the caption.
        if ( velocityContext.containsKey( "caption" ) ) {

          resultString = "" + velocityContext.get( "caption" );

        } else {

          resultString = result.toString();

        }

        caption = Loc.untranslated( resultString );


      } catch ( Exception ex ) {

        // If this call returns, the display-name caption set at the start is kept.
        BSM.fatal( ex, "Error creating consolidate view caption for '" + type + "'" );

      }

    }

    return caption;

  }


}
