// Stand-in for the platform's list of values com.cyteto.v20.document.ValueList (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import java.util.ArrayList;

/**
 * The content of a list field: an ordered list of Value objects.
 */
public class ValueList extends ArrayList<Value> {

   public ValueList() {
   }

}
