package ru.valvirel.umkiosk.activities.search;

import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.data.search.ReaderStore;

/**
 * State of the search screens shared within the process.
 */
public class SearchState {

    /**
     * Set when a result that is only in the cloud was picked.
     */
    static boolean issueSelected;

    static ReaderStore getReaderStore() {
        return UMApplication.getInstance().getReaderStore();
    }
}
