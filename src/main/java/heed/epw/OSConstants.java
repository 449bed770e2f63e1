package heed.epw;

/**
 * Facts about the running JVM and operating system, read once when the class loads.
 */
final class OSConstants {

    private static boolean haveJavaVersion(final int minimumVersion) {

        // Up to Java 8 the specification version reads "1.7", "1.8"; from Java 9 on, "9", "17".
        final String version = System.getProperty("java.specification.version");
        final String majorVersion = version.startsWith("1.") ? version.substring(2) : version;
        return Integer.parseInt(majorVersion) >= minimumVersion;
    }

    static final boolean HAVE_JAVA_7 = haveJavaVersion(7);

    static final boolean HAVE_MAC_OS_X = System.getProperty("os.name").startsWith("Mac OS X");
}
