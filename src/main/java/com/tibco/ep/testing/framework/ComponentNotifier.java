package com.tibco.ep.testing.framework;

import com.kabira.platform.CacheManager;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;

final class ComponentNotifier extends Notifier
{
    private MultiNodeNotifier nodeNotifier;

    /**
     * Before configuration is processed, MultiNodeWorker is placed in its own cache, sized at 100
     * percent, and the cache is enabled.
     */
    @Override
    protected void preConfigurationInitialize()
    {
        // Create a cache just for the node managers
        CacheManager.Cache cache = CacheManager.getOrCreateCache("MultiNodeWorkers");
        cache.setSizePercent(100);
        cache.addClass(MultiNodeWorker.class);
        cache.enable();

        nodeNotifier = new MultiNodeNotifier(); // Keep a reference so it can be deleted on terminate
    }

    @Override
    protected void postConfigurationTerminate()
    {
        // Deletes the managed notifier created during initialization.
        ManagedObject.delete(nodeNotifier);
    }
}
