package de.norvovex.modules.datev;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.accounting.AccountingException;
import de.norvovex.accounting.Transaction;
import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Diese Klasse schreibt fuer jeden Buchungssatz die Daten in die Bewegungsdatei.
 */

public class DatevBewegungsdatenDatei_OBE {

    /**
     * Mandantensumme wird als Variable gespeichert, da beim Export mehrerer Buchungssaetze immer
     * die bereits aufgelaufene Summe gebraucht wird
     */
    private static String summeMandant="";

    /**
     * Referenz auf Projectile
     */
    private static Projectile projectile;

    /**
     * Hier werden jeweils die frühsten und spätesten
     * Buchungssätze gespeichert, um den gesamten Buchunsgsintervall zu bestimmen.
     */
    private static DateTime gesamtBeginn;
    private static DateTime gesamtEnde;



    /**
     * In die bestehende Bewegungsdatendatei werden die Daten der Rechnung angehängt.
     */
    public static DatevExportRecord bewegungsdatenSichern( Application application, 
    		Document compositeDocument, Double exportAmount, String currency, 
    		boolean cancelRecord, boolean useOBE, boolean testExport ) throws DatevException {	

	    DatevExportRecord datevExportRecord = new DatevExportRecord( compositeDocument );
	    
        //die bisherige Summe wird zurueckgesetzt
        summeMandant = "";
        projectile = application.getComponentOfType( Projectile.class );

        /*
         * Ermittelt die Sachkontenlänge
         */
        DatevConfig datevConfig = projectile.getDatevConfig();

        /*
         * Falls ein Fehler auftaucht, ist die Laenge 8
         */
        String laengeSachkonto = "8";
        laengeSachkonto = "" + datevConfig.getAccountLength();

        //+ couple Fuellzeichen, damit kein Fehler auftritt, falls die eingegebene Zahl zu kurz ist
        /*
         * Die Laenge der Kontenwerte wird ermittelt.
         * Fehler resultieren einer Laenge=8
         * Fehler werden abgefangen und als Standard wird die Laenge 8 genommen
         */
        laengeSachkonto = laengeSachkonto + DatevUtils.returnFills( 2 );
        // Only the first character of the configured length survives. A length of 10 becomes "1"
        // and is then raised to 4 below. An empty or blank value falls back to 8.
        laengeSachkonto = laengeSachkonto.substring( 0, 1 );

        //Abfangen von Fehlern(nicht Zahl)
        if( laengeSachkonto.trim().equals( "" ) ) {
            laengeSachkonto = "8";
        }
	    else {
    		/*
    		 * falls die Länge zu klein(<4) oder zu groß(>8)
    		 * gewaehlt wurde, wird 4 bzw 8 eingesetzt
    		 */
    		int laenge = new Value( laengeSachkonto ).intValue();
    		if( laenge < 4 ) {
    			laengeSachkonto = "4";
    		}
    		else if( laenge > 8 ) {
    			laengeSachkonto = "8";
    		}
		}
        // This static length is read by buchungsSatz when it pads and truncates Konto and
        // Gegenkonto, so it must be set before any Buchungssatz is built.
        DatevUtils.KONTEN_LAENGE = (new Value( laengeSachkonto )).intValue();

        // Without OBE, no file is written. The Buchungssatz is built only for its side effect of
        // filling datevExportRecord, which the export path below may read.
        if( !useOBE ) {
            // Buchungssatz bilden, damit der Exportdatensatz gefuellt wird
            buchungsSatz( application, compositeDocument, exportAmount, cancelRecord, currency, datevExportRecord, useOBE, testExport );
	    }
	

        /*
         * der Pfad wird geholt
         * und die erforderlichen Verzeichnisse erzeugt
         */
        String pathName = datevConfig.getExportPath( compositeDocument, datevExportRecord );
        ( new File( pathName ) ).mkdirs();

        FileReader bewegungsdatenInputFile;

	    // Exportieren innerhalb der Online Buchführungs Erweiterung
    	if( useOBE ) {

    		String header = "";
    		String versionsSatz = "";
    		// The returned file number selects the file name DE001 or DE002 below. Any other
    		// number leaves the name as the bare directory path.
    		int dateiNummer=DatevVerwaltungsDatei_OBE.dateiNummerSatz( application, true, pathName );

    		DateTime[] gesamtIntervall=DatevVerwaltungsDatei_OBE.gesamtInterval( application, pathName );
    		// A null interval clears the static range, so getFormattedDates does not widen with
    		// values left over from an earlier export.
    		if( gesamtIntervall!=null ) {
    		    gesamtBeginn = gesamtIntervall[0];
                gesamtEnde = gesamtIntervall[1];
	        }
    		else {
    		    gesamtBeginn=null;
                gesamtEnde=null;
    		}

            String fileName = pathName + File.separator;

            if( dateiNummer == 1 )
                fileName = fileName + "DE001";
            else if( dateiNummer == 2 )
                fileName = fileName + "DE002";

		    // es wird versucht, die bisherigen Bewegungsdatendatei einzulesen
		    String vorherigerStand="";
		    try {
			
		        bewegungsdatenInputFile = new FileReader( fileName );
			
		        //ueber Buffer wird das Lesen optimiert
		        if( bewegungsdatenInputFile != null ) {

                    BufferedReader in = new BufferedReader( bewegungsdatenInputFile );
				
                    if( in != null ) {
                        String line = "";
                        while( (line = in.readLine()) != null ) {
                            vorherigerStand = vorherigerStand + line;
                        }
                    }
		        }

		        bewegungsdatenInputFile.close();
		    }
		    catch( FileNotFoundException ex ) {
		        // nothing to do (Ausgabedatei wird erstellt)
		    }
		    catch( IOException ex ) {
		        application.log( ex );
		    }
		

		    //Fuellzeichen, die die bisherige Mandantensumme ersetzen
		    char[] leer = {0};

		    // fuer die Aufbereitung der neuen Bewegungsdatendatei(wird nur erzeugt, wenn noch keine existiert)
		    if( vorherigerStand.length() < 1 ) {
		        if( !testExport ) {
		            header = writeHeader( application, compositeDocument );
		        }

		        versionsSatz = "";
		    }
		    else {

		        // es wird die bisherige Summe des bisherigen Bewegungsdatensatzes rausgesucht
		        int lastX = vorherigerStand.lastIndexOf( "yx" );

		        //das Zeichen yx steht immer vor der positiven Mandantensumme
		        if( lastX > -1 ) {

		            // lastIndexOf points at the 'y' of "yx". After the increment, lastX is on the
		            // sum marker 'x', and the 12 digits of the previous sum follow at lastX+1 to
		            // lastX+12.
		            lastX++;

			        // der Teil vor der bisherigen Mandantensumme
			        String korr = vorherigerStand.substring( 0, lastX );

			        // der Inhalt des Mandantensummen-Buchungssatzes wird rausgesucht
                    summeMandant = vorherigerStand.substring( lastX + 1, lastX + 13 );

			        /*
			         * die bisherige Mandantensumme wird durch Fuellzeichen ersetzt
			         */
			        korr = korr + DatevUtils.returnFills( new String( leer ), 15 );

			        // The 15 replaced characters are the marker, the 12 sum digits and the
			        // trailing "yz". The old sum record is blanked, and a new one is appended by
			        // the new Buchungssatz.
			        korr = korr + vorherigerStand.substring( lastX + 15 );
			        vorherigerStand = korr;
		        }

		        int lastW=vorherigerStand.lastIndexOf( "yw" );
		        if( lastW > -1 ) { //die negative Mandantensumme wird ersetzt

		            lastW++;

			        String korr=vorherigerStand.substring( 0, lastW );

			        // A negative sum is stored without a sign after 'w', so the sign is added back
			        // here. Because "yw" is searched after "yx", a negative sum found here
			        // overrides the positive one read above.
			        summeMandant="-" + vorherigerStand.substring( lastW + 1, lastW + 13 );

			        //Fuellzeichen werden eingefuellt
			        korr = korr + DatevUtils.returnFills( new String( leer ), 15 );

			        korr = korr + vorherigerStand.substring( lastW + 15 );
			        vorherigerStand = korr;
		        }
		    }

		    
		    // summeMandant must already hold the previous total before this call, because
		    // buchungsSatz adds the new amount to it and writes the new sum record.
		    String buchungsSatz = buchungsSatz( application, compositeDocument , exportAmount,cancelRecord, currency, datevExportRecord, useOBE, testExport );
		

		    // die einzelnen Teile des Bewegungsdatensatzes werden addiert
		    String result = header + versionsSatz + buchungsSatz + DatevUtils.returnFills( new String( leer ), 6 );

		    // bestimmt die benötigte Fuellzeichenanzahl bis zum Ende des Blocks
		    int fehlzeichen = DatevUtils.BLOCK_GROESSE - (result.length() % DatevUtils.BLOCK_GROESSE);
		    // The file is padded to whole blocks. If the length is already a multiple of
		    // BLOCK_GROESSE, a full extra block of fill characters is added, because fehlzeichen
		    // is never 0.
		    result = result + DatevUtils.returnFills( new String( leer ), fehlzeichen );
		

		    String datumVon = "";
		    String datumBis = "";

		    // ermittelt das Datum des Anfang- und Enddatums des Buchungsintervals
		    String[] dates = getFormattedDates( application, compositeDocument );
		    datumVon = dates[0];
		    datumBis = dates[1];

		    // der von/bis Datum im Vorlaufsatz muss angepasst werden
		    if( vorherigerStand.length() > 40 ) {

		        // Characters 28 to 39 of the Vorlauf hold datumVon and datumBis, 6 characters each
		        // (TTMMJJ). The header writes 1+1+1+3+2+2+7+5 = 22 characters, then the
		        // Abrechnungsnummer, before the dates, so the dates start at position 28. The
		        // range is replaced so that it also covers the newly appended record.
		        String vorDatum = vorherigerStand.substring( 0, 28 );
		        String nachDatum = vorherigerStand.substring( 40 );
		        vorherigerStand = vorDatum + datumVon + datumBis + nachDatum;
		    }

		    // wird an die bisherigen Bewegungsdatensätze angehaengt
		    result = vorherigerStand + result;
		

		    if( !testExport ) {

		        // Erzeugung der Bewegungsdatei mit ueberschreibem des alten Files je Buchungssatz
                try {
                    // The whole file is rewritten each time: previous content with the blanked
                    // sum, plus the new record and the new sum.
                    PrintWriter bewegungsdatenFile = new PrintWriter( new FileWriter( fileName, false ) );
                    bewegungsdatenFile.print( result );
                    bewegungsdatenFile.close();
                }
                catch( IOException ex ) {
                    application.handleException( ex );
                }
		    }
		

		    /*
		     * ermittelt die neue Abrechnungsnummer
		     */
		    String abrechnungsNr = "";

		    DateTime now = new DateTime();
		    // A four-digit year keeps its last two digits, for
		    // example "0001" followed by "24".
		    int jahrInt = now.get( Calendar.YEAR );
		    String jahr = (new Value( jahrInt )).stringValue();
		    jahr = jahr.substring( 2 );
		    abrechnungsNr = "0001" + jahr;

		    /*
		     * ermittelt die Anzahl der Bloecke
		     */
		    int anzahlBloecke = result.length() / DatevUtils.BLOCK_GROESSE;

		    // ermittelt die Position des Endezeichens im letzten Block
		    int lastZ = result.lastIndexOf( "z" );
		    // The position of the final end marker 'z', taken relative to the start of the last
		    // block, goes to the Verwaltungsdatei together with the block count.
		    lastZ = lastZ % DatevUtils.BLOCK_GROESSE;

		    /*
		     * Verwaltungsdatei wird geschrieben
		     */
		    if( !testExport ) {
			    
		        // The Verwaltungsdatei is updated only after the data file has been written, so
		        // its block count and date range match the content just written.
		        DatevVerwaltungsDatei_OBE.folgeSatz( application, true, abrechnungsNr, datumVon, datumBis, anzahlBloecke, lastZ, pathName );
	        }
	    }
	
        return datevExportRecord;
    }

