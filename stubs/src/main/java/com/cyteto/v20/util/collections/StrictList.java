// Stand-in for the platform's interface com.cyteto.v20.util.collections.StrictList (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.util.List;

/**
 * A list.
 */
public interface StrictList<E> extends List<E> {
}
