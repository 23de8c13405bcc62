/*
 * Prints CLI help from property files under app/tasks/help, choosing the variant that best matches
 * the default locale. With no arguments it prints the general description and a one-line summary
 * per command. With a command it prints that command's numbered full.N text and then summaries of
 * the entries in its directory; with a subcommand it prints only that entry's full text. Files for
 * other locales are filtered out, and sorting with localeComparator lets printCommands keep only
 * the most specific variant of each name. printLines word-wraps the text to fixed widths and emits
 * it through the INFO log.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

/**
 * Prints help text for commands and subcommands, read from the localized help property files.
 */
public class Help extends ZeroBaseTask
{
    private static final String CLASS_NAME = Help.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private static final String helpDir = "app/tasks/help";

    private static final String SLASH = "/";
    private static final String SHORT_KEY = "short";
    private static final String FULL_KEY = "full.";
    private static final String EXT = ".properties";
    /**
     * Widths assume 8-column tabs: names up to 16 characters are padded to the summary column, and
     * text wraps at 80 columns (64 for summaries).
     */
    private static final int TAB_SPACE = 8;
    private static final int INDENT = 2 * TAB_SPACE;
    private static final int LINE_LENGTH = 10 * TAB_SPACE;

    /**
     * Computed once from the default locale when the class loads, ordered most specific first;
     * splitCommandName relies on this order.
     */
    protected static final List<String> extensions = getLocaleExtensions();

    /**
     * Groups files by base command name, e.g. osgi_en_US.properties sorts before osgi.properties
     * because its extension is longer.
     */
    protected static final Comparator<File> localeComparator = new Comparator<File>()
    {
        public int compare(File o1, File o2)
        {
            String[] help1 = splitCommandName(o1.getName());
            String[] help2 = splitCommandName(o2.getName());
            int rc = help1[0].compareTo(help2[0]);

            if ( 0 == rc )
            {
                // the locale extension is sorted in reverse
                // the first extension should be the most specified version
                // all other version can be skipped
                rc = help2[1].length() - help1[1].length();
            }
            return rc;
        }
    };

    @Override
    public String getCommand()
    {
       return Messages.getString("ZeroCmd.help");
    }

    /**
     * Overridden with an empty body so no success message follows the help output.
     */
    @Override
    protected void displaySuccessMessage() {}

