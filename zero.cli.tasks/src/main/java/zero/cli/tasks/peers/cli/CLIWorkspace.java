/*
 * Gathers module projects from two kinds of location: application root directories, whose
 * immediate subdirectories are scanned, and single module directories added directly. A directory
 * counts as a project only when it contains config/ivy.xml, and each such directory is loaded into
 * a CLIProject. The result is cached. Adding a root or a module clears the cache, and the force
 * flag rebuilds it. Projects whose descriptor fails to load are skipped, with a warning if
 * requested.
 */
package zero.cli.tasks.peers.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class CLIWorkspace extends ZeroWorkspace {

  private static final String CLASS_NAME = ZeroWorkspace.class.getCanonicalName();
  private static Logger log = Logger.getLogger(CLASS_NAME);
  private List<File> appRoots;
  private List<File> modules;
  /**
   * Cached result of the last scan; null means the next getProjects call rebuilds it.
   */
  private List<ZeroProject> _allProjects = null;

  public CLIWorkspace() {
    this.appRoots = new ArrayList<File>();
    this.modules = new ArrayList<File>();
  }

  public CLIWorkspace(final File appRoot) {
    this();
    this.appRoots.add(appRoot);
  }

  /**
   * Scans at once, so the cache is filled at construction, with warnings controlled by logErrors.
   */
  public CLIWorkspace(final File appRoot, final boolean force, final boolean logErrors) {
    this(appRoot);
    this.getProjects(force, logErrors);
  }

  public List<File> getAppRoots() {
    return this.appRoots;
  }

  public void addAppRoot(final File appRoot) {
    this._allProjects = null;
    this.appRoots.add(appRoot);
  }

  public void addModule(final File module) {
    this._allProjects = null;
    this.modules.add(module);
  }

  @Override
  public ZeroProject getProject(final String name) {
    ZeroProject result = null;
    if (name != null) {
      List<ZeroProject> projects = getProjects();
      for (ZeroProject project : projects) {
        String module = project.getModule();
        if (module != null && module.equals(name)) {
          result = project;
          break;
        }
      }
    }
    return result;
  }

  @Override
  public List<ZeroProject> getProjects() {
    return getProjects(false);
  }

  public List<ZeroProject> getProjects(final boolean force) {
    return getProjects(force, true);
  }

  public final List<ZeroProject> getProjects(final boolean force, final boolean logErrors) {
    // force rebuilds even when a cached list exists, which picks up directories created since the
    // last scan.
    if (this._allProjects == null || force == true) {
      this._allProjects = new ArrayList<ZeroProject>();
      for (File workspaceRoot : this.appRoots) {
        if (workspaceRoot != null && workspaceRoot.exists() && workspaceRoot.isDirectory()) {
          String[] files = workspaceRoot.list();
          for (String file : files) {
            File p = new File(workspaceRoot, file);
            File ivy = ToolsUtils.createFile(p, "config", "ivy.xml");
            if (p.exists() && p.isDirectory() && ivy.exists()) {
              try {
                CLIProject project = new CLIProject();
                project.setRootDir(p);
                this._allProjects.add(project);
              } catch (Exception ex) {
                if (logErrors) {
                  LogHelper.log(log, Level.WARNING, CLASS_NAME, "getProjects", Messages.getString("moduleHasInvalidIvy", ToolsUtils.getPath(p)));
                }
              }
            }
          }
        }
      }
      // Directly added modules are appended after all app-root projects, and duplicates are not
      // removed, so a module reachable both ways appears twice.
      for (File projectRoot : this.modules) {
        if (projectRoot != null && projectRoot.exists() && projectRoot.isDirectory()) {
          File ivy = ToolsUtils.createFile(projectRoot, "config", "ivy.xml");
          if (ivy.exists()) {
            try {
              CLIProject project = new CLIProject();
              project.setRootDir(projectRoot);
              this._allProjects.add(project);
            } catch (Exception ex) {
              if (logErrors) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, "getProjects", Messages.getString("moduleHasInvalidIvy", ToolsUtils.getPath(projectRoot)));
              }
            }
          }
        }
      }
    }
    // Returns the cached list itself, so changes a caller makes to it persist until the next
    // rebuild.
    return this._allProjects;
  }
}
