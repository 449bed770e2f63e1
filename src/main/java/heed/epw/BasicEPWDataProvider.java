package heed.epw;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A provider of weather data: a titled site whose download URLs match its patterns.
 */
class BasicEPWDataProvider {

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
