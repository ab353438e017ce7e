/*
 * Switches the engine's abort test mode on in start and off in end. Each call runs inside a
 * transaction: the caller's own when one is active, otherwise a new Transaction whose run method
 * makes the same EngineServices call.
 */
package com.tibco.ep.testing.framework;

import com.kabira.platform.Transaction;
import com.kabira.platform.swbuiltin.EngineServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AbortMode
{
    private static final Logger logger = LoggerFactory.getLogger(AbortMode.class);

    void start()
    {
        logger.debug("Starting abort mode");
        // Reusing the active transaction avoids starting a second one inside it, and start still
        // works when no transaction exists.
        if (Transaction.isActive())
        {
            EngineServices.enableAbortTestMode();
        }
        else
        {
            new Transaction()
            {

                @Override
                protected void run() throws Rollback
                {
                    EngineServices.enableAbortTestMode();
                }
            }.execute();
        }
    }

    void end()
    {
        logger.debug("Ending abort mode");
        // Uses the same transaction choice as start, so start and end can be called from different
        // transaction contexts.
        if (Transaction.isActive())
        {
            EngineServices.disableAbortTestMode();
        }
        else
        {
            new Transaction()
            {

                @Override
                protected void run() throws Rollback
                {
                    EngineServices.disableAbortTestMode();
                }
            }.execute();
        }
    }

}