    /**
     * Diese Methode erzeugt den Header der Bewegungsdatendatei.
     *
     * @return Gibt den erzeugten Header zurueck
     */
    private static String writeHeader( Application application, Document document ) {


    	Document datevConfig = projectile.getCustomization( "Datev" );

    	// Kennzeichen fuer den Beginn des Vorlaufs. Darum muss es an Position 0 des neuen Bewegungsdatensatzes sein.
    	char[] vorlaufbeginnChar={29};
    	String vorlaufbeginn = new String( vorlaufbeginnChar );

    	// Kennung fuer einen neuen Vorlauf
    	char[] kennungNeuVorlaufChar={24};
    	String kennungNeuVorlauf = new String( kennungNeuVorlaufChar );

    	// die Versionsnummer
    	char[] versionsNrChar={'1'};
    	String versionsNr = new String( versionsNrChar );

    	// gibt die Datentraegernummer an.
    	String datenTraegerNr="001";

    	// Anwendungsnummer, immer 11.
    	String anwendungsNr=new String( "11" );


    	/*
    	 * 2 Zeichen aus den Customizig
    	 */
    	String namensKuerzel="";
    	if( datevConfig!=null
    	    &&datevConfig.hasValue( "NamensKuerzel" ) ) {

    		namensKuerzel=datevConfig.stringValue( "NamensKuerzel" );
    		// The value is padded before cutting, so short inputs do not throw. Each field then
    		// has a fixed width: Kuerzel 2, BeraterNr 7, Mandant 5. A missing value leaves the
    		// field empty, which shifts every later position.
    		namensKuerzel = namensKuerzel + "   "; //+ 3 Fuellzeichen, damit kein Fehler auftritt, falls die eingegebene Zahl zu kurz ist

    	    // bei eingabe von 34567 bleibt 34
    		namensKuerzel = namensKuerzel.substring( 0, 2 );
    	}

    	/*
    	 * 7 Zeichen aus der customizigging
    	 * danach folgt der Mandant.
    	 */
    	String beraterNr="";
    	if( datevConfig!=null
    	    &&datevConfig.hasValue( "BeraterNummer" ) ) {

    		beraterNr = datevConfig.stringValue( "BeraterNummer" );
    		beraterNr = beraterNr + "        "; //+ 8 Fuellzeichen, damit kein Fehler auftritt, falls die eingegebene Zahl zu kurz ist

    	    // bei eingabe von 12345678 wird 8 gestrichen
    		beraterNr = beraterNr.substring( 0, 7 );
    	}

    	/*
    	 * 5 Zeichen aus dem Customizing des Projectils
    	 */
    	String mandant="";
    	if( datevConfig!=null
    	    &&datevConfig.hasValue( "Mandant" ) ) {

    		mandant = datevConfig.stringValue( "Mandant" );
    		mandant = mandant + "      "; //+ 6 Fuellzeichen, damit kein Fehler auftritt, falls die eingegebene Zahl zu kurz ist

    	    // bei eingabe von 123456 wird die letzte Ziffer gestrichen
    		mandant = mandant.substring( 0, 5 );
    	}

    	/*
    	 * mit dieser Methode wird die Abrechnungsnummer geholt.
    	 */
    	String abrechnungsNr = DatevUtils.createStatementNumber();

    	/*
    	 * Das Datum wird aufbereitet.
    	 * Hinkommen muss es an Position 28, sonst kommt beim Import ein Fehler
    	 */
    	String datumVon = "";
    	String datumBis = "";

    	// ermittelt das Datum des Anfang- und Enddatums des Buchungsintervals
    	String[] dates = getFormattedDates( application, document );
    	datumVon = dates[0];
    	datumBis = dates[1];

    	/*
    	 * Primanota-Seite, 3 Stellen, immer 001
    	 */
    	String primanotaSeite="001";

    	// Leerzeichen, sofern kein Passwort angegeben wird
    	String passwort=DatevUtils.returnFills( 4 );

    	/*
    	 * bei eingabe von 12345 wird 5 gestrichen
    	 */
    	if( datevConfig!=null
    	    && datevConfig.hasValue( "Passwort" ) ) {

    		// The password is padded and then cut to exactly 4 characters. Without a configured
    		// password, it is 4 fill characters.
    		passwort=datevConfig.stringValue( "Passwort" );
    		passwort=passwort + DatevUtils.returnFills( 5 ); //fuellt auf
    		passwort=passwort.substring( 0, 4 ); //schneidet Zeichen auf Laenge 4 ab
    	}

    	/*
    	 * Anwendungsinfo, 16 Leerstellen
    	 */
    	String anwendungsInfo = DatevUtils.returnFills( 16 );

    	/*
    	 * Input-Info, 16 Leerstellen
    	 */
    	String inputInfo = DatevUtils.returnFills( 16 );

    	// das Endezeichen, damit dies in die Ergebnisdatei geschrieben werden kann.
    	String satzEnde = "y";

    	// alle String Bestandteile und damit den Header zusammenfuellen
    	String result = "";
    	result = result + vorlaufbeginn + kennungNeuVorlauf + versionsNr + datenTraegerNr + anwendungsNr + namensKuerzel + beraterNr + mandant + abrechnungsNr + datumVon + datumBis + primanotaSeite + passwort + anwendungsInfo + inputInfo + satzEnde;

    	return result;
}

