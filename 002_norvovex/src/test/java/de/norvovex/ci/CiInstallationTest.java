/*
 * Checks how `CiInstallation.parse` reads installation names: an optional name, a version and a
 * release, with an optional ".installation" suffix. It also checks the svn path each release maps
 * to, equality across the two forms, the shared bsmjars instance, and the inputs that are refused
 * with a ParseException.
 */
package de.norvovex.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

public class CiInstallationTest {

   @Test
   public void parsesNameVersionAndReleaseIntoTheSvnPath() throws Exception {
      // With `true` the suffix is expected. "acme.5.rel-1" splits into the name acme, version 5
      // and release rel-1, and a "rel-" release maps to tags.
      CiInstallation tag = CiInstallation.parse( "acme.5.rel-1.installation", true );
      assertEquals( "acme", tag.name );
      assertEquals( "5", tag.version );
      assertEquals( "tags/rel-1", tag.getRelativeSvnUrl() );
      assertEquals( "acme.5.rel-1.installation", tag.makeFilename() );

      // Without a name the string is just version.release, and a "stable-" release maps to
      // branches.
      CiInstallation branch = CiInstallation.parse( "6.stable-2", false );
      assertFalse( branch.hasName() );
      assertEquals( "branches/stable-2", branch.getRelativeSvnUrl() );
      assertEquals( "6.stable-2", branch.toString() );

      assertEquals( "trunk", CiInstallation.parse( "7.trunk", false ).getRelativeSvnUrl() );
      // The suffix does not take part in equality: both forms give equal installations.
      assertEquals( CiInstallation.parse( "7.trunk", false ), CiInstallation.parse( "7.trunk.installation", true ) );

      CiInstallation bsmjars = CiInstallation.parse( "bsmjars.installation", true );
      assertTrue( bsmjars.isBsmJars() );
      // Parsing "bsmjars" in either form returns the very same instance.
      assertSame( bsmjars, CiInstallation.parse( "bsmjars", false ) );
   }

   @Test
   public void rejectsUnknownReleasesAndNamesWithoutRelease() {
      // In turn: an unknown release prefix, a release with no version, and two name parts before
      // the version.
      assertThrows( ParseException.class, () -> CiInstallation.parse( "5.feature-x", false ) );
      assertThrows( ParseException.class, () -> CiInstallation.parse( "trunk", false ) );
      assertThrows( ParseException.class, () -> CiInstallation.parse( "a.b.5.trunk", false ) );
   }

}
