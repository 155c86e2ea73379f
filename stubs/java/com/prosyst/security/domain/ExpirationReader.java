// Stand-in for the vendor's licence key reader, which cannot be had: it always refuses to read a key,
// so no expiry is ever made up.
package com.prosyst.security.domain;

import java.io.File;
import java.io.IOException;

public class ExpirationReader {
    private final File keyFile;

    public ExpirationReader(File keyFile) {
        this.keyFile = keyFile;
    }

    /** Days until the key expires, 0 for unlimited; this stand-in can read no key. */
    public int checkDate(boolean strict) throws IOException {
        throw new IOException("licence key reader not available: " + keyFile);
    }
}
