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

public class OfferPrintOut {

   public final static byte PRINT_OFFER = 0;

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

      Application application = offer.getApplication();

      Projectile projectile
      = (Projectile) application.getComponentOfType( Projectile.class );

      try {
         // Aktuelle Version des Angebots verwenden
         offer = application.load( new DocumentLink( offer ) );
      } catch ( DataNotFoundException ex ) {
         throw new RuntimeException( ex );
      }

      PrintingSettings settings = projectile.getPrintingSettings();

      boolean useOpenOffice = settings.getEnableOpenOffice();

      if ( useOpenOffice ) {

         if ( openOfficeTemplate != null ) {
            useOpenOffice = true;
         } else {
            String openOfficeTemplateFileName
            = settings.getOOOfferTemplate();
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

      Document config = (Document) projectile.getCustomization( "Projectile" );

      OfferHeader offUtil = new OfferHeader( offer );

      Document project = offUtil.getProjectDocument();

      if ( project == null && J.notNull(offer.getValue( "Project" )) ) {

         try {
            String projectStr = application.load( offer.documentLinkValue( "Project" ) ).getDescription();
            application.getCurrentView().showError( new LocalizedString( "Access", "Access to document '$0' is denied", projectStr ).toString( application.getLanguage() ) );
         } catch ( DataNotFoundException e ) {
            application.log( e );
         }

         return null;
      }

      Project projectUtil = new Project( project );

      String offerTemplate
      = Fullname.fullname( "." ) + File.separatorChar 
      + application.getSystemProperty( "OfferTemplate" ).stringValue();

      if ( type == PRINT_1667 ) {
         offerTemplate
         = Fullname.fullname( "." ) + File.separatorChar 
         + application.getSystemProperty( "OfferTemplateNew" ).stringValue();
      }
      
      String clientId = application.getClientId();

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

            offerTemplate
            = Fullname.fullname( "." ) + File.separatorChar
            + application.getSystemProperty(
                  "OfferTemplateNoLogo" ).stringValue();
         }
      } else if ( type == PRINT_1134_SUM ) {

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

         offerTemplate
         = Fullname.fullname( "." ) + File.separatorChar
         + application.getSystemProperty(
               "OfferSumTemplate" ).stringValue();
      } else if ( type == PRINT_EFFORT ) {

         offerTemplate
         = Fullname.fullname( "." ) + File.separatorChar
         + application.getSystemProperty(
               "EffortTemplate" ).stringValue();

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

         Document customer = null;
         try {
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
      PrintOutUtils.changePrintingLanguage(application, project, contact, customer);

      TemplateReplacer template = null;

      if ( useOpenOffice ) {

         template = new TemplateReplacer( offer );

      } else {

         template = new TemplateReplacer( offerTemplate );
      }

      /*
       * Adresse eintragen
       */
      Map addressFieldMap = writeAddress( offer, projectUtil, application, type, useOpenOffice );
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

      PrintOutUtils.replaceFromScript( offer, template, null );

      OOFilters.Format outputFormat = OOFilters.Format.RTF;

      if ( useOpenOffice ) {

         if ( settings.getOutputFormatOffer() != null ) {
            outputFormat = settings.getOutputFormatOffer();
         } else {
            outputFormat = settings.getOutputFormat();
         }

         String conditionalOOFormatField = "ConditionalOOFormat";
         if ( offer.hasValue( conditionalOOFormatField ) ) {
            offer.recalculateFigure( conditionalOOFormatField, new FigureAgeDefinition( 0 ), false, true, true );
            if ( !offer.getValue( conditionalOOFormatField ).isNull() ) {
               outputFormat = OOFilters.getFormatByString(
                     offer.stringValue( conditionalOOFormatField ) );
            }
         }

         if ( offer.hasValue( "OutputFormatOO" )
               && !offer.getValue( "OutputFormatOO" ).isNull() ) {

            outputFormat = OOFilters.getFormatByString(
                  offer.stringValue( "OutputFormatOO" ) );
         }

         outputFile.setExtension(
               OOFilters.getExtension( outputFormat ) );

         EasyFile printFile = new EasyFile( outputFile );

         printFile.setDir( new File( projectile.getInvoicePath() ) );

         if ( Value.toBoolean( System.getProperty( "bsm.openoffice.queue", "false" ) ) ) {

            String language = application.getLanguage();
            String defaultLanguage = (String) application.getData( "DefaultLanguage" );
            if ( defaultLanguage != null ) {
               application.setLanguage( defaultLanguage );
            }

            queueOption.setValue( true );                  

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

                  document.link( application.getDatastore( document.getDatastoreName() ) );
               }      
            }

            AfterPrintAction afterPrintAction
            = new AfterPrintAction( settings, printFile, offer );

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

            try {
               QueueUtils.performTask(
                     (WebBasedApplication) application,
                     printTask, new Execution() );
            } catch ( Exception ex ) {
               application.show( ex );
            }
         } else {

            OOConnectionPool connectionPool
            = (OOConnectionPool) application.getComponentOfType(
                  OOConnectionPool.class );

            TemplateProcessor ooTemplate
            = new TemplateProcessor();

            ooTemplate.replace( application, connectionPool, template, openOfficeTemplate, printFile, outputFormat );

            template.finalize();
         }

      } else {
         outputFile.setExtension( "rtf" );

         template.print(outputFile, directory);
         template.finalize(); 
      }

      return outputFile;
   }

}
