/*
 * Collects problems found while resolving modules into lists held in the shared ZeroContext, then
 * logs them with follow-up advice. Most report methods read the module name stored under
 * CURRENT_MODULE, build an ErrorReport with a level, a message and sometimes a type, and append it
 * to that module's list in the MODULES map; reportListError appends to the LIST_ERRORS list
 * instead. Nothing is recorded unless callers have already put that map or list, and the module's
 * own list, into the context. reportErrors later logs every stored report, adds one hint for each
 * error type seen, and returns whether any report existed. The URL-based methods drop URLs that
 * match the filter pattern.
 */
package zero.cli.tasks.repo.management;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ivy.core.report.ConfigurationResolveReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;

import zero.cli.tasks.Messages;
import zero.cli.tasks.repo.management.ErrorReport.Type;
import zero.core.logging.LogHelper;

/**
 * Holds no instance state: every method is static, and all shared data lives in ZeroContext under
 * the keys below.
 */
public class Report {
	
	private static final String CLASS_NAME =
			Report.class.getCanonicalName();
	
	private static final Logger log =
			Logger.getLogger(CLASS_NAME);
	
	/**
	 * Context key for a Map whose keys are module strings that Dependency can parse and whose
	 * values are that module's List of ErrorReport.
	 */
	public static final String MODULES =
		"modules";
	/**
	 * Context key for the module currently being resolved; the report methods file new reports
	 * under this module's entry in MODULES.
	 */
	public static final String CURRENT_MODULE =
		"current_module";
	
	public static final String CURRENT_MODULE_GROUP =
			"current_module_group";
	
	/**
	 * Context key for a List of ErrorReport from listing operations, which is not tied to any
	 * module.
	 */
	public static final String LIST_ERRORS =
			"list_errors";
	
	/**
	 * Matched against the whole URL, http or https, when it holds "/ivy-" and later ends in
	 * ".xml", or when it holds "-[" anywhere after the scheme; an Ivy descriptor URL and a pattern
	 * with an unfilled bracket token both match.
	 */
	private static final String FILTERED_URLS =
			"https?://.*(/ivy-.*\\.xml|-\\[.*)";
	
	/**
	 * Same as passing a null report, so the Ivy missing-configuration check is skipped.
	 */
	public static boolean reportErrors() {
		return reportErrors(null);
	}

