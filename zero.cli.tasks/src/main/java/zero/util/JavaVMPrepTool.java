/*
 * Adjusts JVM-wide security properties before other work runs. When the configured SSL server
 * socket factory provider has a particular vendor marker, both SSL socket factory providers are
 * reset to the fixed implementation class names shown.
 */
package zero.util;

import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class JavaVMPrepTool {

	private final static String CLASS_NAME = JavaVMPrepTool.class.getCanonicalName();

	private static Logger logger = Logger.getLogger(JavaVMPrepTool.CLASS_NAME);

	public static void initializeJVM() {

		try {

			// Any throwable from the check or the reset is swallowed so start-up continues; it is
			// logged only at FINE.
			if (JavaVMPrepTool.isWASJDK()) JavaVMPrepTool.removeWASCustomizations();

		} catch (Throwable throwable) {

			if (logger.isLoggable(Level.FINE)) {

			   LogHelper.log(JavaVMPrepTool.logger, Level.FINE, JavaVMPrepTool.CLASS_NAME, "initializeJVM","Removing all WAS customizations");
			}

		}
	}

	private static boolean isWASJDK() {

		boolean result = false;

		String defaultServerSocketProvider = Security.getProperty("ssl.ServerSocketFactory.provider");

		// Matches only when the property is set and the marker text appears after its first
		// character.
		if (defaultServerSocketProvider != null && defaultServerSocketProvider.indexOf("websphere") > 0) {

			if (logger.isLoggable(Level.FINEST)) {

			   LogHelper.log(JavaVMPrepTool.logger, Level.FINEST, JavaVMPrepTool.CLASS_NAME, "isWASJDK","Security settings mark this as the WAS JDK");
			}

			result = true;
		}

		return result;
	}

	private static void removeWASCustomizations() {

		// `Security.setProperty` changes the provider for the whole JVM, so this affects every SSL
		// factory created afterwards.
		Security.setProperty("ssl.SocketFactory.provider", "com.ibm.jsse2.SSLSocketFactoryImpl");

		Security.setProperty("ssl.ServerSocketFactory.provider","com.ibm.jsse2.SSLServerSocketFactoryImpl");

		if (logger.isLoggable(Level.FINEST)) {

			LogHelper.log(JavaVMPrepTool.logger, Level.FINEST, JavaVMPrepTool.CLASS_NAME, "removeWASCustomizations","Removing all WAS customizations");
		}
	}
}
