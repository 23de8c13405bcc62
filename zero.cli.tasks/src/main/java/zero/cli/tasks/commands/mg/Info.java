/*
 * Gathers and shows the resolver setup of the repository's current module group. runTask builds a
 * map with getModuleGroupMap and either prints it as JSON on standard output or hands it to
 * displayModuleGroupMap, which logs the header, the site.xml location, the resolver lists through
 * logResolverList and the chains through logChain. The map is either built in code from the Ivy
 * bootstrap settings or made by running the mg_info.xslt stylesheet from the config home over the
 * module group's site.xml and decoding its output as JSON. getResolverWithHostMap reuses the same
 * map to give a name-to-host lookup. Failures are logged as warnings and turn a zero exit code in
 * GlobalContext into 1.
 */
package zero.cli.tasks.commands.mg;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class Info extends ZeroSubTask
{
   /**
    * Used as the source class in every log call and as the logger name.
    */
   private static final String CLASS_NAME = Info.class.getCanonicalName();
   private static final Logger log = Logger.getLogger(CLASS_NAME);

   /**
    * Map key for the path of site.xml; displayModuleGroupMap logs resolvers and chains only when
    * this key is present.
    */
   public static final String SITE_LOCATION = "location";
   /**
    * Map key for the module group name; every map from getModuleGroupMap has it, and
    * displayModuleGroupMap relies on it being there.
    */
   public static final String MODULE_GROUP = "modulegroup";

   /**
    * Keys for the lists of resolver maps and of chain maps, which come from the stylesheet output
    * or, for zero and chain, from the Ivy bootstrap settings.
    */
   private static final String XSLT_MAVEN = "maven";
   private static final String XSLT_ZERO = "zero";
   private static final String XSLT_CHAIN = "chain";


   /**
    * {@inheritDoc}
    */
   @Override
   public void runTask(java.util.List<String> args)
   {
      String sourceMethod = "runTask";
      if (log.isLoggable(Level.FINEST))
      {
         LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup info");
      }
      try
      {
         CommandLine parser = new CommandLine();
         java.util.List<String> options = new ArrayList<String>();
         options.add("-json");
         // -json is the only option this command accepts.
         parser.setValidOptions(options, 0);
         parser.parse(args);

         // The map is built before the output mode is chosen, so any exception from reading
         // site.xml or running the stylesheet ends the command in the catch blocks below with
         // nothing printed.
         String moduleGroup = getRepository().getModuleGroup();
         Map<String, Object> current = getModuleGroupMap(getRepository(), moduleGroup);
         if (parser.hasOption("-json"))
         {
            // JSON mode sets the noMessage flag in the global context and writes to standard
            // output rather than to the log.
            GlobalContext.zput("/tmp/task/noMessage", Boolean.TRUE);
            // A failure to encode is logged as SEVERE and rethrown as CliException, which the last
            // catch block below turns into exit code 1.
            try
            {
               System.out.println(Json.encode(current, true));
            }
            catch (Exception ex)
            {
               LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
               throw new CliException(ex);
            }
         }
         else
         {
            // Text mode starts with an empty indent, so headings start at column zero and entries
            // get one tab.
            displayModuleGroupMap(log, current, "");
         }
      }
      catch (TransformerConfigurationException ex)
      {
         // Each checked exception from building the map gets the same handling: a warning with the
         // localized message and the exception, then the exit code update.
         LogHelper.log(
            log,
            Level.WARNING,
            CLASS_NAME,
            sourceMethod,
            Messages.getString("Info.couldNotObtainModuleGroups"),
            ex);
         // The exit code is raised to 1 only when it is still 0, so a nonzero code set earlier in
         // the run is kept.
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
      catch (SAXException ex)
      {
         LogHelper.log(
            log,
            Level.WARNING,
            CLASS_NAME,
            sourceMethod,
            Messages.getString("Info.couldNotObtainModuleGroups"),
            ex);
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
      catch (ParserConfigurationException ex)
      {
         LogHelper.log(
            log,
            Level.WARNING,
            CLASS_NAME,
            sourceMethod,
            Messages.getString("Info.couldNotObtainModuleGroups"),
            ex);
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
      catch (TransformerException ex)
      {
         LogHelper.log(
            log,
            Level.WARNING,
            CLASS_NAME,
            sourceMethod,
            Messages.getString("Info.couldNotObtainModuleGroups"),
            ex);
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
      catch (IOException ex)
      {
         LogHelper.log(
            log,
            Level.WARNING,
            CLASS_NAME,
            sourceMethod,
            Messages.getString("Info.couldNotObtainModuleGroups"),
            ex);
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
      catch (CliException ex)
      {
         // the message has already been logged, only set the exit code
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
   }


   /**
    * Gets the data about a module group as a <code>Map</code>
    * 
    * @param moduleGroup
    *           the name of the module group
    * @return the result as a <code>Map</code> with key value pairs where the key will be a String of the source and
    *         the value is a List of Maps for 'maven', 'zero' or 'chain'
    * @throws CliException
    * @throws TransformerConfigurationException
    * @throws SAXException
    * @throws ParserConfigurationException
    * @throws TransformerException
    * @throws IOException
    */
   public static Map<String, Object> getModuleGroupMap(Repository repository, String moduleGroup)
      throws CliException,
         TransformerConfigurationException,
         SAXException,
         ParserConfigurationException,
         TransformerException,
         IOException
   {
      // The module group name goes in first; in the site.xml path, a stylesheet result with a
      // modulegroup key would replace it, because putAll overwrites existing keys.
      Map<String, Object> map = new HashMap<String, Object>();
      map.put(MODULE_GROUP, moduleGroup);
      // With Ivy bootstrap settings, site.xml is not read at all and a fixed layout is built
      // instead. Example: host h gives {modulegroup: g, chain: [{remote: [zero1]}], zero: [{host:
      // h, name: zero1}]} with no location key.
      Map<String, String> ivyInfo = repository.getIvyBootstrap();
      if (ivyInfo != null)
      {
         Map<String, java.util.List<String>> remoteMap = new HashMap<String, java.util.List<String>>(1);
         remoteMap.put("remote", Arrays.asList(new String[] { "zero1" }));
         map.put("chain", Arrays.asList(new Map[] { remoteMap }));
         Map<String, String> zero1Map = new HashMap<String, String>(2);
         zero1Map.put("host", ivyInfo.get("zero.repo.host"));
         zero1Map.put("name", "zero1");
         map.put("zero", Arrays.asList(new Map[] { zero1Map }));
      }
      else
      {
         // first get the module group directory
         File mGroupDir = repository.getModuleGroupDir(moduleGroup);
         // Without site.xml the map holds only the module group name, and displayModuleGroupMap
         // then logs just the header.
         File siteXml = new File(mGroupDir, "site.xml");
         if (siteXml.exists())
         {
            // The location is stored as soon as site.xml exists, even if the config directory or
            // the stylesheet is missing, so display can show the location with no resolvers under
            // it.
            map.put(SITE_LOCATION, ToolsUtils.getPath(siteXml));
            File configDir = Manager.getConfigHome(ZeroBaseTask.getZeroHomeFile());
            if (configDir.exists())
            {
               File style = new File(configDir, "mg_info.xslt");
               if (style.exists())
               {
                  // The stylesheet is compiled into Templates on every call and applied to a DOM
                  // of site.xml from IvyUtils; the transformed text is collected in a
                  // StringWriter.
                  TransformerFactory tf = TransformerFactory.newInstance();
                  // Use the TransformerFactory to process the stylesheet Source and generate a Transformer.
                  Source xsltSource = new StreamSource(style);
                  StringWriter sw = new StringWriter();
                  Source source = new DOMSource(IvyUtils.getDocument(siteXml));
                  Result result = new StreamResult(sw);
                  Templates transformation = tf.newTemplates(xsltSource);
                  Transformer transformer = transformation.newTransformer();
                  transformer.transform(source, result);

                  // The stylesheet output is expected to be JSON text; the Ivy pattern placeholder
                  // is blanked out before decoding.
                  String jsonResult = sw.toString();
                  jsonResult = ToolsUtils.replaceToken(
                     jsonResult,
                     "${ivy.local.default.ivy.pattern}",
                     "");

                  Object decoded = Json.decode(jsonResult);
                  // Only a decoded JSON object is merged; any other decoded value leaves the map
                  // as built so far, and merged keys such as maven, zero or chain overwrite equal
                  // keys.
                  if (decoded != null && decoded instanceof Map)
                  {
                     map.putAll((Map) decoded);
                  }
               }
            }
         }
      }
      return map;
   }


   /**
    * Get a map of all the resolvers and hosts for the module group.
    * 
    * @param moduleGroup
    *           the module group
    * @return a Map where the key is the name and the value is the host - can return an empty map
    * @throws CliException
    * @throws TransformerConfigurationException
    * @throws SAXException
    * @throws ParserConfigurationException
    * @throws TransformerException
    * @throws IOException
    */
   public static Map<String, String> getResolverWithHostMap(Repository repository, String moduleGroup)
      throws CliException,
         TransformerConfigurationException,
         SAXException,
         ParserConfigurationException,
         TransformerException,
         IOException
   {
      // Builds a name-to-host lookup from the maven and zero lists; chain entries are ignored and
      // the result is empty when neither list is present.
      Map<String, String> result = new HashMap<String, String>();

      Map<String, Object> current = getModuleGroupMap(repository, moduleGroup);

      Object obj = current.get(XSLT_MAVEN);
      if (obj != null && obj instanceof java.util.List)
      {
         for (Object resolver : (java.util.List) obj)
         {
            if (resolver instanceof Map)
            {
               Object name = ((Map) resolver).get("name");
               Object host = ((Map) resolver).get("host");
               // Maven entries missing a name or a host are skipped.
               if (name != null && host != null)
               {
                  result.put(name.toString(), host.toString());
               }
            }
         }
      }
      // Zero resolvers are added after the maven ones, so a zero resolver with a matching name
      // replaces the host. Example: maven {name: r, host: a} and zero {name: r, host: b} give r ->
      // b.
      obj = current.get(XSLT_ZERO);
      if (obj != null && obj instanceof java.util.List)
      {
         for (Object resolver : (java.util.List) obj)
         {
            if (resolver instanceof Map)
            {
               result.put(((Map) resolver).get("name").toString(), ((Map) resolver).get("host").toString());
            }
         }
      }
      return result;
   }


   /**
    * Calls methods to display various parts of the map to the log
    * 
    * @param log
    *           the logger to use
    * @param current
    *           the map containing the information
    * @param indent
    *           an indentation string
    */
   public static void displayModuleGroupMap(Logger log, Map<String, Object> current, String indent)
   {
      String sourceMethod = "displayModuleGroupMap";
      // The header is logged for every map, but everything else needs the site.xml location, so a
      // map built from the Ivy bootstrap settings shows only this header.
      String moduleGroup = current.get(MODULE_GROUP).toString();
      LogHelper.log(
         log,
         Level.INFO,
         CLASS_NAME,
         sourceMethod,
         Messages.getString("Info.displayModuleGroup", new String[] { moduleGroup }));
      Object siteXml = current.get(SITE_LOCATION);
      if (siteXml != null)
      {
         LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + Messages.getString(
            "Info.displaySiteXmlLocation",
            new String[] { moduleGroup, siteXml.toString() }));
         Object obj = current.get(XSLT_MAVEN);
         if (obj != null && obj instanceof java.util.List)
         {
            logResolverList(log, (java.util.List) obj, Messages.getString("Info.listOfMavenResolvers"), indent);
         }
         obj = current.get(XSLT_ZERO);
         if (obj != null && obj instanceof java.util.List)
         {
            logResolverList(log, (java.util.List) obj, Messages.getString("Info.listOfZeroResolvers"), indent);
         }
         // Each chain entry must be a map of chain name to resolver names; entries of any other
         // kind are skipped.
         obj = current.get(XSLT_CHAIN);
         if (obj != null && obj instanceof java.util.List)
         {
            for (Object chain : (java.util.List) obj)
            {
               if (chain instanceof Map)
               {
                  logChain(log, (Map) chain, indent);
               }
            }
         }
         // A blank line closes the block.
         LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
      }
   }


   /**
    * Logs a list of resolvers contained within the module group maps
    * 
    * @param log
    *           the logger to use
    * @param resolvers
    *           the list of resolvers
    * @param heading
    *           the heading to use to identify 'maven' vs 'zero'
    * @param indent
    *           an indentation string
    */
   protected static void logResolverList(Logger log, java.util.List resolvers, String heading, String indent)
   {
      String sourceMethod = "logResolverList";
      // A blank line and the heading come first, then each resolver one tab deeper than the
      // heading.
      LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
      LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + heading);
      for (Object resolver : resolvers)
      {
         // Map entries are shown through the Info.displayResolver message with name then host as
         // arguments; anything else is logged with toString.
         if (resolver instanceof Map)
         {
            LogHelper.log(
               log,
               Level.INFO,
               CLASS_NAME,
               sourceMethod,
               (indent + "\t" + Messages.getString(
                  "Info.displayResolver",
                  ((Map) resolver).get("name"),
                  ((Map) resolver).get("host"))));
         }
         else
         {
            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + "\t" + resolver.toString());
         }
      }
   }


   /**
    * Logs a list of resolvers contained within the module group maps as part of a chain
    * 
    * @param log
    *           the logger to use
    * @param chain
    *           the map that contains the resolvers for this chain
    * @param indent
    *           an indentation string
    */
   @SuppressWarnings("unchecked")
   protected static void logChain(Logger log, Map chain, String indent)
   {
      String sourceMethod = "logChain";
      LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
      // Each key is a chain name logged with Info.displayChain, followed by its resolvers one per
      // line with an extra tab; the bootstrap chain {remote: [zero1]} logs chain remote and then
      // the single line zero1.
      Set<Map.Entry> entries = chain.entrySet();
      for (Map.Entry entry : entries)
      {
         LogHelper.log(
            log,
            Level.INFO,
            CLASS_NAME,
            sourceMethod,
            (indent + Messages.getString("Info.displayChain", entry.getKey().toString())));
         Object resolvers = entry.getValue();
         if (resolvers instanceof java.util.List)
         {
            for (Object resolver : (java.util.List) resolvers)
            {
               String name = resolver.toString();
               LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, indent + "\t" + name);
            }
         }
         else
         {
            // should never get here
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Info.incorrectFormat"));
         }
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public String getCommand()
   {
      // The command name comes from the localized messages under ZeroCmd.moduleGroupInfo.
      return Messages.getString("ZeroCmd.moduleGroupInfo");
   }
}
