/*
 * Parses a list of command-line tokens into positional arguments and named options, after the
 * caller has declared which option names are accepted and how many arguments are required. The
 * accepted-name set starts empty, so setValidOptions must run before parse for validation to
 * accept any option. parse sends each token to either the argument list or the two option maps,
 * then checks the argument count, and the getters read the results afterwards.
 */
package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

public class CommandLine {

    /**
     * Constant CLASS_NAME used for logging.
     */
    private static final String CLASS_NAME = CommandLine.class.getCanonicalName();

    /**
     * Static log variable used to output error messages.
     */
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    // List of all the arguments parsed (any item that does not prefix with a -).
    private List<String> _arguments = new ArrayList<String>();

    // Number of required arguments, default -1.
    private int requiredArgs = -1;

    // Whether or not to validate options.
    private boolean validateOptions = true;

    // Names of the options accepted by this command line.
    private Set<String> _optionNames = new HashSet<String>();

    // Values for each item if found, e.g. -table=foo, then <"-table","foo">.
    private Map<String, String> _options = new HashMap<String, String>();

    // List of options found instead a single value. This may be useful when multiple
    // -depends are in a command.
    private Map<String, List<String>> _optionsList = new HashMap<String, List<String>>();

    public CommandLine() {
    }

    public List<String> getArguments() {
        return _arguments;
    }

    /**
     * Returns the last value given for the option, the DEFAULT marker for a bare flag such as
     * -full, or null if the option never appeared.
     */
    public String getOption(final String optionName) {
        return _options.get(optionName);
    }

    public List<String> getOptionList(final String optionName) {
        return _optionsList.get(optionName);
    }

    /**
     * True for a bare flag or for a value equal to true ignoring case; -overwrite=false, -f=a.txt
     * and an absent option all give false.
     */
    public boolean hasOption(final String optionName) {
        String value = _options.get(optionName);
        if (value != null && value.equals(CliOptions.DEFAULT)) {
            // -verbose
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    public int getNumberOfArguments() {
        return _arguments.size();
    }

    public int getNumberOfFlags() {
        return _options.size();
    }

    /**
     * Arguments accumulate across calls, so a second parse adds to the same list and the count
     * check covers both calls.
     */
    public void parse(List<String> args) throws CliException {
        for (String arg : args) {
            if (arg.charAt(0) == '-') {
                String name = getName(arg);
                // The name keeps its leading dash and stops before the first '=', so
                // -resolver=local is checked as -resolver; the check is skipped when validation is
                // off.
                if (!_optionNames.contains(name) && validateOptions) {

                    String msg = Messages.getString("Parser.invalidOption", name, getOptionNames());

                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, "parse", msg);
                    throw new CliException(msg);
                }
                String value = getValue(arg);
                // Without '=' the option is recorded as the DEFAULT marker, while -x= gives an
                // empty string, which hasOption treats as false.
                if (value == null) {
                    putOption(name, CliOptions.DEFAULT);
                } else {
                    putOption(name, value);
                }
            } else {
                // Assume as an argument without a - in the front
                _arguments.add(arg);
            }
        }
        // A value of -1 turns the count check off; otherwise exactly requiredArgs positional
        // tokens are needed, e.g. with 1 required, zero or two arguments throw.
        if (requiredArgs != -1 && _arguments.size() != requiredArgs) {

            String msg = Messages.getString("Parser.wrongNumberOfArgs", requiredArgs,
                    _arguments.size());

            LogHelper.log(log, Level.SEVERE, CLASS_NAME, "parse", msg);

            for (String _arg : _arguments) {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, "parse", _arg);
                }
            }
            throw new CliException(msg);
        }
    }

    /**
     * Adds to the accepted names rather than replacing them, and null leaves the set unchanged.
     * Pass -1 for requiredArgs to allow any count.
     */
    public void setValidOptions(List<String> options, int requiredArgs) {
        if (options != null) {
            _optionNames.addAll(options);
        }
        this.requiredArgs = requiredArgs;
    }

    private String getName(String arg) {
        String result = arg;
        int index = result.indexOf('=');
        if (index != -1)
            result = result.substring(0, index);
        return result;
    }

    private String getValue(String arg) {
        String result = null;
        int index = arg.indexOf('=');
        if (index != -1) {
            // Everything after the first '=' is the value, so -arg=a=b gives a=b.
            if (arg.length() > index) {
                result = arg.substring(index + 1);
            }
        }
        return result;
    }

    /**
     * Names are joined with ", " in HashSet iteration order, which is unspecified.
     */
    private String getOptionNames() {
        StringBuilder result = new StringBuilder();
        for (String option : _optionNames) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(option);
        }

        return result.toString();
    }

    /**
     * Keeps the latest value in _options for single lookups and every value, in order, in
     * _optionsList, so a repeated option such as -module=a -module=b keeps both values.
     */
    private void putOption(final String name, final String value) {
        _options.put(name, value);

        List<String> list = _optionsList.get(name);
        if (list == null) {
            list = new ArrayList<String>();
            _optionsList.put(name, list);
        }
        list.add(value);
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<String, List<String>> getOptionsList() {
        return _optionsList;
    }

    public boolean isValidateOptions() {
        return validateOptions;
    }

    public void setValidateOptions(boolean validateOptions) {
        this.validateOptions = validateOptions;
    }
}
