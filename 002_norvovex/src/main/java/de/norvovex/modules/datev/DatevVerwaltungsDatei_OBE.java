package de.norvovex.modules.datev;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The Verwaltungsdatei (DV01) of a DATEV export directory with the Online-Buchfuehrungs-Erweiterung:
 * one Folgesatz per Bewegungsdatendatei (DE001, DE002 ...) with its file number, Abrechnungsnummer,
 * booking interval (TTMMJJ), block count and the position of the end marker in the last block,
 * fields separated by ';'.
 */
public class DatevVerwaltungsDatei_OBE {

    /**
     * Name of the Verwaltungsdatei inside the export directory given as pathName; every method
     * reads or writes it there.
     */
    static final String DATEINAME = "DV01";

    /**
     * The number of the Bewegungsdatendatei the next records go to: that of the last Folgesatz,
     * 1 while there is none.
     */
    public static int dateiNummerSatz( Application application, boolean obe, String pathName ) {
        List<String[]> saetze = lesen( application, pathName );
        if( saetze.isEmpty() ) {
            return 1;
        }
        try {
            // The file number is the first field of the last Folgesatz. A field that is not a
            // whole number gives 1, just as a missing file does.
            return Integer.parseInt( saetze.get( saetze.size() - 1 )[0].trim() );
        }
        catch( NumberFormatException ex ) {
            return 1;
        }
    }

    /**
     * The whole booking interval {Beginn, Ende} of the last Folgesatz; null while there is none or
     * its dates cannot be read.
     */
    public static DateTime[] gesamtInterval( Application application, String pathName ) {
        List<String[]> saetze = lesen( application, pathName );
        if( saetze.isEmpty() ) {
            return null;
        }
        String[] satz = saetze.get( saetze.size() - 1 );
        SimpleDateFormat format = new SimpleDateFormat( "ddMMyy" );
        // Strict parsing, so a day such as 310299 is rejected instead of rolling over into March.
        // Fields 2 and 3 hold Beginn and Ende, in the order folgeSatz writes them.
        format.setLenient( false );
        try {
            return new DateTime[] { new DateTime( format.parse( satz[2] ) ), new DateTime( format.parse( satz[3] ) ) };
        }
        catch( ParseException ex ) {
            application.log( ex );
            return null;
        }
    }

    /**
     * Writes the Folgesatz of the current Bewegungsdatendatei (replacing its earlier one, since
     * that file is rewritten as a whole with every record).
     */
    public static void folgeSatz( Application application, boolean obe, String abrechnungsNr, String datumVon,
            String datumBis, int anzahlBloecke, int lastZ, String pathName ) {
        // This reads the file once, and the read below reads it again. Both see the same content
        // because nothing writes in between.
        int dateiNummer = dateiNummerSatz( application, obe, pathName );
        List<String[]> saetze = lesen( application, pathName );
        List<String> zeilen = new ArrayList<String>();
        for( String[] satz : saetze ) {
            // Drops every earlier Folgesatz of this file number, duplicates included. The new one
            // then goes last, which is where dateiNummerSatz and gesamtInterval look.
            if( !satz[0].trim().equals( String.valueOf( dateiNummer ) ) ) {
                zeilen.add( String.join( ";", satz ) );
            }
        }
        zeilen.add( dateiNummer + ";" + abrechnungsNr + ";" + datumVon + ";" + datumBis + ";" + anzahlBloecke + ";" + lastZ );
        try {
            // Rewrites the whole file. Lines that lesen skipped for having fewer than six fields
            // are not written back.
            Files.write( new File( pathName, DATEINAME ).toPath(), zeilen, StandardCharsets.ISO_8859_1 );
        }
        catch( IOException ex ) {
            application.handleException( ex );
        }
    }

    /**
     * The Folgesaetze of the file, in file order. A missing file or a read error gives an empty
     * list, which callers treat as "no Folgesatz".
     */
    private static List<String[]> lesen( Application application, String pathName ) {
        List<String[]> saetze = new ArrayList<String[]>();
        File datei = new File( pathName, DATEINAME );
        if( !datei.isFile() ) {
            return saetze;
        }
        try {
            for( String zeile : Files.readAllLines( datei.toPath(), StandardCharsets.ISO_8859_1 ) ) {
                // Limit -1 keeps trailing empty fields, so a line ending in ";" still counts its
                // empty last field towards the six.
                String[] satz = zeile.split( ";", -1 );
                if( satz.length >= 6 ) {
                    saetze.add( satz );
                }
            }
        }
        catch( IOException ex ) {
            application.log( ex );
        }
        return saetze;
    }
}
