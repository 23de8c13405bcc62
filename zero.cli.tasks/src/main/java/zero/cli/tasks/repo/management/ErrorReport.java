package zero.cli.tasks.repo.management;

import java.util.Objects;
import java.util.logging.Level;

/**
 * One problem met while resolving a module or listing a repository: the message to log, the level
 * to log it at and, for some problems, its kind, which decides the hints Report adds.
 */
public class ErrorReport {

    /**
     * The kinds of problem that Report gives a hint for.
     */
    public enum Type {
        filtered, timeout, unknown_host, mg_mismatch, rejected, checksum
    }

    /**
     * Mutable although equals and hashCode read it, so a report must not have its message changed
     * while it is held in a hash-based set or map.
     */
    private String message;

    private final Level level;

    private Type type;

    public ErrorReport(String message, Level level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * @return the kind of problem, or null when none was set
     */
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Two reports are equal when message, level and type are equal, so a problem met twice is
     * recorded once.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ErrorReport)) {
            return false;
        }
        ErrorReport other = (ErrorReport) o;
        // An enum is compared by identity, and two reports with no type set match on this field.
        return Objects.equals(message, other.message) && Objects.equals(level, other.level) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, level, type);
    }
}
