/*
 * Turns an XHTML documentation file into per-command help property files. An XSL style sheet from
 * the application's scripts folder transforms the input into plain text lines, and runTask reads
 * those lines as a small line protocol. A "command.name=" line opens a new target file under
 * app/tasks/help in the current directory. The lines that follow are renumbered into full.N
 * entries, a short entry, and Note, Code Sample and Usage sections. writeContents stores the
 * collected entries under a fixed header, and any failure ends the task with exit code 1.
 */
package zero.cli.tasks.commands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zero.cli.tasks.CliException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.util.UTF8FileWriter;

public class GenerateHelp extends ZeroBaseTask
{
    private static final String CLASS_NAME = GenerateHelp.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public String getCommand()
    {
        return "generate";
    }

    @Override
    public void runTask(List<String> args) throws CliException
    {
        final String sourceMethod = "runTask";
        
        CommandLine parser = new CommandLine();
        List<String> options = new ArrayList<String>();
        // No named options are accepted; the input path is read directly from args.get(0) below,
        // not from the parser's result.
        parser.setValidOptions(options, 1);
        
        try
        {
            parser.parse(args);
            // The style sheet is found under the application root, while the generated files go
            // under the current working directory.
            File xsl = new File(getAppRoot() + File.separator + "app" + File.separator + "scripts" + File.separator + "docToHelp.xsl");
            if ( !xsl.exists() )
            {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, "could not find style sheet");
                throw new CliException();
            }
            
            File sourceFile = new File(args.get(0));
            if ( !sourceFile.exists() )
            {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, "could not find xhtml file {0}", new Object[] { args.get(0) });
                throw new CliException();
            }
            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TransformerFactory tf = TransformerFactory.newInstance();
            Source xslSource = new StreamSource(xsl);
            Source source = new StreamSource(sourceFile);
            Result result = new StreamResult(stream);
            Templates transformation = tf.newTemplates(xslSource);
            Transformer transformer = transformation.newTransformer();
            transformer.transform(source, result);
            
            // The transform output is buffered in memory, decoded as UTF-8 and split on \n; a
            // trailing \r from CRLF output is removed by the trim inside the loop.
            final String stringResult = stream.toString("UTF-8");
            final String[] lines = stringResult.split("\n");
            int i = 0;
            boolean usage = false;
            List<String> contents = null;
            File commandFile = null;
            String subtask = "subtask=";
            String COMMAND_NAME = "command.name=";
            String EXT = ".properties";
            // The output root is relative to the current directory, not getAppRoot(), and it is
            // created before any command file is opened.
            File help = ToolsUtils.createFile(new File("."), "app", "tasks", "help");

            ToolsUtils.mkdirs(help);
            // append decides whether a plain text line is glued onto the previous entry (true) or
            // becomes its own full.N entry (false). It is set to false only after a Code Sample
            // heading, and it is not reset when a new command starts.
            boolean append = true;

