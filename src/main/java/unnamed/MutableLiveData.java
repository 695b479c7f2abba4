/*
 * Widens LiveData's protected setValue to public, so any holder can publish values, still from the
 * main thread only.
 */
package unnamed;

import androidx.lifecycle.LiveData;

/**
 * Overrides setValue only to forward the value to LiveData unchanged.
 */
public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

}
