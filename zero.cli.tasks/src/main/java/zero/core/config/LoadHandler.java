/*
 * Acts as the loader-side callback for the config parser: it turns each parsed statement into a
 * change to the shared Context or to a stack of variable scopes. References starting with "/" are
 * read from the context; any other name is read from the variable stack. Repeated sets, duplicate
 * appended map keys and repeated variables are logged at CONFIG level and ignored, so the first
 * value wins. Includes are resolved against dependency roots or the including file's directory.
 * For each include, a variable scope is pushed, ConfigLoader.loadFile is called recursively, and
 * the scope is popped afterwards.
 */
package zero.core.config;

import antlr.FileLineFormatter;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.core.utils.VDirectory;
import zero.util.MapStack;

class LoadHandler implements ConfigLoader.Handler
   {
   private static final String CLASS_NAME = LoadHandler.class.getName();
   /**
    * The logger is bound to a resource bundle, so message keys such as DUPLICATE_SET resolve to
    * localized text.
    */
   private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
   private Context _context;
   /**
    * This stack of variable scopes is shared with nested includes, which push a layer before
    * loading and pop it afterwards.
    */
   private MapStack<String, Object> _variables;
   /**
    * Path of the file being loaded; it appears in error locations and is the base for relative
    * includes.
    */
   private String _filename;
   
   public LoadHandler(String filename, Context context, MapStack<String, Object> variables) {
       _context=context;
       _variables=variables;
       _filename=filename;
   }
       
   /**
    * Returns the raw object, which may be a map or list, so it can be embedded as a value;
    * getReferenceValue instead converts the result to a string key.
    */
   public Object getReference(Token ref) {
       String path=ref.getText();
       return path.startsWith("/")?_context.zget(path):_variables.get(path);
   }
    
   /**
    * zget is given this handler as the fallback, so a missing path returns the handler itself,
    * which fails the type check below; only String, Boolean and Number values are turned into
    * text.
    */
   private String getGCValue(Token ref, String path) throws RecognitionException {
       Object val=_context.zget(path,this); // get from context
       Class<?> clazz=val.getClass();
       if(clazz==String.class || clazz==Boolean.class ||Number.class.isAssignableFrom(clazz) )
        return val.toString();
    
       throw new RecognitionException("Value referenced from "+path+" is of type "+val.getClass(), 
                                       _filename, ref.getLine(), ref.getColumn());   	
   }
   
   /**
    * Applies the same scalar-only rule as getGCValue, but reads from the variable scopes.
    */
   private String getVariableValue(Token ref, String path) throws RecognitionException {
       Object val=_variables.get(path);
       Class<?> clazz=val.getClass();
       if(clazz==String.class || clazz==Boolean.class || Number.class.isAssignableFrom(clazz))
        return val.toString();

       throw	new RecognitionException("Variable "+path+" is of type "+val.getClass(), _filename, 
                                         ref.getLine(), ref.getColumn());    	
   }
   
   /**
    * Used by the parser when a Reference is on the left of = or +=: its value becomes the context
    * key.
    */
   public String getReferenceValue(Token ref) throws RecognitionException {
       String path=ref.getText();
       return path.startsWith("/")?getGCValue(ref, path):getVariableValue(ref, path);
   }
   
   /**
    * Three cases: nothing stored (the sentinel this comes back), so zput; both values are maps, so
    * incoming keys already stored are dropped before zpost; otherwise zpost directly. Example:
    * stored {a:1}, appended {a:2,b:3} logs "path#a" and posts only {b:3}, leaving a at 1.
    */
   public void gcAppend(Token token, String path, Object value) throws RecognitionException {
       Object storedValue;

       storedValue=_context.zget(path, this);
       
       try { if(storedValue==this) _context.zput(path, value);
       else {
	     if((storedValue instanceof Map) && (value instanceof Map)) {
			Map<String,Object> storedMap=(Map<String,Object>)storedValue, mapValue=(Map<String,Object>)value;
	
			for (Iterator<Map.Entry<String,Object>> i=mapValue.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry<String,Object> entry=i.next(); 
				if(storedMap.containsKey(entry.getKey())) {
					if(_logger.isLoggable(Level.CONFIG))
        				LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "gcAppend",
							  "DUPLICATE_APPEND", new Object[]{ path+"#"+entry.getKey(), getSourceLocation(token)});
			        	// Removing through the iterator avoids ConcurrentModificationException,
			        	// and it mutates the caller's map so existing keys keep their values.
			        	i.remove();
				}
             } // loop
             
             _context.zpost(path, value);
	} else _context.zpost(path, value);
	}
      } catch(IllegalArgumentException iae) { LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeAppend",
													    "INVALID_GCKEY", new Object[]{path, getSourceLocation(token)});
		RecognitionException re=new RecognitionException("Invalid path "+path, _filename, token.getLine(), token.getColumn());
		re.initCause(iae);
		throw re;	
      }
   }
   
   /**
    * The first assignment to a path wins; a later = on an existing path is logged and skipped, not
    * overwritten.
    */
   public void gcSet(Token token, String path, Object value) throws RecognitionException {
       if(_context.zcontains(path)) { 
          if(_logger.isLoggable(Level.CONFIG))
          LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeSet", 
                "DUPLICATE_SET", new Object[]{path, getSourceLocation(token)});
          return;
       }
	
       try {
          _context.zput(path, value);
	} 
       catch(IllegalArgumentException iae) {
            LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeSet", 
                "INVALID_GCKEY", new Object[]{path, getSourceLocation(token)});
    		RecognitionException re=new RecognitionException("Invalid path "+path, _filename, token.getLine(), token.getColumn());
    		re.initCause(iae);
    		throw re;		
       }
   }
   
   /**
    * A variable name already present is logged and left unchanged, matching gcSet's first-wins
    * rule.
    */
   public void variableSet(Token v, Object value) throws RecognitionException {

      String varName=v.getText();
      if(_variables.containsKey(varName)) {
        if(_logger.isLoggable(Level.CONFIG)) 
          LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "variableSet", 
    		  "DUPLICATE_VARIABLE", new Object[]{varName, getSourceLocation(v)});
        return;
      }		
      _variables.putLast(varName, value);
   }
   
   /**
    * Formats a location as "file:line:column" for log messages.
    */
   private String getSourceLocation(Token t) {
      return _filename+":"+t.getLine()+":"+t.getColumn();
   }
   
   /**
    * An absolute path is used as given, and returns early if it is optional and missing. A
    * relative path is resolved through the longest matching dependency root, or else against the
    * including file's directory. The object o becomes the variable scope of the included file.
    */
   public void includeFile(Token s, Object o, boolean optional)
	    throws TokenStreamException, RecognitionException {
		String includedFileName=s.getText();
		File includedFile=new File(includedFileName), includingFile=new File(_filename);

		if(!FileUtils.isAbsolute(includedFile)) {
			// Holds dependency names; each name's root path is stored under
			// /config/dependencies/<name>.
			List<String> dependencies=(List<String>)this._context.zget("/config/dependencies");

			/* Resolve included file against a dependency */
			String matchingRootPath="", includingFilePath="";

			try { includingFilePath=includingFile.getParentFile().getCanonicalPath();
			} catch(IOException e) {
            	String msg=FileLineFormatter.getFormatter().getFormatString(_filename, s.getLine(), s.getColumn());
				throw	new TokenStreamException(msg, e);
			}

		    for (String dependency : dependencies) {
                String dependencyRoot=(String)_context.zget("/config/dependencies/"+ dependency);
				// Keeps the longest root that prefixes the including directory. Example: with
				// roots "/app" and "/app/lib" and including directory "/app/lib/conf", "/app/lib"
				// wins and the relative part is "conf".
				if(dependencyRoot.length()>matchingRootPath.length() && includingFilePath.startsWith(dependencyRoot))
					matchingRootPath=dependencyRoot;
			}
	            
			if(matchingRootPath.length()>0) {
				String relativePath=includingFilePath.substring(matchingRootPath.length());
				while(relativePath.startsWith("/")) relativePath=relativePath.substring(1);			

               includedFile=VDirectory.getVFile(relativePath+"/"+includedFileName, null, _context);

               // A null result means the file was not found in the virtual directory; an optional
               // include is skipped silently.
               if(includedFile==null)
                  if(optional) {
                        return;
                  } else {
                      throw new RecognitionException("config failed to find included file in virtualized directory:  " + 
                          relativePath+"/"+includedFileName, _filename, s.getLine(), s.getColumn());
                   }
			} else includedFile=new File(includingFilePath, includedFileName);

		} else if(optional && !includedFile.exists()) return;

		// An empty scope is used when no object follows the include, so the push and pop below
		// stay balanced.
		if(o==null)  o=new HashMap<String, Object>(2);
		
		_variables.addLast((Map<String, Object>)o);
		
		try {		
		   ConfigLoader.loadFile(includedFile.getAbsolutePath(), _context, _variables);
		} catch(FileNotFoundException fe) {
			RecognitionException re=new RecognitionException("Could not "+"include file "+includedFileName, _filename, 
                                                              s.getLine(), s.getColumn());
			re.initCause(fe);
			throw re;
		} finally {
			// Pops in finally so the scope is removed even when loading fails.
			_variables.removeLast();
		}
	}
    
    /**
     * Number tokens become Long and anything else becomes Double: "42" gives 42L and "4.2e1" gives
     * 42.0. Integer text beyond the long range makes Long.parseLong throw NumberFormatException.
     */
    public Number number(Token numberToken) {
        String numberText=numberToken.getText();
        return numberToken.getType()==zero.core.config.antlr.Config2LexerTokenTypes.Number
          ?(Number)Long.parseLong(numberText):Double.valueOf(numberText);
    }
    
    public void listAdd(List<Object> list, Object value) { list.add(value); }
    
    /**
     * The key goes at index 0 and the value at index 1, which is the layout mapPut reads.
     */
    public Object[] newPair(Object k, Object v) { return new Object[]{k, v}; }
    
    public void mapPut(Map<Object, Object> map, Object[] pair) { map.put(pair[0], pair[1]); }
    
    public List<Object> newList(){ return new ArrayList<Object>(); }
    
    public Map<Object, Object> newMap() { return new HashMap<Object, Object>(); }
}
