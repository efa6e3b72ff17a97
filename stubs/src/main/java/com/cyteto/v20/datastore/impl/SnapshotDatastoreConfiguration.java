// Stand-in for the platform's file datastore settings
// com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration (the platform is not available
// here): where the CSV files lie and how their lines are written. Holds only the members the
// project calls.
package com.cyteto.v20.datastore.impl;

public class SnapshotDatastoreConfiguration {

   private final String name;
   private String path = ".";
   private String itemSeparator = ";";
   private String stringDelimiter = "\"";
   private boolean headerLine = true;
   private boolean createMostLikely;

   /**
    * @param name the name of the datastore, also the file read by a query without a document type
    */
   public SnapshotDatastoreConfiguration( String name ) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /** The directory of the files. */
   public void setPath( String path ) {
      this.path = path;
   }

   public String getPath() {
      return path;
   }

   public void setItemSeparator( String itemSeparator ) {
      this.itemSeparator = itemSeparator;
   }

   public String getItemSeparator() {
      return itemSeparator;
   }

   /** The delimiter around a text that holds the separator. */
   public void setStringDelimiter( String stringDelimiter ) {
      this.stringDelimiter = stringDelimiter;
   }

   public String getStringDelimiter() {
      return stringDelimiter;
   }

   /** Whether the first line of a file names the fields. */
   public void setHeaderLine( boolean headerLine ) {
      this.headerLine = headerLine;
   }

   public boolean isHeaderLine() {
      return headerLine;
   }

   /** Names and values are plain text here: encoding is not used. */
   public void setEncoded( boolean encoded ) {
   }

   public void setEncodedHeaderLine( boolean encodedHeaderLine ) {
   }

   /** Values are read as text unless createMostLikely asks for numbers and dates. */
   public void setStringForced( boolean stringForced ) {
   }

   /** Whether a read value becomes the most likely type: a number, a date (dd.MM.yyyy or yyyy-MM-dd), else text. */
   public void setCreateMostLikely( boolean createMostLikely ) {
      this.createMostLikely = createMostLikely;
   }

   public boolean isCreateMostLikely() {
      return createMostLikely;
   }
}
