/*
 * Detects managed-object leaks across a test. It compares per-class instance counts, taken from
 * epadmin display statistics for objects, at start and at end. end throws
 * TransactionalMemoryLeakException with one line for each class whose count grew. Classes named by
 * the IgnoreLeaks system property or manifest attribute are left out of both counts. For classes
 * registered with setVerboseClass, start also records the reference of every existing instance,
 * and end lists each instance not seen before. That verbose work runs in the caller's transaction
 * if one is active, or else in a new one.
 */
package com.tibco.ep.testing.framework;

import com.kabira.platform.ManagedClassError;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LeakDetect
{
    private static final Logger logger = LoggerFactory.getLogger(LeakDetect.class);
    /**
     * Class names come from the IgnoreLeaks system property and from the IgnoreLeaks main
     * attribute of every manifest on the classpath. Names are split on commas and trimmed, so
     * "a, b" yields "b".
     */
    private final ArrayList<String> ignoreList;
    /**
     * Snapshot taken by start. While it is null, end does nothing.
     */
    private Map<String, Integer> startCardinalities;
    /**
     * Holds the references seen at start for each verbose class. Each reference is stored as both
     * key and value, so a lookup that returns null marks an object as new.
     */
    private Map<String, Map<String, String>> previouslyExisting = new HashMap<>();
    private final Administration admin = new Administration();
    /**
     * Fully qualified class names, loaded with Class.forName, whose new instances are listed one
     * by one.
     */
    private ArrayList<String> verboseClass = new ArrayList<>();

    /**
     * The arguments are the class name and the number of extra instances.
     */
    static final String LEAKED = "Managed object \"{0}\" leaked {1} instances\n";

    LeakDetect()
    {
        ignoreList = new ArrayList<>();
        // Classes to ignore from the system property
        String ignoreleak = System.getProperty("IgnoreLeaks");
        // Each token is logged before it is trimmed, so the debug line may still show surrounding
        // spaces.
        if (ignoreleak != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(ignoreleak, ",");
            while (tokenizer.hasMoreElements())
            {
                String s = tokenizer.nextToken();
                logger.debug("Ignoring leaks for class " + s);
                ignoreList.add(s.trim());
            }
        }
        // Classes to ignore from every manifest on the classpath
        try
        {
            // Reads every manifest the thread's context class loader can see, including those of
            // other jars on the classpath.
            Enumeration<URL> resEnum = Thread.currentThread()
                    .getContextClassLoader()
                    .getResources("META-INF/MANIFEST.MF");
            while (resEnum.hasMoreElements())
            {
                // A manifest that cannot be opened or parsed is skipped, and the loop moves on to
                // the next URL.
                try
                {
                    URL url = resEnum.nextElement();
                    InputStream is = url.openStream();
                    if (is != null)
                    {
                        Manifest manifest = new Manifest(is);
                        is.close();
                        Attributes mainAttribs = manifest.getMainAttributes();
                        ignoreleak = mainAttribs.getValue("IgnoreLeaks");
                        if (ignoreleak != null)
                        {
                            StringTokenizer tokenizer = new StringTokenizer(ignoreleak, ",");
                            while (tokenizer.hasMoreElements())
                            {
                                String s = tokenizer.nextToken();
                                logger.debug("Ignoring leaks for class " + s);
                                ignoreList.add(s.trim());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Silently ignore wrong manifests from the .jar files in
                    // classpath
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Each call adds one more class, and duplicates are kept. Classes must be added before start,
     * or they have no recorded references.
     */
    void setVerboseClass(String verboseClass)
    {
        this.verboseClass.add(verboseClass);
    }

    /**
     * Maps each class name in column 1 to its count in column 2, across every row of every result
     * set. If the command fails, it returns an empty map. If both snapshots are empty, no leaks
     * are found; if only the start snapshot is empty, every class with a nonzero count at end is
     * reported.
     */
    private Map<String, Integer> getCardinalities()
    {
        Map<String, Integer> classList = new HashMap<>();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("statistics", "object");

        Results results = admin.execute("display", "statistics", parameters);
        if (results.returnCode() != 0)
        {
            logger.warn("Unable to execute display statistics");
            return classList;
        }
        List<DtmResults> dtmResults = results.getCommandResults();

        for (DtmResults dtmResult : dtmResults)
        {
            for (DtmRow row : dtmResult.getResultSet())
            {
                if (!ignoreList.contains(row.getColumn(1)))
                {
                    // Integer.parseInt throws NumberFormatException if the count column is not a
                    // plain integer. A name seen twice keeps the last count.
                    classList.put(row.getColumn(1), Integer.parseInt(row.getColumn(2)));
                }
            }
        }

        return classList;
    }

    /**
     * Only classes in the end snapshot are checked, so a class whose count fell, or that
     * disappeared, is never reported. For example, a start count of 3 and an end count of 5
     * reports 2; a class absent at start with 4 at end reports 4; 5 at both reports nothing.
     */
    private String findLeaks(Map<String, Integer> startList, Map<String, Integer> endList)
    {
        String leaks = "";
        Iterator<String> it = endList.keySet().iterator();
        while (it.hasNext())
        {
            String className = it.next();
            Integer endCardinality = endList.get(className);
            Integer startCardinality = startList.get(className);
            if ((startCardinality == null) && (endCardinality > 0))
            {
                leaks += MessageFormat.format(LEAKED, className, endCardinality);
            }
            else if ((startCardinality != null) && (endCardinality > startCardinality))
            {
                leaks += MessageFormat.format(LEAKED, className, endCardinality - startCardinality);
            }
        }
        //  For verbose tracing
        if ((verboseClass != null) && (previouslyExisting != null))
        {
            // The verbose lines follow the count lines, so both appear in the same exception
            // message.
            if (Transaction.isActive())
            {
                for (String vc : verboseClass)
                {
                    leaks += verboseLeaks(vc);
                }
            }
            else
            {
                // The anonymous Transaction collects text in its own leaks field during run.
                // doWork calls execute, then returns that field, which is appended to the outer
                // string.
                leaks += new Transaction()
                {
                    private String leaks = "";

                    @Override
                    protected void run() throws Rollback
                    {
                        for (String vc : verboseClass)
                        {
                            leaks += verboseLeaks(vc);
                        }
                    }

                    String doWork()
                    {
                        execute();
                        return leaks;
                    }

                }.doWork();
            }
        }
        return leaks;
    }

    /**
     * Lists each current instance whose reference was not recorded by saveOids, together with its
     * toString. A class with no saved map, such as one added after start, produces an empty
     * string. Callers run this inside a transaction.
     */
    private String verboseLeaks(String verboseClass)
    {
        String leaks = "";
        Map<String, String> existing = previouslyExisting.get(verboseClass);
        if (existing != null)
        {
            try
            {
                for (Object c : ManagedObject.extent(Class.forName(verboseClass)))
                {
                    if (existing.get(ManagedObject.objectToReference(c)) == null)
                    {
                        leaks += verboseClass + ": leaked " + ManagedObject.objectToReference(c) + " "
                                + c.toString()
                                + "\n";
                    }
                }
            }
            catch (ManagedClassError e)
            {
                // A class that is not managed or cannot be loaded is only warned about, and
                // tracing continues for the other classes.
                logger.warn("Cannot do verbose tracing of '" + verboseClass + "' - " + e.getMessage());
            }
            catch (ClassNotFoundException e)
            {
                logger.warn("Cannot do verbose tracing of '" + verboseClass + "' - " + e.getMessage());
            }
        }
        return leaks;
    }


    /**
     * Takes the count snapshot first, then records the references for the verbose classes.
     */
    void start()
    {
        logger.debug("Starting leak detect");
        startCardinalities = getCardinalities();

        if (verboseClass != null)
        {

            if (Transaction.isActive())
            {
                for (String vc : verboseClass)
                {
                    saveOids(vc);
                }
            }
            else
            {
                new Transaction()
                {
                    @Override
                    protected void run() throws Rollback
                    {
                        for (String vc : verboseClass)
                        {
                            saveOids(vc);
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Stores the map even after a warning, possibly empty or partly filled. verboseLeaks then
     * still finds an entry for the class and tries the lookup again at end.
     */
    private void saveOids(String verboseClass)
    {
        Map<String, String> existing = new HashMap<>();
        try
        {
            for (Object c : ManagedObject.extent(Class.forName(verboseClass)))
            {
                existing.put(ManagedObject.objectToReference(c), ManagedObject.objectToReference(c));
            }
        }
        catch (ManagedClassError e)
        {
            logger.warn("Cannot do verbose tracing of '" + verboseClass + "' - " + e.getMessage());
        }
        catch (ClassNotFoundException e)
        {
            logger.warn("Cannot do verbose tracing of '" + verboseClass + "' - " + e.getMessage());
        }
        previouslyExisting.put(verboseClass, existing);
    }

    /**
     * Throws whenever findLeaks returns any text, whether from the count comparison or the verbose
     * listing.
     */
    void end() throws TransactionalMemoryLeakException
    {
        logger.debug("Ending leak detect");
        if (startCardinalities != null)
        {
            String leaks = findLeaks(startCardinalities, getCardinalities());
            if (!leaks.isEmpty())
            {
                throw new TransactionalMemoryLeakException(leaks);
            }
        }
        // A thrown exception skips this line and leaves the snapshot in place. After a clean check
        // the window closes, and a repeated end does nothing.
        startCardinalities = null;
    }
}
