package com.galsaza.api.vtuner;

import com.galsaza.model.vtuner.VtunerItem;

import java.util.List;

/**
 * The items of a vTuner list. Callers override onSuccess or onResult (the list goes to
 * onSuccess, which hands it on to onResult), and onFailure.
 */
public abstract class VtunerListCallback {

    public void onSuccess(List<VtunerItem> items) {
        onResult(items);
    }

    public void onResult(List<VtunerItem> items) {
    }

    public abstract void onFailure(Throwable t);
}
