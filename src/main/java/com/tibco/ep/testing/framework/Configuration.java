package com.tibco.ep.testing.framework;

import com.tibco.ep.dtm.management.DtmResults;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration class is for helping with complicated configuration changes.  Admin operations like "load configuration",
 * "activate configuration" and others is a lengthy command. New engine configurations can be loaded to the engines and
 * then switch to the new cluster definition by deactivating the old cluster and activating a new cluster configuration.
 *
 */
public final class Configuration
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

    /**
     * type, name and version stay null until load succeeds. They identify the configuration in
     * every later activate, deactivate and remove command.
     */
    private String type;
    private String name;
    private String version;
    private final String resource;
    private final String serviceName;
    private final Map<String, String> substitutions;
    private final String substitutionResource;
    /**
     * State rules: load needs neither flag set. activate needs loaded and not active. deactivate
     * needs active. remove needs not active.
     */
    private boolean loaded;
    private boolean active;

    /**
     * Shared, JVM-wide list of configurations that loaded successfully and have not been removed.
     * deactiveAndRemoveAll drains it.
     */
    private static List<Configuration> m_configurations = new ArrayList<>();

    static final String CONFIG_NOT_FOUND = "Configuration resource {0} was not found";
    static final String CONFIG_ALREADY_LOADED = "Configuration resource {0} was already loaded";
    static final String CONFIG_ALREADY_ACTIVE = "Configuration resource {0} was already active";
    static final String CONFIG_NOTACTIVE = "Configuration resource {0} was not active";
    static final String CONFIG_NOTLOADED = "Configuration resource {0} is not loaded";
    static final String CONFIG_NOTDEACTIVE = "Configuration resource {0} is still active";

    /**
     * Constructor for a configuration load and activation (in that order).
     *
     * @param serviceName IP service name for any admin commands
     * @param resource the resource name of the configuration file as loadable by the class loader.
     * @param substitutions the substitution values specified as key value pairs.
     */
    public Configuration(String serviceName, String resource, Map<String, String> substitutions)
    {
        this.serviceName = serviceName;
        // Copies the caller's map, so later changes to it do not reach load. A null map throws
        // NullPointerException here.
        this.substitutions = new HashMap<>(substitutions);
        this.substitutionResource = null;
        this.resource = resource;
        this.loaded = false;
        this.active = false;
    }

    /**
     * Contructs a Configuration object for the specified file.
     *
     * @param serviceName IP service name for any admin commands
     * @param resource the resource name of the configuration file as loadable by the class loader.
     * @param substitutions the substitution values specified as key value pairs.
     * @return a new Configuration
     */
    public static Configuration forFile(String serviceName, String resource, Map<String, String> substitutions)
    {
        return new Configuration(serviceName, resource, substitutions);
    }

    /**
     * Constructor for a configuration load and activation (in that order)
     *
     * @param serviceName IP service name for any admin commands
     * @param resource the resource name of the configuration file as loadable by the class loader.
     * @param substitutions the substitution values specified as key value pairs.
     * @param substitutionResource the resource name of the substitution configuration file as loadable by the class loader or null
     */
    public Configuration(String serviceName, String resource, Map<String, String> substitutions, String substitutionResource)
    {
        this.serviceName = serviceName;
        this.substitutions = new HashMap<>(substitutions);
        this.substitutionResource = substitutionResource;
        this.resource = resource;
        this.loaded = false;
        this.active = false;
    }

    /**
     * Contructs a Configuration object for the specified file.
     *
     * @param serviceName IP service name for any admin commands
     * @param resource the resource name of the configuration file as loadable by the class loader.
     * @param substitutions the substitution values specified as key value pairs.
     * @param substitutionResource the resource name of the substitution configuration file as loadable by the class loader or null
     *
     * @return a new Configuration
    */
    public static Configuration forFile(String serviceName, String resource, Map<String, String> substitutions,
            String substitutionResource)
    {
        return new Configuration(serviceName, resource, substitutions, substitutionResource);
    }

    /**
     * Constructor for a configuration load and activation (in that order) However the local service name is used.
     *
     * @param resource the resource name of the configuration file as loadable by the class loader.
     * @param substitutions the substitution values specified as key value pairs.
     */
    public Configuration(String resource, Map<String, String> substitutions)
    {
        serviceName = System.getProperty("com.kabira.platform.node.name");
        this.substitutions = new HashMap<>(substitutions);
        this.substitutionResource = null;
        this.resource = resource;
        this.loaded = false;
        this.active = false;
    }

    /**
     * Contructs a Configuration object for the specified file.
     * 
     * However the local service name is used.
     *
     * @param resource
     *            the resource name of the configuration file as loadable by the
     *            class loader.
     * @param substitutions
     *            the substitution values specified as key value pairs.
     * @return a new Configuration
     */
    public static Configuration forFile(String resource, Map<String, String> substitutions)
    {
        return new Configuration(resource, substitutions);
    }

    /**
     * Constructor for a configuration load only
     *
     * @param resource the resource name of the configuration file as loadable by the class loader.
     */
    public Configuration(String resource)
    {
        serviceName = System.getProperty("com.kabira.platform.node.name");
        // Without substitutions, load sends no substitutions parameter.
        this.substitutions = null;
        this.substitutionResource = null;
        this.resource = resource;
        this.loaded = false;
        this.active = false;
    }

    /**
     * Contructs a Configuration object for the specified file.
     * 
     * However the local service name is used.
     *
     * @param resource
     *            the resource name of the configuration file as loadable by the
     *            class loader.
     * @return a new Configuration
     */
    public static Configuration forFile(String resource)
    {
        return new Configuration(resource);
    }

    /**
     * Executes the loading of a given configuration with substitutions.
     *
     * @return this Configuration object
     * @throws ConfigurationException if this has been run before or is active or an error occurred loading the configuration.
     */
    public Configuration load() throws ConfigurationException
    {
        // Loading again is only possible after remove has cleared loaded.
        if (loaded || active)
        {
            throw new ConfigurationException(MessageFormat.format(CONFIG_ALREADY_LOADED, resource));
        }

        // The resource is resolved through this class's loader. A missing resource fails before
        // any admin command runs.
        if (getClass().getClassLoader().getResource(resource) == null)
        {
            throw new ConfigurationException(MessageFormat.format(CONFIG_NOT_FOUND, resource));
        }

        // Load the configuration
        String fullPath = null;
        try
        {
            // The resource URL is turned into an absolute file path for the source parameter. If
            // the URI cannot be parsed, fullPath stays null.
            fullPath = Paths.get(getClass().getClassLoader().getResource(resource).toURI())
                    .toFile()
                    .getAbsolutePath();

        }
        catch (URISyntaxException e)
        {
            // Ignore
        }

        Administration admin = new Administration();

        HashMap<String, String> parameters = new HashMap<>();

        parameters.clear();
        parameters.put("source", fullPath);

        // Builds a comma-separated list, e.g. {host=a, ports=1,2} becomes host=a,ports="1,2"
        // (entry order follows the HashMap).
        if (substitutions != null && !substitutions.isEmpty())
        {
            String subs = "";
            Iterator<Map.Entry<String, String>> it = substitutions.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> pair = it.next();
                if (!subs.isEmpty())
                {
                    subs += ",";
                }
                // Quote the value if it contains a comma
                String value = pair.getValue();
                if (value.contains(","))
                {
                    // A value containing a comma is wrapped in double quotes unless it already
                    // starts and ends with one. "a,b" is kept as is; a,b becomes "a,b".
                    if (!value.startsWith("\"") || !value.endsWith("\"") || value.length() <= 1)
                    {
                        value = "\"" + value + "\"";
                    }
                }
                subs += pair.getKey() + "=" + value;
            }

            parameters.put("substitutions", subs);
        }

        // Add substitution file
        if (substitutionResource != null)
        {
            // The substitution file follows the same lookup rule. A missing file throws before the
            // load command is sent.
            if (getClass().getClassLoader().getResource(substitutionResource) == null)
            {
                throw new ConfigurationException(MessageFormat.format(CONFIG_NOT_FOUND, substitutionResource));
            }
            String subFullPath = null;
            try
            {
                subFullPath = Paths.get(getClass().getClassLoader().getResource(substitutionResource).toURI())
                        .toFile()
                        .getAbsolutePath();

            }
            catch (URISyntaxException e)
            {
                // Ignore
            }
            parameters.put("substitutionfile", subFullPath);
        }

        // On a nonzero return code, every error message is joined one per line and thrown. The
        // object then stays unloaded and unregistered.
        Results results = admin.execute(serviceName, "load", "configuration", parameters);
        if (results.returnCode() != 0)
        {
            String allErrors = "";
            for (Message error : results.getErrorMessages())
            {
                allErrors += (error.getMessage() + "\n");
            }
            throw new ConfigurationException(allErrors);
        }
        List<DtmResults> dtmResults = results.getCommandResults();

        // Columns 1 to 3 of the first row of the first result give the type, name and version used
        // by later commands.
        type = dtmResults.get(0).getResultSet().getRow(0).getColumn(1);
        name = dtmResults.get(0).getResultSet().getRow(0).getColumn(2);
        version = dtmResults.get(0).getResultSet().getRow(0).getColumn(3);

        // Registered only after success, so cleanup never sees a failed load.
        m_configurations.add(this);

        LOGGER.debug("Loaded configuration type=" + type + " name=" + name + " version=" + version);

        loaded = true;

        return this;
    }

    /**
     * Executes the activation the configuration.
     *
     * @return a Configuration object for activating.
     * @throws ConfigurationException if this configuration was already active or has not been loaded or an error occured activating the configuration.
     */
    public Configuration activate() throws ConfigurationException
    {
        if (!loaded)
        {
            throw new ConfigurationException(MessageFormat.format(CONFIG_NOTLOADED, resource));
        }
        if (active)
        {
            throw new ConfigurationException(MessageFormat.format(CONFIG_ALREADY_ACTIVE, resource));
        }

        Administration admin = new Administration();
        // Activate the configuration
        HashMap<String, String> parameters = new HashMap<>();

        parameters.clear();
        parameters.put("type", type);
        parameters.put("name", name);
        parameters.put("version", version);
        Results results = admin.execute(serviceName, "activate", "configuration", parameters);
        if (results.returnCode() != 0)
        {
            String allErrors = "";
            for (Message error : results.getErrorMessages())
            {
                allErrors += (error.getMessage() + "\n");
            }
            throw new ConfigurationException(allErrors);
        }

        LOGGER.debug("Activated configuration type=" + type + " name=" + name + " version=" + version);

        active = true;

        // When a configuration is activated, that action causes all previously-
        // active configurations to become inactive.
        for (Configuration c : m_configurations)
        {
            // The engine deactivates the previous configuration of the same name and type on the
            // same service, so that entry's flag is cleared here. Version is not compared.
            if (c == this)
            {
                continue;
            }
            if ((c.getName().isPresent())
                    && (c.getType().isPresent())
                    && c.getName().get().equals(name)
                    && c.getType().get().equals(type)
                    && c.serviceName.equals(serviceName)
                    && c.isActive())
            {
                c.active = false;
            }
        }

        return this;
    }

    /**
     * Executes the deactivation of a configuration.  Only configurations that have a loaded and active status can
     * be deactived.  After being deactived the remove method can be called to unload the configuration.
     *
     * @return a configuration after deactiviation is executed.
     * @throws ConfigurationException if this configuration is not active or an error occured when deactivating.
     */
    public Configuration deactivate() throws ConfigurationException
    {
        // Only the active flag is checked; active implies loaded.
        if (!active)
        {
            throw new ConfigurationException(MessageFormat.format(CONFIG_NOTACTIVE, resource));
        }

        Administration admin = new Administration();
        // Deactivate the configuration

        HashMap<String, String> parameters = new HashMap<>();

        parameters.clear();
        parameters.put("type", type);
        parameters.put("name", name);
        parameters.put("version", version);
        Results results = admin.execute(serviceName, "deactivate", "configuration", parameters);
        if (results.returnCode() != 0)
        {
            String allErrors = "";
            for (Message error : results.getErrorMessages())
            {
                allErrors += (error.getMessage() + "\n");
            }
            throw new ConfigurationException(allErrors);
        }

        LOGGER.debug("Deactivated configuration type=" + type + " name=" + name + " version=" + version);

        active = false;

        return this;
    }

    /**
     * Removes a configuration.
     * This configuration must not be active.
     *
     * @throws ConfigurationException if this configuration is still active or an error occurred removing it.
     */
    public void remove() throws ConfigurationException
    {
        // Only the active flag is checked; a failed remove leaves the object loaded and still
        // registered.
        if (active)
        {
            throw new ConfigurationException(MessageFormat.format(CONFIG_NOTDEACTIVE, resource));
        }

        Administration admin = new Administration();
        // Remove the configuration

        HashMap<String, String> parameters = new HashMap<>();

        parameters.clear();
        parameters.put("type", type);
        parameters.put("name", name);
        parameters.put("version", version);

        Results results = admin.execute(serviceName, "remove", "configuration", parameters);
        if (results.returnCode() != 0)
        {
            String allErrors = "";
            for (Message error : results.getErrorMessages())
            {
                allErrors += (error.getMessage() + "\n");
            }
            throw new ConfigurationException(allErrors);
        }

        LOGGER.debug("Removed configuration type=" + type + " name=" + name + " version=" + version);

        loaded = false;

        m_configurations.remove(this);
    }

    /**
     * Get the list of loaded configurations.
     *
     * @return loaded configurations.
     */
    public static List<Configuration> getLoadedConfigurations()
    {
        // Returns the live list, not a copy. Changes made by callers alter the registry.
        return m_configurations;
    }

    /**
     * Check if a configuration is actived.
     *
     * @return true if the configuration is active.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Check if a configuration is loaded.
     *
     * @return true if the configuration is loaded.
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Get the name of the configuration.
     * 
     * @return the representation of a configuration name.
     */
    public Optional<String> getName()
    {
        if (name == null)
        {
            return Optional.empty();
        }

        return Optional.of(name);
    }

    /**
     * Get the configuration version.
     * 
     * @return the configuration version or empty.
     */
    public Optional<String> getVersion()
    {
        if (version == null)
        {
            return Optional.empty();
        }

        return Optional.of(version);
    }

    /**
     * Get the type of configuration.
     *
     * @return the representation for the configuration type.
     */
    public Optional<String> getType()
    {
        if (type == null)
        {
            return Optional.empty();
        }

        return Optional.of(type);
    }

    /**
     * Helper method for stopping and removing all the loaded and active configurations.
     * This should be called within an @After test case method or
     * a teardown method.
     */
    public static void deactiveAndRemoveAll()
    {
        // Remove any introduced configuration ----------------------------

        for (int i = m_configurations.size() - 1; i >= 0; i--)
        {
            // The loop runs backward because remove() deletes the current entry from this same
            // list; walking forward would skip entries.
            Configuration configuration = m_configurations.get(i);
            if (configuration.isActive())
            {
                try
                {
                    LOGGER.debug("Deactivate {}", configuration);
                    // Failures are logged and skipped so cleanup continues. An entry that fails is
                    // still dropped by the final clear.
                    configuration.deactivate();
                }
                catch (ConfigurationException e)
                {
                    LOGGER.warn("Caught exception deactivating: " + configuration, e);
                }
            }
            if (configuration.isLoaded())
            {
                try
                {
                    configuration.remove();
                }
                catch (ConfigurationException e)
                {
                    LOGGER.warn("Caught exception removing: " + configuration, e);
                }
            }
        }
        // empty the list at the end
        m_configurations.clear();
    }

    @Override
    public String toString()
    {
        return "Configuration [type=" + type + ", name=" + name + ", version=" + version + ", resource=" + resource
                + ", serviceName=" + serviceName + ", substitutions=" + substitutions + ", substitutionResource="
                + substitutionResource + ", loaded=" + loaded + ", active=" + active + "]";
    }

}
