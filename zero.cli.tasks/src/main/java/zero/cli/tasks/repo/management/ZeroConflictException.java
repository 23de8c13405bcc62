package zero.cli.tasks.repo.management;

/**
 * Thrown when conflicting module revisions cannot be resolved.
 */
public class ZeroConflictException extends RuntimeException{
    private static final long serialVersionUID = 1L;

    /**
     * The message is the full conflict report built by the resolver.
     */
    public ZeroConflictException(String msg){
        super(msg);
    }
}