            for ( String line : lines )
            {
                line = line.trim();

                if ( log.isLoggable(Level.FINE) )
                {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Line is {0}", new Object[]{ line });
                }

                // subtask= lines are only logged and add nothing to any file.
                if ( line.startsWith(subtask) )
                {
                    String _subtask = line.substring(subtask.length());
                    
                    if ( log.isLoggable(Level.FINE) )
                    {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Subtask name is {0}", new Object[]{ _subtask });
                    }
                }
                else if ( line.startsWith(COMMAND_NAME) )
                {
                    // Flushes the previous command's entries before starting a new one; on the
                    // first command.name line contents is still null, so nothing is written.
                    if ( null != contents && contents.size() > 0 && commandFile != null )
                    {

                        writeContents(commandFile, contents);
                    }

                    contents = new ArrayList<String>();
                    String commandName = line.substring(COMMAND_NAME.length()).trim();

                    // Each space in the command name becomes a directory level, e.g. "osgi verify"
                    // maps to help/osgi/verify.properties.
                    commandName = commandName.replace(" ", File.separator);
                    commandName += EXT;

                    if ( log.isLoggable(Level.FINE) )
                    {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "command name is {0}", new Object[] { commandName });
                    }

                    commandFile = new File(help, commandName);
                    ToolsUtils.mkdirs(commandFile.getParentFile());
                    // Numbering and the one-time Usage heading restart for each command file.
                    i = 0;
                    usage = false;
                }
                else
                {
                    // Undoes the entity escapes left in the text output and drops the registered
                    // sign.
                    line = line.replace("&lt;", "<");
                    line = line.replace("&gt;", ">");
                    line = line.replace("&reg;", "");

                    // Lines before the first command.name line have no target file and are
                    // discarded.
                    if ( null != contents )
                    {
                        if ( !line.startsWith("full.") )
                        {
                            // Continuation text is merged into the last entry, separated by one
                            // space unless that entry already ends with = or a space; e.g. last
                            // "full.2=Run the" and line "server" give "full.2=Run the server".
                            if ( append && !contents.isEmpty() )
                            {
                                String last = contents.remove(contents.size() - 1);

                                if ( !last.endsWith("=") && !last.endsWith(" ") )
                                {
                                    last += " ";
                                }

                                contents.add(last + line);
                            }
                            else
                            {
                                ++i;
                                contents.add("full." + i + "=" + line);
                            }
                        }
                        else
                        {
                            append = true;

                            // Before a new paragraph, an empty full.N entry is inserted as a blank
                            // separator unless the previous entry is already empty; with one entry
                            // or none, nothing is added.
                            if (   contents.size() > 1
                                && !(contents.get(contents.size() - 1)).endsWith("=")
                                && line.startsWith("full.x.p") )
                            {
                                ++i;
                                contents.add("full." + i + "=");
                            }

                            if ( line.startsWith("full.x.p") )
                            {
                                if ( line.startsWith("full.x.p.note=") )
                                {
                                    line = line.replace("full.x.p.note=", "full.x=Note:");
                                }
                                else if ( line.startsWith("full.x.p.codeSample=") )
                                {
                                    line = line.replace("full.x.p.codeSample=", "full.x=Code Sample:");
                                    // Turning append off makes each following code line its own
                                    // full.N entry instead of joining them into one line.
                                    append = false;
                                }
                                else if ( line.startsWith("full.x.p.shortdesc=" ) )
                                {
                                    // The short description becomes the short key; because it no
                                    // longer starts with full., it neither advances the counter
                                    // nor gets renumbered below.
                                    line = line.replace("full.x.p.shortdesc=", "short=");
                                }
                                else
                                {
                                    // Any other paragraph kind keeps only its value, e.g.
                                    // "full.x.p.other=Text" becomes "full.x=Text".
                                    int index = line.indexOf('=');

                                    if ( index != -1 )
                                    {
                                        line = "full.x" + line.substring(index);
                                    }
                                }
                            }
                            else if ( line.startsWith("full.x.li") )
                            {
                                // The first list item of a command is preceded by a Usage: heading
                                // and a blank entry, added once per command.
                                if ( !usage )
                                {
                                    ++i;
                                    contents.add("full." + i + "=Usage:");
                                    ++i;
                                    contents.add("full." + i + "=");
                                    usage = true;
                                }

                                line = line.replace("full.x.li=", "full.x=");
                            }

                            // The placeholder x takes the next number, e.g. with i at 2,
                            // "full.x=Note:Use it" becomes "full.3=Note:Use it".
                            if ( line.startsWith("full.") )
                            {
                                ++i;
                            }

                            line = line.replace("full.x", "full." + i);
                            contents.add(line);
                        }
                    }
                }

                // The current command file is rewritten after every processed line with all
                // entries collected so far, so the last command's file is complete when the loop
                // ends.
                if ( null != contents && contents.size() > 0 && commandFile != null )
                {
                    writeContents(commandFile, contents);
                }
            }
            
        }
        catch ( IOException ex )
        {
            // Each failure path raises the exit code to 1 only when it is still 0, keeping an
            // earlier non-zero code; nothing further is logged here.
            if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
            {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        }
        catch ( TransformerException ex )
        {
            if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
            {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        }
        catch ( CliException ex )
        {
            if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
            {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        }
    }

    /**
     * Overwrites file with four header comment lines followed by one entry per line, each ended by
     * \n. The writer is closed in finally even when a write fails, and the IOException propagates
     * to runTask.
     */
    public static void writeContents( File file,
                                      List<String> contents )
        throws IOException
    {
        UTF8FileWriter writer = null;

        try
        {
            writer = new UTF8FileWriter(file);
            writer.write("# ---------------------------------------------------\n");
            writer.write("# NLS_MESSAGEFORMAT_NONE\n");
            writer.write("# NLS_ENCODING=UNICODE\n");
            writer.write("# ---------------------------------------------------\n");

            for ( String line : contents )
            {
                writer.write(line + '\n');
            }

            writer.flush();
        }
        finally
        {
            if ( null != writer )
            {
                writer.close();
            }
        }
    }
}
