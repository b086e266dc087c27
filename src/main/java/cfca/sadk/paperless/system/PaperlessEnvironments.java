/*
 * Holds one lazily created, synchronized instance whose constructor logs the Java version and
 * vendor and the OS name and architecture, so this runtime line is logged once.
 */
package cfca.sadk.paperless.system;

/**
 * 运行环境信息类
 * 
 */
public final class PaperlessEnvironments {

	private static PaperlessEnvironments instance = null;

	private PaperlessEnvironments() {
		PaperlessLogger.ENVIRONMENT_LOGGER.info("Paperless Environments: java={} ({}), os={} ({})",
				System.getProperty("java.version"), System.getProperty("java.vendor"), System.getProperty("os.name"),
				System.getProperty("os.arch"));
	}

	public static synchronized PaperlessEnvironments getInstance() {
		if (instance == null) {
			instance = new PaperlessEnvironments();
		}
		return instance;
	}

}
