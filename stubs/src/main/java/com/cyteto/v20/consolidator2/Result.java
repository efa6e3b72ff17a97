// Stand-in for the platform's consolidator (not in this repository): Result.
package com.cyteto.v20.consolidator2;

public interface Result {
}
