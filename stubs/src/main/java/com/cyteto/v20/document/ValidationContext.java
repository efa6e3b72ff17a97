// Stand-in for the platform's com.cyteto.v20.document.ValidationContext (host program not in this
// repository): where the messages of a document's validation are shown (e.g. the view showing it).
// Holds only the members the project calls.
package com.cyteto.v20.document;

public interface ValidationContext {
}
