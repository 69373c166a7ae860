/*
 * Holds one subscription offer as three values fixed at construction; nothing is checked or
 * derived, so each getter returns exactly what the constructor was given.
 */
package ru.valvirel.umkiosk.model;

// A publisher's subscription offer.
public class SubscriptionItem {
    private final String productId;
    private final String title;
    private final String description;

    public SubscriptionItem(String productId, String title, String description) {
        this.productId = productId;
        this.title = title;
        this.description = description;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
