// Stand-in for the platform's key figure framework (not in this repository): the kind of a key
// figure result.
package com.cyteto.v20.figures.base;

public enum ResultType {

   Error
}