    @Override
    public void runTask( List<String> args )
    {
        final String sourceMethod = "runTask";

        try
        {
            if ( args.isEmpty() )
            {
                // zero help
                printHelpText();
            }
            else if ( args.size() == 1 )
            {
                // zero help osgi
                String command = args.get(0);
                printCommand(command);
            }
            else if ( args.size() == 2 )
            {
                // zero help osgi verify
                String command = args.get(0);
                String subcommand = args.get(1);
                printSubCommand(command, subcommand);
            }
            else
            {
                // zero help osgi verify add
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
                // More than two words is rejected with exit code 1, and the message reports 2 as
                // the expected count.
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                              Messages.getString("Parser.wrongNumberOfArgs", Integer.valueOf(2), Integer.valueOf(args.size()))); //$NON-NLS-1$
            }

            // A blank line follows every case that does not throw.
            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, ""); //$NON-NLS-1$
        }
        catch ( CliException ex )
        {
            // Keeps an exit code already set by an earlier failure; only a zero code is raised to
            // 1.
            if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
            {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        }
    }

    /**
     * zero help
     */
    private void printHelpText()
    {
        final String sourceMethod = "printHelpText";

        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.1"));
        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.2"));
        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.3"));
        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.4"));
        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.5"));
        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, ""); //$NON-NLS-1$

        // Lists every top-level command in the help directory with its short description.
        printCommands(helpDir);
    }

    /**
     * zero help osgi
     */
    public void printCommand( String command )
        throws CliException
    {
        try
        {
            printFullText(command);
        }
        catch ( IOException e )
        {
            throw new CliException(e);
        }
        catch ( CliException e )
        {
            // An unknown command is logged, the general help is shown instead, and the exception
            // is rethrown so runTask sets exit code 1.
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, "printCommand", //$NON-NLS-1$
                          Messages.getString("ZeroCmd.unknown", command), e); //$NON-NLS-1$
            printHelpText();
            throw e;
        }

        // Reached only when the command's own help printed; it then lists the entries in the
        // directory named after the command.
        printCommands(helpDir + SLASH + command);
    }

    /**
     * zero help osgi verify
     */
    public void printSubCommand( String command, String subcommand )
        throws CliException
    {
        try
        {
            printFullText(command + SLASH + subcommand);
        }
        catch ( IOException e )
        {
            throw new CliException(e);
        }
        catch ( CliException e )
        {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, "printSubCommand",
                          Messages.getString("ZeroCmd.unknown", subcommand), e); //$NON-NLS-1$
            // An unknown subcommand falls back to the parent command's help without rethrowing, so
            // the exit code becomes 1 only if the parent command is unknown too.
            printCommand(command);
        }
    }

    public void printFullText( String command )
        throws IOException, CliException
    {
        File file = findCommandHelp(command);

        if ( null != file )
        {
            Properties props = new Properties();
            FileInputStream fis = null;

            try
            {
                fis = new FileInputStream(file);
                props.load(fis);
            }
            finally
            {
                if ( null != fis )
                {
                    fis.close();
                }
            }
            List<String> lines = new ArrayList<String>();
            String line;

            // Reads full.1, full.2 and so on until the first missing key, so the numbering must
            // have no gaps. CLASS_NAME is the default and is compared by identity, because
            // getProperty returns that same instance only when the key is absent.
            for ( int i = 1; (line = props.getProperty(FULL_KEY + i, CLASS_NAME)) != CLASS_NAME; i++ )
            {
                // An empty value becomes a single space because printLines prints nothing for an
                // empty string; the space yields one blank output line after trimming.
                if ( 0 == line.length() )
                {
                    line = " ";
                }

                lines.add(line);
            }
            printLines(lines.toArray(new String[lines.size()]), LINE_LENGTH, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }else{
            // A missing help file is reported as CliException, which the callers treat as an
            // unknown command.
            throw new CliException("Illegal command: " + command);
        }
    }

    private File findCommandHelp( String command )
    {
        String helpFile = helpDir + SLASH + command;
        // Builds the suffix list for the current default locale and tries, e.g.,
        // osgi_en_US.properties, then osgi_en.properties, then osgi.properties, returning the
        // first one VDirectory resolves, or null.
        List<String> extensions = getLocaleExtensions();
        File cmdFile = null;

        for ( String localeExt: extensions )
        {
            cmdFile = VDirectory.getVFile(helpFile + localeExt);

            if ( cmdFile != null )
            {
                return cmdFile;
            }
        }

        return null;
    }

    private static void printCommands( String dir )
    {
        List<File> files = getLocalizedHelpFiles(dir);

        // Sorting puts the most specific locale variant of each command first; the loop prints
        // that one and skips the rest with the same base name.
        Collections.sort(files, localeComparator);

        // "." is a starting value that differs from ordinary base names, so the first file is
        // printed.
        String lastCmd = "."; //$NON-NLS-1$

        for ( File f: files )
        {
            String curCmd = splitCommandName(f.getName())[0];

            if ( !curCmd.equals(lastCmd) )
            {
                try
                {
                    printCommand(f, curCmd);
                    // lastCmd changes only after a successful print, so if reading one variant
                    // fails, the next variant of the same command is tried.
                    lastCmd = curCmd;
                }
                catch ( IOException e )
                {
                    String errMsg = Messages.getString("CliMain_ZeroToolsException", e.getMessage()); //$NON-NLS-1$
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, "printCommands", errMsg, e); //$NON-NLS-1$
                }
            }
        }
    }

    private static void printCommand( File cmd, String cmdName )
        throws IOException
    {
        StringBuilder sb = new StringBuilder(cmdName);

        // A name longer than 16 characters goes on its own line, and its summary then starts on
        // the next line with no prefix.
        if ( cmdName.length() > INDENT )
        {
            LogHelper.log(log, Level.INFO, CLASS_NAME, "printCommand", "{0}", cmdName); //$NON-NLS-1$ //$NON-NLS-2$
            sb.setLength(0);
        }
        else
        {
            // Rounds the gap up to whole tabs: "help" (4 characters) gives (16-4+7)/8 = 2 tabs, a
            // 9-character name gives 1, and a 16-character name gives 0.
            int numTabs = ( INDENT - cmdName.length() + TAB_SPACE - 1) / TAB_SPACE;

            for ( int i = 0; i < numTabs; i++ )
            {
                sb.append("\t"); //$NON-NLS-1$
            }
        }

        Properties props = new Properties();
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(cmd);
            props.load(fis);
        }
        finally
        {
            if ( null != fis )
            {
                fis.close();
            }
        }

        String line = props.getProperty(SHORT_KEY);

        // Summaries wrap at 64 columns, and continuation lines get two tabs so they line up under
        // the summary column.
        printLines(new String[] { line }, LINE_LENGTH - INDENT, sb.toString(), "\t\t"); //$NON-NLS-1$
    }

    private static void printLines( String[] lines,
                                    int maxLength,
                                    String firstPrefix,
                                    String defaultPrefix )
        throws IOException
    {
        String prefix = firstPrefix;

        for ( String line: lines )
        {
            int idx = 0;

            // Each pass emits one chunk of at most maxLength characters; an empty line produces no
            // output.
            while (idx < line.length())
            {
                int endIdx = idx + maxLength;

                if ( endIdx >= line.length() )
                {
                    endIdx = line.length();
                }
                else if (line.charAt(endIdx) != ' ')
                {
                    // A cut that would fall inside a word moves back to the last space after idx;
                    // with no such space the word is cut at maxLength. E.g. maxLength 10 on "hello
                    // brave world" prints hello, brave and world.
                    int space = line.lastIndexOf(' ', endIdx);
                    if ((-1 != space) && (space > idx))
                    {
                        endIdx = space;
                    }
                }

                String trimmed = line.substring(idx, endIdx).trim();
                LogHelper.log(log, Level.INFO, CLASS_NAME, "printLines", "{0}{1}", new Object[] { prefix, trimmed }); //$NON-NLS-1$ //$NON-NLS-2$
                idx = endIdx;
                // Only the first chunk across all lines gets firstPrefix; every later chunk uses
                // defaultPrefix.
                prefix = defaultPrefix;
            }
        }
    }

    private static List<String> getLocaleExtensions()
    {
        // Builds suffixes from most to least specific, e.g. for en_US: _en_US.properties,
        // _en.properties, .properties; the variant and country forms are added only when those
        // parts are non-empty.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        List<String> extensions = new ArrayList<String>();

        if ( variant.length() > 0 )
        {
            extensions.add("_" + language + '_' + country + '_' + variant + EXT); //$NON-NLS-1$
        }

        if ( country.length() > 0 )
        {
            extensions.add("_" + language + '_' + country + EXT); //$NON-NLS-1$
        }

        extensions.add("_" + language + EXT); //$NON-NLS-1$
        extensions.add(EXT);

        return extensions;
    }

    private static List<File> getLocalizedHelpFiles( String dir )
    {
        List<File> files = VDirectory.listFiles(dir, new FileFilter()
            {
                public boolean accept( File f )
                {
                    return isLocalizedOrDefaultBundle(f.getName());
                }
            });

        return files;
    }

    /**
     * returns <code>true</code> iff the file is not a localized version or the current locale only
     * @param fileName
     * @return <code>true</code> iff the file is not a localized version or the current locale only
     */
    private static boolean isLocalizedOrDefaultBundle( String fileName )
    {
        int extPos = fileName.lastIndexOf(EXT);

        if ( -1 != extPos )
        {
            int index = fileName.lastIndexOf('_');

            if ( -1 != index )
            {
                // The text after the last underscore is taken as a locale code. A two-letter code
                // is kept only if it matches the default country or language, so under en_US
                // osgi_en and osgi_en_US pass but osgi_fr does not. With an empty default country,
                // endsWith("") accepts any two-letter code. Longer suffixes and names without an
                // underscore pass.
                String locale = fileName.substring(index + 1, extPos);

                if ( locale.length() == 2 )
                {
                    return locale.endsWith(Locale.getDefault().getCountry())
                           || locale.endsWith(Locale.getDefault().getLanguage());
                }
                else
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
        }

        // Names without .properties are not treated as help files.
        return false;
    }

    private static String[] splitCommandName( String name )
    {
        String[] names = new String[2];

        // The first matching extension wins, so the specific suffixes must come before .properties
        // in extensions; if none matches, both elements stay null.
        for ( String ext: extensions )
        {
            if ( name.endsWith(ext) )
            {
                names[1] = ext;
                names[0] = name.substring(0, name.length() - ext.length());
                break;
            }
        }

        return names;
    }
}
