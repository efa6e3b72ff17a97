/*
 * Builds printable offer documents. Values from an offer, its project, customer, contact, lines
 * and related records are written into a TemplateReplacer as named placeholders. The result is
 * rendered either by printing an RTF template or by handing the collected replacements to an
 * OpenOffice TemplateProcessor, run directly or as a queued PrintTask. The main path in print
 * reloads the offer and chooses a template from settings, system properties and the print type. It
 * then fills placeholders in a fixed order: writeAddress, then writeInfoLine, then writeData, then
 * script-driven replacements. printMZ and printICD are separate layouts that build much of their
 * table content as raw RTF strings through fillTable, job2RTF, item2RTF and project2RTFList. The
 * only shared state is the two static sets of print action names, which are filled once in static
 * initialisers.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.AfterExecutionAction;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.Employee;
import de.norvovex.projectile.SystemDocument;
import de.norvovex.views.offer.PrintEffort_Realtech;
import de.norvovex.views.offer.PrintOffer_HOB;
import de.norvovex.views.offer.PrintOffer_IHF;
import de.norvovex.views.offer.PrintOffer_Lauer;
import de.norvovex.views.offer.PrintOffer_NetCologne;
import de.norvovex.views.offer.PrintOffer_OEW;
import de.norvovex.views.offer.PrintOffer_Previon;
import de.norvovex.views.offer.PrintOffer_Sigma;
import java.text.DecimalFormat;
import java.util.TreeMap;
import java.util.Vector;
import com.cyteto.v20.datastore.Query;
import java.util.HashMap;
import java.util.Hashtable;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;
import de.norvovex.pmkernel.ContractStatus;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds only static members. The byte constants select the layout in print and writeData, and the
 * two sets classify action commands.
 */
public class OfferPrintOut {

   /**
    * The default line-by-line offer layout. printMZ and printICD pass this value as a literal
    * (byte) 0 to writeAddress and writeData.
    */
   public final static byte PRINT_OFFER = 0;

   /**
    * In writeData this type prints one row per project, using OfferHeader.groupPositionByProjects,
    * instead of one row per offer line.
    */
   public final static byte PRINT_595 = 1;

   /** 957 - RZ Dienstleistung */
   public static final byte PRINT_957 = 6;

   /** 766 Abnahme-Protokoll */
   public static final byte PRINT_766 = 7;

   /** 843 Mängelliste Abnahme */
   public static final byte PRINT_843 = 8;

   /** 27 Leistungsnachweis */
   public static final byte PRINT_27 = 9;

   /** 1097 Erstellungsprotokoll */
   public static final byte PRINT_1097 = 10;

   /** 1104 */
   public static final byte PRINT_1104 = 11;

   /** 1104 ohne Logo */
   public static final byte PRINT_1104_NOLOGO = 12;

   /** 174 Stundennachweis */
   public static final byte PRINT_174 = 13;

   /** 1063 Zusatz-Stundennachweis */
   public static final byte PRINT_1063 = 14;

   /** Bestellnachweis */
   public static final byte PRINT_1142 = 15;

   /** 1134 Produktrückgabe ohne Seriennummern */
   public static final byte PRINT_1134 = 16;

   /** 1134 Produktrückgabe ohne Seriennummern, mit Summe */
   public static final byte PRINT_1134_SUM = 17;
   
   /** 1192 Leistungsnachweis ohne MWST */
   public static final byte PRINT_1192 = 18;

   /** 1510 Aufwandsabrechnung (Retail) */
   public static final byte PRINT_1510 = 19;

   /** 1509 Aufwandsabrechnung */
   public static final byte PRINT_1509 = 20;
   
   /** 1710 Aufwandsabrechnung */
   public static final byte PRINT_1710 = 21;
  
   /**
    * PRINT_EFFORT Angebot ohne Summenposition
    */
   public static final byte PRINT_EFFORT = 22;
   
   /**
    * PRINT_NOLOGO Angebot ohne Logo
    */
   public static final byte PRINT_NOLOGO = 23;

   /** 1453 Leistungsnachweis Pauschal (neues Layout) */
   public static final byte PRINT_1453 = 24;

   /** 1667 Agiles Angebot */
   public static final byte PRINT_1667 = 25;

   /**
    * Print Actions configured as "Standard"
    */
   public static Set<String> standardPrintActions = new HashSet<String>();

   static {
      // getStandardPrintAction searches these names in HashSet iteration order, which is not the
      // insertion order listed here, and returns the first one the OfferHeader template defines.
      standardPrintActions.add( "PrintMZ" );
      standardPrintActions.add( "Print957" );
      standardPrintActions.add( "Print766" );
      standardPrintActions.add( "Print843" );
      standardPrintActions.add( "Print27" );
      standardPrintActions.add( "Print1104" );
      standardPrintActions.add( "Print174" );
      standardPrintActions.add( "Print1063" );
      standardPrintActions.add( "Print1097" );
      standardPrintActions.add( "Print449" );
      standardPrintActions.add( "Print595" );
      standardPrintActions.add( "Print1142" );
      standardPrintActions.add( "Print1134" );
      standardPrintActions.add( "Print1510" );
      standardPrintActions.add( "Print1509" );
      standardPrintActions.add( "Print1710" );
      standardPrintActions.add( "Print1453" );
      standardPrintActions.add( "Print1192" );
   }

   /**
    * Print Actions configured as "Printout" (i.e. special prints)
    */
   public static Set<String> specialPrintActions
   = new HashSet<String>();

   static {
      // Only isPrintOfferAction recognises these names. getStandardPrintAction never returns them,
      // because it looks only in standardPrintActions.
      specialPrintActions.add( "Print1104NoLogo" );
      specialPrintActions.add( "PrintNoLogo" );
      specialPrintActions.add( "Print1134Sum" );
   }

   /**
    * Generiert ein Angebot in outputFile.
    */
   public static EasyFile print(
         EasyFile outputFile,
         Document offer,
         String directory,
         byte type,
         File openOfficeTemplate,
         Value queueOption
         ) {

      // Passes "Undefined" as the grouping. writeData treats "Undefined" the same as "No
      // grouping", so every offer line gets its own row.
      return print( outputFile, offer, directory, type, "Undefined",
            openOfficeTemplate, queueOption );
   }

   /**
    * Generiert ein Angebot in outputFile.
    */
   public static EasyFile print(
         EasyFile outputFile,
         Document offer,
         String directory,
         byte type,
         String grouping,
         File openOfficeTemplate,
         Value queueOption
         ) {

      // The Application owns the datastore, the settings component and the current view, which are
      // used throughout the method.
      Application application = offer.getApplication();

      Projectile projectile
      = application.getComponentOfType( Projectile.class );

      // Reloads the offer through a fresh DocumentLink so the printout uses the stored state of
      // the offer, not the caller's in-memory copy. A missing offer becomes an unchecked
      // RuntimeException.
      try {
         // Aktuelle Version des Angebots verwenden
         offer = application.load( new DocumentLink( offer ) );
      } catch ( DataNotFoundException ex ) {
         throw new RuntimeException( ex );
      }

      PrintingSettings settings = projectile.getPrintingSettings();

      // Starts from the global switch. OpenOffice is used only if it is enabled and a template is
      // found: the caller's template comes first, then the configured offer template name. An
      // empty name falls back to RTF output.
      boolean useOpenOffice = settings.getEnableOpenOffice();

      if ( useOpenOffice ) {

         if ( openOfficeTemplate != null ) {
            useOpenOffice = true;
         } else {
            String openOfficeTemplateFileName
            = settings.getOOOfferTemplate();
            // StringUtils.isEmpty covers both a null and an empty configured name, so either one
            // switches the print back to the RTF path.
            if ( !StringUtils.isEmpty( openOfficeTemplateFileName ) ) {                     
               openOfficeTemplate = new File(
                     Fullname.fullname( settings.getOOTemplateDir()
                           + "/" + openOfficeTemplateFileName ) );
               useOpenOffice = true;
            } else {
               useOpenOffice = false;
            }
         }
      }               

      // The "Projectile" customization may be null. Each later use checks it first, except where
      // it is read as desk inside writeData.
      Document config = projectile.getCustomization( "Projectile" );

      OfferHeader offUtil = new OfferHeader( offer );

      Document project = offUtil.getProjectDocument();

      // When the project cannot be obtained even though the offer links one, the project document
      // is loaded only to show its description in an access-denied error. The method then returns
      // null, so callers must be ready for a null EasyFile.
      if ( project == null && J.notNull(offer.getValue( "Project" )) ) {

         try {
            // If this load fails, the exception is only logged and no error message is shown, but
            // the method still returns null.
            String projectStr = application.load( offer.documentLinkValue( "Project" ) ).getDescription();
            application.getCurrentView().showError( new LocalizedString( "Access", "Access to document '$0' is denied", projectStr ).toString( application.getLanguage() ) );
         } catch ( DataNotFoundException e ) {
            application.log( e );
         }

         return null;
      }

      // The Project helper is used only by writeAddress, which reads the project document back out
      // of it.
      Project projectUtil = new Project( project );

      // Builds the RTF template path from the working directory and the "OfferTemplate" system
      // property. Later branches may replace it depending on type, language and commission type.
      String offerTemplate
      = Fullname.fullname( "." ) + File.separatorChar 
      + application.getSystemProperty( "OfferTemplate" ).stringValue();

      // The agile offer type reads its RTF template from a separate system property, before the
      // client-specific lookup below runs.
      if ( type == PRINT_1667 ) {
         offerTemplate
         = Fullname.fullname( "." ) + File.separatorChar 
         + application.getSystemProperty( "OfferTemplateNew" ).stringValue();
      }
      
      // The client id is used only to look for a client-specific variant of the RTF template file.
      String clientId = application.getClientId();

      // Inserts "_<clientId>_" before the first ".rtf". With "offer.rtf" and client "7" this gives
      // "offer_7_.rtf". The variant is used only if that file exists, and only for the template
      // chosen so far; the type-specific templates below replace it without this lookup.
      int ext = offerTemplate.indexOf(".rtf");
      if(ext > -1) {
        String before = offerTemplate.substring( 0 , ext);
        String after = offerTemplate.substring( ext );
        String clientInvoiceTemplate = before + "_"+clientId+"_"+after;

        File f = new File(clientInvoiceTemplate);
        if(f.exists()) {
          offerTemplate = clientInvoiceTemplate;
        }
      }

      // The two no-logo types switch templates. With OpenOffice, the no-logo OO template is used
      // only if one is configured, otherwise the earlier OO template stays. With RTF, the path
      // always moves to "OfferTemplateNoLogo".
      if ( type == PRINT_NOLOGO
            || type == PRINT_1104_NOLOGO ) {

         if ( useOpenOffice ) {
            String openOfficeTemplateFileName
            = settings.getOOOfferTemplate_NoLogo();
            if ( !StringUtils.isEmpty( openOfficeTemplateFileName ) ) {
               openOfficeTemplate = new File(
                     Fullname.fullname( settings.getOOTemplateDir()
                           + "/" + openOfficeTemplateFileName ) );
            }
         } else {

            // Because this runs only in the RTF branch, the OpenOffice no-logo print keeps the RTF
            // path unchanged. That path is not used there anyway.
            offerTemplate
            = Fullname.fullname( "." ) + File.separatorChar
            + application.getSystemProperty(
                  "OfferTemplateNoLogo" ).stringValue();
         }
      } else if ( type == PRINT_1134_SUM ) {

         // For the sum variant of the return printout, the configured OO sum template is tried. If
         // that file does not exist, the print falls back to RTF, which is why the RTF sum
         // template is always assigned afterwards.
         if ( useOpenOffice ) {
            String openOfficeTemplateFileName
            = settings.getOOOfferSumTemplate();
            openOfficeTemplate = new File(
                  Fullname.fullname( settings.getOOTemplateDir()
                        + "/" + openOfficeTemplateFileName ) );
            if ( !openOfficeTemplate.exists() ) {
               useOpenOffice = false;
            }
         }

         // Assigned in both modes, so the RTF fallback taken above always has a matching template.
         offerTemplate
         = Fullname.fullname( "." ) + File.separatorChar
         + application.getSystemProperty(
               "OfferSumTemplate" ).stringValue();
      } else if ( type == PRINT_EFFORT ) {

         // The effort type uses its own RTF template. A project whose commission type is exactly
         // "Aufwand" selects a further variant.
         offerTemplate
         = Fullname.fullname( "." ) + File.separatorChar
         + application.getSystemProperty(
               "EffortTemplate" ).stringValue();

         // Reads the project document without a null check. This branch assumes the earlier lookup
         // found a project.
         if ( !project.getValue( "TypeCommision" ).isNull() ) {

            String typeCom = project.stringValue( "TypeCommision" );

            if ( typeCom.equals( "Aufwand" ) ) {

               offerTemplate
               = Fullname.fullname( "." ) + File.separatorChar
               + application.getSystemProperty(
                     "EffortTemplateEffort" ).stringValue();
            }
         }
      }

      /*
       * Sonderbehandlung englisches Angebot
       */
      if ( config != null
            && config.hasValue( "CommerzbankRelease" )
            && config.booleanValue( "CommerzbankRelease" )
            && project != null ) {

         // Applies only when the customization flag is true and a project exists. A customer whose
         // Language is set to anything other than "German" gets the English RTF template. This
         // replaces any type-specific RTF template chosen above.
         Document customer = null;
         try {
            // Failures to read the customer are logged. The customer then stays null, so the
            // default-language template is kept.
            customer = project.followLink( "Customer", false );
         } catch ( DataNotFoundException e ) {
            application.log( e );
         } catch ( AccessException e ) {
            application.log( e );
         }

         if ( customer != null
               &&customer.hasValue( "Language" )
               && !customer.get( "Language" ).isNull() ) {

            String language = customer.stringValue( "Language" );

            // The comparison is exact and case-sensitive. Only the literal "German" keeps the
            // German template, and a null language never reaches this point because of the isNull
            // check.
            if ( !language.equals( "German" ) ) {
               offerTemplate
               = Fullname.fullname( "." ) + File.separatorChar
               + application.getSystemProperty( "EnglishOfferTemplate" ).stringValue();
            }
         }
      }

      /*
       * Sonderbehandlung Aufwand
       */
      if ( type == PRINT_1509 
            && !project.getValue( "TypeCommision" ).isNull() ) {

         // For PRINT_1509 with commission type "Aufwand", the effort template is applied last, so
         // it also overrides an English template chosen just above.
         String typeCom = project.stringValue( "TypeCommision" );

         if ( typeCom.equals( "Aufwand" ) ) {

            offerTemplate
            = Fullname.fullname( "." ) + File.separatorChar
            + application.getSystemProperty(
                  "OfferTemplateEffort" ).stringValue();
         }
      }

      // Locale der Print-Vorlage Einstellen
      Document customer = null;
      // Customer and contact are read again here only to set the printing language. Read errors
      // are swallowed and leave null, which changePrintingLanguage receives as is.
      try {
         customer = project.followLink("Customer");
      } catch (DataNotFoundException ex) {
      } catch (AccessException ex) {
      }

      Document contact = null;
      try {
         contact = project.followLink("Contact");
      } catch (DataNotFoundException ex) {
      } catch (AccessException ex) {
      }
      // Sets the language used for captions before any placeholder is filled. All caption lookups
      // in writeAddress and writeData therefore follow this choice.
      PrintOutUtils.changePrintingLanguage(application, project, contact, customer);

      TemplateReplacer template = null;

      // With OpenOffice, the replacer is built from the offer document and collects values for the
      // TemplateProcessor. With RTF, it is built from the template file that is later printed
      // directly.
      if ( useOpenOffice ) {

         template = new TemplateReplacer( offer );

      } else {

         template = new TemplateReplacer( offerTemplate );
      }

      /*
       * Adresse eintragen
       */
      Map addressFieldMap = writeAddress( offer, projectUtil, application, type, useOpenOffice );
      // Every entry returned by writeAddress becomes one global placeholder. The map keys are the
      // placeholder names, and some values may be null, for example "Kunde1".
      Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
      while ( addressFieldIterator.hasNext() ) {
        String addressFieldKey = (String)addressFieldIterator.next();
        String addressField = (String)addressFieldMap.get( addressFieldKey );
        template.replace( addressFieldKey, addressField );
      }

      /*
       * Angebotsinformationen eintragen
       */
      Map infosMap = writeInfoLine( offer );
      // Copies the employee and date fields from writeInfoLine. If the offer has no employee, the
      // map is empty and these placeholders are left as they are.
      Iterator infoFieldIterator = infosMap.keySet().iterator();
      while ( infoFieldIterator.hasNext() ) {
        String infoFieldKey = (String)infoFieldIterator.next();
        String infoField = (String)infosMap.get( infoFieldKey );
        template.replace( infoFieldKey, infoField );
      }

      /*
       * Dokumentzeilen eintragen
       */
      writeData( template, offer, type, grouping, useOpenOffice );

      // Script-defined replacements run after all built-in placeholders have been filled.
      PrintOutUtils.replaceFromScript( offer, template, null );

      // The RTF format applies only to the non-OpenOffice path. Otherwise it is replaced by the
      // format chosen below.
      OOFilters.Format outputFormat = OOFilters.Format.RTF;

      if ( useOpenOffice ) {

         // Format precedence, lowest first: the offer-specific output format if set, otherwise the
         // general format, then the ConditionalOOFormat figure, then an explicit OutputFormatOO
         // value on the offer.
         if ( settings.getOutputFormatOffer() != null ) {
            outputFormat = settings.getOutputFormatOffer();
         } else {
            outputFormat = settings.getOutputFormat();
         }

         String conditionalOOFormatField = "ConditionalOOFormat";
         if ( offer.hasValue( conditionalOOFormatField ) ) {
            // The figure is recalculated before it is read, so its value reflects the current
            // offer data and not an outdated stored value.
            offer.recalculateFigure( conditionalOOFormatField, new FigureAgeDefinition( 0 ), false, true, true );
            if ( !offer.getValue( conditionalOOFormatField ).isNull() ) {
               outputFormat = OOFilters.getFormatByString(
                     offer.stringValue( conditionalOOFormatField ) );
            }
         }

         if ( offer.hasValue( "OutputFormatOO" )
               && !offer.getValue( "OutputFormatOO" ).isNull() ) {

            // OutputFormatOO is checked last, so a value set directly on the offer overrides both
            // the settings and the conditional figure.
            outputFormat = OOFilters.getFormatByString(
                  offer.stringValue( "OutputFormatOO" ) );
         }

         // The caller's file gets the extension of the chosen format. The OpenOffice output itself
         // is written to printFile, a copy of it placed in the invoice directory.
         outputFile.setExtension(
               OOFilters.getExtension( outputFormat ) );

         EasyFile printFile = new EasyFile( outputFile );

         // printFile is moved into the invoice path; the returned outputFile keeps the caller's
         // directory.
         printFile.setDir( new File( projectile.getInvoicePath() ) );

         // Queued rendering is chosen only when the JVM system property bsm.openoffice.queue
         // parses as true. It defaults to "false", so output is synchronous unless the property is
         // set.
         if ( Value.toBoolean( System.getProperty( "bsm.openoffice.queue", "false" ) ) ) {

            // The session's current language is captured for the PrintTask before the application
            // switches to the optional "DefaultLanguage" stored in its data.
            String language = application.getLanguage();
            String defaultLanguage = (String) application.getData( "DefaultLanguage" );
            if ( defaultLanguage != null ) {
               application.setLanguage( defaultLanguage );
            }

            // Sets the caller-supplied Value to true, so the caller can tell that the print went
            // through the queue.
            queueOption.setValue( true );                  

            // This action runs after the queued task finishes and links the produced file to the
            // offer through PrintOutUtils.linkResult. unlink and link detach the offer from its
            // datastore and reattach it by datastore name, around the time the task is held by the
            // queue.
            class AfterPrintAction implements AfterExecutionAction {

               private PrintingSettings settings;
               private EasyFile printFile;

               private Document document;

               public AfterPrintAction(
                     PrintingSettings settings,
                     EasyFile printFile,
                     Document document ) {

                  this.settings = settings;
                  this.printFile = printFile;
                  this.document = document;
               }

               public void perform( Application application ) {

                  PrintOutUtils.linkResult( application, settings, printFile, document );
               }

               public void unlink() {

                  document.unlink();
               }

               public void link( Application application ) {

                  // Reattaches the offer using the datastore that the given application resolves
                  // from the offer's stored datastore name.
                  document.link( application.getDatastore( document.getDatastoreName() ) );
               }      
            }

            AfterPrintAction afterPrintAction
            = new AfterPrintAction( settings, printFile, offer );

            // Presents the finished file to the user under the localized "Document/Offer" caption
            // once the queue reports a result.
            class PresentPrintResult extends SimplePresentResultAction {

               private static final long serialVersionUID = 1L;
               private EasyFile printFile;


               public PresentPrintResult( EasyFile printFile ) {

                  super( Loc.untranslated( "Print OfferHeader" ) );

                  this.printFile = printFile;
               }

               public void perform( Application application ) {

                  PrintOutUtils.displayResult( application, this.printFile, application
                        .getCaption( "Document", "Offer" ) );
               }
            }

            PresentResultAction presentResultAction
            = new PresentPrintResult( printFile );

            // Bundles everything the queue needs: the client and user ids, both actions, the
            // filled replacer, the OO template, the target file, the format and the language
            // captured before the switch.
            PrintTask printTask = new PrintTask( application.getClientId(),
                  application.getUserId(),
                  afterPrintAction,
                  presentResultAction,
                  template,
                  openOfficeTemplate,
                  printFile,
                  outputFormat,
                  language,
                  true );

            // Errors from submitting the task are shown to the user and not rethrown. The method
            // still returns outputFile.
            try {
               QueueUtils.performTask(
                     (WebBasedApplication) application,
                     printTask, new Execution() );
            } catch ( Exception ex ) {
               application.show( ex );
            }
         } else {

            // The synchronous path takes an OpenOffice connection from the application's pool and
            // renders the template into printFile before returning.
            OOConnectionPool connectionPool
            = application.getComponentOfType(
                  OOConnectionPool.class );

            TemplateProcessor ooTemplate
            = new TemplateProcessor();

            ooTemplate.replace( application, connectionPool, template, openOfficeTemplate, printFile, outputFormat );

            // The replacer is finalized only after the processor has used it. Calling it earlier
            // would release the collected replacements before rendering.
            template.finalize();
         }

      } else {
         // The RTF path always writes an .rtf file into the given directory and then finalizes the
         // replacer.
         outputFile.setExtension( "rtf" );

         template.print(outputFile, directory);
         template.finalize(); 
      }

      // Returns the caller's file object, with its extension set. In the OpenOffice case the
      // rendered file is printFile in the invoice directory.
      return outputFile;
   }


