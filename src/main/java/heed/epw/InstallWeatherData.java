/*
 * Command-line example that resolves one download URL to a source through the EnergyPlus provider,
 * creates the target directory, installs the source's weather data there, and prints each weather
 * data or text file as the delegate hears of it.
 */
package heed.epw;

import static java.util.Objects.isNull;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Example: plays the library's caller from the command line, installing the weather data of one download URL into
 * a directory and printing each file installed.
 */
final class InstallWeatherData {

    public static final void main(final String[] arguments) throws IOException {

        // Exactly two arguments are needed, and exiting here keeps the lines below from indexing
        // an argument that is not there.
        if (arguments.length != 2) {
            System.err.println("usage: java heed.epw.InstallWeatherData <url> <directory>");
            System.exit(1);
        }
        final ResourceBundle resourceBundle = ResourceBundle.getBundle("heed.epw.Resources");
        final EnergyPlusEPWDataProvider provider = new EnergyPlusEPWDataProvider(resourceBundle);
        final EPWDataSource epwDataSource = provider.epwDataSource(new URL(arguments[0]));
        // A null source means the provider recognizes no download at this URL, so the message
        // points the user to the provider's site instead.
        if (isNull(epwDataSource)) {
            System.err.println(MessageFormat.format("{0} is no {1} weather download; see {2}", arguments[0],
                    provider.title(), provider.siteURL()));
            System.exit(1);
        }
        final File directory = new File(arguments[1]);
        directory.mkdirs();
        epwDataSource.installWeatherData(null, directory, new FileInstalledNotificationDelegate() {

            @Override
            public final void weatherDataFileInstalled(final File file) {

                System.out.println("weather data file installed: " + file);
            }

            @Override
            public final void textFileInstalled(final File file) {

                System.out.println("text file installed: " + file);
            }
        });
    }
}
