package com.zaltaria.utils.billing;

/** Interface for callback fires when the sync is completed. */
public interface OnSyncCompletionListener {

    /** Callback fires when the sync is completed. */
    void onComplete();

}
