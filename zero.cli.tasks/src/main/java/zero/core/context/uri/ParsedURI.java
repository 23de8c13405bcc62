/*
 * Holds the pieces URIParser splits a request URI into: zone, path and an optional value path
 * after '#', plus a settable offset into the value path. The copy constructors copy the four
 * strings but start the offset at zero, while clone keeps it. The two-argument constructor appends
 * a child segment, so path "a" with "b" gives "a/b".
 */
package zero.core.context.uri;

public class ParsedURI implements Cloneable {
  
  private String  uri;
  private String  zone;
  private String  path;
  private String _valuePath      = null;
  private int _valuePathOffset = 0;

  /**
   * Basic construction through the `URIParser`
   * @see zero.core.context.uri.URIParser
   */
  ParsedURI(String uri, String zone, String path, String valuePath) {
    this.uri = uri;
    this.zone = zone;
    this.path = path;
    this._valuePath = valuePath;
  }
  
  public ParsedURI(ParsedURI original) {
    this.uri = original.uri;
    this.zone = original.zone;
    this.path = original.path;
    this._valuePath = original._valuePath;
  }
  
  public ParsedURI(ParsedURI original, String path) {
    this(original);
    this.path += '/' + path;
  }
  
  public String getPath() {
    return path;
  }

  public String getUri() {
    return uri;
  }

  public String getZone() {
    return zone;
  }

  public String getValuePath() {
    return _valuePath;
  }
  
  /**
   * True whenever a value path exists and the offset is at most its length, so an offset equal to
   * the length, or zero on an empty value path, still counts as remaining.
   */
  public boolean hasRemainingValuePath() {
    if(_valuePath != null && _valuePath.length() >= _valuePathOffset)
      return true;
    else
      return false;
  }
  
  public int getValuePathOffset() {
    return _valuePathOffset;
  }
  
  public void setValuePathOffset(int offset) {
    this._valuePathOffset = offset;  
  }
  
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append( "\n" );
    result.append( "Zone : " );
    result.append( this.zone );
    result.append( "\n" );
    result.append( "Original URI : " );
    result.append( this.uri );
    result.append( "\n" );
    result.append( "URI Path : " );
    result.append( this.getPath() );
    result.append( "\n" );
    result.append( "Fragment : " );
    result.append( this.getValuePath() );
    result.append( "\n" );
    return result.toString();
  }

  @Override
  public ParsedURI clone() {
    try {
      return (ParsedURI) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
