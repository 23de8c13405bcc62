/*
 * Implements the "modproxy" CLI command, whose two subcommands write Apache mod_proxy
 * configuration to the file named by -o. generate builds one endpoint from this application's
 * configured port, context root and host name. merge reads endpoints from the existing config
 * files given as arguments, optionally as a balancer. Both hand their endpoints to ApacheConfig
 * and print its text; a missing or unknown subcommand prints help instead and suppresses the usual
 * success message.
 */
package zero.management.tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Help;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.resource.MessagesConstants;

public class ModProxy extends ZeroBaseTask {

    private static final String CLASS_NAME = ModProxy.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

    public static final String CMD = "modproxy";

    public static final String SUBCMD_GENERATE = "generate";

    public static final String SUBCMD_MERGE = "merge";

    public static final String[] SUBCMD = {SUBCMD_GENERATE, SUBCMD_MERGE};

    public static final String OPT_BALANCER = "-balancer";

    public static final String OPT_OUTPUTFILE = "-o";
    
    protected boolean isHelp = false;

    public String getCommand() {
        return CMD;
    }

    public void runTask(List<String> args) throws CliException {
        // The subcommand is removed from args, so the subcommand methods parse only the remaining
        // options and files; the list passed in must be modifiable.
        String subcmd = args.isEmpty() ? "" : args.remove(0);

        // Matching ignores case, so "Generate" also selects generate.
        if (subcmd.equalsIgnoreCase(SUBCMD_GENERATE)) {
            runTaskGenerate(args);
        } else if (subcmd.equalsIgnoreCase(SUBCMD_MERGE)) {
            runTaskMerge(args);
        } else {
            Help help = new Help();
            // Set so displaySuccessMessage stays silent after help is printed; no exit code is set
            // on this path.
            isHelp = true;
            if (subcmd.equals("")) {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, "runTask", "ModProxy_MISSING_SUBCOMMAND");
            } else {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, "runTask", "ModProxy_UNKNOWN_SUBCOMMAND", new Object[]{subcmd});
            }
            help.printCommand(getCommand());
            return;
        }
    }

    public void runTaskGenerate(List<String> args) throws CliException {

        CommandLine parser = new CommandLine();

        List<String> options = new ArrayList<String>();
        options.add(OPT_OUTPUTFILE);

        parser.setValidOptions(options, -1);
        parser.parse(args);

        PrintStream ps = null;

        String outfile = parser.getOption(OPT_OUTPUTFILE);

        File ofile = null;
        
        // A missing -o value and the literal "_DEFAULT_" are both treated as no output file, and
        // the command ends with a CliException.
        if (! (outfile == null || outfile.equals("_DEFAULT_"))) {

            try {
                ofile = new File(outfile);
                ps = new PrintStream(ofile, "UTF-8");
            } catch (FileNotFoundException e) {
                throw new CliException(outfile + " could not be created", e);
            } catch (UnsupportedEncodingException e) {
                //UTF-8 is a supported encoding
            }
        } else {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskGenerate", "ModProxy_OUTFILE_NOT_SPECIFIED");
            throw new CliException(MessagesConstants.getString("ModProxy_OUTFILE_NOT_SPECIFIED"));
        }

        String protocol = "http";
        ApacheConfig cc = new ApacheConfig();
        Long port = (Long) GlobalContext.zget("/config/http/port");
        // A negative HTTP port switches to HTTPS: with /config/http/port -1 and /config/https/port
        // 8443, the endpoint becomes https on 8443.
        if (port < 0) {
            protocol = "https";
            port = (Long) GlobalContext.zget("/config/https/port");
        }

        String contextRoot = (String) GlobalContext.zget("/config/contextRoot");

        String hostname = "localhost";
        try {
            // Falls back to "localhost" if the local host name cannot be resolved.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskGenerate", "ModProxy_UNABLE_TO_GETHOSTNAME", new Object[]{e.getLocalizedMessage()});
        }

        // A null, blank or "/" context root adds no endpoint, so the written file is empty and the
        // logged cluster count is 0.
        if (isContextRootValid(contextRoot)) {
            cc.addEndpoint(protocol, hostname, port, contextRoot);
        } else {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskGenerate", "ModProxy_EMPTY_CONTEXTROOT", new Object[]{GlobalContext.zget("/config/name"), GlobalContext.zget("/config/root")});
        }
        String config = cc.toString();
        ps.print(config);
        ps.close();
        // The log arguments are the file, the cluster count and, for balancer configs, the
        // endpoint count; generate never sets the balancer flag, so the cluster count appears
        // twice.
        LogHelper.log(log, Level.INFO, CLASS_NAME, "runTaskGenerate", "ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY", new Object[]{ofile.getAbsoluteFile(), cc.getClusterSize(), (cc.isBalancer()) ? cc.getEndpointSize() : cc.getClusterSize()});
    }

    public void runTaskMerge(List<String> args) throws CliException {

        CommandLine parser = new CommandLine();

        List<String> options = new ArrayList<String>();
        options.add(OPT_OUTPUTFILE);
        options.add(OPT_BALANCER);
        parser.setValidOptions(options, -1);
        parser.parse(args);

        PrintStream ps = null;

        String outfile = parser.getOption(OPT_OUTPUTFILE);

        File ofile = null;
        if (outfile != null) {

            try {
                ofile = new File(outfile);
                ps = new PrintStream(ofile, "UTF-8");
            } catch (FileNotFoundException e) {
                throw new CliException(outfile + " could not be created", e);
            } catch (UnsupportedEncodingException e) {
                //UTF-8 is a supported encoding
            }
        } else {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskMerge", "ModProxy_OUTFILE_NOT_SPECIFIED");
            throw new CliException(MessagesConstants.getString("ModProxy_OUTFILE_NOT_SPECIFIED"));
        }

        List<String> files = parser.getArguments();

        ApacheConfig cc = new ApacheConfig();
        // Set before readFiles because each Cluster copies the flag when it is first created.
        cc.setBalancer(parser.getOption(OPT_BALANCER) != null);

        // Files that fail are logged and skipped inside readFiles, so the merge still writes
        // output from the others.
        cc.readFiles(files);

        String config = cc.toString();

        ps.print(config);
        ps.close();

        LogHelper.log(log, Level.INFO, CLASS_NAME, "runTaskGenerate", "ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY", new Object[]{ofile.getAbsoluteFile(), cc.getClusterSize(), (cc.isBalancer()) ? cc.getEndpointSize() : cc.getClusterSize()});
    }

    private boolean isContextRootValid(String contextRoot) {
        // For example, null, "", "  " and "/" are rejected, while "/app" and "app" are accepted.
        return contextRoot != null && !contextRoot.trim().equals("") && !contextRoot.trim().equals("/");
    }
    
    @Override
    protected void displaySuccessMessage() {
        // After help output, the inherited success message is skipped.
        if (! isHelp) {
            super.displaySuccessMessage();
            isHelp = false;
        }
    }
        
}