	/**
	 * Fills all line rows and totals of an offer. orderType chooses the layout: line-by-line
	 * types, project grouping, fee/production grouping, or delegation to a type-specific writer.
	 * groupingMode matters only for the line-by-line types. isOpenOffice switches line breaks to
	 * "\n" and enables the separate optional-lines section.
	 */
	public static void writeData( TemplateReplacer printOut, Document offer,
			byte orderType, String groupingMode, boolean isOpenOffice ) {

		Application app = offer.getApplication();
		Projectile p = app.getComponentOfType(Projectile.class);
		PrintingSettings ppSettings = p.getPrintingSettings();
		// Every amount and quantity printed with decForm follows the number format configured in
		// the printing settings.
		DecimalFormat decForm = ppSettings.createDecimalFormat();
		Document desk = p.getCustomization( "Projectile" );

		OfferHeader invUtil = new OfferHeader( offer );
		CollectionDocument positions = invUtil.getLines();

		// Width handed to StringUtils.writeDigits for the printed position numbers.
		int digits = 2;

		SystemDocument systemDocument = p.getSystemDocument();
		// Text line breaks are "\par " in RTF display mode and "<br>" otherwise. OpenOffice
		// overrides both with "\n". Multi-line fields are converted with this value.
		String lineBreak = "";
		if (systemDocument.getDisplayOption().equals("RTF")) {
			lineBreak = "\\par ";
		} else {
			lineBreak = "<br>";
		}


		if (isOpenOffice) {
			lineBreak = "\n";
		}


		// Despite its name, this adds up the Hours of every job line. GesamtTage later divides the
		// total by workingHoursDay.
		double workingDays = 0;

		Document occ = null;
		Currency primaryCurrency = null;
		boolean bOfferInAlternateCurrency = false;
		Double alternateCurrencyFactor = null;

		// The branch from the customization selects a calendar whose working hours per day turn
		// hours into days. Without a branch or calendar, 8 hours per day is used.
		Value val_Branch = desk.hasValue( "Filiale" ) ? desk.get( "Filiale" ) : null;

		Calendar calendar = null;

		if ( val_Branch != null ) {
			calendar = p.getCalendar( val_Branch.stringValue() );
		}


		double workingHoursDay = 8;
		if ( calendar != null ) workingHoursDay = calendar.getWorkingHoursDay();

		// The project's currency decides whether the offer is in an alternate currency. The
		// project's Rate is taken as the conversion factor.
		if (offer.hasValue("Project") && !offer.get("Project").isNull()) {

			try {
				occ = app.getDocument(offer.documentLinkValue("Project"));
				if (occ != null) {
					if (occ.hasValue("Currency") && !occ.get("Currency").isNull()){
						primaryCurrency = p.getCurrencyByLink(occ.documentLinkValue("Currency"));
					}

					if ( !occ.getValue( "Rate" ).isNull() ) {
						alternateCurrencyFactor = new Double( occ.doubleValue( "Rate" ) );
					}
				}
			} catch (AccessException e) {
				app.handleException(e);
			} catch (DatastoreException e){
				app.handleException(e);
			}

		}

		// A Rate on the offer itself overrides the project's rate.
		if ( offer.hasValue( "Rate" ) && !offer.getValue( "Rate" ).isNull() ) {
			alternateCurrencyFactor = new Double( offer.doubleValue( "Rate" ) );
		}

		// Alternate-currency mode applies only when the project has a currency and it differs from
		// the default currency. A project without a currency always prints in the default
		// currency.
		bOfferInAlternateCurrency = ((primaryCurrency != null) && !primaryCurrency.equals( p.getDefaultCurrency() ) );

		// Net and gross totals come from the offer as stored. Optional lines and any
		// project-management surcharge are applied to these values further down.
		double dTotalNetto = offer.doubleValue("Amount");
		double totalNetto_Normal = 0.0;
		double totalNetto_Minimum = 0.0;
		double nettoOptional = 0.0;
		double dTotal = offer.doubleValue("OfferTotal");
		double totalOptional = 0.0;
		Document tax = null;

		// If the VAT document cannot be read, dTaxPercent stays 0. Optional gross amounts then
		// equal their net amounts.
		if (!offer.getValue("ValueAddedTax").isNull()) {
			DocumentLink link = offer.documentLinkValue("ValueAddedTax");
			try {
				tax = app.getDocument( link );
			} catch (AccessException e) {
				app.handleException(e);
			} catch (DataNotFoundException e) {
				app.handleException(e);
			}
		}

		double dTaxPercent = 0.0;
		if (tax != null) {
			dTaxPercent = tax.doubleValue("TaxAmount");
		}


		int precision = 2;
		String currency = "";
		String currencyPZW = "";

		// Primary precision and symbol: the default currency normally, or the project currency in
		// alternate mode.
		if ( !bOfferInAlternateCurrency ) {
			precision = p.getDefaultCurrency().getPrecision();
			currency = p.getDefaultCurrency().getPrintConstant();
			currencyPZW = currency;
		}
		else {
			precision = primaryCurrency.getPrecision();
			currency = primaryCurrency.getPrintConstant();
			currencyPZW = currency;
		}

		int precisionCurr = 2;
		String currencyZW = "";
		String secondCurrencyPrint = "";

		MoneyExchange moneyExchange = p.getMoneyExchange();

		// Secondary currency. In normal mode it is the configured secondary currency, and the
		// factor defaults to 1.0. In alternate mode it is the default currency, and a missing
		// factor is taken from the exchange rate of one unit at the current time.
		if ( !bOfferInAlternateCurrency ) {
			precisionCurr = p.getSecondaryCurrency().getPrecision();
			currencyZW = p.getSecondaryCurrency().getPrintConstant();
			secondCurrencyPrint = currencyZW;

			if ( alternateCurrencyFactor == null ) alternateCurrencyFactor = 1.0d;
		}
		else {
			precisionCurr = p.getDefaultCurrency().getPrecision();
			currencyZW = p.getDefaultCurrency().getPrintConstant();
			secondCurrencyPrint = currencyZW;

			if ( alternateCurrencyFactor == null ) {
				try{
					// Converts 1.0 from the default currency into the project currency. With a
					// rate of 1.1, amounts are later multiplied by 1.1, so a line of 1000.00
					// prints as 1100.00.
					alternateCurrencyFactor = new Double(moneyExchange.convert(1.0d, currencyZW,currency, new DateTime()) );
				}
				catch(NoExchangeRateException e){
					app.log(e);
				}
			}
		}

		// When the customization asks for it and the print constant is exactly "EUR", the RTF euro
		// symbol replaces the currency text in "Waehrung".
		currencyPZW = currency;
		if(desk != null && desk.hasValue("PrintEuroSymbol") && desk.booleanValue("PrintEuroSymbol") && currency.equals("EUR")){
			currencyPZW = PrintOutUtils.EURO_SYMBOL_RTF;
		}
		printOut.replace("Waehrung",currencyPZW);

		// these output types print the offer lines one by one or grouped by the grouping mode
		if ( orderType == PRINT_OFFER || orderType == PRINT_766 || orderType == PRINT_1509 || orderType == PRINT_1104 ||
				orderType == PRINT_1453 || orderType == PRINT_1667 || orderType == PRINT_1104_NOLOGO || orderType == PRINT_EFFORT ) {

			// Both "Undefined" and "No grouping" print every line separately. Any other mode is
			// passed to PrintOutUtils.groupPositions with the currency factor.
			if ( groupingMode.equals( "Undefined" ) || groupingMode.equals( "No grouping" )  ) {

				CollectionDocument allPositions2 = positions;

				// Regular and optional lines are numbered separately. offPos counts regular lines
				// and jOfferPos counts optional ones, so both sections start at 1.
				int offPos = 0;
				int jOfferPos = 0;
				double nStundenInsg = 0.0;
				double nStundenInsgNormal = 0.0;
				double nStundenInsgMinimum = 0.0;
				double nStundenInsgOptional = 0.0;

				for ( int j = 0; j < allPositions2.getDocumentCount(); j++ ) {

					Document offerLine = allPositions2.getDocument( j );
					double dAnzahl = offerLine.doubleValue( "Hours" );
					// The Normal and Minimum flags decide whether a line's HoursNormal or
					// HoursMinimum values are printed and summed. Lines without these fields count
					// as unflagged.
					boolean bPrintItemNormal = offerLine.hasValue( "FlagNormal" ) && offerLine.booleanValue( "FlagNormal" );
					boolean bPrintItemMinimum = offerLine.hasValue( "FlagMinimum" ) && offerLine.booleanValue( "FlagMinimum" );
					String positionUnit = "pcs"; // by default

					// A missing source is ignored silently, while an access error is logged. In
					// both cases source stays null and the line is treated as neither job, item
					// nor budget.
					Document source = null;
					try {
						source = app.getDocument( offerLine.get( "Source" ).documentLinkValue() );
					} catch (DataNotFoundException e) {
					} catch (AccessException e) {
						app.log(e);
					}

					String section;
					section = "Positionen";
					
					// Only in OpenOffice mode are optional lines moved into "PositionenOptional"
					// and their amounts collected. In RTF mode every line goes to "Positionen" and
					// nettoOptional stays 0.
					if (isOpenOffice) {
						// A line counts as optional when OfferLineOption is exactly "3 optional"
						// or its Optional flag is true.
						if ( ( offerLine.hasValue( "OfferLineOption" ) && !offerLine.getValue( "OfferLineOption" ).isNull() &&
							   offerLine.stringValue( "OfferLineOption" ).equals( "3 optional" ) ) ||
							 ( offerLine.hasValue( "Optional" ) && offerLine.booleanValue( "Optional" ) ) ) {

							section = "PositionenOptional";

							// AmountExternal2 is preferred when the field exists. Gross adds the
							// tax percentage: 500.00 net at 19 % adds 595.00 to totalOptional.
							if (offerLine.hasValue("AmountExternal2")){
								nettoOptional = nettoOptional + offerLine.doubleValue("AmountExternal2");
								totalOptional = totalOptional + (offerLine.doubleValue("AmountExternal2") * (100 + dTaxPercent) / 100);
							}
							else{
								nettoOptional = nettoOptional + offerLine.doubleValue("AmountExternal");
								totalOptional = totalOptional + (offerLine.doubleValue("AmountExternal") * (100 + dTaxPercent) / 100);
							}

							// Job hours on optional lines add only to the optional hour total.
							// They do not add to nStundenInsg.
							if ( source != null && source.getType().equals( "Job" ) ) {
								positionUnit = "h";
								nStundenInsgOptional = nStundenInsgOptional + dAnzahl;
							}


							jOfferPos++;
							printOut.replacePosition(section,"PositionOptional",StringUtils.writeDigits(jOfferPos, digits));
						}
						else {
							// Only job lines add to the hour totals. The Normal and Minimum totals
							// also need their flag and field.
							if ( source != null && source.getType().equals( "Job" ) ) {
								positionUnit = "h";
								nStundenInsg = nStundenInsg + dAnzahl;

								if ( bPrintItemNormal && offerLine.hasValue( "HoursNormal" ) ) {
									nStundenInsgNormal = nStundenInsgNormal + offerLine.doubleValue( "HoursNormal" );
								}

								if ( bPrintItemMinimum && offerLine.hasValue( "HoursMinimum" ) ) {
									nStundenInsgMinimum = nStundenInsgMinimum + offerLine.doubleValue( "HoursMinimum" );
								}
							}

							offPos++;
							printOut.replacePosition(section,"Position",StringUtils.writeDigits(offPos,digits));
						}
					}
					else {
						// RTF mode numbers every line in one sequence, including lines that would
						// be optional in OpenOffice mode.
						offPos++;
						printOut.replacePosition(section,"Position",StringUtils.writeDigits(offPos,digits));
					}


					// Uses the stored UnitPrice when that field is enabled, or when the offer has
					// both maintenance fields. Otherwise the unit price is the amount divided by
					// hours: 1200.00 over 8 h gives 150.00, and 0 h gives 0 to avoid dividing by
					// zero.
					double singlePrice;
					if ( offerLine.getField( "UnitPrice" ).isEnabled() || ( offer.hasValue( "MaintenanceCostsP" ) && offer.hasValue( "TSSupport" ) ) )
						singlePrice = offerLine.doubleValue( "UnitPrice" );
					else
						singlePrice = dAnzahl != 0.0d ? offerLine.doubleValue( "AmountExternal" ) / dAnzahl : 0.0d;
					Value.round( singlePrice, precision );

					// "Anzahl" gets the line's Hours with two decimals. The same string is reused
					// as "AnzahlTage" for lines that are not jobs.
					String singlePriceStr = StringUtils.printPrecision( dAnzahl, 2, decForm );
					printOut.replacePosition( section, "Anzahl", singlePriceStr );

					String hoursNormal = "";
					if ( bPrintItemNormal && offerLine.hasValue( "HoursNormal" ) )
						hoursNormal = StringUtils.printPrecision( offerLine.doubleValue( "HoursNormal" ), 2, decForm );
					printOut.replacePosition( section, "AnzahlNormal", hoursNormal );

					String hoursMinimum = "";
					if ( bPrintItemMinimum && offerLine.hasValue( "HoursMinimum" ) )
						hoursMinimum = StringUtils.printPrecision( offerLine.doubleValue( "HoursMinimum" ), 2, decForm );
					printOut.replacePosition( section, "AnzahlMinimum", hoursMinimum );

					// For job lines, days are hours divided by working hours per day. 16 h at 8 h
					// per day prints 2 with MANDAYS_PRECISION decimals.
					if ( source != null && source.getType().equals( "Job" ) )
						printOut.replacePosition( section,"AnzahlTage",StringUtils.printPrecision(dAnzahl / workingHoursDay,PrintOutUtils.MANDAYS_PRECISION,decForm));
					else
						printOut.replacePosition( section, "AnzahlTage", singlePriceStr );

					String bezeichnung = "";
					if (offerLine.hasValue("Description") && !offerLine.get("Description").isNull()){
						bezeichnung = offerLine.stringValue("Description");
					}

					String bemerkung = "";
					if (offerLine.hasValue("Note") && !offerLine.get("Note").isNull()){
						bemerkung = offerLine.stringValue("Note");
					}

					// The extra remark for job lines comes from the first non-null of: the line
					// Note, the job Note, the Note of the job's occupation. The job's hours are
					// also added to workingDays here.
					String zusatzBem = "";
					if (source != null && source.getType().equals("Job") ){
						workingDays = workingDays + dAnzahl;
						if (!offerLine.getValue("Note").isNull()){
							zusatzBem = offerLine.stringValue("Note");
						} else if (!source.getValue("Note").isNull()){
							zusatzBem = source.stringValue("Note");
						} else if (!source.getValue("Occupation").isNull()) {
							try {
								// An access error on the occupation is ignored and a datastore
								// error is logged. Either way the remark stays empty.
								Document occ2 = source.followLink("Occupation",false);
								if (!occ2.getValue("Note").isNull()){
									zusatzBem = occ2.stringValue("Note");
								}
							} catch (DatastoreException e) {
								app.log(e);
							} catch (AccessException e) {
							}
						}
						
					}
					printOut.replacePosition(section,"ZusatzBemerkung",zusatzBem);

					// The 1104 layouts print the job's own Note and Description in place of the
					// line's texts, when the job has them.
					if ( ( orderType == PRINT_1104 || orderType == PRINT_1104_NOLOGO )  && source != null && source.getType().equals( "Job" ) ) {
						if ( !source.get( "Note" ).isNull() )
							bemerkung = source.stringValue( "Note" );
						if ( !source.get( "Description" ).isNull() )
							bezeichnung = source.stringValue( "Description" );
					}
					// Converts stored newlines into the output's line-break form so multi-line
					// notes break correctly in RTF, HTML or OpenOffice.
					bemerkung = StringUtils.change( "\n", lineBreak, bemerkung );
					printOut.replacePosition( section, "Bemerkung", bemerkung );

					// The 766 layout adds per-line project dates, place of fulfilment and, for
					// effort projects, the job's employee caption, all read from the source's
					// project.
					if ( orderType == PRINT_766 ) {

						String projektBeginn = "";
						String projektEnde = "";
						String erfOrt = "";
						String posMA = "";

						if ( source != null ) {

							Document project = null;
							if ( source.hasValue( "Project" ) && !source.get( "Project" ).isNull() ) {
								try {
									project = app.getDocument( source.documentLinkValue( "Project" ) );
								} catch ( DatastoreException e ) {
									app.handleException( e );
								} catch ( AccessException e ) {
									app.handleException( e );
								}
								// The project Description replaces the line description for this
								// layout. This only happens when the project could be loaded.
								if ( project != null && project.hasValue( "Description" ) && !project.get( "Description" ).isNull() )
									bezeichnung = project.stringValue( "Description" );

								if ( project.hasValue( "ProjectBeginDatePlanning" ) && !project.get( "ProjectBeginDatePlanning" ).isNull() )
									projektBeginn = project.stringValue( "ProjectBeginDatePlanning" );
								if ( project.hasValue( "ProjectEndDatePlanning" ) && !project.get( "ProjectEndDatePlanning" ).isNull() )
									projektEnde = project.stringValue( "ProjectEndDatePlanning" );

								// The employee is printed only when the project's commission type
								// is "Aufwand" and the source is a job.
								if ( !project.getValue( "TypeCommision" ).isNull() && project.stringValue( "TypeCommision" ).equals( "Aufwand" ) && source.getType().equals( "Job" ) ) {
									posMA = app.getCaption( source.documentLinkValue( "Employee" ), false );
								}

							}


							if ( source.hasValue( "Erfuellungsort" ) && !source.getValue( "Erfuellungsort" ).isNull() )
							erfOrt = source.stringValue( "Erfuellungsort" );

						}

						printOut.replacePosition( section,"ProjektBeginn",projektBeginn );
						printOut.replacePosition( section,"ProjektEnde",projektEnde );
						printOut.replacePosition( section,"ErfuellungsOrt",erfOrt );
						printOut.replacePosition( section,"PositionMA",posMA );
					}


					bezeichnung = StringUtils.change("\n", lineBreak, bezeichnung);

					// For the 1509 layout, job lines always use the job's Description, overriding
					// any earlier choice.
					if ( orderType == PRINT_1509 && source != null && source.getType().equals( "Job" ) )
						bezeichnung = source.stringValue( "Description" );

					// A non-zero trade discount is appended to the description unless the
					// customization sets NoDiscountInPositionDescription. A positive value reads
					// as a deduction. A negative value reads as a surcharge with its sign flipped,
					// so -5 prints "5.0".
					if ( ( !desk.hasValue( "NoDiscountInPositionDescription" ) || !desk.booleanValue( "NoDiscountInPositionDescription" ) ) &&
							offerLine.hasValue( "TradeDiscount" ) && !offerLine.getValue( "TradeDiscount" ).isNull() ) {

						double discount = offerLine.doubleValue( "TradeDiscount" );
						if ( discount != 0.0d ) {
							LocalizedString discountStr = new LocalizedString( "", "" );
							String discountPrint = StringUtils.printPrecision( discount, 1, decForm );
							String addPrint = StringUtils.printPrecision( 0.0d - discount, 1, decForm );

							if ( discount > 0 ) {
								discountStr = new LocalizedString( "Printing", "minus $0 % trade discount", discountPrint );
							}
							else {
								discountStr = new LocalizedString( "Printing", "plus $0 % surcharge", addPrint );
							}

							bezeichnung += ( " " + discountStr.toString( app ) );
						}
					}

					printOut.replacePosition( section, "Bezeichnung", bezeichnung );

					// The unit price is converted with the currency factor. When AmountExternal2
					// is set, the price becomes AmountExternal2 divided by hours and is printed
					// without the factor. The reassigned singlePrice also feeds the day rate and
					// the Normal/Minimum amounts below.
					String singleStr = StringUtils.printPrecision( singlePrice * alternateCurrencyFactor.doubleValue(), precision, decForm );

					if ( offerLine.hasValue( "AmountExternal2" ) && ! offerLine.getValue( "AmountExternal2" ).isNull() ) {
						singlePrice = offerLine.doubleValue( "AmountExternal2" ) / dAnzahl;
						singleStr = StringUtils.printPrecision( singlePrice, precision, decForm );
					}

					printOut.replacePosition( section, "Preis/Einheit", singleStr );

					String itemUnit = "";
					String budgetUnit = "";
					String budgetNote = "";
					// Items take their own Unit. Budgets take Unit and Note and also try the Unit
					// of their linked item. Other sources leave all three fields empty.
					if ( source != null && ( source.getType().equals( "Item" ) || source.getType().equals( "Budget" ) ) ) {
						if ( source.getType().equals( "Item" ) && source.hasValue( "Unit" ) ) {
							itemUnit = source.getLocalizedValue( "Unit" );
						}
						else {
							if ( source.hasValue( "Unit" ) ) {
								budgetUnit = source.getLocalizedValue( "Unit" );
							}

							if ( source.hasValue( "Note" ) ) {
								budgetNote = source.getLocalizedValue( "Note" );
							}

							Document itemDoc = null;

							try {
								// An access error on the linked item is skipped and a missing item
								// is logged. In both cases the item unit stays empty.
								itemDoc = source.followLink( "Item", false );
							} catch ( DataNotFoundException e ) {
								app.log( e );
							} catch ( AccessException e ) {
								// just skip
							}

							if ( itemDoc != null && itemDoc.hasValue( "Unit" ) ) {
								itemUnit = itemDoc.getLocalizedValue( "Unit" );
							}
						}
					}
					printOut.replacePosition( section, "ItemUnit", itemUnit );
					printOut.replacePosition( section, "BudgetUnit", budgetUnit );
					printOut.replacePosition( section, "BudgetNote", budgetNote );

					// The day rate is unit price × factor × working hours per day, so 150.00 × 1 ×
					// 8 prints 1200.00. It is filled only for job lines; other lines get an empty
					// value.
					String tagesStr = StringUtils.printPrecision( singlePrice * alternateCurrencyFactor.doubleValue() * workingHoursDay, precision, decForm );
					if ( source != null && source.getType().equals( "Job" ) ) {
						printOut.replacePosition( section, "Tagessatz", tagesStr );
					}
					else {
						printOut.replacePosition( section, "Tagessatz", "" );
					}

					// The line total is AmountExternal converted with the factor. It is overridden
					// below, without the factor, when AmountExternal2 is set.
					singleStr = StringUtils.printPrecision( offerLine.doubleValue( "AmountExternal" ) * alternateCurrencyFactor.doubleValue(), precision, decForm );

					String singleStrNormal = "";
					if ( bPrintItemNormal && offerLine.hasValue( "HoursNormal" ) ) {
						// Each Normal/Minimum amount is unit price × variant hours × factor. It is
						// also added to the matching net total printed as "NettobetragNormal" or
						// "NettobetragMinimum".
						double dEinzelpreisNormal = singlePrice * offerLine.doubleValue( "HoursNormal" ) * alternateCurrencyFactor;
						singleStrNormal = StringUtils.printPrecision(dEinzelpreisNormal , precision, decForm);
						totalNetto_Normal += dEinzelpreisNormal;
					}

					String singleStrMinimum = "";
					if ( bPrintItemMinimum && offerLine.hasValue( "HoursMinimum" ) ) {
						double dEinzelpreisMinimum = singlePrice * offerLine.doubleValue( "HoursMinimum" ) * alternateCurrencyFactor;
						singleStrMinimum = StringUtils.printPrecision( dEinzelpreisMinimum, precision, decForm );
						totalNetto_Minimum += dEinzelpreisMinimum;
					}


					if ( offerLine.hasValue( "AmountExternal2" ) && ! offerLine.getValue( "AmountExternal2" ).isNull() ) {
						singleStr = StringUtils.printPrecision( offerLine.doubleValue( "AmountExternal2" ), precision, decForm );
					}


					printOut.replacePosition( section, "Gesamt-Betrag", singleStr );
					if (offerLine.hasValue("TypeIndication")){
						String typeIndication = offerLine.getLocalizedValue("TypeIndication");
						printOut.replacePosition(section,"TypeIndication",typeIndication);
					}

					// The discount is the original amount minus the net amount, and it is printed
					// negative. An original of 1000.00 with a net of 900.00 prints "-100.00" with
					// the localized discount caption. A zero or negative difference prints
					// nothing.
					double dNetPrice = offerLine.doubleValue( "AmountExternal" );

					if ( offerLine.hasValue( "AmountExternal2" ) && ! offerLine.getValue( "AmountExternal2" ).isNull() ) {
						dNetPrice = offerLine.doubleValue( "AmountExternal2" );
					}

					double dNetPriceOriginal = offerLine.doubleValue( "AmountExternalOriginal" );
					String strNetPriceOriginal = StringUtils.printPrecision( dNetPriceOriginal * alternateCurrencyFactor.doubleValue(), precision, decForm );

					double dDiscount = dNetPriceOriginal - dNetPrice;
					String strDiscount = "";
					String strDiscountText = "";

					if ( dDiscount > 0.0d ) {
						strDiscount = StringUtils.printPrecision( dDiscount * alternateCurrencyFactor.doubleValue() * -1.0d, precision, decForm );
						strDiscountText = app.getCaption( "Printing", "minus trade discount" );
					}

					// With zero or negative hours, the whole original amount is used as the
					// original unit price instead of dividing by the hours.
					double dSinglePriceOriginal = dAnzahl > 0.0d ? dNetPriceOriginal / dAnzahl : dNetPriceOriginal;
					String strSinglePriceOriginal = StringUtils.printPrecision( dSinglePriceOriginal * alternateCurrencyFactor.doubleValue(), precision, decForm );
					String strDayRateOriginal = strSinglePriceOriginal;

					// For job lines the original day rate is the original unit price × hours per
					// day × factor. Other lines repeat the original unit price.
					if ( source != null && source.getType().equals( "Job" ) ) {
						strDayRateOriginal = StringUtils.printPrecision( dSinglePriceOriginal * workingHoursDay * alternateCurrencyFactor.doubleValue(), precision, decForm );
					}

					printOut.replacePosition( section, "OriginalEinzelpreis", strSinglePriceOriginal );
					printOut.replacePosition( section, "OriginalTagessatz", strDayRateOriginal );
					printOut.replacePosition( section, "OriginalBetrag", strNetPriceOriginal );

					printOut.replacePosition( section, "Rabatt", strDiscount );
					printOut.replacePosition( section, "RabattText", strDiscountText );


					printOut.replacePosition( section, "Gesamt-BetragNormal", singleStrNormal );
					printOut.replacePosition( section, "Gesamt-BetragMinimum", singleStrMinimum );

					// Appends the additional-information fields Text01 to Text09 and then Text10
					// in that order. Each is followed by an RTF "\par" whatever the output mode.
					Document positionDetailsDoc = offerLine.getAdditionalInformation(false);
					String additionalText = "";
					if (positionDetailsDoc != null){
						for (int m=1; m < 10; m++){
							if (positionDetailsDoc.hasValue("Text0" + new Value(m).stringValue()) && !positionDetailsDoc.get("Text0" + new Value(m).stringValue()).isNull()){
								additionalText = additionalText + positionDetailsDoc.get("Text0" + new Value(m).stringValue()).stringValue() + " \\par ";
							}
						}

						if (positionDetailsDoc.hasValue("Text10") && !positionDetailsDoc.get("Text10").isNull()){
							additionalText = additionalText + positionDetailsDoc.get("Text10").stringValue() + " \\par ";
						}
					}
					printOut.replacePosition(section,"AdditionalText",additionalText);

					// A PositionUnit field takes priority even if its value is null, in which case
					// the default "pcs" (or "h" for optional jobs) is kept. QuantityUnit is used
					// only when the line has no PositionUnit field.
					if ( offerLine.hasValue( "PositionUnit" ) ) {
						if ( !offerLine.getValue( "PositionUnit" ).isNull() ) {
							positionUnit = offerLine.stringValue( "PositionUnit" );
						}
					}
					else if ( offerLine.hasValue( "QuantityUnit" ) && !offerLine.getValue( "QuantityUnit" ).isNull() ) {
						positionUnit = offerLine.stringValue( "QuantityUnit" );
					}

					String positionUnitMD = positionUnit;

					// The person-day unit is derived only for job lines. Other lines print the
					// same unit in both columns.
					if ( source != null && source.getType().equals( "Job" ) ) {
						positionUnitMD = ( positionUnit.equals( "h" ) ) ? "Pd" : positionUnit;
						positionUnitMD = ( positionUnit.equals( "Hours" ) ) ? "Person days" : positionUnit;
					}

					// Both units are replaced by their captions in the "Printing" group, so the
					// printed text follows the printing language.
					positionUnit = app.getCaption( "Printing", positionUnit );
					positionUnitMD = app.getCaption( "Printing", positionUnitMD );
					printOut.replacePosition( section, "Einheit", positionUnit );
					printOut.replacePosition( section, "EinheitPT", positionUnitMD  );

					// Lines carrying the BraceletAttachmentBDD field also fill the listed figure
					// fields as row values of the "OfferLines" table. List values are joined with
					// the current line break.
					if (offerLine.hasValue("BraceletAttachmentBDD")){
						replaceFigures(lineBreak,offerLine,printOut,"OfferLines","UpperLeather","UpperLeatherNumber","CustArtNoUppLeath",
								"LiningLeather","LiningLeathNumber","CustArtNoLiLeath","BraceletAttachmentBDD","Buckle",
								"BraceletExecutionBDD","LenHolePartBDD","LenBuckPartBDD","TBPBDD","BuckleAppendBDD",
								"Material","Cutting","LoopNumLooBDD","LoopNumFixBDD","TypeSeamBDD","UpperThreadCol");
					}
				}

				// The hour totals include only job lines, and "SummeTagen" converts them with the
				// branch's hours per day. With 40 h and 8 h per day it prints 5.
				printOut.replace( "SummeStunden", StringUtils.printPrecision( nStundenInsg, 2, decForm ) );
				printOut.replace( "SummeStundenNormal", StringUtils.printPrecision( nStundenInsgNormal, 2, decForm ) );
				printOut.replace( "SummeStundenMinimum", StringUtils.printPrecision( nStundenInsgMinimum, 2, decForm ) );
				printOut.replace( "SummeTagen", StringUtils.printPrecision( nStundenInsg / workingHoursDay, 2, decForm ) );

				printOut.replace( "SummeStundenOptional", StringUtils.printPrecision( nStundenInsgOptional, 2, decForm ) );
				printOut.replace( "SummeTagenOptional", StringUtils.printPrecision( nStundenInsgOptional / workingHoursDay, 2, decForm ) );

			}
			else {
				PrintOutUtils.groupPositions( offer, groupingMode, printOut, alternateCurrencyFactor.doubleValue() );
			}
		}
		else if ( orderType == PRINT_595 ) {

			// groupPositionByProjects returns two maps keyed by the same project name: element 0
			// holds descriptions and element 1 holds prices as Values. TreeMap keeps the rows
			// sorted by that key.
			TreeMap[] projectsPositionsResult = OfferHeader.groupPositionByProjects( offer, app );

			TreeMap projectsPositions = projectsPositionsResult[0];
			TreeMap projectsPrices = projectsPositionsResult[1];

			int offPos = 0;
			final Iterator itProjects = projectsPositions.keySet().iterator();

			while ( itProjects.hasNext() ) {
				final String projectDocName = (String) itProjects.next();

				String projectDescription = "";
				String projectPrice = "";

				projectDescription = (String) projectsPositions.get( projectDocName );

				double projectPricevalue = 0.0d;
				final Value projetcPriceValue = (Value) projectsPrices.get( projectDocName );

				// A project without a price entry prints 0, formatted with two decimals.
				if ( projetcPriceValue != null ) projectPricevalue = projetcPriceValue.doubleValue();

				projectPrice = StringUtils.printPrecision( projectPricevalue, 2, decForm );


				printOut.replacePosition( "Positionen", "Position", StringUtils.writeDigits(offPos + 1, digits ) );
				printOut.replacePosition( "Positionen", "Bezeichnung", projectDescription  );
				printOut.replacePosition( "Positionen", "Gesamt-Betrag", projectPrice );

				offPos++;

			}


			// Prints the number that follows the last project row, so three projects give "4.".
			printOut.replace( "NummerErgebnis", new Value(offPos + 1).stringValue() + "." );
		}

		// The fee/production layout gathers job lines into fee groups and lists all other lines,
		// or lines without a readable source, one by one as production costs.
		if ( orderType == PRINT_27 ) {

			final TreeMap<String,Value> jobPositions = new TreeMap<String,Value>();
			final TreeMap<String,String> jobInvoiceTexts = new TreeMap<String,String>();
			final Vector<Document> miscPositions = new Vector<Document>();

			double dJobSum = 0.0d;
			double dMiscSum = 0.0d;

			for ( int i = 0; i < positions.getDocumentCount(); i++ ) {
				final Document InvoiceLine = positions.getDocument( i );

				Document source = null;
				// positionRelevant is the document whose additional-information texts describe the
				// group: the project if it could be read, otherwise the job.
				Document positionRelevant = InvoiceLine;
				String infoTextSum = "";
				try {
					source = app.getDocument( InvoiceLine.get( "Source" ).documentLinkValue() );
				} catch (DatastoreException e) {
					app.handleException(e);
				} catch (AccessException e) {
					app.handleException(e);
				}

				if ( source != null ) {
					if ( source.getType().equals( "Job" ) ) {
						String sourceGrouping = "";
						if ( source.get( "Project" ).isNull() ) {
							sourceGrouping = source.stringValue( "Description" );
							positionRelevant = source;
						}
						else {
							Document project = null;
							try {
								final DocumentLink projLn = source.documentLinkValue( "Project" );
								// Access control is switched off for this read, so a fee group can
								// be named after a project the user cannot otherwise open.
								projLn.setAccessControl( false );
								project = app.getDocument( projLn );
							} catch (DataNotFoundException e) {
								app.handleException(e);
							} catch (AccessException e) {
								app.handleException(e);
							}

							if ( project != null ) {
								sourceGrouping = project.stringValue( "Description" );
								positionRelevant = project;
							}
							else {
								sourceGrouping = source.stringValue( "Description" );
								positionRelevant = source;
							}

						}

						Document positionDetailsDoc = positionRelevant.getAdditionalInformation(false);
						if (positionDetailsDoc != null){
							for (int m=1; m < 10; m++){
								if (positionDetailsDoc.hasValue("Text0" + new Value(m).stringValue()) && !positionDetailsDoc.get("Text0" + new Value(m).stringValue()).isNull()){
									infoTextSum = infoTextSum + positionDetailsDoc.get("Text0" + new Value(m).stringValue()).stringValue() + " \\par ";
								}
							}

							if (positionDetailsDoc.hasValue("Text10") && !positionDetailsDoc.get("Text10").isNull()){
								infoTextSum = infoTextSum + positionDetailsDoc.get("Text10").stringValue() + " \\par ";
							}
						}


						// The first line of a group stores its amount and info text. Later lines
						// of the same group only add their AmountExternal, so the info text comes
						// from the first line.
						if (!jobPositions.containsKey(sourceGrouping)){
							jobPositions.put(sourceGrouping, new Value(InvoiceLine.get("AmountExternal")));
							jobInvoiceTexts.put(sourceGrouping,infoTextSum);
						} else {
							double jobSum = jobPositions.get(sourceGrouping).doubleValue();
							jobSum = jobSum + InvoiceLine.doubleValue("AmountExternal");
							jobPositions.put(sourceGrouping,new Value(jobSum));
						}
					}
					else {
						miscPositions.add( InvoiceLine );
					}
				}
				else {
					miscPositions.add( InvoiceLine );

				}
			}

			int j = 0;
			// A bold fee heading row is written only when at least one job group exists.
			if ( jobPositions.size() > 0 ) {
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", "\\b HONORAR" );
				printOut.replacePosition( "Positionen", "Preis", " " );

			}

			final Iterator<String> itJobs = jobPositions.keySet().iterator();

			while ( itJobs.hasNext() ) {
				final String jobDocName = itJobs.next();

				final Value dPosValue = jobPositions.get( jobDocName );

				final String infoText = jobInvoiceTexts.get(jobDocName);

				String strName = jobDocName;

				if (infoText != null){
					strName = strName + " " + infoText;
				}

				strName = StringUtils.change( "\n", lineBreak, strName );

				double dPos = dPosValue.doubleValue();
				dJobSum = dJobSum + dPos;
				// The letter counter j is shared by both sections, so lettering continues. Two fee
				// groups print A. and B., and the first production line prints C.
				printOut.replacePosition( "Positionen", "Nummer", letterForNumber( j ) + "." );
				printOut.replacePosition( "Positionen", "Text", strName );
				// These layouts print amounts without the currency factor, with a fixed two
				// decimals and the currency text appended.
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dPos, 2, decForm ) + " " + currencyPZW );

				j++;

			}

