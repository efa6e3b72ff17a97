// Stand-in for a value of the web GUI protocol of the platform (the renderer is not rebuilt here): how
// one field of a view is shown in a reply. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.protocol;

public class Value {

   public String name;
   public Boolean editable;
   public String backgroundColor;

}
