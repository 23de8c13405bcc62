/*
 * Loads application configuration into a Context. initialize first reads the root's
 * .zero/private/resolved.properties and records the root, name, zero home, runtime paths and an
 * ordered dependency list under /config, with the main application first. It then loads
 * config/zero.config from each dependency root in that order, passing one variables stack to every
 * load. Each load records its path in /config/_files and runs the ANTLR lexer and parser, which
 * report what they read through a Handler. Parse errors leave as RuntimeException with the file
 * name filled in where it was missing.
 */
package zero.core.config;

import antlr.ANTLRException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.antlr.Config2Lexer;
import zero.core.config.antlr.Config2Parser;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.util.MapStack;
import zero.util.UTF8FileReader;

public class ConfigLoader
{
    private static final String CLASS_NAME = ConfigLoader.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger( CLASS_NAME, "zero.core.config.messages" );
    
    /**
     * Callbacks through which parsing reaches the outside; processFile gives the handler to the
     * lexer, and the implementations used here are LoadHandler, which writes into a Context, and
     * ParseHandler, which takes no Context.
     */
    public interface Handler
    {
        public Object getReference( Token nameToken );
        public String getReferenceValue( Token nameToken )
            throws RecognitionException;
        public void gcSet( Token token, String name, Object value )
            throws RecognitionException;
        public void gcAppend( Token token, String name, Object value )
            throws RecognitionException;
        public void variableSet( Token name, Object value )
            throws RecognitionException;
        public void includeFile( Token nameToken, Object name, boolean optional )
            throws TokenStreamException, RecognitionException;
        public Number number( Token token );
        public Object[] newPair( Object key, Object value );
        public Map<Object, Object> newMap();
        public void mapPut( Map<Object, Object> map, Object[] pair );
        public List<Object> newList();
        public void listAdd( List<Object> list, Object item );
    }
    
    /**
     * A new Context replaces the global one before loading, so values held by an earlier global
     * context are not seen afterwards.
     */
    public static void initialize( String applicationRootDirectory )
    {
        Context context = new Context();
        GlobalContext.setContext( context );
        initialize( applicationRootDirectory, context );
    }
    
    public static void initialize( String applicationRootDirectory, Context context )
    {
        // the application's ${root}/.zero/private/resolved.properties lists the main application and its
        // dependencies; the config/zero.config of each of them is loaded in that order.
        
        loadResolvedProperties( applicationRootDirectory, context );
        
        // The same stack, starting with one empty map, is passed to the load of every dependency's
        // file.
        MapStack<String, Object> variables = new MapStack<String, Object>( 2 );
        variables.addLast( new HashMap<String, Object>() );
        
        // Never null here: loadResolvedProperties either stores this list or throws.
        List<String> dependencies = (List<String>)context.zget( "/config/dependencies" );
        
        for ( String dependency : dependencies )
        {
            String dependencyRoot = (String)context.zget( "/config/dependencies/" + dependency );
            // For example, a dependency root of /apps/demo gives /apps/demo/config/zero.config.
            String fileName = dependencyRoot + File.separator + "config" + File.separator + "zero.config";
            // A missing file is only logged at FINE and the loop goes on; a parse error escapes as
            // RuntimeException and stops the remaining dependencies.
            try {
                ConfigLoader.loadFile( fileName, context, variables );
            }
            catch ( FileNotFoundException x ) {
                // this is OK
                if ( _logger.isLoggable( Level.FINE ) )
                {
                    LogHelper.log( _logger, Level.FINE, CLASS_NAME, "initialize", "Failed to find config file " + fileName );
                }                            
            }
        }
    }
    
    public static void loadResolvedProperties( String applicationRootDirectory )
    {
        loadResolvedProperties( applicationRootDirectory, GlobalContext.getContext() );
    }

    public static void loadResolvedProperties( String applicationRootDirectory, Context context )
    {
        // The canonical form makes /config/root absolute and resolves relative segments; an
        // IOException from this becomes a RuntimeException.
        applicationRootDirectory = getNormalizedPath( applicationRootDirectory );
        
        File resolvedPropertiesFile = new File( applicationRootDirectory, ".zero/private/resolved.properties" );
        Properties resolvedProperties = loadProperties( resolvedPropertiesFile );
        String _dep = resolvedProperties.getProperty( "dependencies" );
        if ( _dep != null )
        {
            // Entries are used exactly as split, without trimming; for example, "app,libA" makes
            // app the main application and libA a dependency.
            String[] dependencies = _dep.split( ",");
            // get some required things to look for
            String natives = resolvedProperties.getProperty( "natives" );
            String classpath = resolvedProperties.getProperty( "classpath.cli" );
            String bootstrapClasspath = resolvedProperties.getProperty( "classpath.cli.bootstrap" );
            // The ZERO_HOME environment variable wins; the zerohome property is used only when it
            // is unset.
            String zerohome = System.getenv( "ZERO_HOME" );
            if ( zerohome == null ) {
                // fall back to the zero home recorded in resolved.properties
                zerohome = resolvedProperties.getProperty( "zerohome" );
            }
            
            // first dependency is the main application always
            String appName = dependencies[0];
            context.zput( "/config/root", applicationRootDirectory );
            context.zput( "/config/name", appName );
            // this one can be null
            if ( zerohome != null ) {
                context.zput( "/config/zerohome", zerohome );
            }
            
            context.zput( "/config/runtime/natives", natives );
            context.zput( "/config/runtime/classpath", classpath);
            context.zput( "/config/runtime/bootstrapClasspath", bootstrapClasspath);
            // A new list is stored before appending, so a repeated call restarts the dependency
            // list.
            context.zput( "/config/dependencies", new ArrayList<String>() );
            context.zpost( "/config/dependencies", appName );
            context.zput( "/config/dependencies/" + appName, applicationRootDirectory );
            
            
            // other dependencies
            for ( int i = 1; i < dependencies.length; i++ )
            {
                String dependencyName = dependencies[i];
                String dependencyRoot = resolvedProperties.getProperty( dependencyName );
                // A dependency with no root property of its own is skipped and gets no entry under
                // /config/dependencies.
                if ( dependencyRoot != null )
                {
                    File f = new File( dependencyRoot );
                    if ( ! FileUtils.isAbsolute( f ) )
                    {
                        // A relative root is taken under the application root, e.g. "../lib" with
                        // root /apps/demo gives /apps/demo/../lib, because getAbsolutePath does
                        // not normalize.
                        f = new File( applicationRootDirectory, dependencyRoot );
                    }
                    String path = f.getAbsolutePath();
                    
                    context.zpost( "/config/dependencies", dependencyName );
                    context.zput( "/config/dependencies/" + dependencyName, path );
                }
            }
        }
        else
        {
            // A resolved.properties without a dependencies key stops initialization.
            throw new RuntimeException( "No dependencies found in " + resolvedPropertiesFile );
        }        
    }
    
