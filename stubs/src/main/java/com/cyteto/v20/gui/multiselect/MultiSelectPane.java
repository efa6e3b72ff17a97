// Stand-in for com.cyteto.v20.gui.multiselect.MultiSelectPane of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.gui.view.FieldComponent;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectPane extends com.cyteto.v20.gui.View {

   private final List<MultiSelect> selections = new ArrayList<>();
   private final FieldComponent collectionField = new FieldComponent();

   public void clearAllSelections() {
      selections.clear();
   }

   public void addSelection( MultiSelect selection ) {
      selections.add( selection );
   }

   /** The list field that shows the documents of the selections. */
   public FieldComponent getCollectionField() {
      return collectionField;
   }

}
