// Stand-in for the platform's report block com.cyteto.v20.format.Block (the platform is not
// available here).
package com.cyteto.v20.format;

import com.cyteto.v20.format.token.TokenStream;

/**
 * A piece of formatted output that yields its tokens for a context.
 */
public interface Block {

   public TokenStream evaluate( Object context );

}
