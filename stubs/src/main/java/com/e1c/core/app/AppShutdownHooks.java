// Replacement for the maker's general library (com.e1c.core.app), which no registry serves:
// a JVM shutdown hook that runs the application's close first, written from its uses in this project.
package com.e1c.core.app;

public final class AppShutdownHooks
{
    private static volatile Runnable firstHook;
    private static boolean registered;

    private AppShutdownHooks()
    {
    }

    public static synchronized void setFirstHook(Runnable hook)
    {
        firstHook = hook;
        if (!registered)
        {
            registered = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
            {
                Runnable h = firstHook;
                if (h != null)
                    h.run();
            }, "AppShutdownHooks"));
        }
    }
}
