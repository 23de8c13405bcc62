/*
 * Implements every parser callback as a no-op that returns null or an empty string, so the parser
 * still matches tokens and reports syntax errors but builds no values and changes no state.
 */
package zero.core.config;

import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.util.List;
import java.util.Map;

class ParseHandler implements ConfigLoader.Handler
   {
   public void gcAppend(Token token, String path, Object value) throws RecognitionException {}
   
   public void gcSet(Token token, String path, Object value) throws RecognitionException {}
   
   public Object getReference(Token ref) { return null; }
   
   /**
    * Returns an empty string rather than null, so the parser can still pass a non-null key to
    * gcSet or gcAppend.
    */
   public String getReferenceValue(Token ref) throws RecognitionException { return ""; }
   
   public void includeFile(Token s, Object o, boolean optional)
     throws TokenStreamException, RecognitionException {}
    
    public void variableSet(Token v, Object value) throws RecognitionException {}
    public void listAdd(List<Object> list, Object value) {}
    public void mapPut(Map<Object, Object> map, Object[] pair) {}
    public List<Object> newList(){ return null; }
    public Map<Object, Object> newMap() { return null; }
    public Object[] newPair(Object k, Object v) { return null; }
    public Number number(Token number) { return null; }
}
