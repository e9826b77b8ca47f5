/*
 * A Store that does nothing: create() ignores its activity and listener, kind() reports "direct",
 * and every request returns without effect.
 */
package app.orbit.tv;

import android.app.Activity;

/** No-op store. */
final class StoreImpl implements Store {
    static Store create(Activity a, Listener l) { return new StoreImpl(); }
    public String kind() { return "direct"; }
    public void products(String idsCsv) { }
    public void buy(String productId, String packageName, String phone) { }
    public void restore() { }
    public void close() { }
}
