// Stand-in core of the four store billing libraries (Aptoide AppCoins, ONE store, RuStore, Samsung
// IAP; not served here): a plain billing service. It answers the queried products among those it
// offers; a purchase ends cancelled, unpaid, unless a test sets `paid`; then it delivers a
// purchased purchase, owned by that store's buyer until consumed (a subscription stays owned,
// auto-renewing). Each store's client class extends it and names its calls as that library does.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class StoreBilling {
    public static final int OK = 0;
    public static final int CANCELED = 1;
    public static final int ERROR = 2;
    /** The products the stores offer, by id. */
    public static final Map<String, Product> OFFERS = new ConcurrentHashMap<>();
    /** Set by tests alone: purchases end paid. */
    public static volatile boolean paid;
    private static final List<Purchase> OWNED = new CopyOnWriteArrayList<>();
    private final String store;

    protected StoreBilling(String store) {
        this.store = store;
    }

    public interface Listener<T> {
        void onResult(int code, T result);
    }

    public static void offer(String id, long priceMicros, String currency, boolean subscription) {
        OFFERS.put(id, new Product(id, priceMicros, currency, subscription));
    }

    /** Forgets every purchase and is unpaid again. */
    public static void reset() {
        OWNED.clear();
        paid = false;
    }

    protected void products(Collection<String> ids, Listener<List<Product>> listener) {
        List<Product> found = new ArrayList<>();
        ids.forEach(id -> {
            if (OFFERS.containsKey(id)) found.add(OFFERS.get(id));
        });
        listener.onResult(OK, found);
    }

    protected void purchase(String productId, String payload, Listener<Purchase> listener) {
        Product product = OFFERS.get(productId);
        if (product == null || !paid) {
            listener.onResult(product == null ? ERROR : CANCELED, null);
            return;
        }
        Purchase purchase = new Purchase(store, product, payload);
        OWNED.add(purchase);
        listener.onResult(OK, purchase);
    }

    /** Consumes an owned one-time purchase, which can then be bought again. */
    protected void consume(String token, Listener<String> listener) {
        for (Purchase purchase : OWNED) {
            if (purchase.store.equals(store) && purchase.token.equals(token) && !purchase.product.subscription) {
                OWNED.remove(purchase);
                listener.onResult(OK, token);
                return;
            }
        }
        listener.onResult(ERROR, token);
    }

    protected void owned(boolean subscriptions, Listener<List<Purchase>> listener) {
        List<Purchase> found = new ArrayList<>();
        OWNED.forEach(p -> {
            if (p.store.equals(store) && p.product.subscription == subscriptions) found.add(p);
        });
        listener.onResult(OK, found);
    }

    public static final class Product {
        private final String id;
        private final long priceMicros;
        private final String currency;
        private final boolean subscription;

        Product(String id, long priceMicros, String currency, boolean subscription) {
            this.id = id;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.subscription = subscription;
        }

        public String getProductId() { return id; }
        public String getTitle() { return id; }
        public String getDescription() { return ""; }
        public String getPrice() { return String.format(java.util.Locale.US, "%.2f %s", priceMicros / 1e6, currency); }
        public long getPriceAmountMicros() { return priceMicros; }
        public String getPriceCurrencyCode() { return currency; }
        public boolean isSubscription() { return subscription; }
    }

    public static final class Purchase {
        private final String store;
        private final Product product;
        private final String payload;
        private final String orderId = UUID.randomUUID().toString();
        private final String token = UUID.randomUUID().toString();
        private final long time = System.currentTimeMillis();

        Purchase(String store, Product product, String payload) {
            this.store = store;
            this.product = product;
            this.payload = payload;
        }

        public String getProductId() { return product.id; }
        public String getOrderId() { return orderId; }
        public String getPurchaseToken() { return token; }
        public String getDeveloperPayload() { return payload; }
        public boolean isAutoRenewing() { return product.subscription; }

        public String getOriginalJson() {
            return new JSONObject(Map.of("store", store, "productId", product.id, "orderId", orderId,
                    "purchaseToken", token, "purchaseTime", time, "developerPayload", String.valueOf(payload))).toString();
        }
    }
}
