// Stand-in for the container's host API: handed in by other bundles of the container for their own log schemes; nothing here implements it.
package com.ge.dspmicro.device.api.getlogs;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ILogsHandler {
    /** The URI scheme of this handler's logs. */
    String getHandlerName();

    String[] getLogFileNames();

    InputStream getLogContent(String logFileName) throws FileNotFoundException;
}
