/*
 * Keeps a per-thread stack of string-keyed maps that other code uses as a scoped context.
 * getContext returns the top map, creating one if the stack is empty. pushNewContext and
 * pushContext open a nested scope, and popContext closes it. pushDefaultZeroContext opens a scope
 * seeded with the ibiblio listing flag, an empty error list and, if available, the
 * resolver-to-host map.
 */
package zero.cli.tasks.repo.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.mg.Info;
import zero.core.logging.LogHelper;

public class ZeroContext {
private static final String CLASS_NAME = ZeroContext.class.getCanonicalName();
private static final Logger log = Logger.getLogger(CLASS_NAME);
/**
 * Each thread has its own stack, created on first use by getCurrentStack, so contexts never cross
 * threads.
 */
private static ThreadLocal<Stack<ZeroContext>> current = new ThreadLocal<Stack<ZeroContext>>();
private Map<String, Object> contextMap = new HashMap<String, Object>();

    /**
     * Never returns null: on an empty stack a fresh context is pushed and stays there for later
     * calls.
     */
    public static ZeroContext getContext(){
        Stack<ZeroContext> cur = getCurrentStack();
        if(cur.isEmpty()){
            cur.push(new ZeroContext());
        }
        return cur.peek();
    }
    /**
     * Stack.pop throws EmptyStackException when nothing has been pushed on this thread.
     */
    public static ZeroContext popContext(){
        return getCurrentStack().pop();
    }
    public static ZeroContext pushNewContext(){
        return pushContext(new ZeroContext());
    }
    public static ZeroContext pushContext(ZeroContext context){
        getCurrentStack().push(context);
        return context;
    }
    public Object get(String key){
        return contextMap.get(key);
    }
    public void set(String key, Object value){
        contextMap.put(key, value);
    }
    private static Stack<ZeroContext> getCurrentStack(){
        Stack<ZeroContext> cur = current.get();
        if(cur == null){
            cur = new Stack<ZeroContext>();
            current.set(cur);
        }
        return cur;
    }

    public static void pushDefaultZeroContext(boolean listIbiblio, Repository repository, String modulegroup){
        String sourceMethod = "pushDefaultZeroContext";
        
        // The values go into a new top context, so they shadow any outer context until popContext
        // removes it.
        pushNewContext();
        getContext().set("zero.context.list.ibiblio", listIbiblio);
        getContext().set("list_errors", new ArrayList<String>());
        try{
            Map<String, String> hostMap = Info.getResolverWithHostMap(repository, modulegroup);
            getContext().set("zero.context.resolver.hosts", hostMap);
        }catch(Exception ex){
            if(log.isLoggable(Level.FINER)){
                LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "could not obtain the resolver to host map", ex);
            }
        }
    }
}
