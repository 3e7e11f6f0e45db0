/*
 * Turns a stored 0-based index into its status value.
 */
package app.play.common;

/**
 * The status of a token lookup: values 1 to COUNT, stored in a parcel as their 0-based index.
 */
final class LookupStatus {
    static final int UNKNOWN = 1;
    private static final int COUNT = 6;

    private LookupStatus() {
    }

    /**
     * The status at a 0-based index; an index out of range gives UNKNOWN.
     */
    static int fromValue(int index) {
        // Worked: index 0 gives 1 and index 5 gives 6, while 6 or -1 give UNKNOWN, which is the
        // same 1 that index 0 gives.
        return index >= 0 && index < COUNT ? index + 1 : UNKNOWN;
    }
}
