package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The class path entries one resolved module contributes: its module path, the entries of the
 * application class path and the entries of the CLI class path.
 */
public class ClasspathInfo {

    /**
     * The kind of module: an expanded zero module, a plain library or a workspace project.
     */
    public enum Type {
        zero, lib, project
    }

    private final File modulePath;

    private final boolean included;

    private final Type type;

    /**
     * Both lists start empty and grow only through the add methods.
     */
    private final List<File> classpath = new ArrayList<File>();

    private final List<File> cliClasspath = new ArrayList<File>();

    /**
     * @param modulePath the module's directory (or the library file)
     * @param included whether the class path entries go on the application class path
     * @param type the kind of module
     */
    public ClasspathInfo(File modulePath, boolean included, Type type) {
        this.modulePath = modulePath;
        this.included = included;
        this.type = type;
    }

    public void addClassPath(File path) {
        classpath.add(path);
    }

    public void addCliClassPath(File path) {
        cliClasspath.add(path);
    }

    public File getModulePath() {
        return modulePath;
    }

    public Type getType() {
        return type;
    }

    public boolean isIncluded() {
        return included;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes show up in this object.
     */
    public List<File> getClasspath() {
        return classpath;
    }

    public List<File> getCliClasspath() {
        return cliClasspath;
    }
}
