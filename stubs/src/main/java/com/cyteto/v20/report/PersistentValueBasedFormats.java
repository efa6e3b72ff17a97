// Stand-in for the platform's report framework (not in this repository): PersistentValueBasedFormats.
package com.cyteto.v20.report;

public class PersistentValueBasedFormats {
}
