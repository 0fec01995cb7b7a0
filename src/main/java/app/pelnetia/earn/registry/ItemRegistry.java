package app.pelnetia.earn.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * The invoices last loaded by InvoiceListFragment, shown by InvoiceAdapter.
 */
public class ItemRegistry {

    public static List<RegistryEntry> entries = new ArrayList<>();

    public static void clear() {
        entries.clear();
    }

    public static void register(RegistryEntry e) {
        entries.add(e);
    }

    public static class RegistryEntry {
        public String key;
        public String title;
        public String subtitle;
        public String imageUrl;
        public String category;

        public RegistryEntry(String key, String title, String subtitle, String imageUrl, String category) {
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
            this.category = category;
        }
    }
}
