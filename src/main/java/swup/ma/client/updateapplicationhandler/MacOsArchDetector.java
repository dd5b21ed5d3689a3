package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;

/**
 * Utility for detecting the native Mac architecture and resolving the
 * matching DMG architecture suffix (aarch64 or x86_64).
 *
 * <p>The detection prefers {@code sysctl hw.optional.arm64} and falls back to
 * {@code System.getProperty("os.arch")} when the sysctl call fails or does not
 * report an arm64 host.
 */
public class MacOsArchDetector
{
    private static final LoggerInterface aLogger = LoggingHandler.createLogger();

    public static final String DMG_ARCH_SUFFIX_X86_64 = "x86_64";

    public static final String DMG_ARCH_SUFFIX_AARCH64 = "aarch64";

    private MacOsArchDetector()
    {
    }

    /**
     * Returns "aarch64" only when sysctl prints exactly "1". Any other output, including empty
     * output on hosts without that key, falls through to os.arch.
     */
    public static String detectNativeArch()
    {
        try
        {
            Process vProcess = new ProcessBuilder("sysctl", "-n", "hw.optional.arm64")
                .start();
            String vOutput = new String(vProcess.getInputStream().readAllBytes()).trim();
            if ("1".equals(vOutput))
            {
                return DMG_ARCH_SUFFIX_AARCH64;
            }
        }
        catch (Exception pEx)
        {
            aLogger.debug("Could not determine native arch via sysctl, falling back to os.arch: "
                + pEx.getMessage());
        }

        // Only an os.arch of exactly "aarch64" maps to the arm suffix. Any other value, or a
        // missing property, yields "x86_64".
        return System.getProperty("os.arch", DMG_ARCH_SUFFIX_X86_64).equals(DMG_ARCH_SUFFIX_AARCH64)
            ? DMG_ARCH_SUFFIX_AARCH64
            : DMG_ARCH_SUFFIX_X86_64;
    }

    public static String getDmgArchSuffix()
    {
        return DMG_ARCH_SUFFIX_AARCH64.equals(detectNativeArch())
            ? DMG_ARCH_SUFFIX_AARCH64
            : DMG_ARCH_SUFFIX_X86_64;
    }
}
