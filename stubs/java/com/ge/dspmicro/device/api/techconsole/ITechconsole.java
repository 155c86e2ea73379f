// Stand-in for the container's host API: the technician console and the watchdog, written from their callers in this bundle.
package com.ge.dspmicro.device.api.techconsole;

public interface ITechconsole {
    boolean isConsoleEnabled();

    boolean isWatchdogActive();

    void enableConsole(boolean restart);

    void disableConsole(boolean restart);
}