    private static String getNormalizedPath( String applicationRootDirectory )
    {
        try
        {
            return new File( applicationRootDirectory ).getCanonicalPath();
        }
        catch ( IOException x )
        {
            throw new RuntimeException( x );
        }
    }
    
    /**
     * A missing or unreadable file is reported as a RuntimeException naming it.
     */
    private static Properties loadProperties( File f )
    {
        try
        {
            InputStream is = new FileInputStream( f );

            Properties resolvedProperties = new Properties();
            resolvedProperties.load( is );
            is.close();
            return resolvedProperties;
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "Failed while loading " + f, e );            
        }
    }
    /**
     * Load the contents of a Zero configuration into the global context
     * @param path - the path of the zero configuration to be loaded
     * @throws FileNotFoundException 
     */
    public static void loadFile( String path )
        throws FileNotFoundException
    {
        // Loads into whatever Context is currently global.
        loadFile( path, GlobalContext.getContext() );
    }

    public static void loadFile( String path, Context context )
        throws FileNotFoundException
    {
        // A fresh variables stack per call means variables set here are not shared with other
        // separate loadFile calls, unlike the loads made by initialize.
        MapStack<String, Object> variables = new MapStack<String, Object>( 2 );
        variables.addLast( new HashMap<String, Object>() );
        loadFile( path, context, variables );
    }
    
    public static void loadFile( String path, Context context, MapStack<String, Object> variables )
        throws FileNotFoundException
    {
        loadFile( new UTF8FileReader( path ), path, context, variables );
    }

    public static void loadFile( Reader reader, String path, Context context, MapStack<String, Object> variables )
    {
        // The first load creates the list; a path already in it is not added again, but the file
        // is still parsed again.
        @SuppressWarnings( "unchecked" )
        List<String> files = (List<String>)context.zget( "/config/_files" );
        if ( files == null ) {
            files = new ArrayList<String>();
            files.add( path );
            context.zput( "/config/_files", files );
        }
        else if ( ! files.contains( path ) ) { 
            context.zpost( "/config/_files", path );
        }
        
        Handler handler;
        try
        {
            // The reader is closed by processFile whether parsing succeeds or fails.
            handler = new LoadHandler( path, context, variables );
            processFile( reader, handler );
        }
        catch ( RecognitionException x )
        {
            // The file name is filled in only when the parser left it unset, so error messages
            // name the file being loaded.
            if ( x.fileName == null )
                x.fileName = path;
            
            throw new RuntimeException( x );
        }
        catch ( TokenStreamRecognitionException x )
        {
            // A token stream error carries its RecognitionException in recog, so the file name is
            // set on that inner exception.
            if ( x.recog.fileName == null )
                x.recog.fileName = path;
            
            throw new RuntimeException( x );
        }
        catch ( ANTLRException x )
        {
            throw new RuntimeException( x );
        }
    }
    
    /**
     * Checks a file against the grammar without writing to any Context; a missing file raises
     * FileNotFoundException from the reader, and grammar errors become RuntimeException.
     */
    public static void parseFile( File configFile )
        throws FileNotFoundException
    {
        Reader reader = null;
        try {
            reader = new UTF8FileReader( configFile );
            Handler handler = new ParseHandler();
            processFile( reader, handler );
        }
        catch ( ANTLRException x )
        {
            throw new RuntimeException( x );
        }
    }
    
    private static void processFile( Reader reader, Handler handler )
        throws ANTLRException
    {
        try {
            // The lexer must hold the handler before the parser, which reads tokens from this
            // lexer, is built.
            Config2Lexer configLexer = new Config2Lexer( reader );
            configLexer.setHandler( handler );
            Config2Parser parser = new Config2Parser( configLexer );
            // Parsing starts at the grammar's config rule.
            parser.config();            
        }
        finally {
            // Runs on success and failure alike; a failure to close is logged at FINE only and
            // does not replace an exception from parsing.
            try {
                if ( reader != null )
                    reader.close();
            }
            catch ( IOException e ) {
                if ( _logger.isLoggable( Level.FINE ) )
                {
                    LogHelper.log( _logger, Level.FINE, CLASS_NAME, "processFile", "Failed to close input stream", e );
                }                                            
            }
        }
    }
}
