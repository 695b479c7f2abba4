package unnamed;

import androidx.lifecycle.LiveData;

/**
 * Overrides j only to forward the value to LiveData unchanged.
 */
public class yk<T> extends LiveData<T> {

    @Override
    public void j(T value) {
        super.j(value);
    }

}
