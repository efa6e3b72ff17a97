// Stand-in for the platform's key figure framework (not in this repository): SimpleResultId.
package com.cyteto.v20.figures.base;

public class SimpleResultId implements com.cyteto.v20.figures.ResultId {
}
