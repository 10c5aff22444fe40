package com.lemon.lemonhelper.providers.downloads;

/**
 * A row of the downloads list; the lists use only its selection listener.
 */
public class DownloadItem {
    public interface DownloadSelectListener {
        boolean isDownloadSelected(long id);

        void insertId(long id);
    }
}
