package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Expands the template files of a copied template. Every file under the source root whose name
 * ends with "tmpl" is read, each ${name} of a context variable in it is replaced by the variable's
 * value, and the result is written to the same relative path under the target root with the
 * ".tmpl" (or "tmpl") ending dropped. The template files themselves are left in place.
 */
public class Generator {

    /**
     * Matched without the dot, so "a.tmpl" becomes "a" and "xtmpl" becomes "x".
     */
    private static final String SUFFIX = "tmpl";

    private final File sourceRoot;

    private final File targetRoot;

    /**
     * Variables are replaced in the order they were set. A value that itself contains ${other} is
     * expanded only if other was set after it.
     */
    private final Map<String, String> variables = new LinkedHashMap<String, String>();

    public Generator(File sourceRoot, File targetRoot) {
        this.sourceRoot = sourceRoot;
        this.targetRoot = targetRoot;
    }

    public void setContextVariable(String name, String value) {
        variables.put(name, value);
    }

    public void generate() throws CliException {
        generate(sourceRoot, targetRoot);
    }

    private void generate(File sourceDir, File targetDir) throws CliException {
        // listFiles gives null when the source is not a readable directory. That case is taken as
        // nothing to expand.
        File[] files = sourceDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The target subdirectory is created only when expand writes a template into it,
                // so a directory without templates is not mirrored.
                generate(file, new File(targetDir, file.getName()));
            } else if (file.getName().endsWith(SUFFIX)) {
                String name = file.getName();
                name = name.substring(0, name.length() - SUFFIX.length());
                if (name.endsWith(".")) {
                    name = name.substring(0, name.length() - 1);
                }
                expand(file, new File(targetDir, name));
            }
        }
    }

    private void expand(File template, File target) throws CliException {
        try {
            // Templates are read and written as UTF-8. A ${name} that has no variable set stays in
            // the output as it is.
            String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                // The replacement is literal, not a regular expression, so $ or \ in a value is
                // written unchanged.
                text = text.replace("${" + variable.getKey() + "}", variable.getValue());
            }
            File parent = target.getParentFile();
            // isDirectory is checked before mkdirs because mkdirs returns false for a directory
            // that already exists.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException(Messages.getString("Zero.couldNotCreateDirectory", parent.getPath()));
            }
            // An existing target file is overwritten.
            Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Read, write and directory failures are all reported with the template's path, and
            // the cause is kept.
            throw new CliException(Messages.getString("copyIOError", template.getPath()), ex);
        }
    }
}
