/*
 * Callback pair that takes a MenuBuilder and MenuItem, for item clicks and item changes.
 */
package unnamed;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuCallback {

  public void onMenuItemClicked(MenuBuilder menuBuilder, MenuItem item);

  public void onMenuItemChanged(MenuBuilder menuBuilder, MenuItem item);
}
