/*
 * Compiles an application's java source tree into its classes directory by launching either the
 * JDK javac or the Eclipse compiler jar as an external process. runTask delegates to compile,
 * which parses the arguments, picks the compiler command, and writes an options file and a
 * source-names file into a temporary directory. It also rebuilds the classes directory and copies
 * non-Java resources into it, then runs the compiler with those files passed as @file arguments.
 * The compiler's exit code, or 1 on failure, is stored under "/config/exitCode" in GlobalContext,
 * and the temporary directory is removed in a finally block.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.process.ExternalProcess;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Compile extends ZeroBaseTask {

    private static final String OPTION_AT = "-@";

    /**
     * Its value is the path of the Eclipse compiler jar; when absent, javac is used instead.
     */
    private static final String OPTION_ECJ = "-ecj";

    private static final String OPTION_ENCODING = "-encoding";

    /**
     * Added as "-encoding UTF-8" only when neither a pass-through option nor an -arg value already
     * sets an encoding.
     */
    private static final String OPTION_ENCODING_VALUE = "UTF-8";

    private static final String CLASS_NAME = Compile.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    @Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.compile");
    }

    /**
     * This runs the task
     * 
     * @param args
     */
    @Override
    public void runTask(List<String> args) {
        String METHOD_NAME = "runTask";
        try {
            compile(args);
        } catch (IOException ex) {
            // A failure sets the exit code to 1 only while it is still 0, so a nonzero code
            // already stored by earlier work is kept.
            if (GlobalContext.zget("/config/exitCode", 0).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
            LogHelper.log(
                    LOGGER,
                    Level.SEVERE,
                    CLASS_NAME,
                    METHOD_NAME,
                    Messages.getString("Compile.ioException", ex), //$NON-NLS-1$
                    ex);
        } catch (InterruptedException ex) {
            if (GlobalContext.zget("/config/exitCode", 0).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
            LogHelper.log(
                    LOGGER,
                    Level.SEVERE,
                    CLASS_NAME,
                    METHOD_NAME,
                    Messages.getString("Compile.interruptedException", ex), //$NON-NLS-1$
                    ex);
        } catch (CliException ex) {
            // Not logged here because each place in this class that throws CliException logs its
            // own message first.
            if (GlobalContext.zget("/config/exitCode", 0).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }

    }

    /**
     * Runs the task that compiles the source code
     * 
     * @param args
     * @throws CliException
     * @throws IOException
     * @throws InterruptedException
     */
    private void compile(List<String> args) throws CliException, IOException,
            InterruptedException {
        String METHOD_NAME = "compile";
        CommandLine parser = new CommandLine();
        // Validation is off so unknown options are kept in the parser; buildOptionsFile later
        // passes every option outside this list straight to the compiler.
        parser.setValidateOptions(false);
        List<String> options = new ArrayList<String>();
        options.add(OPTION_AT);
        options.add("-arg");
        options.add(OPTION_ECJ);
        parser.setValidOptions(options, 0);
        parser.parse(args);
        // Null means no -ecj option was given, which selects the JDK javac.
        String ecj = parser.getOption(OPTION_ECJ);
        String[] javac;
        if (ecj == null) {
            javac = getJavac();
        } else {
            javac = getECJCommand(ecj);
        }

        File appRootDir = getAppRoot();
        // An application root is required because the options file name, the java source directory
        // and the classes directory are all derived from it.
        if (null == appRootDir) {
            LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, METHOD_NAME, Messages
                    .getString("Compile.currDirNotSet")); //$NON-NLS-1$
            throw new CliException(Messages
                    .getString("Compile.currDirNotSet")); //$NON-NLS-1$
        }

        // Everything written here lives under this directory, which the finally block deletes even
        // on the early returns below.
        File tempDir = ToolsUtils.getTempDir();

        try {
            // Named after the root directory, e.g. root "/work/myapp" gives "myapp.options" in the
            // temp directory.
            File optionFile = new File(tempDir, appRootDir.getName()
                    + ".options");
            // if tempfile is there delete or fail
            if (optionFile.exists()) {
                // A stale file that cannot be removed aborts the run rather than appending to or
                // reusing old options.
                if (!optionFile.delete()) {
                    LogHelper.log(
                            LOGGER,
                            Level.WARNING,
                            CLASS_NAME,
                            METHOD_NAME,
                            Messages
                                    .getString("Zero.deleteFailed", ToolsUtils.getPath(optionFile))); //$NON-NLS-1$
                    throw new CliException();
                }
            }
            File classesDir = new File(appRootDir, "classes"); //$NON-NLS-1$

            // Runs before the source checks; when only informational options such as -version were
            // given, the classes directory is left untouched and no sources are listed.
            boolean informationOnly = buildOptionsFile(optionFile, parser, options,
                    appRootDir, classesDir);
            File srcNamesFile = null;
            if (!informationOnly) {
                File srcDir = new File(appRootDir, "java"); //$NON-NLS-1$

                // A missing java directory ends the run without compiling and without changing the
                // stored exit code.
                if (!srcDir.exists()) {
                    LogHelper.log(LOGGER, Level.INFO, CLASS_NAME, METHOD_NAME, Messages
                            .getString("Compile.nothingToCompile", //$NON-NLS-1$
                                    ToolsUtils.getPath(srcDir)));
                    return;
                }

                // delete and recreate the class directory
                ToolsUtils.deleteDir(classesDir);
                ToolsUtils.mkdirs(classesDir);

                // keep copying the non java files
                List<File> files = ToolsUtils.listFiles(srcDir, null, true);
                // Every non-.java file found recursively is copied into the classes directory,
                // with srcDir and classesDir given as the source and target roots.
                for (File f : files) {
                    if (f.getName().endsWith(".java")) { //$NON-NLS-1$
                        continue;
                    }
                    ToolsUtils.copyFile(f, srcDir, classesDir);
                }

                // get only java files
                List<File> javaFiles = ToolsUtils.listFiles(srcDir,
                        new FileFilter() {
                            public boolean accept(File f) {
                                if (f.getName().endsWith(".java")) { //$NON-NLS-1$
                                    return true;
                                }
                                return false;
                            }
                        }, true);
                // Reached after the classes directory was recreated and resources were copied, so
                // those remain even though nothing is compiled.
                if (javaFiles.isEmpty()) {
                    LogHelper.log(LOGGER, Level.INFO, CLASS_NAME, METHOD_NAME, Messages
                            .getString("Compile.nothingToCompile", //$NON-NLS-1$
                                    ToolsUtils.getPath(srcDir)));
                    return;
                }
                List<String> javaNames = new ArrayList<String>(javaFiles
                        .size());

                for (File javaFile : javaFiles) {
                    javaNames.add(javaFile.getCanonicalPath().replace('\\', '/')); //$NON-NLS-1$
                }
                srcNamesFile = new File(tempDir, appRootDir.getName()
                        + ".srcNames"); //$NON-NLS-1$
                if (srcNamesFile.exists()) {
                    // As with the options file, a leftover source list that cannot be deleted
                    // stops the run.
                    if (!srcNamesFile.delete()) {
                        LogHelper.log(
                                LOGGER,
                                Level.WARNING,
                                CLASS_NAME,
                                METHOD_NAME,
                                Messages
                                        .getString(
                                                "Zero.couldNotCreateDirectory", ToolsUtils.getPath(srcNamesFile))); //$NON-NLS-1$
                        throw new CliException();
                    }
                }
                // Each source path is quoted on its own line so that a path containing spaces
                // stays a single compiler argument.
                StringBuilder sb = new StringBuilder();
                for (String javaName : javaNames) {
                    sb.append("\""); //$NON-NLS-1$
                    sb.append(javaName);
                    sb.append("\""); //$NON-NLS-1$
                    sb.append("\n"); //$NON-NLS-1$
                }
                String srcNamesFileContents = sb.toString();
                // The level check avoids the log call when FINEST is off; this content is also
                // written to the file below.
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LogHelper.log(LOGGER, Level.FINEST, CLASS_NAME, METHOD_NAME,
                            "Compile options : {0}", //$NON-NLS-1$
                            new Object[] { srcNamesFileContents });
                }

                ToolsUtils.writeContents(srcNamesFile, sb.toString());
            }
            // The command keeps a fixed order: compiler executable words, the optional user @file,
            // the generated options @file, then the source-names @file, e.g. "javac @/x/extra.opts
            // @/tmp/myapp.options @/tmp/myapp.srcNames".
            List<String> compileCommand = new ArrayList<String>();
            Collections.addAll(compileCommand, javac);
            String at = parser.getOption(OPTION_AT);
            if (at != null) {
                File compileOptions = new File(at);
                // A -@ path that does not exist is skipped without any message.
                if (compileOptions.exists()) {
                    compileCommand.add("@" + compileOptions.getCanonicalPath()); //$NON-NLS-1$
                }
            }
            compileCommand.add("@" + optionFile.getCanonicalPath()); //$NON-NLS-1$
            // For informational runs srcNamesFile stays null, so only the options file reaches the
            // compiler.
            if (!informationOnly && srcNamesFile != null) {
                compileCommand.add("@" + srcNamesFile.getCanonicalPath()); //$NON-NLS-1$
            }
            StringBuilder commandString = new StringBuilder();
            for (String commandWord : compileCommand) {
                commandString.append(commandWord);
                commandString.append(" "); //$NON-NLS-1$
            }
            LogHelper.log(LOGGER, Level.INFO, CLASS_NAME, METHOD_NAME, Messages
                    .getString("Compile.command", //$NON-NLS-1$
                            commandString.toString()));
            try {
                ExternalProcess externalProcess = new ExternalProcess();
                // The compiler's exit code is read back below and stored, so a failed compile is
                // reported through that code.
                externalProcess.setFailOnError(false);
                externalProcess.setCommandArgs(compileCommand
                        .toArray(new String[compileCommand.size()]));
                externalProcess.execute();
                String output = externalProcess.getOutput();
                LogHelper.log(LOGGER, Level.INFO, CLASS_NAME, METHOD_NAME, output);
                // This overwrites any earlier exit code, so a successful compile stores 0.
                GlobalContext.zput("/config/exitCode", externalProcess
                        .getExitcode());
            } catch (ExternalProcessException ex) {
                // A process that fails to run sets exit code 1 unconditionally, unlike the catch
                // blocks in runTask.
                GlobalContext.zput("/config/exitCode", 1);
            }
        } finally {
            // Removes the options and source-names files along with the whole temporary directory.
            if (tempDir != null && tempDir.exists()) {
                ToolsUtils.deleteDir(tempDir);
            }
        }

    }

    /**
     * This creates the javac commands
     * 
     * @return the javac command array
     */
    public static String[] getJavac() throws CliException {
        // Tries four locations in order: java.home/bin/javac, the same with ".exe",
        // java.home/../bin/javac, and the same with ".exe". The parent directory covers a
        // java.home such as /opt/jdk/jre, where javac sits in /opt/jdk/bin. The first existing
        // path wins, and a CliException is thrown if none exists.
        String METHOD_NAME = "getJavac";
        String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
        String javac = javaHome + File.separator + "bin" + File.separator //$NON-NLS-1$
                + "javac"; //$NON-NLS-1$
        if (!new File(javac).exists()) {
            javac = javac + ".exe"; //$NON-NLS-1$
            if (!new File(javac).exists()) {
                javac = javaHome + File.separator + ".." + File.separator //$NON-NLS-1$ //$NON-NLS-2$
                        + "bin" + File.separator + "javac"; //$NON-NLS-1$ //$NON-NLS-2$
                if (!new File(javac).exists()) {
                    javac = javac + ".exe"; //$NON-NLS-1$
                    if (!new File(javac).exists()) {
                        LogHelper
                                .log(
                                        LOGGER,
                                        Level.SEVERE,
                                        CLASS_NAME,
                                        METHOD_NAME,
                                        Messages
                                                .getString(
                                                        "Compile.noJavac", javaHome + File.separator + "bin")); //$NON-NLS-1$ //$NON-NLS-2$
                        throw new CliException("javac was not found"); //$NON-NLS-1$
                    }
                }
            }
        }
        // Returned as a one-element array so callers can treat it like the multi-word command from
        // getECJCommand.
        return new String[] { javac };
    }

    /**
     * This determines the command that can be run for using the Eclipse
     * compiler.
     * 
     * @param ecjJar
     *            The path to the Eclipse compiler jar.
     * @return The command that can be run
     * @throws CliException
     *             If anything goes wrong
     */
    private String[] getECJCommand(String ecjJar) throws CliException {
        // Builds "java -jar <ecj jar> -<version>" using the java launcher of the running JVM, with
        // ".exe" tried when the plain name is missing.
        String METHOD_NAME = "getECJCommand"; //$NON-NLS-1$
        String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
        String javaExe = javaHome + File.separator + "bin" + File.separator
                + "java"; //$NON-NLS-1$
        if (!(new File(javaExe).exists())) {
            String javaWin = javaExe + ".exe"; //$NON-NLS-1$
            if (!(new File(javaWin).exists())) {
                LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "getECJCommand", //$NON-NLS-1$
                        Messages.getString("Zero.fileNotFound"), javaExe); //$NON-NLS-1$
                throw new CliException("Cannot find java executable " //$NON-NLS-1$
                        + javaExe);
            }
            javaExe = javaWin;
        }
        File ecjFile = new File(ecjJar);
        // The jar must exist, otherwise the run stops with a CliException carrying its absolute
        // path.
        if (!(new File(ecjJar).exists())) {
            LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "getECJCommand", //$NON-NLS-1$
                    Messages.getString("Zero.fileNotFound"), ecjFile //$NON-NLS-1$
                            .getAbsolutePath());
            throw new CliException("Cannot find ecjjar " //$NON-NLS-1$
                    + ecjFile.getAbsolutePath());
        }

        // The running JVM's specification version sets the compiler's source level, e.g. "1.8"
        // yields the argument "-1.8"; "1.5" is used only when the property is absent.
        String javaVersion = System.getProperty(
                "java.specification.version", "1.5"); //$NON-NLS-1$ //$NON-NLS-2$

        return new String[] { javaExe, "-jar", ecjFile.getAbsolutePath(), //$NON-NLS-1$
                "-" + javaVersion }; //$NON-NLS-1$
    }

    /**
     * This creates the file for passing in options to the compiler
     * 
     * @param optionFile
     *            the file where the options will be written to
     * @param parser
     *            the command line parser object
     * @param options
     *            the parsed list of options
     * @param appRootDir
     *            the zero app root dir
     * @param classesDir
     *            the build output directory
     * @return whether the user only asked for information
     * @throws CliException
     *             if we cannot find the zero resolved property
     * @throws IOException
     *             if there is trouble writing out the options
     */
    private boolean buildOptionsFile(File optionFile, CommandLine parser,
            List<String> options, File appRootDir, File classesDir)
            throws CliException, IOException {
        // Collects one compiler option per line in sb and writes it to optionFile. It returns true
        // when any informational option (-version, -help, -X) appears among the -arg values or the
        // pass-through options.
        String METHOD_NAME = "buildOptionsFile";
        StringBuilder sb = new StringBuilder();
        List<String> informationOnlyOptions = new ArrayList<String>();
        // those options are informational so we do not have to issue
        // other arguments to the compiler for those
        informationOnlyOptions.add("-version");
        informationOnlyOptions.add("-help");
        informationOnlyOptions.add("-X");
        boolean informationOnly = false;
        boolean addEncodingArg = true;
        // add in the arg options one by one to the file
        List<String> compileArgs = parser.getOptionList("-arg");
        if (compileArgs != null && compileArgs.size() > 0) {
            for (String compileArg : compileArgs) {
                if (informationOnlyOptions.contains(compileArg)) {
                    informationOnly = true;
                }
                // This is a substring test, so a single value such as "-encoding Cp1252" also
                // suppresses the default encoding.
                if (compileArg.indexOf(OPTION_ENCODING) >= 0) {
                    addEncodingArg = false;
                }
                sb.append(compileArg);
                sb.append("\n"); //$NON-NLS-1$
            }
        }
        // add in the rest of the options aside from the parsed commands
        for (Map.Entry<String, List<String>> entry : parser.getOptionsList()
                .entrySet()) {
            // Options reserved for this command (-@, -arg, -ecj) are skipped; every other option
            // is forwarded to the compiler.
            if (!options.contains(entry.getKey())) {
                List<String> values = entry.getValue();
                // Each value of a repeated option gets its own line with the key repeated, e.g.
                // -source with value 1.6 becomes "-source 1.6".
                for (String value : values) {
                    sb.append(entry.getKey());
                    if (informationOnlyOptions.contains(entry.getKey())) {
                        informationOnly = true;
                    }
                    if (OPTION_ENCODING.equals(entry.getKey())) {
                        addEncodingArg = false;
                    }
                    // options without a value are written on their own
                    if (!"_DEFAULT_".equals(value)) {
                        sb.append(" "); //$NON-NLS-1$
                        sb.append(value);
                    }
                    sb.append("\n"); //$NON-NLS-1$
                }
            }
        }

        // Informational runs get no encoding, classpath or output directory, since the compiler
        // only prints information.
        if (!informationOnly) {
            // add encoding if not already set
            if (addEncodingArg) {
                sb.append(OPTION_ENCODING);
                sb.append(" "); //$NON-NLS-1$
                sb.append(OPTION_ENCODING_VALUE);
                sb.append("\n"); //$NON-NLS-1$
            }

            // The resolved properties file must exist before compiling; otherwise a warning is
            // logged and the run stops.
            File propFile = ToolsUtils.getZeroResolvedProperty(appRootDir);
            if (!propFile.exists()) {
                LogHelper.log(LOGGER, Level.WARNING, CLASS_NAME, METHOD_NAME, Messages
                        .getString("Compile.mustResolve")); //$NON-NLS-1$
                throw new CliException();
            }
            // get the classpath from the zero resolved properties
            Properties props = ToolsUtils.getProperties(propFile);

            // The classpath comes from the "classpath.cli" entry and is quoted with forward
            // slashes, like the source paths.
            String classpath = props.getProperty("classpath.cli"); //$NON-NLS-1$

            sb.append("-classpath \""); //$NON-NLS-1$
            sb.append(classpath.replace('\\', '/'));
            sb.append("\""); //$NON-NLS-1$
            sb.append("\n"); //$NON-NLS-1$

            // Output goes to the classes directory that compile just wiped and recreated.
            sb.append("-d \""); //$NON-NLS-1$
            sb.append(classesDir.getCanonicalPath().replace('\\', '/'));
            sb.append("\""); //$NON-NLS-1$
            sb.append("\n"); //$NON-NLS-1$
        }
        String optionFileContents = sb.toString();
        if (LOGGER.isLoggable(Level.FINEST)) {
            LogHelper.log(LOGGER, Level.FINEST, CLASS_NAME, METHOD_NAME,
                    "Compile options : {0}", //$NON-NLS-1$
                    new Object[] { optionFileContents });
        }
        // Written even for informational runs, since the options file is always passed to the
        // compiler.
        ToolsUtils.writeContents(optionFile, optionFileContents);
        return informationOnly;
    }
}
