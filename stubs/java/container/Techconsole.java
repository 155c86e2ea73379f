// Stand-in for the container's technician console service (ITechconsole): the console flag is kept in
// the launcher across restarts of the framework; the watchdog is active unless the launcher runs
// without it (-Dmachine.watchdog=false).
package container;

import com.ge.dspmicro.device.api.techconsole.ITechconsole;

public class Techconsole implements ITechconsole {
    private static volatile boolean consoleEnabled;

    @Override
    public boolean isConsoleEnabled() {
        return consoleEnabled;
    }

    @Override
    public boolean isWatchdogActive() {
        return Launcher.WATCHDOG;
    }

    @Override
    public void enableConsole(boolean restart) {
        consoleEnabled = true;
    }

    @Override
    public void disableConsole(boolean restart) {
        consoleEnabled = false;
    }
}
