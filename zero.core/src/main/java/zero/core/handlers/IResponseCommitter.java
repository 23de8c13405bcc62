/*
 * Commits the response; onRequest calls it after the log event and before requestEnd.
 */
package zero.core.handlers;

public interface IResponseCommitter {
  
  void commit();
  
}
