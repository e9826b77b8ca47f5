/*
 * Purchase backend contract. Listener.send carries event payloads back to the caller as JSON
 * strings.
 */
package app.orbit.tv;

/** In-app purchase contract. */
public interface Store {
    interface Listener { void send(String eventJsonPayload); }
    String kind();
    void products(String idsCsv);
    void buy(String productId, String packageName, String phone);
    void restore();
    void close();
}
