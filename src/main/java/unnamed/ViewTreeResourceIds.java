/*
 * Exposes one view tree id constant, taken from R.id, in its own class.
 */
package unnamed;

public final class ViewTreeResourceIds {
    public static final int view_tree_view_model_store_owner = R.id.view_tree_view_model_store_owner;
}
