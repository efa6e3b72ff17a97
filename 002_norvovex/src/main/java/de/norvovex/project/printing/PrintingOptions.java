/*
 * Registers a server collection named GroupingOptions that holds six fixed grouping choices, from
 * no grouping to grouping by top project. The values are added once, in the constructor, in the
 * order shown.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

public class PrintingOptions extends SimpleServerCollection implements ServerComponent {

  public static final String NAME = "GroupingOptions";

  public PrintingOptions(final ServerCollectionManager serverCollectionManager) {

    super(serverCollectionManager, NAME);

    add(Value.create("No grouping"));
    add(Value.create("According to employee"));
    add(Value.create("According to occupation"));
    add(Value.create("According to process"));
    add(Value.create("According to sub project"));
    add(Value.create("According to top project"));
  }
}
