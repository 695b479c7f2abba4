/*
 * Callback that takes a view and window insets and returns insets.
 */
package unnamed;

import android.view.View;

public interface InsetsListener {

  androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets);
}
