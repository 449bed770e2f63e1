package heed.epw;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

/**
 * A provider of weather data: a titled site whose download URLs match its patterns.
 */
class BasicEPWDataProvider {

    /**
     * The source of the first pattern that matches the whole external form of url, with the pattern's group 1 as
     * its local file; null where no pattern matches.
     */
    final EPWDataSource epwDataSource(final URL url) {

        for (final EPWDataSourcePattern epwDataSourcePattern : _epwDataSourcePatterns) {

            final Matcher matcher = epwDataSourcePattern.pattern().matcher(url.toExternalForm());
            if (matcher.matches()) {
                return new EPWDataSource(url, epwDataSourcePattern.epwDataSourceType(), new File(matcher.group(1)),
                        _resourceBundle);
            }
        }
        return null;
    }

    final String title() { return _title; }

    final URL siteURL() { return _siteURL; }

    BasicEPWDataProvider(final String title, final URL siteURL, final List<EPWDataSourcePattern> epwDataSourcePatterns,
            final ResourceBundle resourceBundle) {

        _title = title;
        _siteURL = siteURL;
        _epwDataSourcePatterns = epwDataSourcePatterns;
        _resourceBundle = resourceBundle;
    }

    private final String _title;

    private final URL _siteURL;

    private final List<EPWDataSourcePattern> _epwDataSourcePatterns;

    private final ResourceBundle _resourceBundle;
}
