// Stand-in for the client platform's generic library: charset constants.
package com.sonymobile.cs.generic.charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StandardCharset {
    public static final Charset ISO_8859_1_CHARSET = StandardCharsets.ISO_8859_1;

    private StandardCharset() {
    }
}
