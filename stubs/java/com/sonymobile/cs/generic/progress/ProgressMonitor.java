// Stand-in for the client platform's generic library: a progress monitor that logs the progress.
package com.sonymobile.cs.generic.progress;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;

public class ProgressMonitor {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    private int aTotalWork;
    private int aWorked;

    /**
     * Starts a task of the given work units. The stand-in has no user interface to cancel from.
     */
    public void beginTask(String pName, int pTotalWork, boolean pCancelable) {
        aTotalWork = pTotalWork;
        aWorked = 0;
        aLogger.info(pName + ": " + pTotalWork + " work units");
    }

    public void worked(int pWork) {
        aWorked += pWork;
        aLogger.debug(aWorked + " of " + aTotalWork + " work units done");
    }
}
