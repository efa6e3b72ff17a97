// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.protocol.Column (the renderer is not rebuilt
// here): a column the web GUI shows, by field name and caption. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.protocol;

public class Column {

   public String name;
   public String caption;

   public Column( String name, String caption ) {
      this.name = name;
      this.caption = caption;
   }

}