    /**
     * Methode erzeugt einen Buchungssatz.
     *
     * @param compositeDocument ->Document fuer das der Buchungsatz erstellt werden soll.
     * @param invoiced      ->True bei Stornierung
     * @param exportAmount -> Mit diesem Wert ueberschrieben kann ein Wert fuer diesen Buchungssatz
     *                      benutzt werden
     * @param useOBE     ->False wenn nicht die Online-Buchungs-Erweiterung fuer DATEV benutzt werden soll
     * @return Gibt den erzeugten Buchungssatz als String zurueck
     */
    private static String buchungsSatz( Application application, Document compositeDocument, Double exportAmount, boolean invoiced, String currency, DatevExportRecord datevExportRecord, boolean useOBE, boolean testExport ) throws DatevException {
	

    	Document datevConfig = projectile.getCustomization( "Datev" );

    	String umsatz = "";

    	// This initial value is replaced by getRecordDate, which itself defaults to today when no
    	// date field applies.
    	DateTime satzDatum = new DateTime();

    	satzDatum = getRecordDate( application, compositeDocument, invoiced );

    	// Die zum Beschreibung des Datums noetigen Buchstaben als auch Tag und Monat des Datums(nur TTMM)
    	String datum = "d" + DatevUtils.formatDate( satzDatum, "TTMM" );

    	String gegenKonto = "";
   	    String konto = "";

    	// Kostenstelle1
    	String kost1 = "f";

    	// Schluesselzeichen, gibt das Ende des Buchungstextes an.
    	char[] feldEndeChar={28};
    	String feldEnde = new String( feldEndeChar );

    	String transactionAmount = "";
    	int total = 0;

    	total = DatevUtils.betragBestimmen( compositeDocument, invoiced, exportAmount );
    	// The amount is an integer in cents. Separators and the sign are removed, and the sign is
    	// written back as a leading '+' or '-'. A total of 0 gets '-'.
    	transactionAmount = ( new Value( total) ).stringValue(); 

    	transactionAmount = StringUtils.change( ".", "", transactionAmount );
    	transactionAmount = StringUtils.change( ",", "", transactionAmount );

        // das Vorzeichen wird entfernt
    	transactionAmount = StringUtils.change( "-", "", transactionAmount );

    	// es wird vor dem Betrag des Umsatzes je nach + oder - ein entsprechendes Zeichen aufgedruckt
    	if( total > 0 ) {
    	    umsatz = "+" + transactionAmount;
    	}
    	else {
    	    umsatz = "-" + transactionAmount;
    	}

    	//holt das Konto und Gegenkonto anhand der Logik des Buchungsbelegs
    	String[] konten = DatevUtils.kontenHolen( application, projectile, compositeDocument, invoiced );
	

    	String documentKey = " ";

    	if( compositeDocument.getType().startsWith( "InvoiceHeader" ) ) {

    	    // standardmaessig die Rechnungsnummer
    		documentKey = compositeDocument.stringValue( "Invoice" );

    		if( !testExport ) {

                // false --> statt Rechnungsnummer wird die Beschreibung uebertragen
                if( datevConfig.hasValue( "TakeInvoiceKey" )
                    && !datevConfig.booleanValue( "TakeInvoiceKey" ) ) {

                    // falls kein Wert existiert, wird er generiert
                    if( compositeDocument.getValue( "Description" ).isNull() ) {

                        try {

                            // bei Reversenrechnung hat es eine andere Typusbezeichnung
                            if( compositeDocument.getType().equals( "InvoiceHeaderDatevRecord" ) ) {

                                // holt die Rechnung, gehoerig zur InvoiceHeaderDatevRecord
                                DocumentLink invoiceLink = new DocumentLink( "Default", "InvoiceHeader", compositeDocument.getValue( "Invoice" ) );
                                // Access control is switched off so the linked invoice can be
                                // loaded regardless of the current user's rights.
                                invoiceLink.setAccessControl( false );

                                Document invoice = application.getDocument(invoiceLink );
                                if( invoice!=null ) {

                                    //speichert auch hier wenn noch kein buchungstext erstellt wurde (Fall von Reverse Charge)
                                    if( invoice.getValue( "Description" ).isNull() ) {
                                        // The Description is generated and saved on the linked
                                        // invoice first. The composite is then reloaded so that it
                                        // also sees the saved value.
                                        invoice.autoNumber( "Description" );
                                        invoice.save( true, false );
                                    }
                                    documentKey = invoice.stringValue( "Description" );


                                    compositeDocument.reload(); //falls schon im Hintergrund gespeichert wurde, wird es jetzt ins Composit uebernommen

                                }
                            }
                            else {

                                compositeDocument.autoNumber( "Description" );
                                compositeDocument.save( true, false );
                                documentKey = compositeDocument.stringValue( "Description" );
                            }
                        }
                        catch( Exception ex ) {
                            application.log( ex );
                        }
                    }
                    else {
    	        	    documentKey = compositeDocument.stringValue( "Description" );
    				}
	    		}
	    	}
	    }

        // Wenn InvoiceLine
	    else if( compositeDocument.getType().startsWith( "InvoiceLine" ) ) {

    	    // holt die Rechnung, gehoerig zur InvoiceLine
	        DocumentLink link = compositeDocument.documentLinkValue( "Invoice" );
		    link.setAccessControl( false );

	        // holt die InvoiceHeader zugehoerig zur InvoiceLine
	        try {
	    	    documentKey = Links.getFirstKey( application, link );
		    }
	        catch( DataNotFoundException ex ) {
    	        application.log( ex );
	        }	    	
   	    }

    	// Wenn Document ein Receipt ist
    	else if( compositeDocument.getType().equals( "Receipt" ) ) {

    		documentKey = compositeDocument.stringValue( "Receipt" );

    		/*
    		 * falls Beleg von Reise aus, wird die Reisenummer als Buchungstext genommen
    		 */
    		if( !compositeDocument.getValue( "Travel" ).isNull() ) {
    			if( datevConfig.hasValue( "TakeTravelKeyInReceipts" )
    			    &&datevConfig.booleanValue( "TakeTravelKeyInReceipts" ) ) {
	
    				DocumentLink travelLink = compositeDocument.documentLinkValue( "Travel" );
    		    	try {
    			         documentKey = Links.getFirstKey( application, travelLink );
    				}
    		    	catch( DataNotFoundException ex ) {
    			        application.log( ex );
    				}
    			}
    		}
	    }

    	// Wenn Document ein Drive ist
    	else if( compositeDocument.getType().equals( "Drive" ) ) {

    		// Gleiches wie Receipt!!
    		documentKey = compositeDocument.stringValue( "Drive" );

    		/*
    		 * Eintrag der Reisenummer
    		 */
    		if( !compositeDocument.getValue( "Travel" ).isNull() ) {
    			// nur falls gewollt
    			if( datevConfig.hasValue( "TakeTravelKeyInDrives" )
    				&&datevConfig.booleanValue( "TakeTravelKeyInDrives" ) ) {
	
    				DocumentLink travelLink = compositeDocument.documentLinkValue( "Travel" );
    		    	try {
    			         documentKey = Links.getFirstKey( application, travelLink );
    				}
    		    	catch( DataNotFoundException ex ) {
    			        application.log( ex );
    				}
    			}
    		}
	    }

    	// Wenn Document aus der Kostenverbuchung ist
    	else if( compositeDocument.getType().equals( "PeriodCosts" ) ) {
    		documentKey = compositeDocument.stringValue( "PeriodCost" );
    	}

    	// Reisekosten
    	else if( compositeDocument.getType().startsWith( "Travel" ) ) {

    		// dies ist dann halt die Reisenummer
    		documentKey = compositeDocument.stringValue( "Travel" );

    		// falls gewuenscht, ist der Text das Reisedatum
    		if( datevConfig.hasValue( "UseTravelDateAsText" )
    			&& datevConfig.booleanValue( "UseTravelDateAsText" ) ) {
	
	
    			//nur Enddatum!!
    			DateTime end = compositeDocument.dateValue( "TimeEnd" );
    			documentKey = DatevUtils.formatDate( end, "MM/JJJJ" );
    		}
	    }

	    else if( compositeDocument.getType().equals( "ItemSheet" ) ) {
	        documentKey = compositeDocument.stringValue( "ItemNumber" );
	    }

    	// falls Document von der ERFASSUNG der Fremdrechungen hat
	    else if( compositeDocument.getType().equals( "ForeignInvoiceLine" ) ) {

	    	// holt die Rechnung in die die Fremdrechnung geschrieben wurde
	        DocumentLink link = compositeDocument.documentLinkValue( "Invoice" );
	    	link.setAccessControl( false );

	        // holt die InvoiceHeader zugehoerig zur ForeignInvoiceLine
	        try {
	    	    documentKey = Links.getFirstKey( application, link );
		    }
	        catch( DataNotFoundException ex ) {
    	        application.log( ex );
	    	    //schadet nicht falls Rechnung nicht existiert, nur soll es geloggt werden
	        }

    		//false --> statt Rechnungsnummer wird die Beschreibung uebertragen
	    	if( datevConfig.hasValue( "TakeInvoiceKey" )
	    		&& !datevConfig.booleanValue( "TakeInvoiceKey" ) ) {

	            try {
	
	            	// der InvoiceHeader wird geholt
	                Document forInvoice = application.getDocument(link );
		            if( forInvoice!=null
			            && !forInvoice.getValue( "Description" ).isNull() ) {
	        		    documentKey = forInvoice.stringValue( "Description" );
		            }
	    		} catch( DatastoreException ex ) {
	    			application.log( ex );
	    		} catch( AccessException ex ) {
		    	//nothing to do
	    		}
	    	}

    		// die Beschreibung der Fremdrechnung wird verwendet, falls diese existiert
    		if( datevConfig.hasValue( "UseERDescription" )
    			&& datevConfig.booleanValue( "UseERDescription" ) ) {

	    		try {
	
	            	// der InvoiceHeader wird geholt
	                Document forInvoice = application.getDocument(link );
		            if( forInvoice!=null
			            && !forInvoice.getValue( "Description" ).isNull() ) {
		                documentKey = forInvoice.stringValue( "Description" );
		            }
	    		} catch( DatastoreException ex ) {
	    			application.log( ex );
	    		} catch( AccessException ex ) {
		    	//nothing to do
	    		}
    		}
    	}

	    else if( compositeDocument.getType().equals( "Credit" ) ) {
	        documentKey = compositeDocument.stringValue( "Credit" );
	    }

	    // Wenn PeriodCostPosition
	    else if( compositeDocument.getType().equals( "PeriodCostPosition" ) ) {

	        //holt von dort aus die PeCo
	        Document periodCost = DatevUtils.getPeriodCost( application, compositeDocument );
	    	if( periodCost != null ) {
	    	    documentKey = periodCost.stringValue( "PeriodCost" );
	    	}
        }

    	// With OBE the Belegnummer may only contain digits, and at most 6 are kept. Without OBE up
    	// to 12 characters are allowed.
    	if( useOBE ) {
    	    //ziffern nur drin lassen
            documentKey = DatevUtils.removeAllNonNumerals( documentKey );
	    }

        // maximale Laenge der Belegnummer
        int maxKeyLength = 6;  //OBE
        if (!useOBE) {
            maxKeyLength = 12;
        }

        if (documentKey.length() > maxKeyLength) {
            //nur die letzten Zeichen behalten
            int length = documentKey.length();
            // The trailing characters are kept. For example, "2023000123" becomes "000123" under
            // OBE.
            documentKey = documentKey.substring(length - maxKeyLength, length);
        }


        //nur falls beide Konten vorhanden sind
        if( konten[0] != null && konten[1] != null ) {
    	    gegenKonto = konten[0];
    	    konto = konten[1];
       }

    	/*
    	 *  fuellt mit fuehrenden Nullen bis zur Kontenlaenge auf
    	 */
    	gegenKonto = DatevUtils.returnFills( "0" , DatevUtils.KONTEN_LAENGE - gegenKonto.length() ) + gegenKonto;
    	konto = DatevUtils.returnFills( "0", DatevUtils.KONTEN_LAENGE - konto.length() ) + konto;

        datevExportRecord.setCounterAccount( gegenKonto );
        datevExportRecord.setAdditionalKeys( konten[2] );
        // The additional key (konten[2]) goes in front of the Gegenkonto, so under OBE the
        // Gegenkonto may be 2 characters longer than KONTEN_LAENGE.
        gegenKonto = konten[2] + gegenKonto;


    	/*
    	 *  Konto und Gegenkonto duerfen die Werte der Laenge nicht sprengen.
    	 */
        if( useOBE ) {

            // zu lange Nummern werden abgeschnitten
            if( gegenKonto.length() > DatevUtils.KONTEN_LAENGE + 2 ) {
    		    // Truncation keeps the leading characters, so the key prefix survives and the tail
    		    // of the account is dropped.
    		    gegenKonto = gegenKonto.substring( 0, DatevUtils.KONTEN_LAENGE + 2 );
    		}
    		if( konto.length() > DatevUtils.KONTEN_LAENGE ) {
    		    konto = konto.substring( 0, DatevUtils.KONTEN_LAENGE );
    		}
    	}

    	/*
    	 * fuegt die Kennzeichen zu
    	 * --> a fuer Gegenkonto, e fuer Konto
    	 */
    	gegenKonto = "a" + gegenKonto;
    	konto = "e" + konto;

    	String kostenstelle="";
    	try {
    		kostenstelle = DatevUtils.kostenstellenHolen( compositeDocument );
    	}
    	catch( CostCenterException ex ) {
    		//nothing to do
    	}

    	// Falls keine Kostenstelle fuer das Konto existiert, wird Kostenstelle1 nicht gefuellt
    	if( kostenstelle.trim().equals( "" ) ) {
    	    kost1 = "";
    	}
    	else {
    	    kost1 = kost1 + kostenstelle;
    	}

    	/*********************************************************************************************************
    	 * Falls gewunscht wird der interne Buchungssatz erzeugt!!!
    	 * Aber nur dann, wenn die Konten eingepflegt sind
    	 */
    	if( datevConfig != null
    	    && datevConfig.hasValue( "InternesBuchen" )
    	    && datevConfig.booleanValue( "InternesBuchen" ) ) {
	
	
    		Transaction transaction = new Transaction( application );
    		transaction.setHeaderField( "Date", new Value( new DateTime() ) );

    		try {
    			transaction.addPosition();
    			transaction.addPosition();
    		}
    		catch( AccountingException ex ) {
    			//nothing to do
    		}

    	    //Cent -> Euro
    		double buchungsBetrag=( (double)total) /100;
    		// For a cancellation the booked direction is reversed. Position 0 always carries the
    		// negated amount of position 1.
    		if( invoiced ) {
    		    buchungsBetrag = 0.0 - buchungsBetrag;
    		}

            try {

                transaction.setValue( 0, "Amount", new Value( 0.0 - buchungsBetrag ) );

    			//Erzeuge den primaeren Buchungssatz
                DocumentLink kontoLink = new DocumentLink( "Default", "Account", new Value(konten[0] ) );
                transaction.setValue(0, "Source", new Value( new DocumentLink( compositeDocument ) ) );

				//Erzeuge den Gegenbuchungssatz
			    transaction.setValue( 1, "Amount", new Value( buchungsBetrag ) );

                DocumentLink gegenKontoLink = new DocumentLink( "Default", "Account", new Value(konten[1] ) );
                transaction.setValue(1, "Source", new Value( new DocumentLink( compositeDocument ) ) );

				Document account1=null;
    			try {
    				account1 = application.getDocument(kontoLink );
    	        } catch( DataNotFoundException ex ) {
					//nothing to do
    	        } catch( AccessException ex ) {
					//nothing to do
    	        }

    			Document account2=null;
    			try {
    				account2 = application.getDocument(gegenKontoLink );
    	        } catch( DataNotFoundException ex ) {
    				//nothing to do
    			} catch( AccessException ex ) {
    				//nothing to do
    	        }

    			//falls zugehoeriges Konto existiert, wird bebucht
    			if( account1!=null ) {
                    transaction.setValue( 0, "Account", new Value( kontoLink ) );
    			}
    			if( account2!=null ) {
                    transaction.setValue(1, "Account", new Value(gegenKontoLink ) );
                }
    			// The transaction is saved only if at least one of the two accounts exists. An
    			// account that does not exist is left unassigned on its position.
    			if( account1!=null
                    || account2!=null) {
    			    transaction.save( "Performed" );
    			}
    		}
    		catch( DatastoreException ex1 ) {
    			application.handleException( ex1 );
    		}
    		catch( Exception ex1 ) {
    			application.handleException( ex1 );
    		}
    	}


        String[] texts = DatevUtils.getBookingTexts( application, compositeDocument, datevConfig, documentKey, useOBE );
        String buchungsText = texts[0];
        String belegFeld1 = texts[1];
        String belegFeld2 = texts[2];

	    // das Endezeichen, damit dies in die Ergebnisdatei geschrieben werden kann.
    	String satzEnde = "o1y";

    	// alle String Bestandteile und damit den Buchungssatz zusammenfuellen
    	String result = "";
    	// The field order is fixed: amount, a+Gegenkonto, Belegfelder, d+TTMM, e+Konto, optional
    	// f+Kostenstelle, Buchungstext, 0x1C, then "o1y". The sum record is appended at the end.
    	result = umsatz + gegenKonto + belegFeld1 + belegFeld2 + datum + konto + kost1 + buchungsText + feldEnde + satzEnde;

    	// das Pluszeichen wird entfernt, damit der Betrag konvertiert werden kann
    	umsatz = StringUtils.change( "+", "", umsatz );
    	// umsatz is the signed cent amount, so the Mandantensumme is also kept in cents.
    	double satzBetrag = (new Value( umsatz ) ).doubleValue();

    	//die bisher aufgelaufene Summe
    	double summeBisher = (new Value( summeMandant ) ).doubleValue();

    	/*
    	 * der neue Wert der Summe
    	 */
    	double summeMandantNeu=0.0;

    	summeMandantNeu=summeBisher + satzBetrag;

    	String beginOfSumCharacter = "x";
    	// A negative sum is marked 'w' and a non-negative sum 'x'. The digits are always written
    	// without a sign, and bewegungsdatenSichern restores the sign from this marker.
    	if( summeMandantNeu < 0.0 ) {
    	       beginOfSumCharacter = "w";
        }

    	String neu = (new Value( summeMandantNeu )).stringValue();
    	neu = StringUtils.change( ".", "", neu );
    	neu = StringUtils.change( ",", "", neu );
    	neu = StringUtils.change( "-", "", neu );

        // Belegtext1 starts as the document key and can be replaced in order by CreditAdvice, the
        // month of the travel end, and finally the customizing texts. The last applicable rule
        // wins.
        String belegText1 = documentKey;

		// falls InvoiceHeader ist, dann Credit Advice als Ersatz von Belegnummer nehmen
		if( compositeDocument.getType().equals( "InvoiceHeader" ) ) {
			if (compositeDocument.hasValue( "CreditAdvice" ) ) {
				if( !compositeDocument.getValue( "CreditAdvice" ).isNull() )
					belegText1 = compositeDocument.stringValue( "CreditAdvice" );
			}
		}

		// falls InvoiceHeaderDatevRecord, dann Credit Advice der Rechnung als Ersatz von Belegnummer nehmen
		if( compositeDocument.getType().equals( "InvoiceHeaderDatevRecord" ) ) {
			try {
                DocumentLink invoiceLink = new DocumentLink( "Default", "InvoiceHeader", compositeDocument.getValue( "Invoice" ) );
                invoiceLink.setAccessControl( false );

                Document invoice = application.getDocument(invoiceLink );
				if( invoice!=null ) {
					if( invoice.hasValue( "CreditAdvice" ) ) {
						if( !invoice.getValue( "CreditAdvice" ).isNull() )
							belegText1 = invoice.stringValue( "CreditAdvice" );
					}
				}
			}
			catch( DatastoreException ex ) {
				application.log( ex );
			} catch( AccessException ex) {
			//nothing to do
			}
    	}

		// Fahrten und Belege einer Reise
		if( ( compositeDocument.getType().equals( "Drive" ) || compositeDocument.getType().equals( "Receipt" ) )
			&& !compositeDocument.getValue( "Travel" ).isNull() ) {

			try {

				Document travel = compositeDocument.followLink( "Travel", false );

				if( travel!=null
					&& !travel.getValue( "TimeEnd" ).isNull() ) {

						DateTime travelEnd = travel.dateValue( "TimeEnd" );
	
				    	// falls gewuenscht, ist der Belegtext der Monat des Reiseendes
                        if( datevConfig.hasValue( "DriveText1AsMonth" ) &&
                            datevConfig.booleanValue( "DriveText1AsMonth" ) ) {
	
							String monthDateString = DatevUtils.formatDate( travelEnd, "MM/JJJJ" );
							belegText1 = monthDateString;
						}
				}
			}
			catch( Exception ex ) {
				application.log( ex );
			}
    	}

    	// Texte fuer nicht-Standard Belege
    	String[] customizedTexts = CustomizingTexts.textCustomizing( application, datevConfig, compositeDocument, buchungsText, belegText1 );
    	belegText1 = customizedTexts[1];
	
    	datevExportRecord.setTransactionNumber( belegText1 );
	
    	// Index 1 skips the 'e' and 'a' markers added above. The combined Gegenkonto keeps the key
    	// prefix.
    	datevExportRecord.setAccount( konto.substring( 1 ) ); //der Fuehrende 'e' wird nicht gebraucht
    	datevExportRecord.setCombinedCounterAccount( gegenKonto.substring( 1 ) ); //der Fuehrende 'a' wird nicht gebraucht
    	datevExportRecord.setAmount( (double) total * 0.01 ); //Cent -> Euro
    	datevExportRecord.setCostCenter( kostenstelle );
    	// A total of 0 sets neither debit nor credit.
    	if( total > 0 ) {
    	    datevExportRecord.setDebits( DatevUtils.MARKER_DEBIT );
    	}
    	if( total < 0 ) {
    	    datevExportRecord.setDebits( DatevUtils.MARKER_CREBIT );
    	}

        // es wird mit Schluessel und Einnahmenart gearbeitet
    	Value[] codes = DatevEarningsAccounts.getBookingCodes( compositeDocument, datevConfig );
    	if( codes != null ) {
    	    Value vKey = codes[0];
    	    Value vIssue = codes[1];
    	    Value vCode = codes[2];
    	    if( vKey != null
                   && !vKey.isNull() ) {
    		    datevExportRecord.setAdditionalKeys( vKey.stringValue() );
    	    }
    	    if (vIssue != null
                    && !vIssue.isNull()
                && vCode != null
                    && !vCode.isNull()) {
    		    datevExportRecord.setAddInfoCont( vIssue.stringValue() );
    		    datevExportRecord.setAddInfoArt( vCode.stringValue() );
    	    }
    	}

    	// Kostenstelle 2 aus dem Projekt
    	if( datevConfig.hasValue( "UseCost2" )
    		&& datevConfig.booleanValue( "UseCost2" ) ) {
    		if( !compositeDocument.getValue( "Project" ).isNull() ) {
	
    			try {
	
                    Document project = compositeDocument.followLink( "Project", false );
	
                    String costCenter2 = "";
    				if( project!=null
    					&&project.hasValue( "OpportunityID" )
                        && !project.getValue("OpportunityID").isNull() ) {
                        costCenter2 = project.stringValue( "OpportunityID" );
                    }
                    // Kostenstelle 2 is cut to its first 8 characters.
                    if( costCenter2.length() > 8 ) {
                        costCenter2 = costCenter2.substring( 0, 8 );
                    }
                    datevExportRecord.setCostCenter2( costCenter2 );
                    datevExportRecord.setProjectNumber( project.stringValue( "Number" ) );
	
                    if( !project.getValue( "Customer" ).isNull() ) {
	
                        try {
	
                            // wird für das Land benötigt
                            Document customer = project.followLink( "Customer", false );
                            if( customer != null
                                && !customer.getValue("Country" ).isNull() ) {
	
                                String countryCode = application.getCaption( "CountryCode", customer.stringValue( "Country" ) );
                                datevExportRecord.setCountryCode( countryCode );
                            }
                        }
                        catch( DatastoreException ex ) {
                            application.log( ex );
                        }
                        catch( AccessException ex ) {
                            //nothing to do
                        }
                    }
	    		}
		    	catch( DatastoreException ex ) {
    			    application.log( ex );
    		    }
	    		catch( AccessException ex ) {
	    			//nothing to do
	    		}
    		}
    	}

    	// Buchungsbeleg Datum
    	if( compositeDocument.getType().startsWith( "InvoiceHeader" ) ) {

    		// der Receipt (also des Belegs)
    		if( compositeDocument.hasValue( "CreditDate" ) ) {
    			if( !compositeDocument.getValue( "CreditDate" ).isNull() ) {
	
    				datevExportRecord.setReceiptDate( compositeDocument.dateValue( "CreditDate" ) );
    			}
    			else {
	
    				if( !compositeDocument.getValue( "InvoiceDate" ).isNull() ) {
	
    					DateTime date = compositeDocument.dateValue( "InvoiceDate" );
    					datevExportRecord.setReceiptDate( date );
    				}
    			}
    		}
    		else {
	
    			if( !compositeDocument.getValue( "InvoiceDate" ).isNull() ) {
	
    				DateTime date = compositeDocument.dateValue( "InvoiceDate" );
    				datevExportRecord.setReceiptDate( date );
    			}
    		}
    	}

    	else if( compositeDocument.getType().equals( "InvoiceLine" ) ) {

    	    //die Rechnung wird ueber followLink geholt
            try {
                Document invoice = compositeDocument.followLink( "Invoice", false );
                if( invoice!=null ) {

                    // der Receipt (also des Belegs)
                    if( compositeDocument.hasValue( "CreditDate" ) ) {

                        if( !compositeDocument.getValue( "CreditDate" ).isNull() ) {
	
	    	    		    datevExportRecord.setReceiptDate( compositeDocument.dateValue( "CreditDate" ) );
	    			    }
	    			    else {
	
    	    				if( !invoice.getValue( "InvoiceDate" ).isNull() ) {
	
             		         DateTime date = invoice.dateValue( "InvoiceDate" );
                		     datevExportRecord.setReceiptDate( date );
                		    }
	    			    }
    		    	}
	    		    else {
	
                        if( !invoice.getValue( "InvoiceDate" ).isNull() ) {
	
	    				    DateTime date = invoice.dateValue( "InvoiceDate" );
    			    		datevExportRecord.setReceiptDate( date );
		    		    }
	    		    }
		        }
            }
	        catch( DatastoreException ex ) {
		        application.log( ex );
		    }
		    catch( AccessException ex ) {
		    	//nothing to do
	        }
	    }

    	// der Receipt (also des Belegs)
    	else if( compositeDocument.hasValue( "ReceiptDate" ) ) {

    			if( !compositeDocument.getValue( "ReceiptDate" ).isNull() ) {
	
        			datevExportRecord.setReceiptDate( compositeDocument.dateValue( "ReceiptDate" ) );
        		}

        	/*
        	 * falls statt des Belegdatums das Datum genommen werden soll
        	 */
        	if( datevConfig.hasValue( "TakeDateNotReceiptDate" )
        	    && datevConfig.booleanValue( "TakeDateNotReceiptDate" ) ) {
	
        		if( compositeDocument.hasValue( "Date" ) && !compositeDocument.getValue( "Date" ).isNull() ) {
	
        		    datevExportRecord.setReceiptDate( compositeDocument.dateValue( "Date" ) );
        		}
        	}

        	// Belegdatum für Buchungssätze die nicht von Rechnung aus sind
        	if( datevConfig.hasValue( "CustomizingDates" )
        		&& datevConfig.booleanValue( "CustomizingDates" ) ) {
	
        		if( compositeDocument.getType().equals( "ForeignInvoiceLine" ) ) {
	
        			Document foreignInvoice = getForeignInvoice( application, compositeDocument );
	
        			if( foreignInvoice !=null
        			    && !foreignInvoice.getValue( "InvoiceDate" ).isNull() ) {
	
        				datevExportRecord.setReceiptDate( foreignInvoice.dateValue( "InvoiceDate" ) );
        			}
        		}

        		if( compositeDocument.getType().equals( "Receipt" ) ) {
	
        			// falls es nicht von einer Reise stammt, wird das Datum als Belegdatum genommen
        			if( compositeDocument.getValue("Travel" ).isNull() ) {
	
        				datevExportRecord.setReceiptDate( compositeDocument.dateValue( "Date" ) );
        			}
        		}
        	}

           // Rechnungsdatum der Fremdrechnung

           if( datevConfig.hasValue( "UseFIInvoiceDate" )
               && datevConfig.booleanValue( "UseFIInvoiceDate" ) ) {
               if( compositeDocument.getType().equals( "ForeignInvoiceLine" ) ) {
                   try {
                       // This date overrides any receipt date set earlier in this branch, because
                       // it is applied last.
                       Value fiDate = compositeDocument.getLinked( "Invoice.InvoiceDate", false );
                       if( fiDate != null && !fiDate.isNull() ) {
                           datevExportRecord.setReceiptDate( fiDate.dateValue() );
                       }
                   } catch( Exception ex ) {
                       application.log( ex );
                   }
               }
           }
	}

	if( compositeDocument.hasValue( "Employee" ) ) {

		//holt die mitarbeiternummer
		if( !compositeDocument.getValue( "Employee" ).isNull() ) {

			DocumentLink link = compositeDocument.documentLinkValue( "Employee" );
    	    link.setAccessControl( false );

    		try {
                Document employee = application.getDocument(link );
    	    	if( employee != null ) {
    	    		datevExportRecord.setEmployee( employee );
    		    }
    		}
            catch(AccessException ex) {
    		}
            catch(DatastoreException ex) {
                application.log( ex );
            }
    	}
    }
	
    // Faelligkeit
    String dueDate = DatevUtils.getDueDate( compositeDocument );
    if( !useOBE && dueDate != null
        && !dueDate.trim().equals( "" )
        && dueDate.length() > 12 ) {
        // The 12-character limit applies only outside OBE. A null or blank due date is stored
        // unchanged.
        dueDate = dueDate.substring( 0, 12 );
    }
    datevExportRecord.setDueDate( dueDate );

    // Index 1 drops the leading field marker character of the booking text.
    datevExportRecord.setBookingText( buchungsText.substring( 1 ) );
	
    //nun wird der Satz mit der Mandantensumme gebildet
    String mandantSumme = beginOfSumCharacter + DatevUtils.returnFills( "0", 12 - neu.length() );
    mandantSumme = mandantSumme + neu +"yz";
    
    result = result + mandantSumme;
    return result;
}

