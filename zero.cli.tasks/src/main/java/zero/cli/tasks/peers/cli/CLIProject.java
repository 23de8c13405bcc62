/*
 * Describes one module directory on disk by reading its config/ivy.xml. setRootDir must be called
 * first: it loads the module name, organization and revision from that descriptor, or fails when
 * the descriptor is absent. Folder lookups resolve against the root directory. The module group is
 * read from the resolved history the first time it is requested, then cached.
 */
package zero.cli.tasks.peers.cli;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.IvyNotFoundException;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;

public class CLIProject implements ZeroProject {

    private File rootDir;
    private String module = null;
    private String org = null;
    private String revision = null;
    private File ivyFile = null;
    private String moduleGroup = null;

    /**
     * Throws IvyNotFoundException when config/ivy.xml is missing; rootDir and ivyFile are already
     * assigned by then, while module, org and revision keep their earlier values.
     */
    public void setRootDir(final File rootDir) throws SAXException,
            ParserConfigurationException, IOException, CliException {
        this.rootDir = rootDir;
        this.ivyFile = ToolsUtils.createFile(rootDir, "config", "ivy.xml");
        if (this.ivyFile.exists()) {
            Document ivyDoc = IvyUtils.getDocument(this.ivyFile);
            module = IvyUtils.getModuleName(ivyDoc);
            org = IvyUtils.getOrganization(ivyDoc);
            revision = IvyUtils.getRevision(ivyDoc);
        } else {
            throw new IvyNotFoundException();
        }
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * True only after setRootDir has run and while the descriptor still exists, because existence
     * is checked again on every call.
     */
    public boolean hasZeroNature() {
        boolean isZero = false;
        if (this.ivyFile != null && this.ivyFile.exists()) {
            isZero = true;
        }
        return isZero;
    }

    public File getIvyFile() {
        return this.ivyFile;
    }

    /**
     * The name is resolved against rootDir without any check that the folder exists.
     */
    public File getFolder(final String name) {
        return new File(rootDir, name);
    }

    public boolean isOpen() {
        return true;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(final String org) {
        this.org = org;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(final String revision) {
        this.revision = revision;
    }

    public String getModule() {
        return module;
    }

    public void setModule(final String module) {
        this.module = module;
    }

    /**
     * A null cache means not loaded yet, so if the history yields null the lookup repeats on every
     * call.
     */
    public String getModulegroup() {
        if (this.moduleGroup == null) {
            ZeroHistory history = new ZeroHistory(ZeroHistory.getResolvedHistory(getRootDir()));
            this.moduleGroup = history.getModuleGroup();
        }
        return this.moduleGroup;
    }

    public void setModuleGroup(final String moduleGroup) {
        this.moduleGroup = moduleGroup;
    }
}
