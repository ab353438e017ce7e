/*
 * Checks a test for transaction deadlocks by wrapping it in epadmin statistics commands sent to
 * the local node. start clears and enables the deadlock statistics and records when counting
 * began. end displays the statistics and throws TransactionalDeadlockDetectedException if the
 * count is not zero, naming the node's deadlock.log and the time window to search. end checks only
 * if start has set startDate.
 */
package com.tibco.ep.testing.framework;

import com.tibco.ep.dtm.management.DtmResults;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeadlockDetect
{
    private static final Logger logger = LoggerFactory.getLogger(DeadlockDetect.class);
    /**
     * Only the overloads without a service name are used, so every command goes to the node named
     * by com.kabira.platform.node.name.
     */
    private final Administration admin = new Administration();

    /**
     * Set by start and cleared by end. While it is null, end skips the check entirely.
     */
    private Date startDate;

    /**
     * The arguments are the deadlock count, the log file path, and then the window's start and end
     * times.
     */
    static final String DEADLOCK = "Unit test detected {0} deadlocks - review {1} file between {2} and {3}";

    void start()
    {
        logger.debug("Starting deadlock detect");
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("statistics", "deadlock");

        // Clearing before enabling means the count read at end covers only this test. A failing
        // command here is only logged, with its first error message, and the test goes on.
        Results results = admin.execute("clear", "statistics", parameters);
        if (results.returnCode() != 0)
        {
            logger.error(results.getErrorMessages().get(0).getMessage());
        }
        results = admin.execute("enable", "statistics", parameters);
        if (results.returnCode() != 0)
        {
            logger.error(results.getErrorMessages().get(0).getMessage());
        }
        // Recorded after both commands have run, so the reported window starts once counting is
        // on.
        startDate = new Date();
    }


    void end() throws TransactionalDeadlockDetectedException
    {
        logger.debug("Ending deadlock detect");
        // Only the first number matters at the moment
        if (startDate != null)
        {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("statistics", "deadlock");

            Results results = admin.execute("display", "statistics", parameters);
            if (results.returnCode() != 0)
            {
                // Unlike in start, a failed display command throws, and its first error message
                // becomes the exception text.
                throw new TransactionalDeadlockDetectedException(results.getErrorMessages().get(0).getMessage());
            }
            List<DtmResults> dtmResults = results.getCommandResults();
            // The count is compared as text against "0". For example, "2" in column 1 of the first
            // row throws, and "0" passes.
            if (!dtmResults.get(0).getResultSet().getRow(0).getColumn(1).equals("0"))
            {
                // The window times show milliseconds with three digits, so the matching span in
                // deadlock.log can be found.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

                throw new TransactionalDeadlockDetectedException(MessageFormat.format(DEADLOCK,
                                                                                      dtmResults.get(0)
                                                                                              .getResultSet()
                                                                                              .getRow(0)
                                                                                              .getColumn(1),
                                                                                      System.getProperty(
                                                                                              "com.tibco.ep.dtm.nodeInstallDirectory")
                                                                                              + File.separator
                                                                                              + "logs"
                                                                                              + File.separator
                                                                                              + "deadlock.log",
                                                                                      dateFormat.format(startDate),
                                                                                      dateFormat.format(new Date())));
            }
        }
        // A thrown exception never reaches this line, so startDate stays set. After a clean check
        // the window closes, and a repeated end does nothing.
        startDate = null;
    }
}
