package zero.cli.tasks;

/**
 * A directory taken for a module has no config/ivy.xml.
 */
public class IvyNotFoundException extends CliException {

    private static final long serialVersionUID = 1L;

    public IvyNotFoundException() {
        super();
    }
}
