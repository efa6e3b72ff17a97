// Stand-in for the platform's com.cyteto.v20.thirdparty.datev.kne.KneSet (the platform's DATEV
// interface is not available here): the data files ED00001, ED00002 ... of an export directory and
// their index file DV01, which names the consultant and each data file with its record count.
// Holds only the members the project calls.
package com.cyteto.v20.thirdparty.datev.kne;

import com.cyteto.v20.datastore.text.TextFormatException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class KneSet {

   static final Charset CHARSET = Charset.forName( "ISO-8859-1" );

   private final File directory;
   private final int consultantNumber;
   private final String consultantName;
   private final List<KneDataFile> dataFiles = new ArrayList<KneDataFile>();

   public KneSet( File directory, int consultantNumber, String consultantName ) throws IOException {
      this.directory = directory;
      this.consultantNumber = consultantNumber;
      this.consultantName = consultantName;
      directory.mkdirs();
      for( int number = 1; new File( directory, KneDataFile.name( number ) ).exists(); number++ ) {
         dataFiles.add( new KneDataFile( number,
            Files.readAllLines( new File( directory, KneDataFile.name( number ) ).toPath(), CHARSET ) ) );
      }
   }

   /** The data files, in their order. */
   public List<KneDataFile> getDataFiles() {
      return dataFiles;
   }

   /** Adds an empty data file after the last one. */
   public KneDataFile addDataFile() {
      KneDataFile file = new KneDataFile( dataFiles.size() + 1, new ArrayList<String>() );
      dataFiles.add( file );
      return file;
   }

   /** Writes the data files and the index file. */
   public void save() throws IOException, TextFormatException {
      List<String> index = new ArrayList<String>();
      index.add( consultantNumber + ";" + ( consultantName == null ? "" : consultantName ) );
      for( KneDataFile file : dataFiles ) {
         for( String record : file.getRecords() ) {
            if( record.indexOf( '\n' ) >= 0 || record.indexOf( '\r' ) >= 0 ) {
               throw new TextFormatException( "KNE record with a line break: " + record );
            }
         }
         Files.write( new File( directory, file.getName() ).toPath(), file.getRecords(), CHARSET );
         index.add( file.getName() + ";" + file.getRecords().size() );
      }
      Files.write( new File( directory, "DV01" ).toPath(), index, CHARSET );
   }

}