			if ( jobPositions.size() > 0 ) {
				final String name = "Honorar gesamt ";
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", name );
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dJobSum, 2, decForm ) + " " + currencyPZW );
			}

			if ( miscPositions.size() > 0 && jobPositions.size() > 0 ) {
			}

			// Production costs get their own heading, rows and total, all only when non-job lines
			// exist.
			if ( miscPositions.size() > 0 ) {
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", "\\b PRODUKTIONSKOSTEN" );
				printOut.replacePosition( "Positionen", "Preis", " " );
			}

			for ( int m = 0; m < miscPositions.size(); m++ ) {
				final Document InvoiceLine = miscPositions.elementAt( m );

				String strName = InvoiceLine.stringValue( "Description" );

				strName = StringUtils.change( "\n", lineBreak, strName );

				final double dPosition = InvoiceLine.doubleValue( "AmountExternal" );
				dMiscSum = dMiscSum + dPosition;
				printOut.replacePosition( "Positionen", "Nummer", letterForNumber( j ) + "." );
				printOut.replacePosition( "Positionen", "Text", strName );
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dPosition, 2, decForm ) + " " + currencyPZW );

				j++;
			}

			if ( miscPositions.size() > 0 ) {
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", "Produktionskosten gesamt " );
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dMiscSum, 2, decForm ) + " " + currencyPZW );
			}

		}
		else if ( orderType != PRINT_1104 && orderType != PRINT_1104_NOLOGO ) {
			// The remaining types delegate row filling to type-specific writer classes. The 1104
			// types are excluded because they were handled by the line-by-line branch.
			if ( orderType == PRINT_174 ) {
				PrintOffer_HOB.writeData( printOut, offer );
			} else if ( orderType == PRINT_1063 ) {
				PrintOffer_Previon.writeData( printOut, offer );
			} else if ( orderType == PRINT_843 ) {
				PrintOffer_Lauer.writeData( printOut, offer, p.getComputationCache(), isOpenOffice );
			} else if ( orderType == PRINT_1142 ) {
				PrintOffer_IHF.writeData( printOut, offer, p.getComputationCache() );
			} else if ( orderType == PRINT_957 ) {
				PrintOffer_OEW.writeData( printOut, offer );
			} else if ( orderType == PRINT_1134 ) {
				PrintOffer_Sigma.writeData( printOut, offer, true, isOpenOffice );
			} else if ( orderType == PRINT_1134_SUM ) {
				PrintOffer_Sigma.writeData( printOut, offer, false, isOpenOffice );
			} else if ( orderType == PRINT_1192 ) {
				PrintOffer_NetCologne.writeData( printOut, offer );
			}
		}

		// Removes optional lines from the totals, so the headline amounts cover only binding
		// positions. In RTF mode both optional sums are 0.
		dTotalNetto = dTotalNetto - nettoOptional; // remove sum of optional positions
		dTotal = dTotal - totalOptional;

		Document projectDocument = null;
		// The project is loaded again for the header fields below. A missing project is logged and
		// leaves every project-based placeholder at its default.
		if ( !offer.getValue( "Project" ).isNull() ) {
			try {
			  projectDocument = app.load( offer.documentLinkValue("Project") );
			}
			catch(DataNotFoundException e){
				app.log(e);
			}
		}

		String strPozentSurchProjManagement = "";
		String strSurchProjManagement = "";
		// When enabled in settings and the project has a positive percentage, a management
		// surcharge is added. With 10000.00 net, 5 % and 19 % VAT, net rises by 500.00 and gross
		// by 595.00.
		if ( ppSettings.getConsiderSurchProjManagementInOffer()
				&& projectDocument != null
				&& projectDocument.hasValue("SurchargeProjectManagement")
				&& projectDocument.doubleValue("SurchargeProjectManagement") > 0 ) {

			double dPercent = projectDocument.doubleValue("SurchargeProjectManagement");
			double dValueSurchProjManagement = ( dTotalNetto * dPercent ) / 100 ;

			dTotalNetto = dTotalNetto + dValueSurchProjManagement;
			dTotal = dTotal + ( dValueSurchProjManagement * ( 100 + dTaxPercent)/100 );
			strPozentSurchProjManagement = Loc.name( "SurchargeManagement" ).toString( app ) + " " + StringUtils.printPrecision( dPercent, 2, decForm ) + " %";
			strSurchProjManagement = StringUtils.printPrecision( dValueSurchProjManagement, precision, decForm );
		}

		printOut.replace( "SurchProjManagementDescr", strPozentSurchProjManagement );
		printOut.replace( "SurchProjManagement", strSurchProjManagement );


		// The printed totals are converted with the currency factor.
		String strdTotalNetto = StringUtils.printPrecision( dTotalNetto * alternateCurrencyFactor.doubleValue(), precision, decForm );
		String strdTotalNetto_Normal = StringUtils.printPrecision( totalNetto_Normal * alternateCurrencyFactor.doubleValue(), precision, decForm );
		String strdTotalNetto_Minimum = StringUtils.printPrecision( totalNetto_Minimum * alternateCurrencyFactor.doubleValue(), precision, decForm );

		// A stored Amount2 replaces the converted net total and is printed without the factor,
		// minus the optional net amount.
		if (offer.hasValue("Amount2") && !offer.getValue("Amount2").isNull()){
			strdTotalNetto = StringUtils.printPrecision( offer.doubleValue("Amount2") - nettoOptional, precision, decForm );
		}

		printOut.replace("Nettobetrag",strdTotalNetto);
		printOut.replace("NettobetragNormal",strdTotalNetto_Normal);
		printOut.replace("NettobetragMinimum",strdTotalNetto_Minimum);

		String strNettoOptional = StringUtils.printPrecision( nettoOptional * alternateCurrencyFactor.doubleValue(), precision, decForm );

		if (offer.hasValue("Amount2") && !offer.getValue("Amount2").isNull()){
			strNettoOptional = StringUtils.printPrecision( nettoOptional, precision, decForm );
		}

		printOut.replace("NettobetragOptional",strNettoOptional);

		// The net day rate multiplies the net total by the factor and the hours per day. With
		// Amount2 set, Amount2 is used instead.
		String strSinglePriceNetto = StringUtils.printPrecision( dTotalNetto * alternateCurrencyFactor.doubleValue() * workingHoursDay, precision, decForm );

		if (offer.hasValue("Amount2") && !offer.getValue("Amount2").isNull()){
			strSinglePriceNetto = StringUtils.printPrecision( offer.doubleValue("Amount2") * alternateCurrencyFactor.doubleValue() * workingHoursDay, precision, decForm );
		}

		printOut.replace("TagessatzNetto",strSinglePriceNetto);
		printOut.replace("MwSt", (new Value(dTaxPercent)).stringValue() );

		// VAT is the difference of the rounded gross and net totals, so the printed net plus VAT
		// always matches the printed gross. For example, 1190.004 gross and 1000.004 net give
		// 190.00.
		double dApplicableValueAddedTax = Value.round( dTotal, precision ) - Value.round( dTotalNetto, precision );
		double dApplicableValueAddedTaxOptional = Value.round( totalOptional, precision ) - Value.round( nettoOptional, precision );
		String strdApplicableValueAddedTax = StringUtils.printPrecision( dApplicableValueAddedTax * alternateCurrencyFactor.doubleValue(), precision, decForm );
		String strdApplicableValueAddedTaxOptional = StringUtils.printPrecision( dApplicableValueAddedTaxOptional * alternateCurrencyFactor.doubleValue(), precision, decForm );

		// When both InvoiceAmount2 and InvoiceTotal2 are set, the VAT comes from them and is
		// printed without the currency factor.
		if (offer.hasValue("InvoiceAmount2") && offer.hasValue("InvoiceTotal2")
			&& !offer.getValue("InvoiceAmount2").isNull() && !offer.getValue("InvoiceTotal2").isNull()){
			double netto2 = offer.doubleValue("InvoiceAmount2");
			double total2 = offer.doubleValue("InvoiceTotal2");
			dApplicableValueAddedTax = (Value.round(total2,precision) - Value.round(netto2,precision));
			strdApplicableValueAddedTax = StringUtils.printPrecision( dApplicableValueAddedTax, precision, decForm );
		}

		printOut.replace( "Mehrwertsteueraufschlag", strdApplicableValueAddedTax );
		printOut.replace( "MehrwertsteueraufschlagOptional", strdApplicableValueAddedTaxOptional );

		String strdTotal = StringUtils.printPrecision( dTotal * alternateCurrencyFactor.doubleValue(), precision, decForm );

		// A stored OfferTotal2 replaces the gross total and is printed unconverted, minus the
		// optional gross amount.
		if (offer.hasValue("OfferTotal2") && !offer.getValue("OfferTotal2").isNull()){
			strdTotal = StringUtils.printPrecision( ( offer.doubleValue("OfferTotal2") - totalOptional ), precision, decForm );
		}

		printOut.replace("Gesamtbetrag",strdTotal);

		String strTotalOptional = StringUtils.printPrecision( totalOptional * alternateCurrencyFactor.doubleValue(), precision, decForm );

		if (offer.hasValue("OfferTotal2") && !offer.getValue("OfferTotal2").isNull()){
			strTotalOptional = StringUtils.printPrecision( totalOptional, precision, decForm );
		}

		printOut.replace("GesamtbetragOptional",strTotalOptional);

		// The euro symbol is used for the second currency too, under the same customization flag,
		// when its print constant is "EUR".
		if(desk != null && desk.hasValue("PrintEuroSymbol") && desk.booleanValue("PrintEuroSymbol") && currencyZW.equals("EUR")){
			secondCurrencyPrint = PrintOutUtils.EURO_SYMBOL_RTF;
		}

		// Amounts are converted into the second currency at the offer date, or at the current time
		// when no offer date is set.
		DateTime conversionDate = new DateTime();
		if ( !offer.getValue( "OfferDate" ).isNull() ) {
			conversionDate = offer.dateTimeValue( "OfferDate" );
		}
		double newAmountNetto = dTotalNetto;
		double newAmountTotal = dTotal;
		double newAmountTax = dApplicableValueAddedTax;
		double exchangeFactor = 0.0d;
		// All four conversions run in one try block. If a rate is missing, the catch fills "n/a"
		// values, and the unconverted defaults and a factor of 0 remain in the local variables.
		try{
			newAmountNetto = moneyExchange.convert(dTotalNetto,currency,currencyZW,conversionDate);
			newAmountTax = moneyExchange.convert(dApplicableValueAddedTax,currency,currencyZW,conversionDate);
			newAmountTotal = moneyExchange.convert(dTotal,currency,currencyZW,conversionDate);
			exchangeFactor = moneyExchange.convert(1.0d, currencyZW, currency, conversionDate);
		}
		catch(NoExchangeRateException e){
			printOut.replace( "Zweitwaehrung", secondCurrencyPrint );
			printOut.replace("Umrechnungskurs","n/a");
			printOut.replace("ZW-Nettobetrag","n/a");
			printOut.replace("ZW-Mehrwertsteueraufschlag","n/a");
			printOut.replace("ZW-Gesamtbetrag","n/a");

			app.log(e);
		}

		// The exchange factor is printed rounded to six decimals.
		Value exchangeFactorValue = new Value(exchangeFactor);
		exchangeFactorValue.round(6);
		printOut.replace( "Zweitwaehrung", secondCurrencyPrint );
		printOut.replace("Umrechnungskurs",exchangeFactorValue.stringValue());
		printOut.replace("ZW-Nettobetrag",StringUtils.printPrecision(newAmountNetto,precisionCurr,decForm));
		printOut.replace("ZW-Mehrwertsteueraufschlag",StringUtils.printPrecision(newAmountTax,precisionCurr,decForm));
		printOut.replace("ZW-Gesamtbetrag",StringUtils.printPrecision(newAmountTotal,precisionCurr,decForm));

		// Defaults for every header placeholder. The two responsible-employee fields keep the
		// visible "<Name>" and "<Funktion>" markers when the offer names no employee.
		String sProjektNummer = "";
		String sProjektNummerNeu = "";
		String sProjektBezeichnung = "";
		String sProjektBeginn = "";
		String sProjektEnde = "";
		String sKostenstelle = "";
		String sCostCenter = "";
		String sAngebotsNummer = "";
		String sAngebotsDescription = "";
		String sKundenNummer = "";
		String sKundenNummerEigen = "";
		String sKundeKurz = "";
		String sProjektMName = "";
		String sProjektMNameTitle = "";
		String sProjektMTelefon = "";
		String sProjektMEmail = "";
		String sFunctionManager = "";
		String sFirstNameManager = "";
		String sLastNameManager = "";
		String sProjektMName2 = "";
		String sProjektMNameTitle2 = "";
		String sPartnerContact = "";
		String sPartnerContactDepartment = "";
		String sGueltigBis = "";
		String sBestellNummer = "";
		String sLeistungsBeschreibung = "";
		// The letter text defaults to the "ProposalText" caption. A non-null offer Note replaces
		// it further down.
		String sAnschreibenText = app.getCaption("Printing","ProposalText");
		String sAngebotsgegenstand = "";
		String sLiefertermin = "";
		String sResponsibleEmployee1 = "<Name>";
		String sResponsibleEmployee2 = "<Name>";
		String sResponsibleEmployeeFunction1 = "<Funktion>";
		String sResponsibleEmployeeFunction2 = "<Funktion>";
		String bankName = "";
		String iban = "";
		String bic = "";
		String sBankDetails = "";

		String currentUserName = "";
		String currentUserFirstName = "";
		Document mySelf = p.getUser();
		if (mySelf != null){
			currentUserName = mySelf.getLocalizedValue("Name");
			currentUserFirstName = mySelf.getLocalizedValue("FirstName");
		}

		sAngebotsNummer = offer.stringValue("Offer");

		if (offer.hasValue("Description") && !offer.get("Description").isNull()){
			sAngebotsDescription = offer.stringValue("Description");
		}


		// Every project-based field is filled inside this block. An access or not-found error
		// stops the block where it happens, and all fields not yet filled keep their defaults.
		try {
			if ( projectDocument != null ) {
				if ( !projectDocument.getValue("Customer").isNull() ) {
					Document cust = app.load( projectDocument.documentLinkValue("Customer") );
					if ( !cust.getValue("ContactNumber").isNull() ) {
						sKundenNummer = cust.stringValue("ContactNumber");
					}
					if ( !cust.getValue( "CustomerNumber" ).isNull() ) {
						sKundenNummerEigen = cust.stringValue( "CustomerNumber" );
					}
					if ( cust.hasValue( "Short" ) && !cust.getValue("Short").isNull() ) {
						sKundeKurz = cust.stringValue("Short");
					}

					// The occupation price list is printed only when the project has a customer,
					// because the customer-wise prices need one.
					printOfferOccupations(printOut, app, workingHoursDay, decForm, offer, projectDocument, cust);
				}

				sProjektNummer = projectDocument.stringValue("Project");
				sProjektNummerNeu = projectDocument.stringValue("Number");
				sProjektBezeichnung = projectDocument.stringValue("Description");
				// Planning dates are converted with getDateString, without a null check on the
				// fields.
				sProjektBeginn = projectDocument.dateValue("ProjectBeginDatePlanning").getDateString();
				sProjektEnde = projectDocument.dateValue("ProjectEndDatePlanning").getDateString();
				sKostenstelle = projectDocument.stringValue("CostUnit");
				sCostCenter = projectDocument.stringValue("CostCenter");

				Project projUtil = new Project( projectDocument );
				// Only the first two project managers are printed. Their links are read with
				// access control off, and an AccessException leaves the fields empty.
				ValueList projManagers = projUtil.getProjectManagers();
				if (projManagers.size() > 0){
					DocumentLink projManagerLink = projManagers.get(0).documentLinkValue();
					Document projManager = null;
					projManagerLink.setAccessControl(false);
					try {
						projManager = app.getDocument(projManagerLink);
					} catch (AccessException e1) {
					} catch (DatastoreException e) {
						app.handleException(e);
					}
					if (projManager != null){

						if (projManager.hasValue("Title") && !projManager.get("Title").isNull()){
							sProjektMNameTitle = app.getCaption("Value.Title", projManager.stringValue("Title")) + " ";
						}

						// A Gender of "None" adds no salutation. Otherwise the localized gender
						// caption comes first, followed by first and last name.
						if (!projManager.getValue("Gender").isNull() && !J.equal(projManager.stringValue("Gender"), "None")) {
							sProjektMName = sProjektMName + app.getCaption("Value.Gender", projManager.stringValue("Gender")) + " ";
						}
						if (projManager.hasValue("FirstName") && !projManager.get("FirstName").isNull()){
							sProjektMName = sProjektMName + projManager.stringValue("FirstName");
							sProjektMNameTitle = sProjektMNameTitle + projManager.stringValue("FirstName") + " ";
							sFirstNameManager = projManager.stringValue("FirstName");
						}
						if (projManager.hasValue("Name") && !projManager.get("Name").isNull()){
							sProjektMName = sProjektMName + " " + projManager.stringValue("Name");
							sProjektMNameTitle = sProjektMNameTitle + projManager.stringValue("Name");
							sLastNameManager = projManager.stringValue("Name");
						}
						if (!projManager.getValue("WorkPhone").isNull()){
							sProjektMTelefon = projManager.stringValue("WorkPhone");
						}
						if (!projManager.getValue("Email").isNull()){
							sProjektMEmail = projManager.stringValue("Email");
						}
						// The manager's function is looked up for the conversion date, which is
						// the offer date when one is set.
						Employee employeeUtil = new Employee(projManager);
						sFunctionManager = employeeUtil.getFunction(conversionDate);
					}
				}

				if (projManagers.size() > 1){
					DocumentLink projManagerLink = projManagers.get(1).documentLinkValue();
					Document projManager = null;
					projManagerLink.setAccessControl(false);
					try {
						projManager = app.getDocument(projManagerLink);
					} catch (AccessException e1) {
					} catch (DatastoreException e) {
						app.handleException(e);
					}
					if (projManager != null){

						if (projManager.hasValue("Title") && !projManager.get("Title").isNull()){
							sProjektMNameTitle2 = app.getCaption("Value.Title", projManager.stringValue("Title")) + " ";
						}

						if (!projManager.getValue("Gender").isNull() && !J.equal(projManager.stringValue("Gender"), "None")) {
							sProjektMName2 = sProjektMName2 + app.getCaption("Value.Gender", projManager.stringValue("Gender")) + " ";
						}
						if (projManager.hasValue("FirstName") && !projManager.get("FirstName").isNull()){
							sProjektMName2 = sProjektMName2 + projManager.stringValue("FirstName");
							sProjektMNameTitle2 = sProjektMNameTitle2 + projManager.stringValue("FirstName") + " ";
						}
						if (projManager.hasValue("Name") && !projManager.get("Name").isNull()){
							sProjektMName2 = sProjektMName2 + " " + projManager.stringValue("Name");
							sProjektMNameTitle2 = sProjektMNameTitle2 + projManager.stringValue("Name");
						}
					}
				}

				// The travel-cost sentence is printed when the project has the field and it is set
				// or true.
				if (projectDocument.hasValue("TravelCostAssumption") && (!projectDocument.get("TravelCostAssumption").isNull() || projectDocument.booleanValue("TravelCostAssumption"))){
					printOut.replace("ReisekostenKlausel","Für diesen Auftrag werden die Reisekosten und sonstige Auslagen von Mitarbeitern der Musterberatung zusätzlich in Rechnung gestellt.");
				}


				if(projectDocument.hasValue("OrderNumber") && projectDocument.hasValue("OrderNumber") && !projectDocument.get("OrderNumber").isNull()){
					sBestellNummer = projectDocument.stringValue("OrderNumber");
				}

				// The partner contact is built from gender caption, first name and last name. The
				// department is filled separately. Datastore errors are logged and leave the
				// values empty.
				if (projectDocument.hasValue("PartnerContact") && !projectDocument.getValue("PartnerContact").isNull()){
					try {
						Document partnerContactDoc = projectDocument.followLink("PartnerContact",false);
						if (partnerContactDoc != null){
							if (!partnerContactDoc.get("Gender").isNull() && !J.equal(partnerContactDoc.stringValue("Gender"), "None")) {
								sPartnerContact = app.getCaption("Value.Gender", partnerContactDoc.stringValue("Gender")) + " ";
							}
							if (!partnerContactDoc.get("ContactFirstName").isNull()){
								sPartnerContact = sPartnerContact + partnerContactDoc.stringValue("ContactFirstName") + " ";
							}
							if (!partnerContactDoc.get("ContactName").isNull()){
								sPartnerContact = sPartnerContact + partnerContactDoc.stringValue("ContactName");
							}
							if (!partnerContactDoc.get("Department").isNull()){
								sPartnerContactDepartment = partnerContactDoc.stringValue("Department");
							}
						}
					} catch (DatastoreException e) {
						app.log(e);
					}
				}

				// print milestones
				printMilestones(projectDocument,printOut);

				// Payment plans come from the offer's linked contract, or from the project's open
				// contracts (see getPaymentPlans).
				printContracts(offer,projectDocument,printOut);

				printProcesses(projectDocument,printOut,decForm);

				// Only the 1510 layout prints both the occupation table and the VAT checkbox
				// block. 1710 and the no-logo offer print only the table.
				if (orderType == PRINT_1510) {
					printOccupationTable(offer, projectDocument, printOut, orderType);
					setVATCheckBoxes(offer, printOut);
				}

				if (orderType == PRINT_1710 || orderType == PRINT_NOLOGO) {
					printOccupationTable(offer, projectDocument, printOut, orderType);
				}

				// Effort-style layouts get their additional rows from the project through
				// PrintEffort_Realtech.
				if ( orderType == PRINT_EFFORT || orderType == PRINT_1509 ) {
					PrintEffort_Realtech.writeData( printOut, offer, projectDocument, isOpenOffice );
				}


				if ( !projectDocument.getValue( "Budget" ).isNull() ) {
					final double fpreis = projectDocument.doubleValue( "Budget" );
					printOut.replace( "Festpreis", StringUtils.printPrecision( fpreis, 2, decForm ) );
				}

				// The business development manager is read with access control off. An
				// AccessException is ignored and leaves "BDM" and its related placeholders
				// unfilled.
				if(projectDocument.hasValue("BusinessDevelopmentManager") && !projectDocument.getValue("BusinessDevelopmentManager").isNull()){
					DocumentLink bdm = projectDocument.documentLinkValue("BusinessDevelopmentManager");
					bdm.setAccessControl(false);
					try {
						Document bdmEmployee = app.getDocument(bdm);
						String bdmName = "";
						String zusatzHerrBDM = "";
						if (!bdmEmployee.get("Gender").isNull() && !J.equal(bdmEmployee.stringValue("Gender"), "None")) {
							bdmName = app.getCaption("Value.Gender", bdmEmployee.stringValue("Gender")) + " ";
						}
						if (!bdmEmployee.getValue("FirstName").isNull()){
							bdmName = bdmName + bdmEmployee.stringValue("FirstName") + " ";
						}
						bdmName = bdmName + bdmEmployee.stringValue("Name");
						printOut.replace("BDM",bdmName);
						if(bdmEmployee.hasValue("Gender") && !bdmEmployee.get("Gender").isNull()
								&& !J.equal(bdmEmployee.stringValue("Gender"), "None") && bdmEmployee.stringValue("Gender").equals("Male")){
							// "ZusatzHerrBDM" adds "r" only for a male manager, so a fixed
							// template word can take that grammatical ending.
							zusatzHerrBDM = "r";
						}
						printOut.replace("ZusatzHerrBDM",zusatzHerrBDM);
						if (!bdmEmployee.getValue("Handy").isNull()){
							printOut.replace("BDMMobil",bdmEmployee.stringValue("Handy"));
						}
						else if (!bdmEmployee.getValue("WorkPhone").isNull()){
							printOut.replace("BDMMobil",bdmEmployee.stringValue("WorkPhone"));
						}
					} catch (AccessException e) {
					} catch (DatastoreException e) {
						app.log(e);
					}
				}


				// The terms block is printed only when the StandardAGBs field exists and
				// SpecialAGB is not null. A true SpecialAGB prints the project's own AGBText and
				// its acknowledgement sentence; otherwise the standard-terms text is printed.
				if ( projectDocument.hasValue("StandardAGBs") && !projectDocument.getValue("SpecialAGB").isNull() ) {

					String agbText = "";
					String agbTextArt = "";
					if ( projectDocument.hasValue( "StandardAGBs" ) ) {
						agbTextArt = app.getCaption( "Value.StandardAGBs", projectDocument.stringValue( "StandardAGBs" ) );
					}

					// The OpenOffice variant uses plain text with "\n". The RTF variant builds the
					// same sentences with "\par" and embeds hyperlink fields.
					if ( isOpenOffice ) {

						agbText += "\nDie Grundlage dieses Angebotes sind die " + agbTextArt;
						agbText += "\n";
						agbText += "\nDiese sind auf unserer Homepage unter folgenden Adressen zu finden: ";
						agbText +=  "http://agb.firma-de.example/consulting bzw. ";
						agbText +=  "http://agb.firma-com.example/consulting ";
						agbText += "(englische Version).";
						agbText += "\n";

					}
					else {

						agbText += "\\par Die Grundlage dieses Angebotes sind die " + agbTextArt;
						agbText += "\\par";
						agbText += "\\par Diese sind auf unserer Homepage unter folgenden Adressen zu finden: ";
						agbText += "}{\\field\\flddirty{\\*\\fldinst { HYPERLINK \"http://agb.firma-de.example/consulting\" }{{\\*\\datafield";
						agbText += "00d0c9ea79f9bace118c8200aa004ba90b0200000003000000e0c9ea79f9bace118c8200aa004ba90b3000000068007400740070003a002f002f006100670062002e007200650061006c0074006500630068002e00640065002f000000}}}{\\fldrslt {\\cs17\\ul\\cf2 http://agb.firma-de.example}}}{ bzw }";
						agbText += "{\\field\\flddirty{\\*\\fldinst { HYPERLINK \"http://agb.firma-com.example/consulting\" }{{\\*\\datafield";
						agbText += "00d0c9ea79f9bace118c8200aa004ba90b0200000003000000e0c9ea79f9bace118c8200aa004ba90b3000000068007400740070003a002f002f007400610063002e007200650061006c0074006500630068002e00640065002f000000}}}{\\fldrslt {\\cs17\\ul\\cf2 http://tac.firma-de.example}}}{";
						agbText += "(englische Version).";
						agbText += "\\par";
					}

					String specialAgbText = "";
					if (!projectDocument.getValue("AGBText").isNull()){
						specialAgbText = projectDocument.stringValue("AGBText");
					}

					if (projectDocument.booleanValue("SpecialAGB")) {
						printOut.replace("AGBText",specialAgbText);
						printOut.replace("Anerkennung","Die vertragliche Grundlage des Angebotes haben wir zur Kenntnis genommen und erkennen diese an.");
					} else {
						printOut.replace("AGBText",agbText);
						printOut.replace("Anerkennung","Die Allgemeinen Geschäftsbedingungen haben wir zur Kenntnis genommen und erkennen diese an.");
					}

				}

				if (projectDocument.hasValue("TaskDefinition") && !projectDocument.getValue("TaskDefinition").isNull() ){
					printOut.replace("Aufgabe",projectDocument.stringValue("TaskDefinition"));
				}

				String Einsatzort = "";
				if (projectDocument.hasValue("Location") && !projectDocument.getValue("Location").isNull() ){
					Einsatzort = projectDocument.stringValue("Location");
					printOut.replace("Einsatzort",Einsatzort);
				}
				String rkAbrechnung = "";
				if (projectDocument.hasValue("BillingType") && !projectDocument.getValue("BillingType").isNull()){
					rkAbrechnung = projectDocument.stringValue("BillingType");
				}
				boolean reiseZeitenAbrechenbar = false;
				if (projectDocument.hasValue("TravelTimeBillable")){
					reiseZeitenAbrechenbar = projectDocument.booleanValue("TravelTimeBillable");
				}
				double pauschalPreis = 0;
				if (projectDocument.hasValue("BillingFlatAmount") && !projectDocument.getValue("BillingFlatAmount").isNull()){
					pauschalPreis = projectDocument.doubleValue("BillingFlatAmount");
				}
				// The travel-cost paragraph depends on BillingType. A none or empty value prints
				// the included-costs text, which contains the project location. Effort and flat
				// billing get their own sentences. Any other value leaves "Reisekosten" unfilled.
				String rkAbrechnungKeine =
					"Für den Einsatzort " + Einsatzort + " sind bereits sämtliche Spesen und Reisekosten " +
						"im Honorar enthalten. Sollten Reisen zu anderen Einsatzorten im Projektauftrag notwendig werden, " +
						"so werden Reisezeiten mit dem halben Stundensatz und Reisekosten gemäß den steuerlichen Richtlinien " +
						"zusätzlich in Rechnung gestellt.\n";
				String rkAbrechnungAufwand = "Anfallende Reisekosten werden mit dem tatsächlichen Aufwand zusätzlich in Rechnung gestellt.";
				// The flat amount is printed with two decimals and no currency symbol.
				String rkAbrechnungPasch = "An fallende Reisekosten werden pauschal in Höhe von " + StringUtils.printPrecision(pauschalPreis,2,decForm) + " abgerechnet.";
				String reiseZeiten = "Reisezeiten werden mit dem halben Stundensatz zusätzlich in Rechnung gestellt.";

				if (rkAbrechnung.equals(TravelUtils.BILLING_NONE) || rkAbrechnung.equals("")){
					printOut.replace("Reisekosten",rkAbrechnungKeine);
				} else if (rkAbrechnung.equals(TravelUtils.BILLING_ACCORDING_EFFORT)) {
					printOut.replace("Reisekosten",rkAbrechnungAufwand);
				} else if (rkAbrechnung.equals(TravelUtils.BILLING_FLAT)) {
					printOut.replace("Reisekosten",rkAbrechnungPasch);
				}

				if (reiseZeitenAbrechenbar){
					printOut.replace("Reisezeiten",reiseZeiten);
				}

			}
			// The short description falls back to the offer's Description when the project has
			// none or was not loaded.
			if (projectDocument != null && projectDocument.hasValue("ShortDescription") && !projectDocument.getValue("ShortDescription").isNull()) {
				printOut.replace("Kurzbeschreibung", projectDocument.stringValue("ShortDescription"));
			} else {
				printOut.replace("Kurzbeschreibung", sAngebotsDescription);
			}
			if (projectDocument != null && projectDocument.hasValue("EffortDescription") && !projectDocument.getValue("EffortDescription").isNull()) {
				sLeistungsBeschreibung = projectDocument.stringValue("EffortDescription");
			}
		} catch (AccessException e) {
			// Silently kill in case of access exception
		} catch (DataNotFoundException e1) {
			// absorb exceptions
		}

		// ResponsibleEmployee2 is read only when the offer has a ResponsibleEmployee1 field,
		// because both reads sit inside this check.
		if (offer.hasValue("ResponsibleEmployee1")){

			if (!offer.getValue("ResponsibleEmployee1").isNull()) {
				DocumentLink employeeLink1 = offer.documentLinkValue("ResponsibleEmployee1");
				employeeLink1.setAccessControl(false);
				try {
					Document employeeDoc1 = app.getDocument(employeeLink1);
					if (employeeDoc1 != null){
						String empName = "";
						String empFunction = "";
						if (!employeeDoc1.getValue("FirstName").isNull()){
							empName = employeeDoc1.stringValue("FirstName");
						}
						if (!employeeDoc1.getValue("Name").isNull()){
							empName = empName + " " + employeeDoc1.stringValue("Name");
						}
						Employee employeeUtil = new Employee(employeeDoc1);
						String function = employeeUtil.getFunction(conversionDate);
						// A non-empty function is stored with a leading space. Without one, the
						// function placeholder is filled with an empty string, replacing the
						// "<Funktion>" default.
						if (!J.isEmpty(function)){
							empFunction = empFunction + " " + function;
						}

						sResponsibleEmployee1 = empName;
						sResponsibleEmployeeFunction1 = empFunction;
					}
				} catch (AccessException e) {
				} catch (DatastoreException e) {
					app.log(e);
				}
			}

			if (!offer.getValue("ResponsibleEmployee2").isNull()) {
				DocumentLink employeeLink2 = offer.documentLinkValue("ResponsibleEmployee2");
				employeeLink2.setAccessControl(false);
				try {
					Document employeeDoc2 = app.getDocument(employeeLink2);
					if (employeeDoc2 != null){
						String empName = "";
						String empFunction = "";
						if (!employeeDoc2.getValue("FirstName").isNull()){
							empName = employeeDoc2.stringValue("FirstName");
						}
						if (!employeeDoc2.getValue("Name").isNull()){
							empName = empName + " " + employeeDoc2.stringValue("Name");
						}
						Employee employeeUtil = new Employee(employeeDoc2);
						String function = employeeUtil.getFunction(conversionDate);
						if (!J.isEmpty(function)){
							empFunction = empFunction + " " + function;
						}

						sResponsibleEmployee2 = empName;
						sResponsibleEmployeeFunction2 = empFunction;
					}
				} catch (AccessException e) {
				} catch (DatastoreException e) {
					app.log(e);
				}
			}

		}

		printOut.replace("ProjektNummer",sProjektNummer);
		printOut.replace("ProjektNummerNeu",sProjektNummerNeu);
		printOut.replace("ProjektBezeichnung",sProjektBezeichnung);
		printOut.replace("ProjektBeginn",sProjektBeginn);
		printOut.replace("ProjektEnde",sProjektEnde);
		printOut.replace("AngebotsNummer",sAngebotsNummer);
		printOut.replace("AngebotsDescription",sAngebotsDescription);
		printOut.replace("KundenNummer",sKundenNummer);
		printOut.replace("KundenNummerEigen",sKundenNummerEigen);
		printOut.replace("KundeKurz",sKundeKurz);
		printOut.replace("ManagerName",sProjektMName);
		printOut.replace("ManagerNameTitel",sProjektMNameTitle);
		printOut.replace("ManagerTelefon",sProjektMTelefon);
		printOut.replace("ManagerEmail",sProjektMEmail);
		printOut.replace("ManagerFunktion",sFunctionManager);
		printOut.replace("ManagerVorname",sFirstNameManager);
		printOut.replace("ManagerNachname",sLastNameManager);
		printOut.replace("ManagerName2",sProjektMName2);
		printOut.replace("ManagerNameTitel2",sProjektMNameTitle2);
		printOut.replace("LeiterAuftraggeber",sPartnerContact);
		printOut.replace("LeiterAuftraggeberAbteilung",sPartnerContactDepartment);
		printOut.replace("Kostenstelle",sKostenstelle);
		printOut.replace("CostCenter",sCostCenter);
		printOut.replace("BestellNummer",sBestellNummer);
		printOut.replace("LeistungsBeschreibung",sLeistungsBeschreibung);

		if (offer.hasValue("Note") && !offer.get("Note").isNull()){
			sAnschreibenText = offer.stringValue("Note");
		}

		printOut.replace("AnschreibenText",sAnschreibenText);

		if (offer.hasValue("ValidUntilDate") && !offer.get("ValidUntilDate").isNull()){
			sGueltigBis = offer.stringValue("ValidUntilDate");
		}

		printOut.replace("GueltigBis",sGueltigBis);
		printOut.replace("Verantwortlicher1",sResponsibleEmployee1);
		printOut.replace("VerantwortlicherFunktion1",sResponsibleEmployeeFunction1);
		printOut.replace("Verantwortlicher2",sResponsibleEmployee2);
		printOut.replace("VerantwortlicherFunktion2",sResponsibleEmployeeFunction2);
		printOut.replace("CurrentUserName",currentUserName);
		printOut.replace("CurrentUserFirstName",currentUserFirstName);
		// The employee count and name list come from the job sources of the offer lines. The set
		// removes repeats only as far as Document equality allows.
		Set<Document> involvedEmployees = countEmployeesInvolved(offer);
		printOut.replace("AnzahlMitarbeiter","" + involvedEmployees.size());
		// The total days use the hours gathered in workingDays from job lines. 24 h at 8 h per day
		// prints 3.
		printOut.replace("GesamtTage",StringUtils.printPrecision(workingDays / workingHoursDay,2,decForm));

		String empListe = "";
		Iterator<Document> it = involvedEmployees.iterator();
		Document workingEmp;

		// Each employee fills one call per field of the "Mitarbeiter" section, with salutation,
		// first name and a last name that carries a leading space.
		while (it.hasNext()){
			workingEmp = it.next();
			empListe = empListe + workingEmp.getDisplayName() + ", ";
			String tAnrede = "";
			String tVorname = "";
			String tNachname = "";
			if (!workingEmp.getValue("Gender").isNull() && !J.equal(workingEmp.stringValue("Gender"), "None")) {
				tAnrede = app.getCaption("Value.Gender", workingEmp.stringValue("Gender")) + " ";
			}
			if (workingEmp.hasValue("FirstName") && !workingEmp.get("FirstName").isNull()){
				tVorname = workingEmp.stringValue("FirstName");
			}
			if (workingEmp.hasValue("Name") && !workingEmp.get("Name").isNull()){
				tNachname = " " + workingEmp.stringValue("Name");
			}
			printOut.replacePosition("Mitarbeiter","TeamAnrede",tAnrede);
			printOut.replacePosition("Mitarbeiter","TeamVorname",tVorname);
			printOut.replacePosition("Mitarbeiter","TeamName",tNachname);
		}
		// With no employees, one empty row is still written, so the section's placeholders are
		// always filled.
		if (involvedEmployees.size() < 1){
			printOut.replacePosition("Mitarbeiter","TeamAnrede", "");
			printOut.replacePosition("Mitarbeiter","TeamVorname", "");
			printOut.replacePosition("Mitarbeiter","TeamName", "");
		}

		// The comma-separated display names keep a trailing ", " after the last name.
		printOut.replace("NamenMitarbeiter",empListe);

		String beginnText = ppSettings.getOpeningTextOffer();
		String endeText = ppSettings.getClosingTextOffer();
		printOut.replace("BeginnText",beginnText);
		printOut.replace("EndeText",endeText);
		String offerStatus = OfferStatus.NO_OFFER.toString();
		if (!offer.getValue("OfferStatus").isNull()){
			offerStatus = offer.stringValue("OfferStatus");
		}

		// Offers whose status is no offer or applied for are marked with " (Draft)". An offer
		// without a status counts as no offer.
		if (offerStatus.equals(OfferStatus.NO_OFFER.toString()) || offerStatus.equals(OfferStatus.APPLIED_FOR.toString() ) ){
			printOut.replace("Entwurf"," (Draft)");
		}
		if (offer.hasValue("OfferSubject") && !offer.get("OfferSubject").isNull()){
			sAngebotsgegenstand = offer.stringValue("OfferSubject");
		}
		printOut.replace("Angebotsgegenstand",sAngebotsgegenstand);

		if (offer.hasValue("DeliveryDate") && !offer.get("DeliveryDate").isNull()){
			sLiefertermin = offer.stringValue("DeliveryDate");
		}
		printOut.replace("Liefertermin",sLiefertermin);

		if (offer.hasValue("BankDetail") && !offer.getValue("BankDetail").isNull()){
			Document bankRecord = null;
			try {
				bankRecord = offer.followLink("BankDetail",false);
			} catch (DataNotFoundException e) {
				app.log(e);
			} catch (AccessException e) {
				app.log(e);
			}

			// Bank details are printed only when the bank record has all three fields: name, IBAN
			// and BIC, joined with spaces.
			if (bankRecord != null && bankRecord.hasValue("BankName") && bankRecord.hasValue("IBAN") && bankRecord.hasValue("BIC")){
				bankName = bankRecord.stringValue("BankName");
				iban = bankRecord.stringValue("IBAN");
				bic = bankRecord.stringValue("BIC");
				sBankDetails = bankName + " " + iban + " " + bic;
				printOut.replace("BankDetails",sBankDetails);
			}
		}

	}


