/*
 * Turns the syntax tree built by the JSON parser into Java values: maps or callback-built objects,
 * lists or callback-built arrays, strings, Long or Double, Boolean and null. parse recurses over
 * each node's children. Any container holding a direct string value that starts with "$jref" is
 * recorded in refs. fix must then be called on the root result to replace those strings with their
 * resolved targets. When the callback requires named objects, a key stack lets each new container
 * learn the key it is stored under.
 */
package zero.json.antlr;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import zero.json.JsonArrayCallback;
import zero.json.JsonObjectCallback;
import zero.json.JsonParserCallback;
import zero.json.internal.Jref;
import zero.json.internal.StandardJsonParserCallback;
import zero.json.internal.StringFilterRegistry;

public class JsonTreeWalker extends TreeParser implements JsonLexerTokenTypes
 {

  
  /**
   * Replaced by the constructor's callback; this default only stays when the no-argument
   * constructor is used.
   */
  private JsonParserCallback parserCB = new StandardJsonParserCallback();
  private StringFilterRegistry stringFilterRegistry = null;
  /**
   * Stays null unless the callback requires named objects, and every push, pop and peek checks for
   * null first.
   */
  private Stack<String> keyStack = null;

  /**
   * Constructor for this class using the given callback.
   *
   * @param cb the callback to use.
   */
  public JsonTreeWalker(JsonParserCallback cb) {

    this();
    this.parserCB = cb;
    if(cb.requireNamedObjects()) {
      keyStack = new Stack<String>();
    }
  }

  public void setStringFilterRegistry(StringFilterRegistry filterRegistry) {
    this.stringFilterRegistry = filterRegistry;
  }



  /**
   * Throwing here makes any recognition error escape parse unchecked instead of skipping the bad
   * node.
   */
  public void reportError(RecognitionException ex) {
    throw new RuntimeException(ex);
  }

  
  /**
   * Resolves each recorded reference against the root value obj and overwrites its slot. List
   * slots use the stored index, so a key of 2 becomes set(2, resolved). Clearing refs afterwards
   * keeps a second call from reapplying stale entries.
   */
  public void fix(Object obj) {
    for(JrefVO ref:refs) {
      for(JrefVO.JrefKey key:ref.keys) {
          Object resolved = Jref.decode(obj, key.jref);
          if(ref.container instanceof List) {
            int idx = Integer.parseInt(key.key.toString());
            ((List)ref.container).set(idx, resolved);
          } else {
            ((Map)ref.container).put(key.key, resolved);
          }
      }
    }
    refs.clear();
  }
  
  /**
   * One entry per container with at least one "$jref" string value, listing each slot (map key or
   * list index) with its reference text.
   */
  public static class JrefVO {
    public static class JrefKey {
      public Object key;
      public String jref;
      public JrefKey(Object key, String jref){
        this.key = key;
        this.jref = jref;
      }
    }
  public ArrayList<JrefKey> keys = new ArrayList<JrefKey>();
  public Object container;
  public void addRef(Object key, String jref) {
    keys.add(new JrefKey(key,jref));
  }
}
  
/**
 * Filled during parse; inner containers finish first, so they are added before the containers that
 * hold them.
 */
public ArrayList<JrefVO> refs = new ArrayList<JrefVO>();

public JsonTreeWalker() {
	tokenNames = _tokenNames;
}

	/**
	 * Builds the value for one node, recursing into its children, and leaves the following sibling
	 * in _retTree.
	 */
	public final Object  parse(AST _t) throws RecognitionException {
		Object result;
		
		AST parse_AST_in = (_t == ASTNULL) ? null : _t;
		AST o = null;
		AST s = null;
		AST n = null;
		AST tr = null;
		AST fl = null;
		AST nu = null;
		AST ary = null;
		
		result = null;
		
		try {      // for error handling
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType() ) {
			case Object:
			{
				o = _t;
				match(_t,Object);
				_t = _t.getNextSibling();
				
					Map<String,Object> objectMap = null;
					String keyForObjectCreation = null;
		
					// The top of the stack is the key of the member whose value this is, or null
					// at the root. Arrays push nothing, so an object inside an array under "items"
					// also gets "items".
					if( null != keyStack && ! keyStack.isEmpty()) {
			            keyForObjectCreation = keyStack.peek();
			         }
			          
	
					JsonObjectCallback objectCB = parserCB.createJsonObject(keyForObjectCreation);
			          
			    if( null == objectCB) {
						objectMap = new HashMap<String,Object>();
			    }
				    
				    AST child = o.getFirstChild();
				    JrefVO ref = null;
					// Children alternate key then value, so the body advances child once and the
					// loop update once more: {"a":1} yields String "a", then Number 1.
					for (; child != null; child = child.getNextSibling()) {
			
			                        String key = (String) parse(child);						
	
			    			// Pushed before the value is parsed so nested containers see this key,
			    			// and popped right after.
			    			if( null != keyStack) {
	     						keyStack.push(key);
			    			}
			    	
	     					child = child.getNextSibling();
	
							Object value = parse(child);
	
			    			if( null != keyStack) {
			    				keyStack.pop();
			    			}
			    			
	
	          if( null != objectCB) {
	          	objectCB.put(key, value);
	          } else {
	            objectMap.put(key,value);
	          }
	          
	          // Only direct string values are recorded; strings inside nested containers are
	          // recorded by that container's own parse call.
	          if(value instanceof String) {
	            if(((String)value).startsWith("$jref")){
	              if(ref == null) {
	                ref = new JrefVO();
	              }
	              ref.addRef(key, (String)value);
	            }
	          }
	          
					}
		
					if( null != objectCB) {
		        result = objectCB.getObject();
		      } else {
		        result = objectMap;
		      }
					// The container is the final returned object, so fix writes into what the
					// caller receives.
					if(ref != null) {
					  ref.container = result;
					  refs.add(ref);
					}
				
				break;
			}
			case Array:
			{
				ary = _t;
				match(_t,Array);
				_t = _t.getNextSibling();
				
					ArrayList<Object> arrayList = null;
		
			    String keyForObjectCreation = null;
			          
			    if( null != keyStack && ! keyStack.isEmpty()) {
			    	keyForObjectCreation = keyStack.peek();
			    }
	
			    JsonArrayCallback arrayCB = parserCB.createJsonArray(keyForObjectCreation);
			          
			    if( null == arrayCB) {
			    	arrayList = new ArrayList<Object>();
			    }
			    
			    // Element index, stored as the reference key for list slots.
			    int i = 0;
			    JrefVO ref = null;
					AST child = ary.getFirstChild();
					while(child != null) {
	      
						Object elem = parse(child);
	
	          if( null != arrayCB) {
	          	arrayCB.add(elem);
	          } else {
	            arrayList.add(elem);
	          }
	            
	          if(elem instanceof String) {
	            if(((String)elem).startsWith("$jref")){
	              if(ref == null) {
	                ref = new JrefVO();
	              }
	              ref.addRef(i, (String)elem);
	            }
	          }
					  child = child.getNextSibling();
					  i++;
					  
					}
				  if( null != arrayCB) {
			        result = arrayCB.getObject();
			      } else {
			        result = arrayList;
			      }
          if(ref != null) {
            ref.container = result;
            refs.add(ref);
          }
				break;
			}
			case String:
			{
				s = _t;
				match(_t,String);
				_t = _t.getNextSibling();
				
					// Applies to member keys too, since keys are parsed as String nodes.
					result = (null == stringFilterRegistry) ? 
							  s.getText() : stringFilterRegistry.decodeString(s.getText());
				
				break;
			}
			case Number:
			{
				n = _t;
				match(_t,Number);
				_t = _t.getNextSibling();
				
				// Long is tried first; "42" gives Long 42, while "1.5", "1e3" or digits beyond the
				// long range fail and fall back to Double.
				try {
					result = Long.parseLong(n.getText());
				} catch (NumberFormatException e) {
					result = Double.parseDouble(n.getText());
				}
				
				break;
			}
			case True:
			{
				tr = _t;
				match(_t,True);
				_t = _t.getNextSibling();
				
					// The token text "true" parses to true; the False case below yields false the
					// same way.
					result = Boolean.parseBoolean(tr.getText());
				
				break;
			}
			case False:
			{
				fl = _t;
				match(_t,False);
				_t = _t.getNextSibling();
				
					result = Boolean.parseBoolean(fl.getText());
				
				break;
			}
			case Null:
			{
				nu = _t;
				match(_t,Null);
				_t = _t.getNextSibling();
				
					result = null;
				
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"Object",
		"Array",
		"String",
		"Escapes",
		"HexDigit",
		"Number",
		"Digit",
		"True",
		"False",
		"Null",
		"'{'",
		"'}'",
		"'['",
		"']'",
		"','",
		"':'",
		"WS"
	};
	
	}
