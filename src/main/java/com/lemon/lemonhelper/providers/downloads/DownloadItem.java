package com.lemon.lemonhelper.providers.downloads;

/**
 * A row of the downloads list; the lists use only its selection callback.
 */
public class DownloadItem {
    public interface DownloadSelectListener {
        void onDownloadSelectionChanged(long downloadId, boolean isSelected);

        boolean isDownloadSelected(long id);

        void insertId(long id);
    }
}