// Helpers that fill template replacements and build the address and info maps used when printing offers.


  private static void replaceFigures( String entriesSeparator,Document document, TemplateReplacer template, String tableName, String... fieldName ) {
    // Recalculates the document's figures, then fills each listed field that the document has with
    // its localized value. Fields of type 7 have their ", " separators replaced by
    // entriesSeparator. A non-null tableName writes row values, otherwise global placeholders are
    // written.
    document.recalculateFigures( new FigureAgeDefinition( 0.0 ), false, true );
    for( int i = 0; i < fieldName.length; i++ ) {
      String name = fieldName[i];
      if( document.hasValue( name ) ) {
        String replacement = document.getLocalizedValue( name );
        // type 7 values are joined with ", "; use the given separator instead
        if( document.getType( name ) == 7 && entriesSeparator != null ) replacement =     replacement.replaceAll( ", ", entriesSeparator );
        if( tableName != null ) template.replacePosition( tableName, name, replacement ); else   template.replace( name, replacement );
      }
    }
  }

  /**
   * Collects the recipient, address, payment and branch placeholders into a map that print,
   * printMZ and printICD copy into the template. Contact data comes first, customer data fills the
   * gaps, and project settings and an explicit OfferAddress override both.
   */
  public static Map writeAddress( Document offerHeader, Project projectUtil, Application application, byte outputType, boolean useOpenOffice ) {
    Map<String, String> addressFieldMap = new HashMap<String, String>();
    Projectile projectile  = application.getComponentOfType( Projectile.class );
    // Customization switches read below: which contact to use, whether to show the academic title,
    // whether to use only the customer address, and whether to leave out the third customer line.
    Document config = projectile.getCustomization( "Projectile" );
    
    // Prepare references to Contact and Customer, this person should receive the offer.
    // normally the customer is simply referenced from the project
    Document project = projectUtil.getDocument();
    // Customer and contact are both read without access control. Failures are logged and leave the
    // document null.
    Document customer = null;
    try {    customer = project.followLink( "Customer", false );
    } catch( DataNotFoundException e ) {  application.log( e );
    } catch( AccessException e ) {  application.log( e );    }

    Document contact = null;
    try {    contact = project.followLink( "Contact", false );
    } catch( DataNotFoundException e ) {  application.log( e );
    } catch( AccessException e ) {   application.log( e );        }


    // sometimes there is another customer marked as "invoice recipient". We need to check
    // this. We also should consider the contact from him, if any.
    String otherCustomerFieldName = "InvoiceRecipient";
    String otherContactFieldName = "InvoiceReciContact";
    
    // An invoice recipient replaces both customer and contact only when both fields exist and the
    // recipient is set. The contact is then taken from InvoiceReciContact, even when that leaves
    // it null.
    if( project.hasValue( otherCustomerFieldName ) && project.hasValue( otherContactFieldName ) && ( ! project.getValue( otherCustomerFieldName ).isNull() ) ) {
      try {
        customer = project.followLink( otherCustomerFieldName, false );
      } catch( DataNotFoundException e ) {  application.log( e );
      } catch( AccessException e ) {  application.log( e );      }

      try { contact = project.followLink( otherContactFieldName, false );
      } catch( DataNotFoundException e ) {  application.log( e );
      } catch( AccessException e ) {  application.log( e );          }
    }

    // A configured contact field name overrides every earlier contact choice. If the project lacks
    // that field, the contact stays null and the salutation block below is skipped.
    if( ( config != null ) && config.hasValue( "ConsideredContactForPrintOffer" ) && ( ! config.getValue("ConsideredContactForPrintOffer" ).isNull() ) ) {
      contact = null; // no contact by default for other contact!
      String consideredContactFieldName = config.stringValue( "ConsideredContactForPrintOffer" );
      if( project.hasValue( consideredContactFieldName ) ) {
        try {  contact = project.followLink( consideredContactFieldName, false );
        } catch( DataNotFoundException e ) {  application.log( e );
        } catch( AccessException e ) { application.log( e );        }
    }
    }

    String firmLine = null;
    String firmDescription = null;
    String customer1 = null;
    String nameLine = "";
    String title = "";
    String academicGrade = "";
    String surName = "";
    String streetLine = null;
    String cityLine = null;
    String postalLine = null;

    String postBox = "";
    String zusatzHerr = "";
    String abteilung = "";
    String anrede = "";
    String kundenZusatzNummer = "";
    String unsereLieferantenNummer = "";
    // The default German payment terms apply unless the customer or project sets PaymentTerms. The
    // 1453 layout defaults to immediate payment instead.
    String zahlungsModalitaeten = "innerhalb 30 Tagen netto";
    if( outputType == PRINT_1453 ) zahlungsModalitaeten = "sofort netto";
    String zahlungsModalitaetenEngl = "within 30 days without deduction";
    String phoneContact = "";
    String handyContact = "";
    String faxContact = "";
    String faxCustomer = "";
    String emailContact = "";
    String land = "";
    String landGross = "";
    String wochenGebunden = "";
    String currentUserNote = "";

    Document currentEmployee = projectile.getUser();
    // The current user's Note is copied to "CurrentUserNote" so templates can show it.
    if( currentEmployee != null && currentEmployee.hasValue( "Note" ) ) currentUserNote = currentEmployee.getLocalizedValue("Note");

    // The payment period comes from the configuration first, then the customer's PaymentPeriod,
    // and finally the project's PaymentPeriod, which wins if set.
    int paymentPeriodDays = projectile.getConfig().getPaymentPeriod().intValue();
    
    Value temp;

    // With a gender other than "None", the name line starts with the gender caption, followed by
    // the academic title if the customization enables it. Otherwise the name line starts with the
    // title caption alone.
    if( contact != null ) {
      if( ( ! contact.get( "Gender" ).isNull() ) && ( ! J.equal( contact.stringValue( "Gender" ), "None" ) ) ) {
        nameLine = application.getCaption( "Value.Gender", contact.stringValue( "Gender" ) );
        title = application.getCaption( "Value.Gender", contact.stringValue( "Gender" ) );
        if( ( config != null ) && config.hasValue( "PrintAcademicTitle" ) ) {
          if( config.booleanValue( "PrintAcademicTitle" ) ) {
            if( ! contact.get( "Title" ).isNull() ) {
            nameLine = nameLine + " " + application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
            academicGrade = " " + application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
          }
        }
        }
      } else {
        if( ! contact.get( "Title" ).isNull() ) {
          if( nameLine.length() > 1 ) {
            nameLine = nameLine + " ";
          } else {
            nameLine = "";
          }
          nameLine = nameLine + application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
        }
      }

      // try to use the possible given gender. If not, extract it from the title (hopefully it is a Mister-Title)
      if( ( contact.hasValue( "Gender" ) ) && ( ! contact.get( "Gender" ).isNull() ) && ( ! J.equal( contact.stringValue( "Gender" ), "None" ) ) ) {
        // The "r" suffix comes from a male gender, or, when no gender is set, from a title
        // starting with "Mister".
        if( contact.stringValue( "Gender" ).equals( "Male" ) ) {
        zusatzHerr = "r";
      }
      } else if( ( contact.hasValue( "Title" ) ) && ( ! contact.get( "Title" ).isNull() ) && ( contact.stringValue( "Title" ).startsWith( "Mister" ) ) ) {
        zusatzHerr = "r";
      }

      if( ( contact.hasValue( "Department" ) ) && ( ! contact.get( "Department" ).isNull() ) ) {
        abteilung =   contact.stringValue( "Department" );
      }

      // A blank or whitespace-only first name is left out of the name line, and then the "Vorname"
      // key is not put into the map at all.
      temp = contact.hasValue( "ContactFirstName" ) ? contact.get( "ContactFirstName" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
        nameLine = nameLine + " " + temp.stringValue();
        String vorname = temp.stringValue();
        addressFieldMap.put("Vorname", vorname );
      }

      // The last name is always appended after a space and is also printed on its own as
      // "Nachname".
      nameLine = nameLine + " " + contact.stringValue( "ContactName" );
      surName = contact.stringValue( "ContactName" );   // the contact's last name
      // The contact's street, postal code and city are used only when the customization sets
      // OnlyCustomerAddress to false. A city is taken only together with a postal code.
      if( ( config != null ) && config.hasValue( "OnlyCustomerAddress" ) ) {
        if( ! config.booleanValue( "OnlyCustomerAddress" ) ) {
          temp = contact.hasValue( "Address" ) ? contact.get( "Address" ) : null;
          if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
            streetLine = temp.stringValue();
            temp = contact.hasValue( "PostalCode" ) ? contact.get( "PostalCode" ) : null;
            if( ( temp != null ) && ( ! temp.isNull() ) ) {
              postalLine = temp.stringValue();
              temp = contact.hasValue( "City" ) ? contact.get( "City" ) : null;
              if( ( temp != null ) && ( ! temp.isNull() ) ) {
            cityLine = temp.stringValue();
          } else {
            cityLine = null;
          }
            }
          } if( ! contact.get( "Country" ).isNull() ) {
            String country = contact.stringValue( "Country" );
            land = contact.getLocalizedValue( "Country" );
            if( ! country.equals( "Germany" ) ) {
              landGross = country.toUpperCase();
            }
          }
        }
      }

      // A post box sets the street to an empty string rather than null. The customer's street then
      // does not fill it.
      if( ( contact.hasValue( "PostBox" ) ) && ( ! contact.get( "PostBox" ).isNull() ) ) {
        postBox = contact.stringValue( "PostBox" );
        streetLine = "";
      }

      if( ! contact.getValue( "PhoneNumber" ).isNull() ) {
        phoneContact = contact.stringValue( "PhoneNumber" );
      }

      if( ( contact.hasValue( "Handy" ) ) && ( ! contact.getValue( "Handy" ).isNull() ) ) {
        handyContact = contact.stringValue( "Handy" );
      }

      if( ! contact.getValue( "FaxNumber" ).isNull() ) {
        faxContact = contact.stringValue( "FaxNumber" );
      }

      if( ! contact.getValue( "Email" ).isNull() ) {
        emailContact = contact.stringValue( "Email" );
      }
      // "Anrede" gets the full name line, including gender, title and names.
      anrede = nameLine;

    } else {
      // Without a contact, the 1453 layout prints a generic collective salutation as the title.
      if( outputType == PRINT_1453 ) {
        title = "Damen und Herren";
      }
    }

    SystemDocument system = projectile.getSystemDocument();
    String newLine = "";
    if( system.getDisplayOption().equals( "RTF" ) ) {
      newLine = "\\par ";
    } else {
      newLine = "<br>";
    }

    if( useOpenOffice ) {
      newLine = "\n";
    }
    // The firm line is built only when Customer1 is set. Customer2 and Customer3 are added on new
    // lines in firmLine and with spaces in firmDescription. A ShortDescription replaces the
    // description.
    if( customer != null ) {
      if( customer.hasValue( "FaxNumber" ) ) {
        faxCustomer = customer.getLocalizedValue( "FaxNumber" );
      }
      temp = customer.hasValue( "Customer1" ) ? customer.get( "Customer1" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        if( ! temp.stringValue().trim().equals( "" ) ) {
          firmLine = temp.stringValue();
          firmDescription = temp.stringValue();
          customer1 = temp.stringValue();
        }

        temp = customer.hasValue( "Customer2" ) ? customer.get( "Customer2" ) : null;
        if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
          firmLine = firmLine + newLine + temp.stringValue();
          firmDescription = firmDescription + " " + temp.stringValue();
        }
        // the configuration may leave Customer3 out of the firm line
        if( ( config == null ) || ( ! config.hasValue( "IgnoreCustomer2Offer" ) ) || ( ! config.booleanValue( "IgnoreCustomer2Offer" ) ) ) {
          // The third customer line is skipped only when the customization sets
          // IgnoreCustomer2Offer to true.
          temp = customer.hasValue( "Customer3" ) ? customer.get( "Customer3" ) : null;
          if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
            firmLine = firmLine + newLine + temp.stringValue();
            firmDescription = firmDescription + " " + temp.stringValue();
          }
        }
        if( customer.hasValue( "ShortDescription" ) && ( ! customer.get( "ShortDescription" ).isNull() ) ) {
          firmDescription = customer.stringValue( "ShortDescription" );
        }
      }

      // Customer address fields fill only what the contact left null. A postal code from the
      // contact also prevents the customer's city from being used.
      if( ( streetLine == null ) ) {
        temp = customer.hasValue( "Address" ) ? customer.get( "Address" ) : null;
        if( ( temp != null ) && ( ! temp.isNull() ) ) {
          streetLine = temp.stringValue();
        }
      }
      if( postalLine == null ) {
        temp = customer.hasValue( "PostalCode" ) ? customer.get( "PostalCode" ) : null;
        if( ( temp != null ) && ( ! temp.isNull() ) ) {
          postalLine = temp.stringValue();
          temp = customer.hasValue( "City" ) ? customer.get( "City" ) : null;
          if( ( temp != null ) && ( ! temp.isNull() ) ) {
          cityLine = temp.stringValue();
        } else {
          cityLine = null;
        }
        }

      }

      // A set customer country overrides the contact's country. A foreign country also fills
      // "FLand" with its localized caption.
      if( ! customer.get( "Country" ).isNull() ) {
        String country = customer.stringValue( "Country" );
        land = customer.getLocalizedValue( "Country" );
        if( ! country.equals( "Germany" ) ) {
          landGross = country.toUpperCase();
          String fLand = application.getCaption("Value.Country", country );
          addressFieldMap.put("FLand", fLand );
        }
      }

      if( ( customer.hasValue( "OwnSupplierNumber" ) ) && ( ! customer.get( "OwnSupplierNumber" ).isNull() ) ) {
        unsereLieferantenNummer = customer.stringValue( "OwnSupplierNumber" );
      }
      if( ( customer.hasValue( "CustomerNumber" ) ) && ( ! customer.get( "CustomerNumber" ).isNull() ) ) {
        kundenZusatzNummer = customer.stringValue( "CustomerNumber" );
      }
      // Customer payment terms replace the default. The raw value is kept separately for the
      // English caption lookup.
      if( ( customer.hasValue( "PaymentTerms" ) ) && ( ! customer.get( "PaymentTerms" ).isNull() ) ) {
        zahlungsModalitaeten = customer.getLocalizedValue( "PaymentTerms" );
        zahlungsModalitaetenEngl = customer.stringValue( "PaymentTerms" );
      }

      if( ! customer.getValue( "PaymentPeriod" ).isNull() ) {
        paymentPeriodDays = customer.intValue( "PaymentPeriod" );
      }
    }

    if( ( project.hasValue( "PaymentPeriod" ) ) && ( ! project.getValue( "PaymentPeriod" ).isNull() ) ) {
      paymentPeriodDays = project.intValue( "PaymentPeriod" );
    }
    // the validity of the offer in weeks is taken from the project
    if( ( project.hasValue( "OfferValidForWeeks" ) ) && ( ! project.getValue( "OfferValidForWeeks" ).isNull() ) ) {
      wochenGebunden = project.stringValue( "OfferValidForWeeks" );
    }
    // This overrides the default payment terms of the customer
    if( ( project.hasValue( "PaymentTerms" ) ) && ( ! project.get( "PaymentTerms" ).isNull() ) ) {
      zahlungsModalitaeten = project.getLocalizedValue( "PaymentTerms" );
      zahlungsModalitaetenEngl = project.stringValue( "PaymentTerms" );
    }

    // Missing firm, name, street, postal code and city values are put as empty strings, so their
    // placeholders always get replaced.
    if( firmLine != null ) {
      addressFieldMap.put( "Kunde", firmLine );
    } else {
      addressFieldMap.put( "Kunde", "" );
    }

    if( firmLine != null ) {
      addressFieldMap.put( "KundenBezeichnung", firmDescription );
    } else {
      addressFieldMap.put( "KundenBezeichnung", "" );
    }
    // "Kunde1" holds Customer1 alone and can be null when the customer has none.
    addressFieldMap.put( "Kunde1", customer1 );

    if( nameLine != null ) {
      addressFieldMap.put( "Name", nameLine );
    } else {
      addressFieldMap.put( "Name", "" );
    }

    addressFieldMap.put( "Anrede", anrede );
    addressFieldMap.put( "Titel", title );
    addressFieldMap.put( "AkademischGrad", academicGrade );
    addressFieldMap.put( "Nachname", surName );

    if( streetLine != null ) {
      addressFieldMap.put( "Strasse", streetLine );
    } else {
      addressFieldMap.put( "Strasse", "" );
    }
    
    addressFieldMap.put( "Hauspostcode", postBox );

    if( postalLine != null ) {
      addressFieldMap.put( "PLZ", postalLine );
    } else {
      addressFieldMap.put( "PLZ", "" );
    }

    addressFieldMap.put( "Land", land );
    addressFieldMap.put( "LandGross", landGross );

    // For foreign addresses the city is also printed in capitals, matching "LandGross".
    if( ( ! landGross.equals( "" ) ) && ( cityLine != null ) ) {
      cityLine = cityLine.toUpperCase();
    }

    if( cityLine != null ) {
      addressFieldMap.put( "Ort", cityLine );
    } else {
      addressFieldMap.put( "Ort", "" );
    }

    //check, if OfferAddress is set. If so, use this instead of address data from Contact or Customer
    if( offerHeader != null && offerHeader.hasValue( "OfferAddress" ) && ( ! offerHeader.getValue( "OfferAddress" ).isNull() ) ) {
      // An OfferAddress record overrides each of its non-null fields one by one, so empty fields
      // keep the contact or customer values. Any failure is logged and leaves the map unchanged.
      try {
        Document address = offerHeader.followLink( "OfferAddress", false );
        if( address != null ) {
          // if address Value is not set, don't overwrite existing value with empty address fields
          if( ! address.getValue( "Street" ).isNull() ) {
            addressFieldMap.put( "Strasse", address.stringValue( "Street" ) );
          }
          if( ! address.getValue( "PostalCode" ).isNull() ) {
            addressFieldMap.put( "PLZ", address.stringValue( "PostalCode" ) );
          }
          if( ! address.getValue( "City" ).isNull() ) {
            addressFieldMap.put( "Ort", address.stringValue( "City" ) );
          }
          if( ! address.getValue( "Country" ).isNull() ) {
            addressFieldMap.put( "Land",  address.stringValue( "Country" ) );
          }
          if( ! address.getValue( "OtherCustomerName" ).isNull() ) {
            addressFieldMap.put( "Kunde", address.stringValue( "OtherCustomerName" ) );
          }
          if( ! address.getValue( "AddressCode" ).isNull() ) {
            addressFieldMap.put( "Hauspostcode", address.stringValue( "AddressCode" ) );
          }
        }
      } catch( Exception ex ) {
        application.log( ex );
      }
    }

    addressFieldMap.put( "ZusatzHerr", zusatzHerr );
    // "ZusatzHerrN" is "n" exactly when "ZusatzHerr" is "r". It serves a second grammatical form
    // of the same salutation.
    addressFieldMap.put( "ZusatzHerrN", zusatzHerr.equals( "r" ) ? "n" : "" );
    addressFieldMap.put( "Abteilung", abteilung );
    addressFieldMap.put( "KundenZusatzNummer", kundenZusatzNummer );
    addressFieldMap.put( "UnsereLieferantenNummer", unsereLieferantenNummer );

    addressFieldMap.put( "ZahlungsModalitaeten", zahlungsModalitaeten );
    // The English payment terms are the caption of the raw terms value in the "PaymentTermsEngl"
    // group.
    addressFieldMap.put( "ZahlungsModalitaetenEngl", application.getCaption( "PaymentTermsEngl", zahlungsModalitaetenEngl ) );
    addressFieldMap.put( "WochenGebunden", wochenGebunden );

    addressFieldMap.put( "TelefonAP", phoneContact );
    addressFieldMap.put( "HandyAP", handyContact );
    addressFieldMap.put( "FaxAP", faxContact );
    addressFieldMap.put( "FaxCustomer", faxCustomer );
    addressFieldMap.put( "EmailAP", emailContact );
    addressFieldMap.put( "ZahlungsPeriode", new Value( paymentPeriodDays ).stringValue() );
    
    addressFieldMap.put( "CurrentUserNote", currentUserNote );

    // bank and address data of the billing branch
    if( ( offerHeader != null ) && offerHeader.hasValue( "FakturaFiliale" ) && ( ! offerHeader.getValue( "FakturaFiliale" ).isNull() ) ) {
      // The billing branch is looked up as a Calendar document whose Filiale equals the offer's
      // value, with access control off. Only the first result is used.
      String filiale = offerHeader.stringValue( "FakturaFiliale" );

      Query query = new Query();
      query.setDocumentType( "Calendar" );
      query.setAccessControl( false);
      query.add( Query.exp( "Filiale", "=", new Value( filiale ) ) );

      CollectionDocument calendars = application.performQuery( query );
      if( calendars.getDocumentCount() > 0 ) {
        Document calDoc = calendars.getDocument( 0 );
        String street = "";
        String city = "";
        String postCode = "";
        String bank = "";
        String bankCode = "";
        String account = "";
        String iban = "";
        String swift = "";


        // Branch data is printed only if the calendar has all eight fields. Null values among them
        // become empty strings.
        if( calDoc.hasValue( "BankNameCalendar" )
            && calDoc.hasValue( "AccountNumberCalendar" )
            && calDoc.hasValue( "BankNumberCalendar" )
            && calDoc.hasValue( "IBANNumberCalendar" )
            && calDoc.hasValue( "SWIFTNumberCalendar" )
            && calDoc.hasValue( "Adress1Calendar" )
            && calDoc.hasValue( "PLZCalendar" )
            && calDoc.hasValue( "CityCalendar" ) ) {

          if( !calDoc.getValue( "BankNameCalendar" ).isNull() ) {
            bank = calDoc.stringValue( "BankNameCalendar" );
          }

          if( !calDoc.getValue( "AccountNumberCalendar" ).isNull() ) {
            account = calDoc.stringValue( "AccountNumberCalendar" );
          }

          if( !calDoc.getValue( "BankNumberCalendar" ).isNull() ) {
            bankCode = calDoc.stringValue( "BankNumberCalendar" );
          }

          if( !calDoc.getValue( "IBANNumberCalendar" ).isNull() ) {
            iban = calDoc.stringValue( "IBANNumberCalendar" );
          }

          if( !calDoc.getValue( "SWIFTNumberCalendar" ).isNull() ) {
            swift = calDoc.stringValue( "SWIFTNumberCalendar" );
          }

          if( !calDoc.getValue( "Adress1Calendar" ).isNull() ) {
            street = calDoc.stringValue( "Adress1Calendar" );
          }

          if( !calDoc.getValue( "PLZCalendar" ).isNull() ) {
            postCode = calDoc.stringValue( "PLZCalendar" );
          }

          if( !calDoc.getValue( "CityCalendar" ).isNull() ) {
            city = calDoc.stringValue( "CityCalendar" );
          }

          addressFieldMap.put( "StandortBank", bank );
          addressFieldMap.put( "StandortBankNummer", bankCode );
          addressFieldMap.put( "StandortStrasse", street );
          addressFieldMap.put( "StandortOrt", city );
          addressFieldMap.put( "StandortPLZ", postCode );
          addressFieldMap.put( "StandortIBAN", iban );
          addressFieldMap.put( "StandortSWIFT", swift );
          addressFieldMap.put( "StandortKonto", account );
        }

      }

    }

    // debtor and creditor numbers of the customer
    if( customer != null ) {
      // Debtor and creditor numbers default to empty strings and are present only when a customer
      // exists.
      addressFieldMap.put( "DebitorenNummer", "" );
      if( customer.hasValue( "Debtor" ) && ! customer.getValue( "Debtor" ).isNull() ) {
        addressFieldMap.put( "DebitorenNummer", customer.stringValue( "Debtor" ) );
      }
      addressFieldMap.put( "CreditorenNummer", "" );
      if( customer.hasValue( "Creditor" ) && ! customer.getValue( "Creditor" ).isNull() ) {
        addressFieldMap.put( "CreditorenNummer", customer.stringValue( "Creditor" ) );
      }
    }
    return addressFieldMap;
  }


  /**
   * Returns the employee, date and function placeholders. When OfferHeader finds no employee the
   * map is empty, so none of these placeholders is replaced.
   */
  public static Map writeInfoLine( Document document ) {
    Map<String, String> infoMap = new HashMap<String, String>();
    OfferHeader offerUtil = new OfferHeader( document );
    Document employee = offerUtil.getEmployee();
    if( employee != null ) {
      String name = "";
      String mitarbeiterName = "";
      String mitarbeiterVorname = "";
      // The full employee name is built from the first name plus a space, then the last name. The
      // parts are also stored separately.
      Value temp = employee.hasValue( "FirstName" ) ? employee.get( "FirstName" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        name = name + temp.stringValue() + " ";
        mitarbeiterVorname = temp.stringValue();
      }
      if( ! employee.get( "Name" ).isNull() ) {
        name = name + employee.stringValue( "Name" );
        mitarbeiterName = employee.stringValue( "Name" );
      }
      infoMap.put( "Mitarbeiter", name );
      infoMap.put( "MitarbeiterName", mitarbeiterName );
      infoMap.put( "MitarbeiterVorname", mitarbeiterVorname );
      temp = employee.hasValue( "WorkPhone" ) ? employee.get( "WorkPhone" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "Telefon", temp.stringValue() );
      } else {
        infoMap.put( "Telefon", "" );
      }

      temp = employee.hasValue( "Email" ) ? employee.get( "Email" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "Email", temp.stringValue() );
      } else {
      infoMap.put( "Email", "" );
      }

      temp = employee.hasValue( "ShortSign" ) ? employee.get( "ShortSign" ) : null;

      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "MitarbeiterKuerzel", temp.stringValue() );
      } else {
        infoMap.put( "MitarbeiterKuerzel", "" );
      }
      // The employee's branch is printed as stored, or as an empty string when null.
      if( ! employee.get( "Filiale" ).isNull() ) {
        infoMap.put( "MitarbeiterStandort", employee.stringValue( "Filiale" ) );
      } else {
        infoMap.put( "MitarbeiterStandort", "" );
      }

      // "Datum" is the offer date as text, and "DatumFormatiert" is the German long form. Without
      // an offer date, today is used for both.
      temp = document.hasValue( "OfferDate" ) ? document.get( "OfferDate" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "Datum", temp.stringValue() );
        infoMap.put( "DatumFormatiert", formatDate( temp.dateValue(), true ) );
      } else {
        infoMap.put( "Datum", new Value(new DateTime(), Value.TYPE_DATE ).toString() );
        infoMap.put( "DatumFormatiert", formatDate( new DateTime(), true ) );
      }
      // "Heute" and "JahrHeute" always refer to the moment of printing, not the offer date.
      infoMap.put( "Heute", new DateTime().getDateString() );
      infoMap.put( "JahrHeute", new Value( new DateTime().get( java.util.Calendar.YEAR ) ).stringValue() );

      // The function is looked up with a null date, unlike writeData, which passes the offer date.
      String fct = new Employee( employee ).getFunction( null );
      if( ! J.isEmpty( fct ) ) {
        infoMap.put( "Funktion", fct );
      }
    }
    return infoMap;
  }





	/**
	 * Formats a date with German month names as "<day>. <month> <year>", or without the day when
	 * withDay is false.
	 */
	public static String formatDate(DateTime date, boolean withDay) {
		String formatedDate = "";
		// fields: 5 = day of month, 1 = year, 2 = month (0-based)
		DateTime rawDate = new DateTime(date);
		// The DateTime copy is read through java.util.Calendar field constants. MONTH is
		// zero-based, so index 2 maps to "März".
		String tag = new Value(rawDate.get(java.util.Calendar.DAY_OF_MONTH)).toString();
		String jahr = new Value(rawDate.get(java.util.Calendar.YEAR)).toString();
		String monat = "";

		int monatInt = rawDate.get(java.util.Calendar.MONTH);
		if (monatInt == 0) {
			monat = "Januar";
		} else if (monatInt == 1) {
			monat = "Februar";
		} else if (monatInt == 2) {
			monat = "März";
		} else if (monatInt == 3) {
			monat = "April";
		} else if (monatInt == 4) {
			monat = "Mai";
		} else if (monatInt == 5) {
			monat = "Juni";
		} else if (monatInt == 6) {
			monat = "Juli";
		} else if (monatInt == 7) {
			monat = "August";
		} else if (monatInt == 8) {
			monat = "September";
		} else if (monatInt == 9) {
			monat = "Oktober";
		} else if (monatInt == 10) {
			monat = "November";
		} else if (monatInt == 11) {
			monat = "Dezember";
		}
		if (withDay) {
			formatedDate = tag + ". " + monat + " " + jahr;
		} else {
			formatedDate = monat + " " +jahr;
		}
					
		return formatedDate;
	}


	/**
	 * Maps 0 to 'A' through 25 to 'Z' by adding the character code of 'A'. The modulo makes 26
	 * wrap back to 'A'.
	 */
	public static String letterForNumber(int i) {

		String letter = "";
		int j = (i % 26) + 65;
		char[] c = { (char) j };
		letter = new String(c);
		return letter;
	}

	/**
	 * Builds one RTF table row with fixed font and cell bounds. A null field4 gives two text
	 * cells, a right-aligned third cell and an empty fourth cell. Otherwise there are four filled
	 * cells, with the second and fourth right-aligned.
	 */
	public static String fillTable(String field1, String field2,
			String field3, String field4) {
		String emptyTable = "";
		if (field4 == null) {
			
			// The row opens with "}" and ends with "{", so it closes the caller's open group and
			// reopens one, and rows can be concatenated inside existing RTF text.
			emptyTable = emptyTable
					+ "}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx7088\\clvertalt\\cltxlrtb \\cellx8080\\pard \\nowidctlpar\\widctlpar\\intbl";
			emptyTable = emptyTable + "\\adjustright {\\f16\\fs20 " + field1
					+ "\\cell " + field2 + "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 "
					+ field3 + "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\cell }\\pard \\nowidctlpar";
			emptyTable = emptyTable
					+ "\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";

		} else {
			emptyTable = emptyTable
					+ "}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx4111\\clvertalt\\cltxlrtb \\cellx5103\\clvertalt\\cltxlrtb ";
			emptyTable = emptyTable
					+ "\\cellx5812\\clvertalt\\cltxlrtb \\cellx7088\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field1
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field2
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field3
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field4
					+ "\\cell }\\pard ";
			emptyTable = emptyTable
					+ "\\nowidctlpar\\widctlpar\\intbl\\adjustright { ";
			emptyTable = emptyTable
					+ "\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";
		}

		return emptyTable;
	}

	/**
	 * Prints the layout built by writeDataMZ. It always uses the RTF "OfferTemplate", and the
	 * OpenOffice setting only changes the line breaks in the address block.
	 */
	public static EasyFile printMZ(EasyFile file, Document document, String link) {

		Application application = document.getApplication();
		
		String invoiceTemplate = Fullname.fullname(".") + File.separatorChar
		+ application.getSystemProperty("OfferTemplate").stringValue();
		TemplateReplacer template = new TemplateReplacer(invoiceTemplate);

		Projectile projectile = application.getComponentOfType(Projectile.class);
		PrintingSettings settings = projectile.getPrintingSettings();
		
		boolean useOpenOffice = settings.getEnableOpenOffice();
		
		OfferHeader invUtil = new OfferHeader(document);
		Document project = invUtil.getProjectDocument();
		Project projectUtil = new Project(project);
		// Print type 0 is passed, so the address block gets the default payment terms.
		Map addressFieldMap = writeAddress(document, projectUtil, application, (byte)0, useOpenOffice);
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while (addressFieldIterator.hasNext()) {
			String addressFieldKey = (String)addressFieldIterator.next();
			String addressField = (String)addressFieldMap.get(addressFieldKey);
			template.replace(addressFieldKey, addressField);
		}
		// infoline
		Map infosMap = writeInfoLine(document);
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while (infoFieldIterator.hasNext()) {
			String infoFieldKey = (String)infoFieldIterator.next();
			String infoField = (String)infosMap.get(infoFieldKey);
			template.replace(infoFieldKey, infoField);
		}
		writeDataMZ(template, document);
		template.print(file, link);
		template.finalize();
		return file;
	}
	
	/**
	 * Lists the offer's job lines grouped under the main project and each subproject, with days
	 * and prices, followed by budget and item tables. Everything is RTF that also uses the
	 * "Projekte" section fields.
	 */
	protected static void writeDataMZ(TemplateReplacer template,
			Document document) {

		// collect document data
		// offer
		Application application = document.getApplication();

		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		Document config = projectile.getCustomization("Projectile");
		// Maps a job's "Job" key to its job and offer line. A job that appears on several lines
		// keeps only its last line.
		Hashtable<String, Document> jobsInOffer = new Hashtable<String, Document>();
		Hashtable<String, Document> jobsAsOfferLine = new Hashtable<String, Document>();
		// Days are computed from the user's hours per day here, not from a branch calendar.
		Value hoursPerDay = new Value(application.getUserHoursPerDay());

		// collect data
		ValueList offerLines = document.collectionValue("OfferLines");
		
		for (int i = 0; i < offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i)
					.documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			Document sourceDoc = null;
			try {
				offerLineDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (offerLineDoc != null) {
				try {
					sourceDoc = application.getDocument(offerLineDoc
							.get("Source").documentLinkValue());
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (sourceDoc != null
						&& sourceDoc.getType().equals("Job")) {
					String jobKey = sourceDoc.stringValue("Job");
					jobsInOffer.put(jobKey, sourceDoc);
					jobsAsOfferLine.put(jobKey, offerLineDoc);
				}
			}
		}

		// newPoint is a fixed RTF list marker placed before every job description.
		String newLine = "\\par ";
		String newPoint = "{\\listtext\\pard\\plain\\f16\\fs20\\cgrid \\hich\\af16\\dbch\\af0\\loch\\f16 1.\\tab}";

		int printPrecision = projectile.getDefaultCurrency().getPrecision();
		String printConstant = projectile.getDefaultCurrency().getPrintConstant();

		double sum = document.doubleValue("Amount");
		double total = document.doubleValue("OfferTotal");
		String symbol1 = printConstant; // currency symbol

		// The euro symbol replaces "EUR" when the customization enables it. The same symbol is
		// passed into every table row.
		if ((config != null)
				&& config.hasValue("PrintEuroSymbol")
				&& config.booleanValue("PrintEuroSymbol")) {
			if (printConstant.equals("EUR")) {
				symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
			}
		}
		template.replace("Waehrung", symbol1); 
		template
				.replace("Nettobetrag", StringUtils
						.printPrecision(sum, printPrecision));
		
		template.replace("Gesamtbetrag", StringUtils.printPrecision(total,
				printPrecision));

		// fill new result Information from projekt match
		Value temp = null;
		if (document.hasValue("OfferDate")) {
			temp = document.get("OfferDate");
		}

		String projektNummer = "";
		Document project = null;
		temp = null;
		if (document.hasValue("Project")) {
			temp = document.get("Project");
		}

		// Access and not-found errors leave project null, and the project number placeholder
		// becomes empty.
		if (temp != null && !temp.isNull()) {
			try {
				project = application.getDocument(temp.documentLinkValue());
				projektNummer = project
						.stringValue("Description");

			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
			}
		}
		template.replace("ProjektNummer", projektNummer);

		// jobs in subprojekt
		Project projectUtil = new Project(project);

		CollectionDocument allProjects = projectUtil.getSubprojects(true);
		CollectionDocument allJobs = projectUtil.getJobs(false, true);

		// The main project fills the first "Projekte" block before the subproject blocks.
		template
				.replacePosition(
						"Projekte",
						"Projektbezeichnung",
						project
								.stringValue("Description")
								+ newLine);

		String descriptionOfJobs ="";
		String tableRowString = "\\par ";
		Value jobTime = null;
		

		for (int jobCount = 0; jobCount < allJobs
				.getDocumentCount(); jobCount++) {

			Document currentJob = allJobs.getDocument(jobCount);Document matchingOfferLine = null;
			matchingOfferLine = jobsAsOfferLine.get(currentJob
					.stringValue("Job"));

			if (matchingOfferLine != null) {
				descriptionOfJobs = descriptionOfJobs + newPoint
						+ currentJob.stringValue("Description");
				// The last job ends with "\line" instead of "\par". The test uses the position
				// among all jobs, not among matched ones.
				if (jobCount < allJobs.getDocumentCount() - 1) {
					descriptionOfJobs = descriptionOfJobs + newLine;
				} else {
					descriptionOfJobs = descriptionOfJobs + "\\line";
				}
				// check here for prices for this job
				jobTime = new Value(
						matchingOfferLine
								.doubleValue("Hours")
								/ hoursPerDay.doubleValue());
				// Days are hours divided by hours per day, rounded to two places: 20 h at 8 h per
				// day prints "2.5 MT".
				jobTime.round(2);

				Value priceValue = new Value(Value.round(
						matchingOfferLine
								.doubleValue("AmountExternal"),
						2));
				String priceExternal = StringUtils.printPrecision(
						priceValue.doubleValue(), 2);

				tableRowString = tableRowString
						+ fillTable(currentJob
								.stringValue("Description"),
								jobTime.stringValue() + " MT ",
								symbol1,
								priceExternal);
			}

			
		}
		tableRowString = tableRowString + "\\line ";
		template.replacePosition("Projekte", "APbezeichnung",
				descriptionOfJobs);
		template.replacePosition("Projekte", "APTabelle",
				tableRowString);

		for (int projectCount = 0; projectCount < allProjects
				.getDocumentCount(); projectCount++) {
			// Projektbezeichnung 1
			// jeweilige APs

			Document currentProject = allProjects
					.getDocument(projectCount);

			// Each subproject gets its own "Projekte" block with freshly reset description and
			// table strings.
			template
					.replacePosition(
							"Projekte",
							"Projektbezeichnung",
							currentProject
									.stringValue("Description")
									+ newLine);

			Project currentUtil = new Project(currentProject);

			allJobs = currentUtil.getJobs(false, true);

			// reset the job description string and table string
			descriptionOfJobs ="";
			tableRowString = "\\par ";
			

			for (int jobCount = 0; jobCount < allJobs
					.getDocumentCount(); jobCount++) {

				Document currentJob = allJobs.getDocument(jobCount);Document matchingOfferLine = null;
				matchingOfferLine = jobsAsOfferLine.get(currentJob
						.stringValue("Job"));

				if (matchingOfferLine != null) {
					descriptionOfJobs = descriptionOfJobs + newPoint
							+ currentJob.stringValue("Description");

					if (jobCount < allJobs.getDocumentCount() - 1) {
						descriptionOfJobs = descriptionOfJobs + newLine;
					} else {
						descriptionOfJobs = descriptionOfJobs + "\\line";
					}
					// check here for prices for this job
					jobTime = new Value(
							matchingOfferLine
									.doubleValue("Hours")
									/ hoursPerDay.doubleValue());
					jobTime.round(2);
					Value priceValue = new Value(Value
							.round(
									matchingOfferLine
											.doubleValue("AmountExternal"),
									2));
					String priceExternal = StringUtils
							.printPrecision(priceValue.doubleValue(), 2);

					tableRowString = tableRowString
							+ fillTable(currentJob
									.stringValue("Description"),
									jobTime.stringValue()
											+ " MT ",
									symbol1,
									priceExternal);
				}
			}

			
			template.replacePosition("Projekte", "APbezeichnung",
					descriptionOfJobs);
			template.replacePosition("Projekte", "APTabelle",
					tableRowString);
		}

		String budgetString = "";
		String itemString = "";

		// The second pass over the lines sorts budgets and items into two three-cell tables with
		// the description, currency symbol and amount rounded to two places.
		for (int i = 0; i < offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i)
					.documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			Document sourceDoc = null;
			try {
				offerLineDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (offerLineDoc != null) {
				try {
					sourceDoc = application.getDocument(offerLineDoc
							.get("Source").documentLinkValue());
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (sourceDoc != null) {
					// external price
					Value extPrice = new Value(Value.round(
							offerLineDoc.doubleValue("AmountExternal"),
							2));
					String extPriceString = StringUtils.printPrecision(
							extPrice.doubleValue(), 2);
					if (sourceDoc.getType().equals(
							"Budget")) {
						budgetString = budgetString
								+ fillTable(sourceDoc
										.stringValue("Description"),
										symbol1,
										extPriceString,
										null);
					} else if (sourceDoc.getType().equals(
							"Item")) {
						itemString = itemString
								+ fillTable(sourceDoc
										.stringValue("Description"),
										symbol1,
										extPriceString,
										null);
					}
				}
			}
		}
		template.replace("Budgets", budgetString);
		template.replace("Items", itemString);
	}
	
    /**
     * Prints the short subproject offer or the long main-project offer. Both variants can render
     * as RTF, synchronous OpenOffice or queued OpenOffice. If no project is found, nothing is
     * printed and the unchanged copy of the file is returned.
     */
    public static EasyFile printICD(EasyFile file,Document document,String link,Value queueMode) {
            Application application = document.getApplication();
            
        	Projectile projectile = application.getComponentOfType(Projectile.class);
    		PrintingSettings settings = projectile.getPrintingSettings();
    		
            boolean useOpenOffice = settings.getEnableOpenOffice();
            
            File openOfficeTemplate = null;
            OfferHeader offerUtil = new OfferHeader(document);
            Document project = offerUtil.getProjectDocument();
            Project projectUtil = new Project(project);
            EasyFile printFile = new EasyFile(file);

            if (project != null) {
                    
                    if (project.hasValue("ParentProject") && (!project.get("ParentProject").isNull())) {
                            // then we know, that this is a subproject, that's why we have to print the
                            // short offer
                            String type = "_CONS";
                            // Subprojects use the short template. A TemplateType starting with
                            // "Vertrieb" selects the "_VERT" variant, anything else "_CONS".
                            String offerTemplate = Fullname.fullname(".") + File.separatorChar
                                                    + application.getSystemProperty("ShortOfferTemplate").stringValue();
                            if ((project.hasValue("TemplateType")) && (!project.getValue("TemplateType").isNull())) {
                                    String temp = project.stringValue("TemplateType");
                                    if (temp.startsWith("Vertrieb")) {
                                            type = "_VERT";
                                    }

                            }

                            // insert the type before the first occurence of .rtf
                            int index = offerTemplate.indexOf(".rtf");
                            // The variant suffix goes before the first ".rtf", so "short.rtf"
                            // becomes "short_VERT.rtf".
                            if (index > -1) {
                                    String before = offerTemplate.substring(0, index);
                                    String after = offerTemplate.substring(index);
                                    offerTemplate = before + type + after;
                            }

                        TemplateReplacer template = null;
                    	if (useOpenOffice) {
                    		// getTemplate picks the matching short OpenOffice template. An empty
                    		// name leaves openOfficeTemplate null.
                    		String openOfficeTemplateFileName = getTemplate(document, settings);
                    		if (!StringUtils.isEmpty(openOfficeTemplateFileName)) {
                    			openOfficeTemplate = new File(Fullname.fullname(settings.getOOTemplateDir() + "/" + openOfficeTemplateFileName));
                    		}
                    		template = new TemplateReplacer(document);
                    	} else {
                    		template = new TemplateReplacer(offerTemplate);
                    	}
                    	
                            // Only the short variant fills the address and info placeholders and
                            // runs the standard writeData with print type 0.
                            Map addressFieldMap = writeAddress(document,projectUtil, application, (byte) 0, useOpenOffice);
                            Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
                            while (addressFieldIterator.hasNext()) {
                                String addressFieldKey = (String)addressFieldIterator.next();
                                String addressField = (String)addressFieldMap.get(addressFieldKey);
                                template.replace(addressFieldKey, addressField);
                            }
                            // infoline
                            Map infosMap = writeInfoLine(document);
                            Iterator infoFieldIterator = infosMap.keySet().iterator();
                            while (infoFieldIterator.hasNext()) {
                                String infoFieldKey = (String)infoFieldIterator.next();
                                String infoField = (String)infosMap.get(infoFieldKey);
                                template.replace(infoFieldKey, infoField);
                            }
                            writeData(template, document, (byte) 0, "Undefined", useOpenOffice);
                        	if (useOpenOffice) {
                                OOFilters.Format outputFormat;
                                if (settings.getOutputFormatOffer() != null) {
                                        outputFormat = settings.getOutputFormatOffer();
                                } else {
                                        outputFormat = settings.getOutputFormat();
                                }
                                // Only the short variant moves printFile into the invoice
                                // directory. The RTF branch writes to the caller's file and not to
                                // printFile.
                                printFile.setDir(new File(projectile.getInvoicePath()));
                        		if (Value.toBoolean(System.getProperty("bsm.openoffice.queue", "false"))) {
                        			printInQueue (application, settings, printFile, document, template, openOfficeTemplate, outputFormat, queueMode);
                        		} else {
	                        		OOConnectionPool connectionPool = application.getComponentOfType(OOConnectionPool.class);
	                       			TemplateProcessor ooTemplate = new TemplateProcessor();
	                       			ooTemplate.replace(application, connectionPool, template, openOfficeTemplate, printFile, outputFormat);
                        		}
                        	} else {
                                template.print(file, link);
                                template.finalize();
                            }

                                    
                    } else {
                    	// Long template
                        String offerTemplate = Fullname.fullname(".") + File.separatorChar
			+ application.getSystemProperty("OfferTemplate").stringValue();
                        
                        TemplateReplacer template = null;

                    	if (useOpenOffice) {
                    		String openOfficeTemplateFileName = settings.getOOOfferTemplate();
                    		if (!StringUtils.isEmpty(openOfficeTemplateFileName)) {
                    			openOfficeTemplate = new File(Fullname.fullname(settings.getOOTemplateDir() + "/" + openOfficeTemplateFileName));
                    		}
                    		template = new TemplateReplacer(document);
                    	} else {
                    		template = new TemplateReplacer(offerTemplate);
                    	}
                            // The long variant fills only the project list and the tables built by
                            // writeDataICD, and no address or info placeholders.
                            writeDataICD(template, document);

                        	if (useOpenOffice) {
                                OOFilters.Format outputFormat;
                                if (settings.getOutputFormatOffer() != null) {
                                        outputFormat = settings.getOutputFormatOffer();
                                } else {
                                        outputFormat = settings.getOutputFormat();
                                }
                                // The long variant sets the extension from the chosen format and
                                // keeps printFile in the caller's directory.
                                printFile.setExtension(OOFilters.getExtension(outputFormat));
                        		if (Value.toBoolean(System.getProperty("bsm.openoffice.queue", "false"))) {
                        			printInQueue (application, settings, printFile, document, template, openOfficeTemplate, outputFormat, queueMode);
                        		} else {
	                        		OOConnectionPool connectionPool = application.getComponentOfType(OOConnectionPool.class);
	                       			TemplateProcessor ooTemplate = new TemplateProcessor();
	                       			ooTemplate.replace(application, connectionPool, template, openOfficeTemplate, printFile, outputFormat);
                        		}
                        	} else {
                                printFile.setExtension("rtf");
                                template.print(printFile, link);
                                template.finalize();
                            }

                    }

            }
            return printFile;
    }


	/**
	 * Submits a queued OpenOffice print whose result is linked to the offer and shown once the
	 * task finishes. Unlike the queue path in print, no after-execution action is passed.
	 */
	private static void printInQueue(Application application, PrintingSettings settings, EasyFile printFile, Document document,
			TemplateReplacer template, File openOfficeTemplate, OOFilters.Format outputFormat, Value queueMode)
	{
    	try {
			// Reloads the document before it is handed to the result action, so the queued task
			// refers to the stored version. A missing document becomes a RuntimeException.
			document = application.load(new DocumentLink(document));
		} catch (DataNotFoundException e1) {
			RuntimeException ex = new RuntimeException(e1);
			throw ex;
		}
    	
		// The current language is kept for the task before the application switches to its
		// optional default language.
		String language = application.getLanguage();
		String defaultLanguage = (String)application.getData("DefaultLanguage");
		if (defaultLanguage != null) {
			application.setLanguage(defaultLanguage);
		}
		// Tells the caller through queueMode that the print was queued.
		queueMode.setValue(true);

		class PresentPrintResult extends SimplePresentResultAction {

			private static final long serialVersionUID = 1L;

			private PrintingSettings settings;

			private EasyFile resultFile;

			private Document offerHeader;

			public PresentPrintResult(PrintingSettings settings,EasyFile resultFile, Document offerHeader) {
				super(Loc.untranslated("Print Offer"));
				this.settings = settings;
				this.resultFile = resultFile;
				this.offerHeader = offerHeader;
			}

			@Override
			public void perform(Application application) {
				PrintOutUtils.linkAndDisplayResult(application, this.settings, resultFile, offerHeader);
			}
		}

		PresentResultAction presentResultAction = new PresentPrintResult(settings, printFile, document);
		
		// Task errors are shown to the user and not rethrown.
		PrintTask printTask = new PrintTask(application.getClientId(), application.getUserId(), null, presentResultAction, template, openOfficeTemplate, printFile, outputFormat, language, false);
    	try {
    		QueueUtils.performTask((WebBasedApplication)application, printTask, new Execution());
    	} catch (Exception ex) {
    		application.show(ex);
    	}
	}


  /**
   * Sammlung der Erstellenden Posten zu Projekt oder Job
   * @param application
   * @param offer
   * @param project
   * @param type
   * @param fetchPosition
   * @return
   */
  public static CollectionDocument getPositionDocuments(Application application, Document offer, Document project, String type, boolean fetchPosition) {

    // Collects the sources of the offer lines that have the given type. Items are always taken.
    // Jobs are taken only when their project's "Project" key equals that of the given project.
    // With fetchPosition, each job is followed directly by its line, so the result alternates job,
    // line.
    CollectionDocument sourcesOfType = new CollectionDocumentImpl(application, " ", false);

    ValueList lines = offer.collectionValue("OfferLines");

    for (int i = 0; i < lines.size(); i++) {
      Value value = new Value(lines.get(i).documentLinkValue());

      DocumentLink link = value.documentLinkValue();
      Document offerLine = null;
      try {
        offerLine = application.getDocument(link);
      }
      catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }

      // Lines without a source, and lines or sources that cannot be read, are skipped after their
      // exceptions are handled.
      if (offerLine != null && offerLine.hasValue("Source") && !offerLine.get("Source").isNull()) {
        Document sourceItem = null;
        try {
          sourceItem = application.getDocument(offerLine.get("Source")
              .documentLinkValue());
        }
        catch (DatastoreException ex1) {
          application.handleException(ex1);
        }
        catch (AccessException ex1) {
          application.handleException(ex1);
        }

        if (sourceItem != null && sourceItem.getType().equals(type)) {
          if (type.equals("Item")) {
            sourcesOfType.addDocument(sourceItem);
          }
          else if (sourceItem.hasValue("Project") && !sourceItem.get("Project")
              .isNull()) {
            Document jobProject = null;

            try {
              jobProject = application.getDocument(sourceItem.get("Project")
                  .documentLinkValue());
            }
            catch (DatastoreException ex2) {
              application.handleException(ex2);
            }
            catch (AccessException ex2) {
              application.handleException(ex2);
            }

            // Projects are compared by their "Project" key string, not by document identity.
            if (jobProject != null && project.stringValue("Project")
                .equals(jobProject.stringValue("Project"))) {

              sourcesOfType.addDocument(sourceItem);
              if (fetchPosition) {
                sourcesOfType.addDocument(offerLine);
              }
            }
          }
        }
      }
    }
    return sourcesOfType;
  }

  /**
   * Schreibe Daten:
   * @param template
   * @param offer
   */
  protected static void writeDataICD(TemplateReplacer template,
      Document offer) {
    // Builds the long offer: a project list with effort paragraphs, one price table per
    // subproject, a license table for items, and a summary table of all phase and license sums.
    Application application = offer.getApplication();
    Projectile projectile = application.getComponentOfType(
        Projectile.class);
    Document jn = projectile.getCustomization("Projectile");
    // Amounts in these tables are printed with two fixed decimals and the default currency text or
    // euro symbol, with no currency conversion.
    String printCurrencyName = projectile.getDefaultCurrency().getPrintConstant();

    String currency = printCurrencyName;
    if (jn != null) {
      if (jn.hasValue("PrintEuroSymbol") && jn.booleanValue("PrintEuroSymbol")) {
        if (printCurrencyName.equals("EUR")) {
          currency = PrintOutUtils.EURO_SYMBOL_RTF;
        }
      }
    }

    // Offer Number
    String offerNumber = "";
    offerNumber = offer.stringValue("Offer");
    template.replace("AngebotsNummer", offerNumber);

    // Get the project document of the offer
    Value pV = offer.hasValue("Project") ? offer.get("Project") : null;

    Document project = null;
    if (pV != null && !pV.isNull()) {
      try {
        // An unreadable project leaves project null, and then no list or table placeholder is
        // filled.
        project = application.getDocument(pV.documentLinkValue());
      }
      catch (AccessException ex) {
      }
      catch (DataNotFoundException ex) {
      }
    }

    if (project != null) {
      Project projectUtil = new de.norvovex.project.Project(project);

      CollectionDocument subprojects = projectUtil.getSubprojects(false);

      String result0 = "";
      // Gets every Subproject
      for (int i = 0; i < subprojects.getDocumentCount(); i++) {
        Document cP = subprojects.getDocument(i);

        // Each subproject adds a heading entry. Its job and line pairs follow as sub-entries with
        // the line's amount.
        result0 = result0 + project2RTFList("1", cP, "", currency, null);

        // get every Job of every Project
        CollectionDocument prices = getPositionDocuments(application, offer, cP,
            "Job", true);

        // The collection holds job, line pairs, so the loop reads the job, then advances j to read
        // the matching line. Each iteration therefore consumes two elements.
        for (int j = 0; j < prices.getDocumentCount(); j++) {
          Document pR = prices.getDocument(j);
          // +1 to get the link of the respective OfferLine
          j++;
          Document oL = prices.getDocument(j);

          // getPrice returns {hours, amount} for the job. Only the amount is printed.
          double[] f = getPrice(application, offer, pR);
          double price1 = f[1];
          String price1P = StringUtils.printPrecision(price1, 2);

          result0 = result0 + project2RTFList("1", pR, price1P, currency, oL);
        }
      }
      template.replace("Projektliste", result0);

      Vector<Document> collectedItems = new Vector<>();
      Vector<String> costNames = new Vector<>();
      Vector<String> costs = new Vector<>();

      // Tables:
      String result1 = "";
      // The first job row carries the table heading and the last row carries the phase sum. A
      // phase with one job gets both. Each phase sum is also recorded for the summary table.
      for (int i = 0; i < subprojects.getDocumentCount(); i++) {
        Document cP = subprojects.getDocument(i);
        double sum1 = 0;

        CollectionDocument prices = getPositionDocuments(application, offer, cP,
            "Job", false);

        for (int j = 0; j < prices.getDocumentCount(); j++) {
          Document pR = prices.getDocument(j);

          double[] f = getPrice(application, offer, pR);
          double price1 = f[1];

          String price1P = StringUtils.printPrecision(price1, 2);

          sum1 = sum1 + price1;

          // Table title, column heading and sum label are built from the phase number i+1 and the
          // subproject description.
          String t = new Value(i + 1).stringValue() + ". Phase " + "\"" +
              cP.stringValue("Description") + "\"";
          String tD = "T\u00e4tigkeit / Leistung ";
          String tSum = "Summe Phase " + new Value(i + 1).stringValue();
          String tP = pR.stringValue("Description");

          if (j == 0) {
            result1 = result1 + job2RTF(t, tD, tSum, tP, price1P, "", true, false);
          if(prices.getDocumentCount() < 2)
          {
            String sum1P = StringUtils.printPrecision(sum1, 2);
            result1 = result1 + job2RTF(t, tD, tSum, "", "", sum1P, false, true);
            // Sammlung der "Projektpreis ohne Optionen"
            costNames.addElement("Phase " + new Value(i + 1).stringValue() +
                " " + cP.stringValue("Description"));
            costs.addElement(sum1P);
          }
          }
          else if (j < prices.getDocumentCount() - 1) {
            result1 = result1 + job2RTF(t, tD, tSum, tP, price1P, "", false, false);
          } else {
            String sum1P = StringUtils.printPrecision(sum1, 2);
            result1 = result1 + job2RTF(t, tD, tSum, tP, price1P, sum1P, false, true);
            // Sammlung der "Projektpreis ohne Optionen"
            costNames.addElement("Phase " + new Value(i + 1).stringValue() +
                " " + cP.stringValue("Description"));
            costs.addElement(sum1P);
          }

        }
      }
      // Sammeltabelle Aus Projekt und Item
      CollectionDocument items = getPositionDocuments(application, offer, project,
          "Item", false);

      // Items are gathered from lines whose source is an Item, regardless of project.
      for (int j = 0; j < items.getDocumentCount(); j++) {
        Document pR = items.getDocument(j);
        collectedItems.add(pR);
      }

      String result2 = "";
      double sumTable = 0;
      for (int j = 0; j < collectedItems.size(); j++) {
        Document pR = collectedItems.elementAt(j);
        double[] f = getPrice(application, offer, pR);
        double count = f[0];
        // The count is rounded to whole units before dividing, so 3 licenses at 1500.00 give a
        // unit price of 500.00.
        count = Value.round(count, 0);
        double price = f[1];
        double price0 = price / count;
        sumTable = sumTable + price;
        String price0P = StringUtils.printPrecision(price0, 2);
        String price1P = StringUtils.printPrecision(price, 2);
        String tP = pR.stringValue("Item");
        String t = "Lizenzen ";
        // Licenses follow the same header, rows and sum pattern as the phase tables, with one sum
        // entry for "Lizenzen".
        if (j == 0) {
          result2 = result2 + item2RTF(tP, t, price0P, price1P, "", true, false);

          if(collectedItems.size() < 2)
          {
            String sumTableP = StringUtils.printPrecision(sumTable, 2);
            result2 = result2 + item2RTF("", t, "", "", sumTableP, false, true);
            // Sammlung der "Projektpreis ohne Optionen" (Items)
            costNames.addElement("Lizenzen ");
            costs.addElement(sumTableP);
          }
      }
        else if (j < collectedItems.size() - 1) {
          result2 = result2 + item2RTF(tP, t, price0P, price1P, "", false, false);
        } else {
          String sumTableP = StringUtils.printPrecision(sumTable, 2);
          result2 = result2 + item2RTF(tP, t, price0P, price1P, sumTableP, false, true);
          // Sammlung der "Projektpreis ohne Optionen" (Items)
          costNames.addElement("Lizenzen ");
          costs.addElement(sumTableP);
        }
    }

      template.replace("Tabellen", result1);
      template.replace("Lizenzen", result2);



      // Sammel und Endprice
      double gsumTable = 0;
      String gtable = "";
      // The summary table lists every recorded sum and adds the grand total on the last row. The
      // sums are parsed back from their printed strings.
      for (int i = 0; i < costNames.size(); i++) {
        String price0P = costs.elementAt(i);
        double price0 = new Value(price0P).doubleValue();
        gsumTable = gsumTable + price0;
        String t = "Projektpreis ohne Optionen";
        String tD = "Einzelsummen";
        String tSum = "Gesamtsumme";
        String tP = costNames.elementAt(i);

        if (i == 0) {
          gtable = gtable + job2RTF(t, tD, tSum, tP, price0P, "", true, false);
        } else if (i < costNames.size() - 1) {
          gtable = gtable + job2RTF(t, tD, tSum, tP, price0P, "", false, false);
        } else {
          String gsumPrice = StringUtils.printPrecision(gsumTable, 2);
          gtable = gtable + job2RTF(t, tD, tSum, tP, price0P, gsumPrice, false, true);
        }
      }
      template.replace("Summen", gtable);

    }
  }

  /**
   * Returns hours and external amount of the offer line of a specific job or item
   * @param application
   * @param offer
   * @param source
   * @return
   */
  protected static double[] getPrice(Application application, Document offer,
      Document source) {

    // Returns {Hours, AmountExternal} of the offer line whose source matches by "Job" or "Item"
    // key. If several lines match, the last one wins. Without a match both values are 0.
    double[] f = new double[2];
    f[0] = 0;
    f[1] = 0;
    ValueList offerlines = offer.collectionValue("OfferLines");

    for (int i = 0; i < offerlines.size(); i++) {
      Value val0 = new Value(offerlines.get(i).documentLinkValue());

      DocumentLink link = val0.documentLinkValue();
      Document offerline = null;
      try {
        offerline = application.getDocument(link);
      }
      catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }

      if (offerline != null && offerline.hasValue("Source") &&
          !offerline.get("Source").isNull()) {
        Document item = null;
        try {
          item = application.getDocument(offerline.get("Source")
              .documentLinkValue());
        }
        catch (DatastoreException ex1) {
          application.handleException(ex1);
        }
        catch (AccessException ex1) {
          application.handleException(ex1);
        }

        // Only jobs are compared with jobs and items with items. Any other source type never
        // matches.
        if (item != null && source.getType().equals("Job") &&
            item.getType().equals("Job")) {

          if (source.stringValue("Job").equals(item.stringValue("Job"))) {
            f[0] = offerline.doubleValue("Hours");
            f[1] = offerline.doubleValue("AmountExternal");
          }


        }
        else if (item != null && source.getType().equals("Item") &&
            item.getType().equals("Item")) {
          if (source.stringValue("Item").equals(item.stringValue("Item"))) {
            f[0] = offerline.doubleValue("Hours");
            f[1] = offerline.doubleValue("AmountExternal");
          }
        }
      }
    }
    return f;
  }

  /**
   * Bilde Inhalt einer Tabelle: (Lizenzen (Projektpreis
   *
   * @param itemName
   * @param tableName
   * @param singlePrice
   * @param totalPrice
   * @param sumPrice
   * @param withHeader
   * @param withSum
   * @return
   */
  public static String item2RTF(String itemName, String tableName, String singlePrice,
      String totalPrice, String sumPrice, boolean withHeader, boolean withSum) {

    // Table header
    String result1 = "";
    // The optional heading starts a numbered section and a shaded header row with the table name
    // and two price columns.
    if (withHeader) {
      result1 = result1 +
          "\\par {\\*\\bkmkstart _Ref522526698}{\\*\\bkmkstart _Toc522671346}{\\listtext\\pard\\plain\\s2 ";
      result1 = result1 +
          "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 10.4\\tab}}\\pard\\plain \\s2\\fi-851\\li851";
      result1 = result1 +
          "\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright ";
      result1 = result1 +
          "\\b\\f1\\lang1031\\cgrid {Lizenzen (Projektpreis){\\*\\bkmkend _Ref522526698}{\\*\\bkmkend _Toc522671346}";
      result1 = result1 +
          "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
      result1 = result1 +
          "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
      result1 = result1 +
          "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
      result1 = result1 +
          "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx5387\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs";
      result1 = result1 +
          "\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx7230";
      result1 = result1 +
          "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
      result1 = result1 +
          "\\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180";
      result1 = result1 +
          "\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {\\b ";
      result1 = result1 + tableName + "\\cell }\\pard \\s17\\qc\\sb60\\sa60\\sl180\\slmult0";
      result1 = result1 +
          "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Einzelpreis in Euro\\cell Kosten in Euro\\cell ";
      result1 = result1 + "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\b \\row }";
    }

    // Every call adds one item row: name, unit price, and a total cell. The total cell is a
    // formula field whose cached result shows the given totalPrice text.
    String result2 = "";
    result2 = result2 +
        "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb";
    result2 = result2 +
        "\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
    result2 = result2 +
        "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
    result2 = result2 +
        "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx5387\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl";
    result2 = result2 +
        "\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt";
    result2 = result2 +
        "\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 ";
    result2 = result2 + "\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180\\slmult0";
    result2 = result2 + "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid ";
    result2 = result2 + "{" + itemName + "\\cell }\\pard ";
    result2 = result2 +
        "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
    result2 = result2 + "{" + singlePrice + "\\cell }";
    result2 = result2 +
        "{\\field{\\*\\fldinst { = A2 * B2 \\\\# #.##0,00 }}{\\fldrslt {\\lang1024 " +
        totalPrice + "}}}{\\cell }";
    result2 = result2 +
        "\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\row }\\pard ";
    result2 = result2 + "\\nowidctlpar\\widctlpar\\adjustright ";

    String result3 = "";
    // The optional sum row carries a SUM formula field whose cached result shows sumPrice.
    if (withSum) {
      result3 = result3 +
          "{ }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
      result3 = result3 +
          "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
      result3 = result3 +
          "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
      result3 = result3 +
          "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
      result3 = result3 +
          "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
      result3 = result3 +
          "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
      result3 = result3 +
          "\\f1\\fs18\\lang1031\\cgrid {\\b Summe Lizenzen \\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
      result3 = result3 +
          "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright {\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ";
      result3 = result3 +
          "{\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 " +
          sumPrice + "}}}{\\b ";
      result3 = result3 +
          "{\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
      result3 = result3 +
          "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";
    }
    return result1 + result2 + result3;
  }

    
        /**
         * Returns the RTF fragment of a project (main topic) or of an
         * offer line (sub topic with effort paragraph)
         */
        public static String project2RTFList(String index,
                                              Document document,
                                              String price,
                                              String currency,
                                              Document offerLine)
        {
            // Returns an RTF heading for a Project document, with a page break, its description
            // and its additional texts. For any other document it returns a sub-heading with the
            // offer line's additional texts and an effort paragraph with the description, price
            // and currency.
            String result = "";

            if (document.getType().equals("Project")) {
                
                String projectDescription = "";
                
                if (document.hasValue("Description")
                        && !document.get("Description").isNull()) {
                        projectDescription = document.
                            stringValue("Description");
                }
                
                Document detail = document
                        .getAdditionalInformation(false);
                
                String additionalText = "";
                
                if (detail != null) {
                    // Additional texts are gathered in order from Text01 to Text09 and then
                    // Text10, joined with spaces.
                    for (int i = 1; i < 10; i++) {
                        if (detail.hasValue("Text0" + new Value(i)
                                .stringValue())
                                && !detail.get(
                                        "Text0" + new Value(i)
                                                .stringValue())
                                        .isNull()) {
                            additionalText += detail.get("Text0"
                                    + new Value(i).stringValue())
                                    .stringValue()
                                    + " ";
                        }
                    }
                    if (detail.hasValue("Text10")
                            && !detail.get("Text10").isNull()) {
                        additionalText += detail.get("Text10")
                                .stringValue() + " ";
                    }
                }

                String mainTopic = "";
                
                mainTopic += "\\par {\\listtext\\pard\\plain\\s1 \\b\\f1\\fs28\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5\\tab}}";
                        
                mainTopic += "\\pard\\plain \\s1\\qj\\fi-1134\\li1134\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab";

                mainTopic += "\\tx432\\tx851\\ls47\\outlinelevel0\\adjustright \\b\\f1\\fs28\\lang1031\\cgrid {\\page ";
                mainTopic += "{\\*\\bkmkstart _Toc532377476}{\\*\\bkmkstart _Toc433691178}{";
                mainTopic += "\\*\\bkmkstart _Toc433794330}"
                        + projectDescription
                        + "{\\*\\bkmkend _Toc532377476}";
                mainTopic += "\\par }\\pard\\plain \\s19\\qj\\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031";
                mainTopic += "\\cgrid {" + additionalText;
                
                result = mainTopic;
            } else {
                String additionalText = "";
                
                // A null offerLine gives a sub-heading without additional text. The effort
                // paragraph is still written.
                if (offerLine != null) {
                    Document detail = offerLine
                            .getAdditionalInformation(false);
                    
                        
                    if (detail != null) {
                        for (int i = 1; i < 10; i++) {
                            if (detail.hasValue("Text0"
                                    + new Value(i).stringValue())
                                    && !detail.get("Text0"
                                            + new Value(i)
                                                    .stringValue())
                                            .isNull()) {
                                additionalText += detail.get("Text0"
                                        + new Value(i).stringValue())
                                        .stringValue()
                                        + " ";
                            }
                        }
                        if (detail.hasValue("Text10")
                                && !detail.get("Text10").isNull()) {
                            additionalText += detail.get("Text10")
                                    .stringValue() + " ";
                        }
                    }
                    
                }

                String subTopic = "";
                
				subTopic += "\\par {\\*\\bkmkstart _Toc532377477}{\\listtext\\pard\\plain\\s2 "
						+ "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5.1\\tab}}"
						+ "\\pard\\plain "
						+ "\\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab\\tx576\\tx851";
                
				subTopic += "\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {";
				subTopic += "{\\*\\bkmkend _Toc532377477}";
				
                subTopic += "\\par }\\pard\\plain \\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031\\cgrid {"
                        + additionalText;
                
                
                String paragraph = "";
                
                paragraph += "\\par \\par }\\pard " +
                              "\\qj\\nowidctlpar\\widctlpar\\adjustright " +
                              "{\\fs20 Aufwand f\u00fcr die Nordwerk AG ";
                paragraph += "\\par " + 
                              document.stringValue("Description");
                paragraph += "\\par " + 
                              price + " " + currency;
                
                result = subTopic + paragraph;
            }


            return result;

        }

        
        
        /**
         * Returns the RTF string of a list of jobs/systems
         */
        public static String job2RTF(String tableName,
                                      String tableDescription,
                                      String sumName,
                                      String jobName, String price,
                                      String sumPrice,
                                      boolean withHeader,
                                      boolean withSum) {

            // Returns one RTF table row for a job name and price. With withHeader it is preceded
            // by a numbered heading and a shaded header row, and with withSum it is followed by a
            // bold sum row.
            String topic = "";

            if (withHeader) {
                topic += "\\par {\\listtext\\pard\\plain\\s2 \\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 ";
                topic += "10.1\\tab}}\\pard\\plain \\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\";
                topic += "tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {" + tableName;
            }

            String tableHeaderString = "";
            
            if (withHeader) {

                tableHeaderString = "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
                tableHeaderString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";

                tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
                tableHeaderString += "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb ";
                tableHeaderString += "\\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
                tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb ";
                tableHeaderString += "\\cellx9072\\pard\\plain \\s36\\sb60\\sa60\\sl180\\slmult0";
                
                tableHeaderString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {\\b "
                        + tableDescription + "\\cell ";
  
                tableHeaderString += "}\\pard \\s36\\qc\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Kosten in Euro\\cell ";
                
                tableHeaderString += "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright";
                
                tableHeaderString += "\\f1\\fs22\\lang1031\\cgrid {\\b \\row }\n\n";

            }
            
            

            String tableRowString = "";
            
            tableRowString = "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
            tableRowString += "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
            tableRowString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb";
            tableRowString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
            tableRowString += "\\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
            tableRowString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
            
            tableRowString += "\\s36\\sb60\\sa60\\sl180\\slmult0";
            tableRowString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {";
                    tableRowString += jobName + "\\cell ";
   
            tableRowString += "}\\pard \\s36\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
            // The price cell is a formula field whose cached result shows the price text passed
            // in.
            tableRowString += "{\\field{\\*\\fldinst { =Installation1 \\\\# \"}{#.##0,00}\"";
                    tableRowString += "{\" }}{\\fldrslt {\\lang1024 " + price + "}}}{\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
            tableRowString += "\\f1\\fs22\\lang1031\\cgrid {\\row }\\pard \\nowidctlpar\\widctlpar\\adjustright \n\n";
          
            
            
            String sumString = "";
            if (withSum) {
                
                sumString += "{ }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
                sumString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
                sumString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
                sumString += "\\brdrs\\brdrw10 \\cltxlrtb ";
                sumString += "\\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
                sumString += "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
                sumString += "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
                sumString += "\\f1\\fs18\\lang1031\\cgrid {\\b " + sumName + "\\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
               
                sumString += "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright {\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ";
                sumString += "{\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 " + sumPrice + "}}}{\\b ";

                sumString += "{\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
                sumString += "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {\n\n";
                
            }

            return topic + tableHeaderString + tableRowString + sumString;

        }
        
        
        /**
         * Returns the documents of type "Employee" belonging to jobs that are
         * the sources of the lines of the given header document (offer or
         * confirmation).
         */
        public static Set<Document> countEmployeesInvolved(Document headerDoc) {

            // Collects the Employee documents linked from the job sources of an offer's or
            // confirmation's lines. Any other header type gives an empty list and an empty set.
            Application application = headerDoc.getApplication();
            ValueList lines = new ValueListImpl(application);
            if (headerDoc.getType().equals("OfferHeader")) {
                lines = headerDoc.collectionValue("OfferLines");
            } else if (headerDoc.getType().equals("ConfirmationHeader")) {
                lines = headerDoc.collectionValue("ConfirmationLines");
            }

            Set<Document> employeeSet = new HashSet<Document>();

            for (int i = 0; i < lines.size(); i++) {
                Value lineKey = new Value(
                        lines.get(i).documentLinkValue());
                DocumentLink link = lineKey.documentLinkValue();
                Document lineDoc = null, sourceDoc = null;

                try {
                    lineDoc = application.getDocument(link);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                if (lineDoc != null) {

                    try {
                        sourceDoc = application.getDocument(
                                lineDoc.get("Source").documentLinkValue());
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    } catch (AccessException ex) {
                        application.handleException(ex);

                    }
                    // Only sources of type Job add an employee. Read errors on the employee are
                    // logged or, for access errors, ignored.
                    if (sourceDoc != null) {
                        if (sourceDoc.getType().equals("Job")) {

                            try {
                                employeeSet.add(application.getDocument(
                                        sourceDoc.documentLinkValue("Employee"),
                                        false));
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            } catch (AccessException ex) {

                            }

                        }
                    }

                }
            }

            return employeeSet;
        }
        
        
    /**
     * Fills the milestone and milestone payment positions of the template
     */
    private static void printMilestones(Document projectDoc,TemplateReplacer template){
        
        // Fills the "Meilensteine" rows with name, date, amount, payment index and acceptance
        // goal. It also fills the "MeilensteineZahlung" rows with percentage and amount for every
        // milestone that could be read.
        Application application = projectDoc.getApplication();
        
        ValueList milestones = projectDoc
                .collectionValue("Milestones");
                     
        CollectionDocument invoiceRelevantMSDocs =
                new CollectionDocumentImpl(
                        application, false);
        
        // Without milestones one blank row is written in both sections, so their placeholders
        // never remain in the output.
        if (milestones.size() < 1) {
            template.replacePosition("Meilensteine", "Name", " ");
            template.replacePosition("Meilensteine", "Termin", " ");
            template.replacePosition("Meilensteine", "Betrag", " ");
            template.replacePosition("Meilensteine", "Ziel", " ");
            template.replacePosition("Meilensteine",
                    "Index", " ");
            template.replacePosition("MeilensteineZahlung",
                    "Name", " ");
            template.replacePosition("MeilensteineZahlung",
                    "Rate", " ");
        } else {
            for (int m = 0; m < milestones.size(); m++) {
                DocumentLink msLink = milestones.get(m)
                        .documentLinkValue();
                // Milestones are read with access control off. An AccessException skips that
                // milestone quietly.
                msLink.setAccessControl(false);
                
                try {
                    Document msDoc = 
                            application.getDocument(msLink);
                    
                    if(msDoc != null){
                        invoiceRelevantMSDocs.addDocument(msDoc);
                        
                        template.replacePosition(
                                "Meilensteine", "Name",
                                msDoc.stringValue(
                                        "Description"));
                        template.replacePosition(
                                "Meilensteine", "Termin",
                                msDoc.dateValue("Date")
                                        .getDateString());
                        // A milestone without an InvoiceAmount field prints 0.00 as its amount.
                        if (msDoc.hasValue("InvoiceAmount")){
                            template.replacePosition(
                                    "Meilensteine", "Betrag",
                                    StringUtils.printPrecision(
                                            msDoc.doubleValue(
                                                    "InvoiceAmount"),
                                            2));
                        } else {
                            template.replacePosition(
                                    "Meilensteine", "Betrag",
                                    StringUtils.printPrecision(
                                            0.0,
                                            2));
                        }
                        template.replacePosition(
                                "Meilensteine", "Index",
                                "" + (m+1) + ". Zahlung");
                        
                        // the last milestone is the general acceptance
                        if (m < milestones.size()-1){
                            template.replacePosition(
                                "Meilensteine", "Ziel",
                                application.getCaption("Printing", "Acceptance"));
                        } else {
                            template.replacePosition(
                                "Meilensteine", "Ziel",
                                application.getCaption("Printing", "General Acceptance"));
                        }
                    }
                } catch (AccessException ex) {
                    
                } catch (DatastoreException ex) {
                    application.log(ex);                    
                }
            }
            // If no milestone could be read, a blank payment row is written so the payment section
            // is still filled.
            if (invoiceRelevantMSDocs.getDocumentCount() <1){
                     template.replacePosition("MeilensteineZahlung",
                            "Name", " ");
                     template.replacePosition("MeilensteineZahlung",
                            "Rate", " ");
            }
            for(int m=0;m<invoiceRelevantMSDocs.getDocumentCount();m++) {
                        Document msDoc = 
                                invoiceRelevantMSDocs.getDocument(m);
                        String rateAbs = "";
                        String ratePrc = "";
                        if (msDoc.hasValue("InvoiceAmount") && 
                                !msDoc.getValue("InvoiceAmount").isNull()){
                            double amount = msDoc.doubleValue("InvoiceAmount");
                            rateAbs = StringUtils.printPrecision(amount,
                                    2);
                        }
                        if (msDoc.hasValue("Percentage")  && 
                                !msDoc.getValue("Percentage").isNull()){
                            double percentage = msDoc.doubleValue("Percentage");
                            ratePrc = StringUtils.printPrecision(percentage,
                                    2);
                        }
                        // The payment rate prints as "<percent>% / <amount>". Missing parts stay
                        // empty, so a milestone with only 30 % prints "30.00% / ".
                        String rate = ratePrc + "% / " + rateAbs;
                        template.replacePosition(
                                "MeilensteineZahlung",
                                "Name", 
                                msDoc.stringValue(
                                        "Description"));
                        template.replacePosition(
                                "MeilensteineZahlung",
                                "Rate",
                                rate);
            }
        }
    
    }    
    
    
    /**
     * Fills the process positions of the template; efforts are printed in
     * working days of the configured branch calendar
     */
    private static void printProcesses(Document projectDoc,TemplateReplacer template,
                                                    DecimalFormat currencyFormat){
        // Fills the process and process-module rows from the project's processes with a positive
        // EstimatedTime. Planned effort is printed in days of the branch calendar, with 8 hours
        // per day as the fallback.
        Application application = projectDoc.getApplication();
        Projectile projectile = application.
                        getComponentOfType(Projectile.class);
        ValueList processes = projectDoc
                .collectionValue("Processes");
        
        Document config = projectile.getCustomization("Projectile");
        
        Value branch = config.hasValue("Filiale")
                ? config.get("Filiale")
                : null;
        
        Calendar calendar = null;
        
        if (branch != null) {
                calendar = projectile.getCalendar(branch.stringValue());
        }
        
        double workingHoursDay = 8;
        if (calendar != null) {
                workingHoursDay = calendar.getWorkingHoursDay();
        }
        
        if (processes.size()>0){       
            for (int p = 0; p < processes.size(); p++) {
                DocumentLink processLink = processes.get(p)
                        .documentLinkValue();
                processLink.setAccessControl(false);
                
                try {
                    Document processDoc = application
                                .getDocument(processLink);
                    
                    if(processDoc!=null){
                        
                        // Processes without a positive estimate are skipped entirely and write no
                        // row in either section.
                        if (processDoc.hasValue("EstimatedTime") &&
                        !processDoc.getValue("EstimatedTime").isNull() && 
                        processDoc.doubleValue("EstimatedTime") > 0) {
                            
                            String modulAnforderungen = "";
                            String modulZiele = "";
                            String modulTaetigkeiten = "";

                            String modulAnforderungenEng = "";
                            String modulZieleEng = "";
                            String modulTaetigkeitenEng = "";
                            
                            // Module texts in both languages come from the linked job module.
                            // Without one, all six fields stay empty.
                            if (processDoc.hasValue("JobModules") && 
                                    !processDoc.getValue("JobModules").isNull()){
                                DocumentLink jobModuleLink = 
                                        processDoc.documentLinkValue("JobModules");
                                Document jobModuleDoc = 
                                        application.getDocument(jobModuleLink);

                                modulAnforderungen = jobModuleDoc.stringValue("Requirements");
                                modulZiele = jobModuleDoc.stringValue("Goals");
                                modulTaetigkeiten = jobModuleDoc.stringValue("Occupations");

                                modulAnforderungenEng = jobModuleDoc.stringValue("Requirements2");
                                modulZieleEng = jobModuleDoc.stringValue("Goals2");
                                modulTaetigkeitenEng = jobModuleDoc.stringValue("Occupations2");
                            }
                            
                            
                            template.replacePosition("Vorgangmodule", 
                                    "ModulAnforderungen", 
                                    modulAnforderungen);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulZiele", 
                                    modulZiele);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulTaetigkeiten", 
                                    modulTaetigkeiten);
                            
                            
                            template.replacePosition("Vorgangmodule", 
                                    "ModulAnforderungenEng", 
                                    modulAnforderungenEng);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulZieleEng", 
                                    modulZieleEng);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulTaetigkeitenEng", 
                                    modulTaetigkeitenEng);
                            
                            String vorgangBezeichnung = 
                                    processDoc.stringValue("Description");
                            
                            template.replacePosition("Vorgaenge", 
                                    "VorgangBezeichnung", 
                                    vorgangBezeichnung);
                            template.replacePosition("Vorgangmodule", 
                                    "VorgangBezeichnung2", 
                                    vorgangBezeichnung);
                            
                            if (processDoc.hasValue("EstimatedTime")){
                                Double estimatedTime =
                                        processDoc.doubleValue("EstimatedTime");
                                
                                // Planned effort in days is the estimate divided by hours per day:
                                // 24 h at 8 h per day prints 3.
                                String planAufwand = 
                                    StringUtils.printPrecision(
                                            estimatedTime / workingHoursDay, 
                                            2, currencyFormat);
                                
                                template.replacePosition("Vorgaenge", 
                                    "PlanAufwand", 
                                    planAufwand);
                                template.replacePosition("Vorgangmodule", 
                                    "PlanAufwand2", 
                                    planAufwand);
                            }
                            
                            if (processDoc.hasValue("EndDatePlanning")){
                                String vorgangPlannEnde = 
                                    processDoc.dateValue("EndDatePlanning")
                                            .getDateString();
                                template.replacePosition("Vorgaenge", 
                                    "VorgangPlannEnde", 
                                    vorgangPlannEnde);
                                template.replacePosition("Vorgangmodule", 
                                    "VorgangPlannEnde2", 
                                    vorgangPlannEnde);
                            }
                            if (processDoc.hasValue("BeginDatePlanning")){
                                String vorgangPlannBeginn = 
                                    processDoc.dateValue("BeginDatePlanning")
                                            .getDateString();
                                template.replacePosition("Vorgaenge", 
                                    "VorgangPlannBeginn", 
                                    vorgangPlannBeginn);
                                template.replacePosition("Vorgangmodule", 
                                    "VorgangPlannBeginn2", 
                                    vorgangPlannBeginn);
                            }
                            // only the last part of the process number is printed
                            String[] processNumber = 
                                    processDoc.stringValue("ProcessNumber").split("-");
                            
                            // Only the part after the last "-" of the process number is printed,
                            // so "P-12-3" prints "3". A number without "-" prints unchanged.
                            String vorgangNummerFormatiert = 
                                processNumber.length > 1
                                        ? processNumber[
                                                processNumber.length-1]
                                        : processNumber[0];
                            
                            
                            template.replacePosition("Vorgaenge",
                                    "VorgangNr", 
                                    vorgangNummerFormatiert);
                            template.replacePosition("Vorgangmodule", 
                                    "VorgangNr2", 
                                    vorgangNummerFormatiert);
                        }
                    }
                } catch (AccessException ex) {

                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
            // The project total in days is printed only when the project has at least one process.
            String planAufwandSum = 
                    StringUtils
                    .printPrecision(
                              projectDoc.doubleValue("ProjectTimePlanning")
                            / workingHoursDay,
                            2,
                            currencyFormat);
            template.replace("PlanAufwandSum", planAufwandSum);
        }
    } 

/*
 * Helpers that gather payment plans, fill the payment, phase and activity
 * sections of the offer template, and list occupation prices for printing.
 */


  private static CollectionDocument getPaymentPlans( Document offer,
                                                     Document projectDoc )
  {
    // Returns the payment plans for the offer: those of its linked contract when one is set,
    // otherwise those of every contract of the project, excluding closed ones when the contract
    // template has a status field. Plans are read with access control off.
    Application application = offer.getApplication();

    CollectionDocument contracts = new CollectionDocument( application, false );
    CollectionDocument paymentPlans = new CollectionDocument( application,
                                                              false );

    if( offer.hasValue( "Contract" ) && !offer.getValue( "Contract" ).isNull() )
    {
      try
      {
        Document contract = offer.followLink( "Contract", false );
        if( contract != null )
        {
          ValueList plans = contract.collectionValue( "PaymentPlans" );

          for( int d = 0; d < plans.size(); d++ )
          {
            DocumentLink linkPlan = plans.get( d ).documentLinkValue();
            linkPlan.setAccessControl( false );

            Document planDoc = application.getDocument( linkPlan );
            if( planDoc != null )
            {
              paymentPlans.addDocument( planDoc );
            }
          }
        }
      } catch( Exception ex )
      {
        // Any failure while following the contract or reading its plans is logged. The plans
        // gathered up to that point are returned.
        application.log( ex );
      }
    } else
    {
      DocumentTemplate contractTemplate = application
                                              .getTemplate( "Contract" );

      Query q = new Query();
      q.setDocumentType( "Contract" );
      q.setAccessControl( false );
      q.add( Query.exp( "Project", //
                        "=",
                        new Value( projectDoc.createDocumentLink() ) ) );
      // The closed-status filter is added only if the "Contract" template defines ContractStatus,
      // so the query never names a field the type lacks.
      if( contractTemplate.hasValue( "ContractStatus" ) )
      {
        q.add( Query.exp( "ContractStatus", //
                          "!=",
                          new Value( ContractStatus.CLOSED.toString() ) ) );
      }

      contracts = application.performQuery( q );

      for( int contractIndex = 0; //
      contractIndex < contracts.getDocumentCount(); //
      contractIndex++ )
      {
        Document contractDoc = contracts.getDocument( contractIndex );

        ValueList payments = contractDoc.collectionValue( "PaymentPlans" );

        for( int pplIndex = 0; pplIndex < payments.size(); pplIndex++ )
        {
          DocumentLink link = payments.get( pplIndex ).documentLinkValue();
          link.setAccessControl( false );

          try
          {
            Document planDoc = application.getDocument( link );

            if( planDoc != null )
            {
              paymentPlans.addDocument( planDoc );
            }
          } catch( AccessException ex )
          {
          } catch( DatastoreException ex )
          {
            application.log( ex );
          }
        }
      }
    }
    return paymentPlans;
  }

  /**
   * Fills the "Zahlungsplaene" rows. Plans marked FinalBooking are skipped, but the index m still
   * counts them, so the printed numbers can skip. The last plan in the list is labelled general
   * acceptance.
   */
  private static void printContracts( Document offer,
                                      Document projectDoc,
                                      TemplateReplacer template )
  {
    Application application = projectDoc.getApplication();

    CollectionDocument paymentPlans = getPaymentPlans( offer, projectDoc );

    // Without payment plans one blank row is written, so the section's placeholders are always
    // filled.
    if( paymentPlans.getDocumentCount() < 1 )
    {
      template.replacePosition( "Zahlungsplaene", "PaymentPlanName", " " );
      template.replacePosition( "Zahlungsplaene", "Name", " " );
      template.replacePosition( "Zahlungsplaene", "Termin", " " );
      template.replacePosition( "Zahlungsplaene", "Betrag", " " );
      template.replacePosition( "Zahlungsplaene", "Ziel", " " );
      template.replacePosition( "Zahlungsplaene", "Index", " " );
      template.replacePosition( "Zahlungsplaene", "Index2", " " );
    } else
    {
      int max = paymentPlans.getDocumentCount();

      for( int m = 0; m < max; m++ )
      {
        Document paymentPlanDoc = paymentPlans.getDocument( m );
        if( !paymentPlanDoc.hasValue( "FinalBooking" )
            || !paymentPlanDoc.booleanValue( "FinalBooking" ) )
        {
          template.replacePosition( "Zahlungsplaene",
                                    "Name",
                                    paymentPlanDoc.stringValue( "Description" ) );
          template.replacePosition( "Zahlungsplaene", //
                                    "PaymentPlanName",
                                    paymentPlanDoc.stringValue( "Description" ) );
          String paymentDate = "";
          if( !paymentPlanDoc.getValue( "Date" ).isNull() )
          {
            paymentDate = paymentPlanDoc.dateValue( "Date" ).getDateString();
          }
          template.replacePosition( "Zahlungsplaene",
                                    "Termin",
                                    paymentDate );
          // A plan without an InvoiceAmount field prints 0.00.
          if( paymentPlanDoc.hasValue( "InvoiceAmount" ) )
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Betrag",
                                      StringUtils
                                          .printPrecision( paymentPlanDoc
                                                               .doubleValue( "InvoiceAmount" ),
                                                           2 ) );
          } else
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Betrag",
                                      StringUtils.printPrecision( 0.0, 2 ) );
          }
          template.replacePosition( "Zahlungsplaene",
                                    "Index",
                                    "" + (m + 1) + ". Zahlung" );
          template.replacePosition( "Zahlungsplaene", //
                                    "Index2",
                                    "" + (m + 1) );
          if( m < max - 1 )
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Ziel",
                                      application
                                          .getCaption( "Printing",
                                                       "Acceptance" ) );
          } else
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Ziel",
                                      application
                                          .getCaption( "Printing",
                                                       "General Acceptance" ) );
          }
        }
      }
    }
  }

  /**
   * Returns false only when the project's commission type is "Festpreis" and getPaymentPlans finds
   * no plan. Projects without a commission type count as "Aufwand" and always pass.
   */
  public static boolean checkPaymentPlans( Document offer )
  {
    // checks whether an offer for a fixed-price project
    // has the payment plans it needs

    boolean ok = true;

    OfferHeader offUtil = new OfferHeader( offer );
    Document projectDoc = offUtil.getProjectDocument();
    String typeCommission = "Aufwand";

    if( !projectDoc.getValue( "TypeCommision" ).isNull() )
    {
      typeCommission = projectDoc.stringValue( "TypeCommision" );
    }

    if( typeCommission.equals( "Festpreis" ) )
    {
      CollectionDocument paymentPlans = getPaymentPlans( offer, projectDoc );

      if( paymentPlans.getDocumentCount() < 1 )
      {
        ok = false;
      }
    }

    return ok;
  }

  /**
   * Prints one "Phasen" row per occupation of the job lines, with day rate, days and amount,
   * followed by subtotal, risk surcharge and total lines.
   */
  private static void printOccupationTable( Document offerHeader,
                                            Document project,
                                            TemplateReplacer template,
                                            byte outputType )
  {
    Application application = offerHeader.getApplication();

    ValueList offerLines = offerHeader.collectionValue( "OfferLines" );

    Map<DocumentLink, Double> occupationAmountsMap = new HashMap<DocumentLink, Double>();
    Map<DocumentLink, Double> occupationHoursMap = new HashMap<DocumentLink, Double>();

    for( int i = 0; i < offerLines.size(); i++ )
    {
      Value lineKey = new Value( offerLines.get( i ).documentLinkValue() );
      DocumentLink link = lineKey.documentLinkValue();

      Document offerLineDoc = null;
      Document sourceDoc = null;
      try
      {
        offerLineDoc = application.getDocument( link );
      } catch( DatastoreException ex )
      {
        application.log( ex );
      } catch( AccessException ex )
      {
        application.log( ex );
      }
      if( offerLineDoc != null )
      {
        try
        {
          sourceDoc = application.getDocument( offerLineDoc
                                                   .get( "Source" )
                                                   .documentLinkValue() );
        } catch( DatastoreException ex )
        {
          application.handleException( ex );
        } catch( AccessException ex )
        {
          application.handleException( ex );
        }
        // Hours and amounts are summed per occupation link. Lines with other sources are left out,
        // and repeated occupations are added together.
        if( sourceDoc != null && sourceDoc.getType().equals( "Job" ) ) // only lines that come from jobs
        {
          DocumentLink occupationLink = sourceDoc
                                            .documentLinkValue( "Occupation" );
          double hours = offerLineDoc.doubleValue( "Hours" );
          double extAmount = offerLineDoc.doubleValue( "AmountExternal" );

          Double hoursSum = new Double( 0.0 );
          Double amountSum = new Double( 0.0 );

          if( occupationHoursMap.containsKey( occupationLink ) )
          {
            hoursSum = occupationHoursMap.get( occupationLink );
          }
          hoursSum = new Double( hoursSum.doubleValue() + hours );
          occupationHoursMap.put( occupationLink, hoursSum );

          if( occupationAmountsMap.containsKey( occupationLink ) )
          {
            amountSum = occupationAmountsMap.get( occupationLink );
          }
          amountSum = new Double( amountSum.doubleValue() + extAmount );
          occupationAmountsMap.put( occupationLink, amountSum );
        }
      }
    }

    // With no job lines, a single blank row keeps the table's placeholders from remaining.
    if( occupationAmountsMap.size() < 1 )
    {
      template.replacePosition( "Phasen", "Name", " " );
      template.replacePosition( "Phasen", "Satz", " " );
      template.replacePosition( "Phasen", "Tage", " " );
      template.replacePosition( "Phasen", "Summe", " " );
    }

    double sumDays = 0.0;
    double sumAmounts = 0.0;

    // Hours per person day default to 9. For 1710 and the no-logo offer they default to 8 when the
    // project field exists but is empty, and a project value of 0 falls back to 9 to avoid
    // dividing by zero.
    double hoursPerManDay = 9.0;

    if( project.hasValue( "HoursPerManDay" ) )
    {
      if( !project.getValue( "HoursPerManDay" ).isNull() )
      {
        hoursPerManDay = project.doubleValue( "HoursPerManDay" );
      } else
      {
        if( outputType == PRINT_1710
            || outputType == PRINT_NOLOGO )
        {
          hoursPerManDay = 8.0;
        }
      }
    }

    if( hoursPerManDay == 0.0 )
    {
      hoursPerManDay = 9.0;
    }

    template.replace( "HPT", StringUtils.printPrecision( hoursPerManDay, 1 ) );

    // Days are hours divided by hours per person day, and the rate is amount divided by days. 18 h
    // and 1800.00 at 9 h per day print 2 days and a rate of 900.00. Zero days give a rate of 0.
    for( DocumentLink occLink : occupationAmountsMap.keySet() )
    {
      double amounts = occupationAmountsMap.get( occLink ).doubleValue();
      double days = occupationHoursMap.get( occLink )
                                      .doubleValue()
                    / hoursPerManDay;

      double price = 0.0;
      if( days != 0.0 )
      {
        price = amounts / days;
      }

      sumDays += days;
      sumAmounts += amounts;

      String occupationKey = null;

      try
      {
        // The row name is the first key of the occupation link. A lookup failure is logged and
        // passes null as the name.
        occupationKey = Links.getFirstKey( application, occLink );
      } catch( DataNotFoundException ex )
      {
        application.log( ex );
      }

      template.replacePosition( "Phasen", "Name", occupationKey );
      template.replacePosition( "Phasen",
                                "Satz",
                                StringUtils.printPrecision( price, 2 ) );
      template.replacePosition( "Phasen",
                                "Tage",
                                StringUtils.printPrecision( days, 2 ) );
      template.replacePosition( "Phasen",
                                "Summe",
                                StringUtils.printPrecision( amounts, 2 ) );
    }

    double riskSurcharge = 0.0;
    double riskDays = 0.0;
    double riskAmount = 0.0;

    // The risk surcharge adds the same percentage to days and amounts. 10 % of 10 days and 9000.00
    // adds 1 day and 900.00 to the totals.
    if( project.hasValue( "RiskExtraCharge" )
        && !project.getValue( "RiskExtraCharge" ).isNull() )
    {
      riskSurcharge = project.doubleValue( "RiskExtraCharge" );

      riskAmount = sumAmounts * riskSurcharge / 100.0;
      riskDays = sumDays * riskSurcharge / 100.0;
    }

    double totalSumDays = sumDays + riskDays;
    double totalSumAmounts = sumAmounts + riskAmount;

    template.replace( "ZSummeTage",
                      StringUtils.printPrecision( sumDays, 2 ) );
    template.replace( "ZSummeBetrag",
                      StringUtils.printPrecision( sumAmounts, 2 ) );
    template.replace( "RisikoProzent",
                      StringUtils.printPrecision( riskSurcharge, 2 ) );
    template.replace( "RisikoTage",
                      StringUtils.printPrecision( riskDays, 2 ) );
    template.replace( "RisikoBetrag",
                      StringUtils.printPrecision( riskAmount, 2 ) );
    template.replace( "TSummeTage",
                      StringUtils.printPrecision( totalSumDays, 2 ) );
    template.replace( "TSummeBetrag",
                      StringUtils.printPrecision( totalSumAmounts, 2 ) );
  }

  /**
   * Prints the hourly and daily price list of occupations when the Occupation template has a sort
   * field. Project-wise prices come first, then customer-wise prices for occupations not yet
   * listed, then general prices for the rest. A separate line-based list follows when the offer
   * asks for it.
   */
  private static void printOfferOccupations( TemplateReplacer template,
                                             Application application,
                                             double workingHoursDay,
                                             DecimalFormat currencyFormat,
                                             Document offer,
                                             Document project,
                                             Document customer )
  {
    String sortFieldName = "SortInOfferPrint";
    DocumentTemplate occupationTemplate = application
                                              .getTemplate( "Default", "Occupation" );

    if( occupationTemplate.hasValue( sortFieldName ) )
    {
      // Entries are ordered by sort value, then by the reciprocal of the hourly price, so within
      // one group higher prices come first: 100.00 gives 0.01, which sorts before 80.00 at 0.0125.
      SortedMap<CompoundComparable, Document> occupationsSorted = //
      new TreeMap<CompoundComparable, Document>();

      // Records which occupations already have a project-wise or customer-wise price, so later
      // steps do not list them again.
      CollectionDocument consideredOccupations = //
      // documents of type "Occupation" that were sorted into map 'occupationsSorted'

      new CollectionDocument( application );

      // step 1: project wise

      if( project != null )
      {
        Query query = Query.create( false, "ProjectwiseOccupation" );
        query.add( Query.exp( "Project", //
                              "=",
                              new Value( project.createDocumentLink() ) ) );
        query.add( Query.exp( "HourlyPrice", ">", new Value( 0.0 ) ) );
        CollectionDocument projectwiseOccupations = application
                                                        .performQuery( query );

        for( int i = 0; i < projectwiseOccupations.getDocumentCount(); i++ )
        {
          Document projecOccupationDoc = projectwiseOccupations
                                              .getDocument( i );
          Document occupationDoc = null;
          try
          {
            occupationDoc = projecOccupationDoc
                                .followLink( "Occupation", false );
          } catch( DataNotFoundException e )
          {
            application.log( e );
          } catch( AccessException e )
          {
            application.log( e );
          }

          CompoundComparable scc = new SimpleCompoundComparable();
          scc = new SimpleCompoundComparable( occupationDoc
                                                  .getValue( sortFieldName ),
                                              Double.valueOf( 1.0
                                                  / projecOccupationDoc
                                                        .doubleValue( "HourlyPrice" ) ),
                                              projecOccupationDoc
                                                  .getValue( "Project" ),
                                              projecOccupationDoc
                                                  .getValue( "Occupation" ) );

          consideredOccupations.addDocument( occupationDoc );
          occupationsSorted.put( scc, projecOccupationDoc );
        }
      }

      // step 2: customer wise

      if( customer != null )
      {
        Query query = Query.create( false, "CustomerwiseOccupation" );
        query.add( Query.exp( "Customer", //
                              "=",
                              new Value( customer.createDocumentLink() ) ) );
        query.add( Query.exp( "HourlyPrice", ">", new Value( 0.0 ) ) );
        CollectionDocument customerwiseOccupations = application
                                                         .performQuery( query );

        for( int i = 0; i < customerwiseOccupations.getDocumentCount(); i++ )
        {
          Document customerOccupationDoc = customerwiseOccupations
                                               .getDocument( i );
          Document occupationDoc = null;
          try
          {
            occupationDoc = customerOccupationDoc
                                .followLink( "Occupation", false );
          } catch( DataNotFoundException e )
          {
            application.log( e );
          } catch( AccessException e )
          {
            application.log( e );
          }

          // A customer price is used only if its occupation could be read and has no project-wise
          // price already.
          if( occupationDoc != null
              && !consideredOccupations.getCollection()
                                       .contains( new Value( occupationDoc
                                                                 .createDocumentLink() ) ) )
          {
            // if found customerwiseOccupation does not have a corresponding Occupation
            //   treat the customerwiseOccupation as if there would not exist one
            // if a customerwiseOccupation with the corresponding Occupation was found
            //   already (by the projectwise selection before): ignore it too

            CompoundComparable scc = new SimpleCompoundComparable();
            scc = new SimpleCompoundComparable( occupationDoc
                                                    .getValue( sortFieldName ),
                                                Double.valueOf( 1.0
                                                    / customerOccupationDoc
                                                          .doubleValue( "HourlyPrice" ) ),
                                                customerOccupationDoc
                                                    .getValue( "Customer" ),
                                                customerOccupationDoc
                                                    .getValue( "Occupation" ) );

            consideredOccupations.addDocument( occupationDoc );
            occupationsSorted.put( scc, customerOccupationDoc );
          }
        }
      }

      // step 3: all other occupations with an hourly price

      Query query = Query.create( false, "Occupation" );
      query.add( Query.exp( "HourlyPrice", ">", new Value( 0.0 ) ) );
      CollectionDocument occupations = application.performQuery( query );

      for( Document occupationDoc : occupations )
      {
        DocumentLink occupationLink = occupationDoc.createDocumentLink();
        Value occupationValue = new Value( occupationLink );

        // General occupations are added only when neither a project nor a customer price exists
        // for them.
        if( !consideredOccupations.getCollection()
                                  .contains( occupationValue ) )
        {
          CompoundComparable scc = new SimpleCompoundComparable();
          scc = new SimpleCompoundComparable( occupationDoc
                                                  .getValue( sortFieldName ),
                                              Double.valueOf( 1.0
                                                  / occupationDoc
                                                        .doubleValue( "HourlyPrice" ) ),
                                              occupationDoc
                                                  .getValue( "Occupation" ) );

          occupationsSorted.put( scc, occupationDoc );
        }
      }

      String groupName = "";

      
      // Whenever the sort value changes, an extra row carrying only the group name is written.
      // Every price row then has an empty group name.
      for( CompoundComparable scc : occupationsSorted.keySet() )
      {
        Document custOccupationDoc = occupationsSorted.get( scc );

        String custOccupationDescription = custOccupationDoc
                                               .getLocalizedValue( "Description" );

        String actualGroupName = "";

        Value actualGroupValue = (Value)scc.get( 0 );

        if( actualGroupValue != null
            && actualGroupValue.stringValue() != null )
        {
          actualGroupName = actualGroupValue.stringValue();
        }

        if( !groupName.equals( actualGroupName ) )
        {
          template.replacePosition( "Taetigkeiten",
                                    "GroupName",
                                    actualGroupName );
          template.replacePosition( "Taetigkeiten", "Taetigkeit", "" );
          template.replacePosition( "Taetigkeiten", "Stundensatz", "" );
          template.replacePosition( "Taetigkeiten", "Tagessatz", "" );

          groupName = actualGroupName;
        }

        template.replacePosition( "Taetigkeiten", "GroupName", "" );
        template.replacePosition( "Taetigkeiten",
                                  "Taetigkeit",
                                  custOccupationDescription );

        // Day price is hourly price × working hours per day: 100.00 at 8 h prints 800.00.
        if( custOccupationDoc.getValue( "HourlyPrice" ).isNull() )
        {
          template.replacePosition( "Taetigkeiten", "Stundensatz", "" );
          template.replacePosition( "Taetigkeiten", "Tagessatz", "" );
        } else
        {
          double hourlyPrice = custOccupationDoc.doubleValue( "HourlyPrice" );
          double dayPrice = hourlyPrice * workingHoursDay;

          template.replacePosition( "Taetigkeiten",
                                    "Stundensatz",
                                    StringUtils
                                        .printPrecision( hourlyPrice,
                                                         2,
                                                         currencyFormat ) );

          template.replacePosition( "Taetigkeiten",
                                    "Tagessatz",
                                    StringUtils
                                        .printPrecision( dayPrice,
                                                         2,
                                                         currencyFormat ) );
        }
      }
    }

    // With the PrintJobOccupations property set, each distinct pair of occupation description and
    // line unit price from the job lines is printed once, sorted by description and then by price.
    Value printJobOccupations = offer.getProperty( "PrintJobOccupations" );
    if( printJobOccupations != null && !printJobOccupations.isNull() 
        && printJobOccupations.booleanValue() )
    {
      OfferHeader offerUtil = new OfferHeader( offer );
      CollectionDocument lines = offerUtil.getLines();
      SortedSet<SimpleCompoundComparable> occupationPrices = new TreeSet<SimpleCompoundComparable>();
      for( int l = 0; l < lines.getDocumentCount(); l++ )
      {
        Document line = lines.getDocument( l );
        if( !line.getValue( "Source" ).isNull() )
        {
          try
          {
            Document source = line.followLink( "Source", false );
            if( source != null && source.getType().equals( "Job" )
                && !source.getValue( "Occupation" ).isNull() )
            {
              Document occupation = source.followLink( "Occupation", false );
              double price = line.doubleValue( "UnitPrice" );
              SimpleCompoundComparable scc = new SimpleCompoundComparable( occupation.stringValue( "Description" ),
                                                                           new Double( price ) );
              occupationPrices.add( scc );
            }
          } catch(Exception ex){
            application.log( ex );
          }
        }
      }
      for (SimpleCompoundComparable scc : occupationPrices){
        String occupationName = (String)scc.get( 0 );
        String occupationPrice = StringUtils.printPrecision( ((Double)scc.get( 1 )).doubleValue(), 2);
        template.replacePosition( "Taetigkeiten",
                                  "Bezeichnung",
                                  occupationName );
        template.replacePosition( "Taetigkeiten",
                                  "Preis",
                                  occupationPrice );
      }
      
    }
  }





    /**
     * Writes one of two fixed RTF blocks, each with two checkbox rows for "VAT applies" and "no
     * VAT applies", into "MwSTCheckBox". The two blocks differ in which checkbox has its default
     * result set to 1.
     */
    private static void setVATCheckBoxes( Document offerHeader, TemplateReplacer template )
    {
        String vatBoxesIfNoTax = "";
        String vatBoxesIfTax = "";

        // MwSt Option, je nachdem ob es MwSt gibt oder nicht
        vatBoxesIfNoTax =
            "\\par }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone" +
            "\n" +
            "\\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\b Es f\\'e4llt MwSt an\\cell }\\pard \\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\field\\flddirty\\fldpriv{\\*\\fldinst {\\b" +
            "\n" +
            "{\\*\\bkmkstart Kontrollk\\'e4stchen5} FORMCHECKBOX }{\\b {\\*\\datafield 6500000014000000114b6f6e74726f6c6c6be473746368656e3500000000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen5}\\ffdefres0}}}}{\\fldrslt }}{" +
            "\n" +
            "\\b {\\*\\bkmkend Kontrollk\\'e4stchen5}\\cell }\\pard\\plain \\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone" +
            "\n" +
            "\\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone" +
            "\n" +
            "\\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\\plain" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\b Es f\\'e4llt keine MwSt an\\cell }\\pard" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\field\\flddirty\\fldpriv{\\*\\fldinst {\\b {\\*\\bkmkstart Kontrollk\\'e4stchen6} FORMCHECKBOX }{\\b {\\*\\datafield" +
            "\n" +
            "6500000014000000114b6f6e74726f6c6c6be473746368656e3600010000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen6}\\ffdefres1}}}}{\\fldrslt }}{\\b {\\*\\bkmkend Kontrollk\\'e4stchen6}\\cell }\\pard\\plain" +
            "\n" +
            "\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt" +
            "\n" +
            "\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0" +
            "\n";


        // The block used when a VAT rate other than 0 applies.
        vatBoxesIfTax =
            "\\par }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone" +
            "\n" +
            "\\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\b\\f1 Es f\\'e4llt MwSt an\\cell }{\\field\\fldpriv{\\*\\fldinst {\\b\\f1 {\\*\\bkmkstart Kontrollk\\'e4stchen5} FORMCHECKBOX }{\\b\\f1 {\\*\\datafield" +
            "\n" +
            "6500000014000000114b6f6e74726f6c6c6be473746368656e3500010000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen5}\\ffdefres1}}}}{\\fldrslt }}{\\b\\f1 {\\*\\bkmkend Kontrollk\\'e4stchen5}\\cell }\\pard\\plain" +
            "\n" +
            "\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt" +
            "\n" +
            "\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl" +
            "\n" +
            "\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\b\\f1 Es f\\'e4" +
            "\n" +
            "llt keine MwSt an\\cell }{\\field\\fldpriv{\\*\\fldinst {\\b\\f1 {\\*\\bkmkstart Kontrollk\\'e4stchen6} FORMCHECKBOX }{\\b\\f1 {\\*\\datafield 6500000014000000114b6f6e74726f6c6c6be473746368656e3600000000000000000000000000}" +
            "\n" +
            "{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen6}\\ffdefres0}}}}{\\fldrslt }}{\\b\\f1 {\\*\\bkmkend Kontrollk\\'e4stchen6}\\cell }\\pard\\plain \\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0" +
            "\n" +
            "\\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10" +
            "\n" +
            "\\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr" +
            "\n" +
            "\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0" +
            "\n";


        // Read the tax document without access control
        Application application = offerHeader.getApplication();
        // The VAT document is read with access control off, so the block does not depend on the
        // user's rights to the tax record.
        DocumentLink taxLink = offerHeader.documentLinkValue( "ValueAddedTax" );

        taxLink.setAccessControl( false );

        Document taxDocument = null;
        try
        {
            taxDocument = application.getDocument( taxLink );
        }
        catch( AccessException ex )
        {
        }
        catch( DataNotFoundException ex )
        {
            application.log( ex );
        }

        double tax = 0.0;

        if( taxDocument != null )
            tax = taxDocument.doubleValue( "TaxAmount" );

        // Zero tax is assumed when the VAT document is missing or unreadable, which selects the
        // no-VAT block.
        if( tax == 0.0 )
            template.replace( "MwSTCheckBox", vatBoxesIfNoTax );
        else
            template.replace( "MwSTCheckBox", vatBoxesIfTax );
    }



    public static boolean isPrintOfferAction( String actionCommand )
    {
        // Accepts the generic "Print" command and every name from either action set.
        return actionCommand.equals( "Print" ) || standardPrintActions.contains( actionCommand ) || specialPrintActions.contains( actionCommand );
    }



    /**
     * Returns the first standard action, in HashSet iteration order, that the default OfferHeader
     * template defines as a property. If none is defined, the generic "Print" is returned.
     */
    public static String getStandardPrintAction( Application application )
    {
        DocumentTemplate template = application.getTemplate( "Default", "OfferHeader" );

        for( String printAction : standardPrintActions )
        {
            if( template.getProperty( printAction ) != null )
                return printAction;
        }

        return "Print";
    }


    /**
     * Chooses the OpenOffice offer template name. Subprojects with a TemplateType field get a
     * short template, and all other offers get the standard offer template.
     */
    public static String getTemplate( Document offer, PrintingSettings settings )
    {
        OfferHeader offerUtil = new OfferHeader( offer );
        Document project = offerUtil.getProjectDocument();

        boolean consult = true;


        /**
         * Standard OpenOffice Offer Template Name
         */
        String openOfficeTemplateFileName = settings.getOOOfferTemplate();

        /**
         * Nur bei Unterprojekten mit gesetztem TemplateType wird ein
         * kurzes Template verwendet, sonst das Standard-Template.
         */
        if( project != null
            && !project.get( "ParentProject" ).isNull()
            && project.hasValue( "TemplateType" ) )
        {
            /*
             * Hier die Templates für die kleineren Angebote einlesen.
             */
            openOfficeTemplateFileName = settings.getOOShortOfferTemplate();

            // An empty TemplateType keeps the generic short template. A value starting with
            // "Vertrieb" selects the sales variant, and any other value selects the consulting
            // variant.
            if( !project.getValue( "TemplateType" ).isNull() )
            {
                String temp = project.stringValue( "TemplateType" );

                if( temp.startsWith( "Vertrieb" ) )
                    consult = false;

                if( consult )
                    openOfficeTemplateFileName = settings.getOOShortOfferTemplate_CONS();
                else
                    openOfficeTemplateFileName = settings.getOOShortOfferTemplate_VERT();
            }
        }

        return openOfficeTemplateFileName;
    }
}
