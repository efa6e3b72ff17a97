// Stand-in for the platform's key figure framework (not in this repository): a computed value of a
// key figure, with the time it was computed.
package com.cyteto.v20.figures;

import com.cyteto.v20.document.DatedValue;

public interface Result {

   ResultId getId();

   DatedValue getValue();
}
