package net.evvivo.daaper.crash;

import android.os.Build;
import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.evvivo.daaper.DaaperApplication;

/**
 * Sends the report of an uncaught exception to the application's handler, which posts it as the
 * crash notification, then passes the exception on to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Handler handler;
	private final DaaperApplication application;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Handler handler, DaaperApplication application) {
		this.handler = handler;
		this.application = application;
		// This is the handler installed when this object was constructed, not when it was
		// installed.
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		writer.printf("%s on Android %s (%s), thread %s%n", application.getPackageName(), Build.VERSION.RELEASE, Build.MODEL, thread.getName());
		e.printStackTrace(writer);
		writer.flush();
		// The report is handed off before the previous handler runs, since the platform's default
		// handler ends the process.
		handler.sendMessage(handler.obtainMessage(0, report.toString()));

		// With no earlier handler, the exception goes no further.
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}
}
