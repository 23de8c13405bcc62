/*
 * Turns a resolver spec of the form type=location, or a bare location taken as the zero type, into
 * a resolver type and a host ending in '/', then writes a matching resolver element into an Ivy
 * settings DOM. addResolver picks a builder by type. Each builder names the new element after the
 * type and a position number, inserts it just before the chain element inside the first resolvers
 * element, and, unless told not to, appends a resolver reference to that chain. The document must
 * already contain both elements. hostExists separately probes a remote host with an HTTP HEAD
 * request.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.cli.tasks.CliException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class ResolverInfo
{
	private static final String CLASS_NAME = ResolverInfo.class
	        .getCanonicalName();

	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * Element and attribute names used when building resolver entries in the settings document.
	 */
	private static final String SITE_RESOLVERS = "resolvers";

	private static final String SITE_RESOLVER = "resolver";
	private static final String SITE_CHAIN = "chain";
	private static final String SITE_NAME = "name";
	private static final String SITE_IVY = "ivy";
	private static final String SITE_ARTIFACT = "artifact";
	private static final String SITE_REF = "ref";
	private static final String SITE_ZERO_URL_RESOLVER = "zerourlresolver";
	private static final String SITE_ZERO_IBIBLIO_RESOLVER = "zeroibiblioresolver";
	private static final String SITE_FILESYSTEM_RESOLVER = "filesystem";

	private static final String SITE_PATTERN = "pattern";
	private static final String SITE_ALLOWNOMD = "allownomd";
	/**
	 * The string constructor always leaves host ending in '/'; setHost and the two-argument
	 * constructor store their value unchanged.
	 */
	private ResolverType resolverType;
	private String host;

	public ResolverInfo(ResolverType resolver, String host)
	{
		this.resolverType = resolver;
		this.host = host;
	}

	/**
	 * Parses a url host string to determine it's host, type of resolver,
	 * etc...
	 * 
	 * @param url
	 * @throws MalformedURLException
	 */
	public ResolverInfo(String url) throws MalformedURLException
	{
		// With no '=' the whole string is the host and the type stays zero, so a bare location
		// becomes zero=location/ after validation.
		this.resolverType = ResolverType.zero;
		this.host = url;
		int index = url.indexOf('=');
		if (index != -1)
		{
			// 1st part is resolver type
			String type = host.substring(0, index);
			try
			{
				// Enum valueOf is case-sensitive and the prefix is not trimmed, so only an exact
				// constant name is accepted: maven=... works, while Maven=... or ' maven=...'
				// throws MalformedURLException.
				resolverType = ResolverType.valueOf(type);
			} catch (IllegalArgumentException ie)
			{
				throw new MalformedURLException("Unknown resolver: " + url);
			}
			host = url.substring(index + 1).trim();
			if (host.length() == 0)
			{
				throw new MalformedURLException("Missing URL: " + url);
			}
		}
		// Non-file types must parse as a java.net.URL; file paths are only given a trailing '/',
		// with no check that they exist.
		if (resolverType != ResolverType.file)
		{
			host = validatedUrl(host);
		}
		else
		{
			host = validatedFile(host);
		}
	}

	public ResolverType getResolver()
	{
		return resolverType;
	}

	public void setResolver(ResolverType resolver)
	{
		resolverType = resolver;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	@Override
	public String toString()
	{
		return resolverType.toString() + "=" + host;
	}

	/**
	 * Returns the generated resolver name, or the empty string if the type matches none of the
	 * three branches and nothing is added.
	 */
	public String addResolver(Document doc) throws CliException
	{
		String result = "";
		if (getResolver() == ResolverType.zero)
		{
			result = addZeroResolver(doc);
		}
		else if (getResolver() == ResolverType.maven)
		{
			result = addMavenResolver(doc);
		}
		else if (getResolver() == ResolverType.file)
		{
			result = addFileSystemResolver(doc);
		}
		return result;
	}

	protected String addZeroResolver(Document doc) throws CliException
	{
		NodeList list = doc.getElementsByTagName(SITE_RESOLVERS);
		Node resolvers = list.item(0);
		Element newResolver = doc.createElement(SITE_ZERO_URL_RESOLVER);
		// Names are type.N, with N one more than the number of element children already under
		// resolvers; with the chain and two resolvers present, N is 4 and the name is zero.4.
		int index = getIndex(resolvers);
		String name = getResolver().toString() + "." + index;
		newResolver.setAttribute(SITE_NAME, name);
		newResolver.setAttribute(SITE_ALLOWNOMD, "false");
		Element ivyPattern = doc.createElement(SITE_IVY);
		// The host already ends in '/', so the pattern reads
		// host/${ivy.local.default.ivy.pattern}, and Ivy fills in the property when it loads the
		// settings.
		ivyPattern.setAttribute(SITE_PATTERN,
		        getHost() + "${" + "ivy.local.default.ivy.pattern" + "}");
		newResolver.appendChild(ivyPattern);

		Element artifactPattern = doc.createElement(SITE_ARTIFACT);
		artifactPattern.setAttribute(SITE_PATTERN,
		        getHost() + "${" + "ivy.local.default.artifact.pattern"
		                + "}");
		newResolver.appendChild(artifactPattern);

		// add this to the chain
		NodeList chainList = doc.getElementsByTagName(SITE_CHAIN);
		Node chain = chainList.item(0);
		// we want to insert before the chain
		resolvers.insertBefore(newResolver, chain);

		Element newChain = doc.createElement(SITE_RESOLVER);
		newChain.setAttribute(SITE_REF, name);
		// The reference goes at the end of the chain, after any resolvers already listed there.
		chain.appendChild(newChain);
		return name;
	}

	protected String addMavenResolver(Document doc) throws CliException
	{
		NodeList list = doc.getElementsByTagName(SITE_RESOLVERS);
		// resolvers
		Node resolvers = list.item(0);
		Element newResolver = doc.createElement(SITE_ZERO_IBIBLIO_RESOLVER);
		int index = getIndex(resolvers);
		String name = getResolver().toString() + "." + index;
		newResolver.setAttribute(SITE_NAME, name);
		// Unlike the other builders, this one sets a root location instead of ivy and artifact
		// pattern children.
		newResolver.setAttribute("root", getHost());
		newResolver.setAttribute("checkconsistency", "false");
		newResolver.setAttribute("m2compatible", "true");

		// add this to the chain
		NodeList chainList = doc.getElementsByTagName(SITE_CHAIN);
		Node chain = chainList.item(0);
		// we want to insert before the chain
		resolvers.insertBefore(newResolver, chain);

		Element newChain = doc.createElement(SITE_RESOLVER);
		newChain.setAttribute(SITE_REF, name);
		chain.appendChild(newChain);
		return name;
	}

	/**
	 * Adds a <filesystem> resolver node and adds it to the chain.
	 */
	protected String addFileSystemResolver(Document doc) throws CliException
	{
		// The plain file resolver uses the type name as prefix and is always referenced from the
		// chain.
		return addFileSystemResolver(doc, getResolver().toString(), true);
	}

	/**
	 * Adds a file system resolver, optionally adding it to the chain.
	 * 
	 * @param doc
	 * @throws CliException
	 */
	protected String addFileSystemResolver(Document doc, String prefix,
	        boolean addToChain) throws CliException
	{
		NodeList list = doc.getElementsByTagName(SITE_RESOLVERS);
		// resolvers
		Node resolvers = list.item(0);
		Element newResolver = doc.createElement(SITE_FILESYSTEM_RESOLVER);
		int index = getIndex(resolvers);
		// The caller-chosen prefix lets other callers create differently named filesystem
		// resolvers, for example ones kept out of the chain.
		String name = prefix + "." + index;
		newResolver.setAttribute(SITE_NAME, name);
		newResolver.setAttribute(SITE_ALLOWNOMD, "false");
		Element ivyPattern = doc.createElement(SITE_IVY);
		String repo = ToolsUtils.getPath(new File(getHost()));
		// Backslashes become forward slashes, so a Windows-style path such as C:\repo yields the
		// pattern base C:/repo/.
		repo = repo.replace('\\', '/');

		// if the path needs '/', then add it
		if (!repo.endsWith("/"))
		{
			repo = repo + "/";
		}
		ivyPattern.setAttribute(SITE_PATTERN, repo + "${"
		        + "ivy.local.default.ivy.pattern" + "}");

		newResolver.appendChild(ivyPattern);

		Element artifactPattern = doc.createElement(SITE_ARTIFACT);
		artifactPattern
		        .setAttribute(SITE_PATTERN, repo + "${"
		                + "ivy.local.default.artifact.pattern" + "}");
		newResolver.appendChild(artifactPattern);

		NodeList chainList = doc.getElementsByTagName(SITE_CHAIN);
		Node chain = chainList.item(0);
		// we want to insert before the chain
		resolvers.insertBefore(newResolver, chain);

		// When false, the resolver is defined under resolvers but nothing in the chain refers to
		// it.
		if (addToChain)
		{
			Element newChain = doc.createElement(SITE_RESOLVER);
			newChain.setAttribute(SITE_REF, name);
			chain.appendChild(newChain);
		}
		return name;
	}

	protected static int getIndex(Node resolvers)
	{
		// Starts at 1 and counts only element nodes, so whitespace and comment nodes do not shift
		// the number; an empty resolvers element gives 1.
		int i = 1;
		NodeList list = resolvers.getChildNodes();
		for (int j = 0; j < list.getLength(); j++)
		{
			Node child = list.item(j);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				i++;
			}
		}
		return i;
	}

	private String validatedUrl(String host) throws MalformedURLException
	{
		// The URL constructor rejects strings with no scheme or an unknown protocol, and that
		// MalformedURLException propagates out of the string constructor.
		URL url = new URL(host);
		String result = url.toString();
		if (!result.endsWith("/"))
		{
			result += "/";
		}
		return result;
	}

	private String validatedFile(String host) throws MalformedURLException
	{
		String result = host;
		if (!result.endsWith("/"))
		{
			result += "/";
		}
		return result;
	}

	/**
	 * Determines if a given host exists; only checked for online remote
	 * repositories, never for file repositories.
	 * 
	 * @return true if the Host is reachable, false otherwise.
	 */
	public boolean hostExists()
	{
		// we are only interested in reachable online repositories
		String sourceMethod = "hostExists";
		boolean result = false;
		// File and any other types return false without opening a connection.
		if ((getResolver() == ResolverType.zero)
		        || (getResolver() == ResolverType.maven))
		{
			try
			{
				// The cast assumes an http or https URL; other schemes fail the cast and end in
				// the final catch, returning false.
				URLConnection con = new URL(host).openConnection();
				((HttpURLConnection) con).setRequestMethod("HEAD");
				// will block
				int status = ((HttpURLConnection) con).getResponseCode();
				// Only a 2xx status counts as reachable; any other code, such as 404, is logged at
				// FINE and the method returns false.
				if (status >= 200 && status < 300)
				{
					result = true;
				}
				else
				{
					if (log.isLoggable(Level.FINE))
					{
						LogHelper.log(
						        log,
						        Level.FINE,
						        CLASS_NAME,
						        sourceMethod,
						        "Connecting to host {0} return with status {1}",
						        new Object[] { host, status });
					}
				}
			} catch (ProtocolException ex)
			{
				// ProtocolException must be caught before IOException because it is a subclass of
				// it; every catch only logs at FINE, so all failures yield false.
				if (log.isLoggable(Level.FINE))
				{
					LogHelper
					        .log(log,
					                Level.FINE,
					                CLASS_NAME,
					                sourceMethod,
					                "Connecting to host {0} resulted in a Protocol error, {1}",
					                new Object[] { host,
					                        ex.getLocalizedMessage() }, ex);
				}
			} catch (IOException ex)
			{
				if (log.isLoggable(Level.FINE))
				{
					LogHelper
					        .log(log,
					                Level.FINE,
					                CLASS_NAME,
					                sourceMethod,
					                "Connecting to host {0} resulted in an IO error, {1}",
					                new Object[] { host,
					                        ex.getLocalizedMessage() }, ex);
				}
			} catch (IllegalArgumentException ex)
			{
				if (log.isLoggable(Level.FINE))
				{
					LogHelper
					        .log(log,
					                Level.FINE,
					                CLASS_NAME,
					                sourceMethod,
					                "Connecting to host {0} resulted in an Illegal argument error, {1}",
					                new Object[] { host,
					                        ex.getLocalizedMessage() }, ex);
				}
			} catch (Exception ex)
			{
				// Catches anything not matched above, such as the ClassCastException from a
				// non-HTTP connection.
				if (log.isLoggable(Level.FINE))
				{
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
					        "Connecting to host {0} resulted in error {1}",
					        new Object[] { host, ex.getLocalizedMessage() }, ex);
				}
			}
		}
		return result;
	}
}
