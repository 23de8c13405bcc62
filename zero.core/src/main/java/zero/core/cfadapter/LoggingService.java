/*
 * Builds the HTTP access log from a logger class named at run time and gives it to the HTTP layer,
 * while the debug and FRCA logs are always the disabled logger. The constructor starts the log,
 * and destroy stops it.
 */
package zero.core.cfadapter;

import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.http.logging.DebugLog;
import zero.network.internal.http.logging.HTTPLoggingService;
import zero.network.internal.http.logging.impl.DisabledLogger;
import zero.network.vendor.channel.framework.ChannelFrameworkService;

public class LoggingService implements HTTPLoggingService, ChannelFrameworkService
{
	protected AccessLog accessLog;

	public LoggingService(String className, String filename, String format, int filesizeMB, int numFiles) throws Exception
	{
		Class cl = Class.forName(className);
		AccessLogger al = (AccessLogger)cl.newInstance();	// create the logger
		al.init(format);
		ZeroLogger zl = new ZeroLogger(al, filename);		// create the access log
		// The size arrives in megabytes and is converted to bytes, so 10 becomes 10485760; the int
		// product overflows for 2048 and above.
		zl.setMaximumSize(filesizeMB * 1024 * 1024);
		zl.setMaximumBackupFiles(numFiles);
		zl.start();
		accessLog = zl;
	}

	public AccessLog getAccessLog()
	{
		return accessLog;
	}

	public DebugLog getDebugLog()
	{
		return DisabledLogger.getRef();
	}

	public AccessLog getFRCALog()
	{
		return DisabledLogger.getRef();
	}

	public void destroy()
	{
		accessLog.stop();
	}
}
