// Stand-in for the platform's key figure framework (not in this repository): BulkKey.
package com.cyteto.v20.figures;

public class BulkKey {
}
