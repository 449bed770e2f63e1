package heed.epw;

import java.net.URL;

/**
 * A URL whose external form is read as a regular expression, and the type of the sources whose URLs it matches.
 */
final class EPWDataSourcePattern {

    EPWDataSourcePattern(final URL url, final EPWDataSourceType epwDataSourceType) {

        _url = url;
        _epwDataSourceType = epwDataSourceType;
    }

    private final URL _url;

    private final EPWDataSourceType _epwDataSourceType;
}