    /**
     * This returns {datumVon, datumBis} as TTMMJJ. It reads the static range fields gesamtBeginn
     * and gesamtEnde, so it depends on the state set in bewegungsdatenSichern.
     */
    private static String[] getFormattedDates( Application application, Document document ) {
	
    	String[] dates = new String[2];
	
    	String datumVon = "";
    	String datumBis = "";
	
    	DateTime beginn = new DateTime();
    	DateTime ende = new DateTime();
	
    	Document datevConfig = projectile.getCustomization( "Datev" );
	
        // Types without a matching date keep today's date for both ends of the range.
        if( document.getType().equals( "InvoiceHeader" ) ) {

    		if( (!document.getValue( "DateBegin" ).isNull() )
    		    && (!document.getValue( "DateEnd" ).isNull() ) ) {

    			if( !document.getValue( "DateBegin" ).isNull() ) {
    				beginn = new DateTime( document.dateValue( "DateBegin" ) );
    			}
    			if( !document.getValue( "DateEnd" ).isNull() ) {
    				ende = new DateTime( document.dateValue( "DateEnd" ) );
    			}
    		}

    		// sonst gilt das Rechnungsdatum
    		else if( !(document.getValue( "InvoiceDate" ).isNull() ) ) {

    			beginn = new DateTime( document.dateValue( "InvoiceDate" ) );
    			ende = new DateTime( document.dateValue( "InvoiceDate" ) );
    		}
	    }
        else if( document.getType().equals( "ForeignInvoiceLine" ) ) {

    	    Document foreignInvoice = getForeignInvoice(application, document );

    	    if( foreignInvoice != null
    		    && !foreignInvoice.getValue( "InvoiceDate" ).isNull() ) {

    		    beginn = new DateTime( foreignInvoice.dateValue( "InvoiceDate" ) );
    		    ende = new DateTime( foreignInvoice.dateValue( "InvoiceDate" ) );
            }
	    }
        //Gutschriften
        else if( document.getType().equals( "Credit" ) ) {
	
    		if( document.hasValue( "ReceiptDate" ) ) {
	
    			if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
    				beginn = new DateTime( document.dateValue( "ReceiptDate" ) );
    				ende = new DateTime( document.dateValue( "ReceiptDate" ) );
    			}
    		}
    	}

