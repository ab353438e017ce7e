package com.tibco.ep.testing.framework;

import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;

import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class executes epadmin commands against a service, by default the local node.
 *
 */
public final class Administration
{
    private static final Logger logger = LoggerFactory.getLogger(Administration.class);


    /**
     * Executes an epadmin command.  This is used when invoking operations executed against a service that is not the current service.
     *
     * @param serviceName name of the service being invoked
     * @param command name of the command to be invoked
     * @param target object to be operated against by the command
     * @param parameters parameters for the command
     * @return the results of the epadmin command
     */
    public Results execute(String serviceName, String command, String target, Map<String, String> parameters)
    {
        // The parameter map only changes the debug line. A null map logs the command without
        // parameters and is still passed to execute.
        if (parameters != null)
        {
            String params = "";
            for (Map.Entry<String, String> entry : parameters.entrySet())
            {
                // Each entry appends " key=value", so {a=1, b=2} adds " a=1 b=2" in the map's
                // iteration order.
                params += " " + entry.getKey() + "=" + entry.getValue();
            }
            logger.debug(
                "Executing epadmin discoveryport=" + System.getProperty("com.tibco.discoveryport") + " servicename=" + serviceName + " " + command + " " + target + " " + params);
        }
        else
        {
            logger.debug(
                "Executing epadmin discoveryport=" + System.getProperty("com.tibco.discoveryport") + " servicename=" + serviceName + " " + command + " " + target);
        }
        // Execute command
        DtmContext context = new DtmContext(Paths.get(System.getenv("TIBCO_EP_HOME")));

        DtmDestination destination = new DtmDestination(serviceName, context);
        // The com.tibco.discoveryport property must hold an integer. Integer.parseInt throws
        // NumberFormatException when it is absent or not numeric.
        destination.setDiscoveryPort(Integer.parseInt(System.getProperty("com.tibco.discoveryport")));

        DtmCommand cmd = new DtmCommand(command, target, destination);

        // Progress receives the command's output and is read only after waitForCompletion returns,
        // so Results holds the finished rows, statuses and errors.
        Progress progress = new Progress(command + " " + target);
        cmd.execute(parameters, progress);
        // Blocks until the command finishes. Failure is reported only through the return code,
        // which callers here test against 0.
        int returnCode = cmd.waitForCompletion();
        return new Results(serviceName, command, target, parameters, progress.getResultList(), progress.getStatuses(), returnCode, progress.getErrors());
    }

    /**
     * Executes an epadmin command using the current service.
     * @param command the command to perform
     * @param target the target of the command
     * @param parameters parameters for the command
     * @return the results of the epadmin command
     */
    public Results execute(String command, String target, Map<String, String> parameters)
    {
        // The current service is the local node name property. If that property is unset, the
        // service name passed on is null.
        return execute(System.getProperty("com.kabira.platform.node.name"), command, target, parameters);
    }

    /**
     * Executes an epadmin command that does not have parameters.
     *
     * @param serviceName service name to invoke
     * @param command the command to perform
     * @param target the target of the command
     * @return the results of the epadmin command
     */
    public Results execute(String serviceName, String command, String target)
    {
        return execute(serviceName, command, target, null);
    }

    /**
     * Executes an epadmin command that does not have parameters.
     *
     * @param command the command to perform
     * @param target the target of the command
     * @return the results of the epadmin command
     */
    public Results execute(String command, String target)
    {
        return execute(System.getProperty("com.kabira.platform.node.name"), command, target, null);
    }

   
 }
