package com.dalnozo.logger;

import android.app.Activity;

/**
 * Default uncaught-exception handler: logs the crash, then hands it on to the handler that was
 * installed before it.
 */
public class SpbExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler m_previous;
    private final String m_strWhere;

    /**
     * m_previous may be null, and then the crash is only logged.
     */
    private SpbExceptionHandler(Thread.UncaughtExceptionHandler previous, String strWhere) {
        m_previous = previous;
        m_strWhere = strWhere;
    }

    public static void installHandler() {
        install("application");
    }

    /**
     * The label is the activity's simple class name.
     */
    public static void installHandler(Activity activity) {
        install(activity.getClass().getSimpleName());
    }

    /**
     * The first install keeps its label. Later calls change nothing.
     */
    private static void install(String strWhere) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Installing twice would log every crash twice, so an installed handler is kept.
        if (current instanceof SpbExceptionHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new SpbExceptionHandler(current, strWhere));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.err("Uncaught exception in thread \"" + thread.getName() + "\" (" + m_strWhere + ")", e);
        // Passed on after logging, so whatever the previous handler does still happens.
        if (m_previous != null) {
            m_previous.uncaughtException(thread, e);
        }
    }
}
