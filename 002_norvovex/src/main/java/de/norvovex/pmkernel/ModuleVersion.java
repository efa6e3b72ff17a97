package de.norvovex.pmkernel;

import java.util.Date;

/**
 * Details of a module version. The head has all the stuff which is common in all
 * versions
 */
public interface ModuleVersion extends Entity {
    public ModuleHead getModuleHead();
    public void setModuleHead(ModuleHead moduleHead);

    public String getName();
    public void setName(String name);

    /**
     * Usually of the form 5.0.1200 - we have no restriction to any form.
     * So this number has to be set when creating a new version.
     */
    public String getVersionNumber();
    /**
     * Free-form string; the ordering of versions relies on it, so it has to be set before a
     * version is added.
     */
    public void setVersionNumber(String versionNumber);

    public String getDescription();
    public void setDescription(String description);

    public Date getVersionDate();
    public void setVersionDate(Date versionDate);

    /**
     * Several states possible:
     * released/stopped/cancelled/developer/test/design/ ...
     */
    public String getVersionState();
    /**
     * Plain string with no fixed set of values; compare with care.
     */
    public void setVersionState(String versionState);

    public Date getValidFrom();
    public void setValidFrom(Date validFrom);

    public Date getValidTo();
    public void setValidTo(Date validTo);

    public String getReleaseIndex();
    public void setReleaseIndex(String releaseIndex);

    public String getPatch();
    public void setPatch(String patch);

    public String getRules();
    public void setRules(String rules);

    public int getNumberOfFiles();
    public void setNumberOfFiles(int numberOfFiles);

    public String getNote();
    public void setNote(String note);

    public Date getReleaseDate();
    public void setReleaseDate(Date releaseDate);

    /**
     * Tells whether this is the version currently targeted, which may differ from the head's
     * latest release.
     */
    public boolean isCurrentTargetVersion();

    /**
     * Scans the head for the next version
     */
    ModuleVersion nextVersion();
}