    	//Belege
    	else if( document.getType().equals( "Receipt" ) ) {

    		if( document.hasValue( "ReceiptDate" ) ) {
    			if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
    				beginn = new DateTime( document.dateValue( "ReceiptDate" ) );
    				ende = new DateTime( document.dateValue( "ReceiptDate" ) );
	
    			}
    		}

    		/*
    		 * falls statt des Belegdatums das Datum genommen werden soll
    		 */
    		if( datevConfig.hasValue( "TakeDateNotReceiptDate" )
    			&& datevConfig.booleanValue( "TakeDateNotReceiptDate" ) ) {
	
    			if( !document.getValue( "Date" ).isNull() ) {
	
    				beginn = new DateTime( document.dateValue( "Date" ) );
    				ende = new DateTime( document.dateValue( "Date" ) );
    			}
    		}
    	}

    	//Fahrkosten
    	else if( document.getType().equals( "Drive" ) ) {
	
    		if( document.hasValue( "ReceiptDate" ) ) {
    			if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
    				beginn = new DateTime( document.dateValue( "ReceiptDate" ) );
    				ende = new DateTime( document.dateValue( "ReceiptDate" ) );
    			}
    	    }
	    }

        //Kostensammler
        else if( document.getType().equals("PeriodCosts" ) ) {
	
    		if( document.hasValue( "ReceiptDate" ) ) {
	
    			if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
    				beginn = new DateTime( document.dateValue( "ReceiptDate" ) );
    				ende = new DateTime( document.dateValue( "ReceiptDate" ) );
    			}
    		}
    	}

        //Reisekosten
        else if( document.getType().startsWith("Travel" ) ) {
	
    		if( document.hasValue( "ReceiptDate" ) ) {
	
    			if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
    				beginn = new DateTime( document.dateValue( "ReceiptDate" ) );
    				ende = new DateTime( document.dateValue( "ReceiptDate" ) );
    			}
    		}
    	}

	    // ArtikelVorlage
	    else if( document.getType().equals("ItemSheet" ) ) {
	
    		if( document.hasValue( "ReceiptDate" ) ) {
	
    			if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
    				beginn = new DateTime( document.dateValue( "ReceiptDate" ) );
    				ende = new DateTime( document.dateValue( "ReceiptDate" ) );
    			}
    		}
    	}

	    // PeriodCostPosition
	    else if( document.getType().equals( "PeriodCostPosition" ) ) {
	
	        Document periodCostDoc = DatevUtils.getPeriodCost( application, document);
	    	if( periodCostDoc != null ) {
	    		if( periodCostDoc.hasValue( "ReceiptDate" ) ) {
	
    				if( !periodCostDoc.getValue( "ReceiptDate" ).isNull() ) {
		
        				beginn = new DateTime( periodCostDoc.dateValue( "ReceiptDate" ) );
        				ende = new DateTime( periodCostDoc.dateValue( "ReceiptDate" ) );
    				}
	    		}
	    	}
	    }

	    // Beginn am Monatsanfang
    	beginn.set( Calendar.DAY_OF_MONTH, 1 );

	    // Fuellen bis Monatsende des Buchungsdatums
        ende.set( Calendar.DAY_OF_MONTH, 1 );
        ende.add( Calendar.MONTH, 1 );
        ende.set( Calendar.DAY_OF_MONTH, 1 );
        ende.add( Calendar.DATE, -1);


	    // das Intervall wird auf das Gesamtintervall des Exports erweitert
        if( gesamtBeginn != null
            && gesamtEnde != null ) {
	
    		// The range is only widened, never narrowed, to the overall interval of the export
    		// taken from the Verwaltungsdatei.
    		if( gesamtBeginn.compare( beginn) < 0 ) {
    			beginn = new DateTime( gesamtBeginn );
    		}

    		if( gesamtEnde.compare(ende ) > 0 ) {
    			ende = new DateTime( gesamtEnde );
    		}
    	}

    	// das Datum wird aufbereitet:
    	datumVon = DatevUtils.formatDate( beginn, "TTMMJJ" );
    	datumBis = DatevUtils.formatDate( ende, "TTMMJJ" );
	
    	dates[0] = datumVon;
    	dates[1] = datumBis;
	
    	return dates;
    }

    /**
     * Ermittelt das Datum fuer den Buchungssatz
     *
     */
    private static DateTime getRecordDate( Application application, Document document, boolean invoiced ) {
	
    	DateTime date = new DateTime();

    	// bei Stornierung gilt das aktuelle Datum, ausser bei Rechnungen
    	if( !invoiced
            || document.getType().equals( "InvoiceHeader" ) ) {
	
    		Document datevConfig = projectile.getCustomization( "Datev" );
	
    		if( document.getType().equals( "InvoiceHeader" ) ) {
	
    			if( invoiced
                    && document.hasValue( "CreditDate" )
                    && !document.getValue( "CreditDate" ).isNull() ) {

    				//Gutschriftsdatum bei Stornierung der Rechnung
    				date = new DateTime( document.dateValue( "CreditDate" ) );
    			}
    			else {
	
    				if( !document.getValue( "InvoiceDate" ).isNull() ) {
    					date = new DateTime( document.dateValue( "InvoiceDate" ) );
    				}
    			}
	    	}

            else if( document.getType().equals( "ForeignInvoiceLine" ) ) {

        		Document foreignInvoice = getForeignInvoice( application, document );

        		//Rechnungsdatum ermitteln
    	    	if (foreignInvoice != null
                    && !foreignInvoice.getValue( "InvoiceDate" ).isNull() ) {

        			date = new DateTime( foreignInvoice.dateValue( "InvoiceDate" ) );
    		    }
            }
            //Gutschriften
            else if( document.getType().equals("Credit" ) ) {
	
    			if( document.hasValue( "ReceiptDate" ) ) {
	
	    			if( !document.getValue( "ReceiptDate" ).isNull() ) {
		
      	     		    date = new DateTime( document.dateValue( "ReceiptDate" ) );
    	        	}
	        	}
	        }


	        else if( document.getType().equals( "Receipt" ) ) {
	
    			if( document.hasValue( "ReceiptDate" ) ) {
    				if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
        			    date = new DateTime( document.dateValue( "ReceiptDate" ) );
        		    }
                }
        		/*
        		 * falls statt des Belegdatums das Datum genommen werden soll
        		 */
    			if( !invoiced) {

    				if( datevConfig.hasValue( "TakeDateNotReceiptDate" )
    					&& datevConfig.booleanValue( "TakeDateNotReceiptDate" ) ) {
    					if( !document.getValue( "Date" ).isNull() ) {
    						date = new DateTime( document.dateValue( "Date" ) );
    					}
    				}
    			}
    		}

            //Fahrkosten
            else if( document.getType().equals( "Drive" ) ) {
	
    			if( document.hasValue( "ReceiptDate" ) ) {
    				if( !document.getValue( "ReceiptDate" ).isNull() ) {
	
        			    date=new DateTime( document.dateValue( "ReceiptDate" ) );
        		    }
        		}
        	}

        	//Kostensammler
        	else if( document.getType().equals( "PeriodCosts" ) ) {

    			if( document.hasValue( "ReceiptDate" ) ) {
	
    				if( !document.getValue( "ReceiptDate" ).isNull() ) {
    					date = new DateTime( document.dateValue( "ReceiptDate" ) );
    				}
    			}
    		}

        	//Reisekosten
        	else if( document.getType().startsWith( "Travel" ) ) {

    			if( document.hasValue( "ReceiptDate" ) ) {
	
    				if( !document.getValue( "ReceiptDate" ).isNull() ) {
    					date = new DateTime( document.dateValue( "ReceiptDate" ) );
    				}
    			}
    		}

    		// ArtikelVorlage
            else if( document.getType().equals( "ItemSheet" ) ) {
	
    			if( document.hasValue( "ReceiptDate" ) ) {
	
    				if( !document.getValue( "ReceiptDate" ).isNull() ) {
    					date = new DateTime( document.dateValue( "ReceiptDate" ) );
    				}
    			}
    		}

    		// PeriodCostPosition
    		else if( document.getType().equals( "PeriodCostPosition" ) ) {
	
    	        Document periodCostDoc = DatevUtils.getPeriodCost( application, document );
    	    	if( periodCostDoc != null ) {
    	    		if( periodCostDoc.hasValue( "ReceiptDate" ) ) {

    	    			if( !periodCostDoc.getValue( "ReceiptDate" ).isNull() ) {
    	    				date = new DateTime( periodCostDoc.dateValue( "ReceiptDate" ) );
    	    			}
    	    		}
    	    	}
            }
	    }
    	return date;
    }

    private static Document getForeignInvoice( Application application, Document document ) {

        Document foreignInvoiceDoc = null;
        // This returns null when no invoice is linked or when loading fails. Failures are passed
        // to handleException instead of being thrown.
        if( !document.getValue( "Invoice" ).isNull() ) {

    	    // InvoiceHeader, aus der die Fremdrechungszeile erzeugt wurde
    		DocumentLink foreignInvoiceLink = document.documentLinkValue( "Invoice" );
    	    foreignInvoiceLink.setAccessControl( false );

            try {
                foreignInvoiceDoc = application.getDocument( foreignInvoiceLink );
            } catch( DataNotFoundException ex ) {
    			application.handleException( ex );
	        } catch( AccessException ex ) {
    			application.handleException( ex );
	        }
        }
        return foreignInvoiceDoc;
    }
}
