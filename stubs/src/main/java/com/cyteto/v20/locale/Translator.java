// Stand-in for the platform's translator com.cyteto.v20.locale.Translator (the platform is not
// available here): what turns texts into the user's language; REST replies and errors are handed
// one.
package com.cyteto.v20.locale;

public interface Translator {

}
