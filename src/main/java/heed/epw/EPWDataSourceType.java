package heed.epw;

/**
 * How a source's data arrives: a single EPW file, or a zip archive holding EPW and text files.
 */
enum EPWDataSourceType {
    REMOTE_TEXT, REMOTE_ZIP
}
