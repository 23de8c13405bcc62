/*
 * Follows `getCause` links to the innermost throwable, returning `t` itself when it has no cause.
 */
package zero.util;

public class ExceptionUtils {

	public static Throwable getRootCause(Throwable t) {

        Throwable cause = t;
        
        Throwable nextCause;

        while ((nextCause = cause.getCause()) != null) {
            
           cause = nextCause;
        }

        return cause;
    }

}