	/**
	 * Returns true if at least one ErrorReport was found in MODULES or LIST_ERRORS, because each
	 * stored report adds one entry to types. Missing-configuration problems from the Ivy report
	 * are logged but never change the result.
	 */
	public static boolean reportErrors(ResolveReport report) {		
		String sourceMethod = "reportErrors";
		
		Object modules = ZeroContext.getContext().get(MODULES);
				
		List<Type> types = new ArrayList<Type>();
		boolean reportHadErrors = false;		
		if (modules != null && modules instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) modules).entrySet()) {
								
				// The key is parsed into a Dependency only to name the module in the closing
				// warning.
				String module = entry.getKey().toString();
				Dependency dep = new Dependency(module);
				
				Object _errorReports = entry.getValue();
				if (_errorReports == null) continue;
				if (!(_errorReports instanceof List)) continue;
				
				List<ErrorReport> errorReports =
					(List<ErrorReport>) _errorReports;
				// A module whose list is empty produces no output and does not set
				// reportHadErrors.
				if (errorReports.size() <= 0) continue;
				for (ErrorReport errorReport : errorReports) {
					
					types.add(errorReport.getType());
					
					LogHelper.log(log,
							errorReport.getLevel(), 
							CLASS_NAME, 
							sourceMethod, 
							errorReport.getMessage());
				}
				
				// Logged once per module that has errors, after that module's own reports.
				LogHelper.log(log,
						Level.WARNING, 
						CLASS_NAME, 
						sourceMethod, 
						Messages.getString("cantFindModule", 
								dep.getOrgName()));
				
				// Only module errors set this flag; reports in LIST_ERRORS alone make the method
				// return true without the final summary warning.
				reportHadErrors = true;
			}
		}
		
		
		Object listErrors = ZeroContext.getContext().get(LIST_ERRORS);
		if (listErrors != null && listErrors instanceof List) {
			List<ErrorReport> errorReports =
					(List<ErrorReport>) listErrors;
			if (errorReports.size() > 0) {
				for (ErrorReport errorReport : errorReports) {
					
					types.add(errorReport.getType());
					
					LogHelper.log(log,
							errorReport.getLevel(), 
							CLASS_NAME, 
							sourceMethod, 
							errorReport.getMessage());
				}
			}
		}
		
		if (report != null) {
			String[] confs = report.getConfigurations();
			for (String conf : confs) {
				ConfigurationResolveReport crr =
					report.getConfigurationReport(conf);
				IvyNode nodes[] = crr.getDownloadedNodes();
				for (IvyNode node : nodes) {
					if (node.hasProblem()) {
						String msg = node.getProblemMessage();
						// Only problems whose message starts with this text are logged; other node
						// problems are ignored here.
						if (msg.startsWith("configuration(s) not found")) {							
							LogHelper.log(log,
									Level.WARNING, 
									CLASS_NAME, 
									sourceMethod, 
									msg);
						}
					}
				}
			}
		}
		
		// Each hint is logged at most once, however many reports carry that type.
		if (types.contains(ErrorReport.Type.filtered)) {
			LogHelper.log(log,
					Level.WARNING, 
					CLASS_NAME, 
					sourceMethod, 
					Messages.getString("Resolver.mightWantUpdate"));
		}
		
		if (types.contains(ErrorReport.Type.timeout)) {
			LogHelper.log(log,
					Level.WARNING, 
					CLASS_NAME, 
					sourceMethod, 
					Messages.getString("Resolver.configureTimeout"));
		}
		
		if (types.contains(ErrorReport.Type.unknown_host)) {
			LogHelper.log(log,
					Level.WARNING, 
					CLASS_NAME, 
					sourceMethod, 
					Messages.getString("configureProxy"));
		}
		
		if (types.contains(ErrorReport.Type.mg_mismatch)) {
			LogHelper.log(log,
					Level.WARNING, 
					CLASS_NAME, 
					sourceMethod, 
					Messages.getString("Resolver.checkPeerModuleGroups"));
		}
		
		if (reportHadErrors) {
			LogHelper.log(log,
					Level.WARNING, 
					CLASS_NAME, 
					sourceMethod, 					
					Messages.getString("Zero.reportHadErrors"));
		}
		
		return !types.isEmpty();		
	}
	
	/**
	 * Removes repeated versions while keeping first-seen order, so [1.0, 1.1, 1.0] appears in the
	 * message as "[1.0, 1.1]". Nothing is recorded if CURRENT_MODULE is unset or MODULES has no
	 * list for it.
	 */
	public static void reportRejectedModules(Level level,
			List<String> foundVersions) {
		
		Object value = ZeroContext.getContext().get(CURRENT_MODULE);
		
		String current_module = null;
		if (value != null) current_module =
			value.toString();
		
		if (current_module != null) {
			
			value = ZeroContext.getContext().get(MODULES);
					
			if (value != null && value instanceof Map) {
				
				Map<String, List<ErrorReport>> moduleErrors =
					(Map<String, List<ErrorReport>>) value;
				List<ErrorReport> errorReports =
					moduleErrors.get(current_module);
				
				if (errorReports != null) {
					
					List<String> _foundVersions =
						new ArrayList<>();
					for (String foundVersion : foundVersions) {
						if (!_foundVersions.contains(foundVersion)) {
							_foundVersions.add(foundVersion);
						}
					}
					
					Dependency dep = new Dependency(current_module);
					String message = Messages.getString("Resolver.rejectedFoundVersions",
							_foundVersions.toString(),
							dep.getOrg() + ":" + dep.getName(),
							dep.getRevision());
					
					ErrorReport report =
						new ErrorReport(message, level);		
					// The rejected type matches none of the hint checks in reportErrors.
					report.setType(Type.rejected);
					
					// The duplicate check uses ErrorReport.equals, so the same problem reported
					// twice for one module is kept once if equal reports compare equal.
					if (!errorReports.contains(report)) {
						errorReports.add(report);
					}
				}
			}
		}		
	}
	
	/**
	 * Reports tagged mg_mismatch make reportErrors add the peer module group hint.
	 */
	public static void reportModuleGroupMismatch(Level level,
			String msg) {		
		
		Object value = ZeroContext.getContext().get(CURRENT_MODULE);
		
		String current_module = null;
		if (value != null) current_module =
			value.toString();
		
		if (current_module != null) {
			
			value = ZeroContext.getContext().get(MODULES);
					
			if (value != null && value instanceof Map) {
				
				Map<String, List<ErrorReport>> moduleErrors =
					(Map<String, List<ErrorReport>>) value;
				List<ErrorReport> errorReports =
					moduleErrors.get(current_module);
				
				if (errorReports != null) {
					ErrorReport report =
						new ErrorReport(msg, level);		
				report.setType(Type.mg_mismatch);
					
					if (!errorReports.contains(report)) {
						errorReports.add(report);
					}
				}
			}
		}		
	}
	
	/**
	 * Reports tagged filtered make reportErrors suggest an update.
	 */
	public static void reportFilteredModule(Level level,
			String message) {
		
		Object value = ZeroContext.getContext().get(CURRENT_MODULE);
		
		String current_module = null;
		if (value != null) current_module =
			value.toString();
		
		if (current_module != null) {
			
			value = ZeroContext.getContext().get(MODULES);
					
			if (value != null && value instanceof Map) {
				
				Map<String, List<ErrorReport>> moduleErrors =
					(Map<String, List<ErrorReport>>) value;
				List<ErrorReport> errorReports =
					moduleErrors.get(current_module);
				
				if (errorReports != null) {
					ErrorReport report =
						new ErrorReport(message, level);						
					report.setType(Type.filtered);					
					if (!errorReports.contains(report)) {
						errorReports.add(report);
					}
				}
			}
		}		
	}
	
	/**
	 * Takes apart a checksum message. For "invalid sha1: expected=abc computed=def" the algorithm
	 * is "sha1" (the text between "invalid" and the first colon), expected is "abc" (up to the
	 * next space) and computed is "def" (the rest). Any part that is not found stays an empty
	 * string.
	 */
	public static void reportChecksumFailure(Level level,
			String message) {
		
		Object value = ZeroContext.getContext().get(CURRENT_MODULE);
		
		String current_module = null;
		if (value != null) current_module =
			value.toString();
		
		if (current_module != null) {
			
			value = ZeroContext.getContext().get(MODULES);
					
			if (value != null && value instanceof Map) {
				
				Map<String, List<ErrorReport>> moduleErrors =
					(Map<String, List<ErrorReport>>) value;
				List<ErrorReport> errorReports =
					moduleErrors.get(current_module);
				
				if (errorReports != null) {
					
					Dependency dep = new Dependency(current_module);
					
					String algorithm = "";
					String expected = "";
					String computed = "";
					
					if (message.startsWith("invalid")) {
						int index = message.indexOf(':');
						if (index != -1) {
							algorithm = message.substring("invalid".length(),
									index).trim();
						}
					}
					
					int index = message.indexOf("expected=");
					if (index != -1) {
						index += "expected=".length();
						// If no space follows the expected value, for example when it ends the
						// message, expected stays empty.
						int end = message.indexOf(' ', index);
						if (end != -1) {
							expected = message.substring(index, end).trim();
						}
					}
					
					index = message.indexOf("computed=");
					if (index != -1) {
						index += "computed=".length();
						computed = message.substring(index).trim();
					}
										
					ErrorReport report =				
							new ErrorReport(Messages.getString("checksumFailure", 
									dep.toString(),
									algorithm,
									expected,
									computed),
									level);
					report.setType(Type.checksum);	
					
					if (!errorReports.contains(report)) {
						errorReports.add(report);
					}
				}
			}
		}		
	}
	
	/**
	 * Chooses the message from the HTTP status: 404 gives a not-found message with org name and
	 * revision, 407 a proxy authentication message, and any other status a general download error.
	 * No type is set, so reportErrors adds no hint for these.
	 */
	public static void reportError(Level level, URL url,
			URLConnection con, int status) {
		
		Object value = ZeroContext.getContext().get(CURRENT_MODULE);
		
		String current_module = null;
		if (value != null) current_module =
			value.toString();
		
		// A null or filtered URL, or no current module, records nothing.
		if (url != null && !filtered(url.toString()) && current_module != null) {
			
			value = ZeroContext.getContext().get(MODULES);
					
			if (value != null && value instanceof Map) {
				
				Map<String, List<ErrorReport>> moduleErrors =
					(Map<String, List<ErrorReport>>) value;
				List<ErrorReport> errorReports =
					moduleErrors.get(current_module);
				
				
				if (errorReports != null) {
					// The resolver root that the URL starts with is shown instead of the full URL
					// when one is configured.
					String host = getHost(url.toString());
					String msg = Messages.getString("UrlHandler.downloadError",
							current_module, host);
					switch (status) {
					case 404:
						Dependency dep = new Dependency(current_module);
						msg = Messages.getString("UrlHandler.notFound",
								dep.getOrgName(),
								dep.getRevision(),
								host);
						break;
					case 407:
						msg = Messages.getString("UrlHandler.proxyAuthenticationRequired",
								current_module, host);
						break;
					}
					
					ErrorReport report =
						new ErrorReport(msg, level);					
					if (!errorReports.contains(report)) {
						errorReports.add(report);
					}
				}
			}
		}		
	}
	
	/**
	 * Records the caller's message unchanged and without a type, using the same URL filter as the
	 * status variant.
	 */
	public static void reportError(Level level, URL url,
			String msg) {
		
		Object value = ZeroContext.getContext().get(CURRENT_MODULE);
		
		String current_module = null;
		if (value != null) current_module =
			value.toString();
		
		if (url != null && !filtered(url.toString()) && current_module != null) {
			
			value = ZeroContext.getContext().get(MODULES);
					
			if (value != null && value instanceof Map) {
				
				Map<String, List<ErrorReport>> moduleErrors =
					(Map<String, List<ErrorReport>>) value;
				List<ErrorReport> errorReports =
					moduleErrors.get(current_module);
				
				
				if (errorReports != null) {
										
					ErrorReport report =
						new ErrorReport(msg, level);					
					if (!errorReports.contains(report)) {
						errorReports.add(report);
					}
				}
			}
		}		
	}
	
	/**
	 * A null URL is ignored; otherwise the URL is converted to text and handled by the String
	 * variant.
	 */
	public static void reportError(Level level, URL url,
			Exception ex) {
		if (url != null) {
			reportError(level, url.toString(), ex);
		}
	}
	
	/**
	 * Starts from a general exception message and overrides it by exception class.
	 * UnknownHostException is tagged unknown_host, which leads to the proxy hint, and
	 * SocketTimeoutException is tagged timeout, which leads to the timeout hint.
	 * FileNotFoundException gets the not-found message. SocketException and all other exceptions
	 * keep the general message with no type.
	 */
	public static void reportError(Level level, String url,
			Exception ex) {
		
		Object value = ZeroContext.getContext().get(CURRENT_MODULE);
		
		String current_module = null;
		if (value != null) current_module =
			value.toString();
		
		if (!filtered(url) && current_module != null) {
			
			value = ZeroContext.getContext().get(MODULES);
					
			if (value != null && value instanceof Map) {
				
				Map<String, List<ErrorReport>> moduleErrors =
					(Map<String, List<ErrorReport>>) value;
				List<ErrorReport> errorReports =
					moduleErrors.get(current_module);
				
				
				if (errorReports != null) {
					
					Dependency dep = new Dependency(current_module);
					String host = getHost(url);
					
					String msg = Messages.getString("UrlHandler.exception",
							dep.getOrgName(), host, ex.getMessage());
					ErrorReport report =
						new ErrorReport(msg, level);
					
					if (ex instanceof UnknownHostException) {
						msg = Messages.getString("UrlHandler.unknownHost",
								host);
						report.setType(Type.unknown_host);
						report.setMessage(msg);
					}
					else
					if (ex instanceof SocketException) {
						msg = Messages.getString("UrlHandler.exception",
								dep.getOrgName(), host, ex.getMessage());
						report.setMessage(msg);
					}
					else
					if (ex instanceof FileNotFoundException) {
						msg = Messages.getString("UrlHandler.notFound",
								dep.getOrgName(),
								dep.getRevision(),
								host);
						report.setMessage(msg);
					}
					else
					if (ex instanceof SocketTimeoutException) {
						msg = Messages.getString("UrlHandler.socketTimeOut",
								dep.getOrgName(),
								dep.getRevision(),
								host);
						report.setMessage(msg);
						report.setType(Type.timeout);
					}
					
					if (!errorReports.contains(report)) {
						errorReports.add(report);
					}
				}
			}
		}		
	}
	
	/**
	 * Records into LIST_ERRORS instead of a module list, so no current module is needed; if the
	 * context holds no List under that key, nothing happens.
	 */
	public static void reportListError(Level level,
			String url, Exception ex) {
		
		Object value = ZeroContext.getContext().get(LIST_ERRORS);
		if (value == null || !(value instanceof List)) {
			return;
		}
		
		
		List<ErrorReport> listReports =
			(List<ErrorReport>) value;
				
		
		if (!filtered(url) && listReports != null) {
			
			// Compares the exact class, so only a plain IOException is dropped; subclasses such as
			// SocketException and UnknownHostException are still reported.
			if (ex.getClass() == IOException.class) {
				return;
			}
			
			
					
			String host = getHost(url);
					
			String msg = Messages.getString("List.exception",
							 host, ex.getMessage());
			ErrorReport report =
			new ErrorReport(msg, level);
					
			if (ex instanceof UnknownHostException) {
				msg = Messages.getString("UrlHandler.unknownHost",
				host);
				report.setType(Type.unknown_host);
				report.setMessage(msg);
			}
			else
			if (ex instanceof SocketException) {
				msg = Messages.getString("List.exception",
							host, ex.getMessage());
					report.setMessage(msg);
				}
				else
				if (ex instanceof SocketTimeoutException) {
					msg = Messages.getString("List.socketTimeOut",
							host);
					report.setMessage(msg);
					report.setType(Type.timeout);
				}
					
				if (!listReports.contains(report)) {
					listReports.add(report);
				}
			}
	}
	
	/**
	 * Returns the first configured resolver value that prefixes the URL, or the URL itself when
	 * none matches or no resolver hosts are set. When several values are prefixes, the map's
	 * iteration order decides which one is returned.
	 */
	public static String getHost(String url) {
		String result = url;
		
		Map<String, String> resolverHosts =
			Manager.getResolverHosts();
		if (resolverHosts != null) {
			Set<Map.Entry<String, String>> entries =
				resolverHosts.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				String value = entry.getValue();
				if (url.startsWith(value)) {					
					result = value;
					break;
				}
			}
		}
		
		return result;
	}
	
	// Ivy descriptor URLs and unexpanded artifact patterns are not reported
	private static Pattern filteredPattern =
	Pattern.compile(FILTERED_URLS);
	
	/**
	 * Uses matches rather than find, so the pattern must cover the whole URL.
	 */
	public static boolean filtered(String url) {
		Matcher matcher = filteredPattern.matcher(url);
		return matcher.matches();
	}
}
