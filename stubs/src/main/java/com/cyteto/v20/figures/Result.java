// Stand-in for the platform's key figure framework (not in this repository): a computed value of a
// key figure.
package com.cyteto.v20.figures;

public interface Result {

   ResultId getId();
}
