package app.core;

/**
 * Holds an amount and two optional integer values.
 */
final class BidEntry {
    double amount;
    private boolean valid;
    /**
     * Both stay null unless assigned; the constructor sets only amount.
     */
    Integer minBid = null;
    Integer maxBid = null;

    public BidEntry(double amount) {
        this.amount = amount;
        this.valid = false;
    }
}
