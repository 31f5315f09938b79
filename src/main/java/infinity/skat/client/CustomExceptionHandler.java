/*
 * Writes a crash report for any uncaught throwable to a file in the given folder, then passes the
 * same throwable on to the handler that was the default when this object was built. The report's
 * first line carries the version string, and the stack trace follows it.
 */
package infinity.skat.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Записывает отчет о падении программы в файл заданной папки и передает исключение
 * обработчику, установленному ранее.
 */
public class CustomExceptionHandler implements UncaughtExceptionHandler {
	private UncaughtExceptionHandler defaultHandler;
	private String folder;
	private String version;

	public CustomExceptionHandler(String folder, String version) {
		this.folder = folder;
		this.version = version;
		// Read once, at construction, so the handler that is the default at that moment (possibly
		// none) is the one chained to later.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable e) {
		// A millisecond timestamp names each report, e.g. skat-1234.stacktrace, so crashes at
		// least a millisecond apart get separate files.
		File file = new File(folder, "skat-" + System.currentTimeMillis() + ".stacktrace");
		try {
			PrintWriter out = new PrintWriter(new FileOutputStream(file));
			out.println("SKAT Android v" + version);
			e.printStackTrace(out);
			out.close();
		} catch (Exception ex) {
			// A failure to write the report is only printed; the chaining below still happens.
			ex.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, e);
		}
	}
}
