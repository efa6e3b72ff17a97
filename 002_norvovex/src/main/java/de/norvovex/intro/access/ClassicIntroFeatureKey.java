/*
 * A SimpleKey whose parent is always ClassicIntroAcl.CLASSIC, so callers supply only a name and a
 * caption.
 */
package de.norvovex.intro.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class ClassicIntroFeatureKey extends SimpleKey {


	public ClassicIntroFeatureKey( String name, LocalizedString caption ) {
		super( ClassicIntroAcl.CLASSIC, name, caption );
	}

}
