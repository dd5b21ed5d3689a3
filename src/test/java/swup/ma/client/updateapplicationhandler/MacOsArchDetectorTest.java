/*
 * Checks getDmgArchSuffix by swapping the os.arch system property. The finally block restores the
 * property, so later tests in the same JVM see the real value.
 */
package swup.ma.client.updateapplicationhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MacOsArchDetectorTest {

    // Where sysctl has no hw.optional.arm64 of 1 (any machine but an arm64 Mac), os.arch decides.
    @Test
    void withoutTheArm64SysctlOsArchDecides() {
        String vOsArch = System.getProperty("os.arch");
        try {
            // aarch64 comes back unchanged, while amd64 below maps to x86_64.
            System.setProperty("os.arch", "aarch64");
            assertEquals("aarch64", MacOsArchDetector.getDmgArchSuffix());
            System.setProperty("os.arch", "amd64");
            assertEquals("x86_64", MacOsArchDetector.getDmgArchSuffix());
        } finally {
            System.setProperty("os.arch", vOsArch);
        }
    }
}
