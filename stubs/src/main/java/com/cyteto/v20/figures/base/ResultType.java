// Stand-in for the platform's key figure framework (not in this repository): ResultType.
package com.cyteto.v20.figures.base;

public enum ResultType {
   ;
}
