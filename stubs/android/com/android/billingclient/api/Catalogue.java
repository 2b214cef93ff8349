// Not part of Play Billing: the stand-in BillingClient's product list, read from the file
// stubs/billing-catalogue.properties (relative to the working directory, the project root under
// Maven; the system property "billing.catalogue" may name another file). Each line is
//   sku = type|price in micros|currency code|title|description
// and a key ending in * matches every SKU starting with what comes before it (the longest such
// key wins). Without the file there are no products.
package com.android.billingclient.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Properties;

final class Catalogue {
    private static Properties entries;

    private Catalogue() {
    }

    private static synchronized Properties entries() {
        if (entries == null) {
            entries = new Properties();
            File file = new File(System.getProperty("billing.catalogue", "stubs/billing-catalogue.properties"));
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    entries.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Log.w("BillingClient", "cannot read the product catalogue " + file, e);
                }
            } else {
                Log.w("BillingClient", "no product catalogue at " + file.getAbsolutePath() + ": no products");
            }
        }
        return entries;
    }

    /** The catalogue line for the SKU, or null. */
    private static String[] find(String sku) {
        Properties p = entries();
        String line = p.getProperty(sku);
        if (line == null) {
            String best = null;
            for (String key : p.stringPropertyNames()) {
                if (key.endsWith("*") && sku.startsWith(key.substring(0, key.length() - 1))
                        && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            line = best == null ? null : p.getProperty(best);
        }
        if (line == null) return null;
        String[] fields = line.split("\\|", -1);
        return fields.length == 5 ? fields : null;
    }

    /** The SKU's type (BillingClient.SkuType), or null if it is not in the catalogue. */
    static String typeOf(String sku) {
        String[] f = find(sku);
        return f == null ? null : f[0].trim();
    }

    /** The SKU's details if the catalogue has it with that type, else null. */
    static SkuDetails details(String sku, String type) {
        String[] f = find(sku);
        if (f == null || !f[0].trim().equals(type)) return null;
        try {
            long micros = Long.parseLong(f[1].trim());
            String currency = f[2].trim();
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(currency));
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", format.format(micros / 1e6))
                    .put("price_amount_micros", micros)
                    .put("price_currency_code", currency)
                    .put("title", f[3].trim())
                    .put("description", f[4].trim());
            return new SkuDetails(json.toString());
        } catch (JSONException | IllegalArgumentException e) {
            Log.w("BillingClient", "bad catalogue entry for " + sku, e);
            return null;
        }
    }
}
