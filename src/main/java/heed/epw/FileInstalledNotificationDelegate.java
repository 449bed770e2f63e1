package heed.epw;

import java.io.File;

/**
 * Implemented by the library's caller, which hears of each file that an EPWDataSource installs.
 */
interface FileInstalledNotificationDelegate {

    void weatherDataFileInstalled(File file);

    void textFileInstalled(File file);
}
