/*
 * Configures a BasicEPWDataProvider for the EnergyPlus weather site with a title, a site URL and
 * two download patterns: one for single .epw files, one for zip archives. Both URLs come from
 * static helpers because they are passed as super-constructor arguments.
 */
package heed.epw;

import heed.logging.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Represents a provider of weather data from <a
 * href="https://energyplus.net/weather">the EnergyPlus web page.</a>
 * 
 */
final class EnergyPlusEPWDataProvider extends BasicEPWDataProvider {

    private static URL createSiteURL() {

        try {

            return new URL(
                    PROTOCOL_HTTPS, HOST, SITE_PATH);
        } catch (final MalformedURLException ex) {

            Logger.throwing(ex);
            throw new RuntimeException(ex);
        }
    }

    private static List<EPWDataSourcePattern> createEPWDataSourcePatternList() {

        try {

            // The path is regular-expression text with one capture group, such as
            // /weather-download/([^#%&*{}:<>?+ \\]+\.epw), where the name is one or more
            // characters outside the excluded set.
            final URL remoteTextURL = new URL(
                    PROTOCOL_HTTPS, HOST,
                    new StringBuilder(DOWNLOAD_PATH_PREFIX).append(LEGAL_CHARACTERS).append(EPW_SUFFIX).toString());
            final URL remoteZipURL = new URL(
                    PROTOCOL_HTTPS, HOST,
                    new StringBuilder(DOWNLOAD_PATH_PREFIX).append(LEGAL_CHARACTERS).append(ZIP_SUFFIX).toString());
            return Arrays.asList(
                    new EPWDataSourcePattern(remoteTextURL, EPWDataSourceType.REMOTE_TEXT),
                    new EPWDataSourcePattern(remoteZipURL, EPWDataSourceType.REMOTE_ZIP));
        } catch (final MalformedURLException ex) {

            Logger.throwing(ex);
            throw new RuntimeException(ex);
        }
    }

    EnergyPlusEPWDataProvider(final ResourceBundle resourceBundle) {

        super(TITLE, createSiteURL(), createEPWDataSourcePatternList(), resourceBundle);
    }

    private static final String PROTOCOL_HTTPS = "https";

    private static final String TITLE = "EnergyPlus";

    /**
     * No slash here: current JDKs reject it in a host, so the path constants carry the leading
     * slash.
     */
    private static final String HOST = "energyplus.net";

    private static final String SITE_PATH = "/weather";

    private static final String DOWNLOAD_PATH_PREFIX = "/weather-download/(";

    /**
     * Excludes # % & * { } : < > ? + space and backslash; the doubled escapes become one escaped
     * backslash in the regex.
     */
    private static final String LEGAL_CHARACTERS = "[^#%&*{}:<>?+ \\\\]+";

    private static final String ZIP_SUFFIX = ")/all";

    private static final String EPW_SUFFIX = "\\.epw)";
}
