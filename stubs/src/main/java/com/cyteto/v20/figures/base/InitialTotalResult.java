// Stand-in for the platform's key figure framework (not in this repository): InitialTotalResult.
package com.cyteto.v20.figures.base;

public class InitialTotalResult extends BasicResult {
}
