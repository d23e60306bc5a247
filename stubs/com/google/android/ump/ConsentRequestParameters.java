// Stand-in for the User Messaging Platform, which is not served here: request options, none used.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    /**
     * Takes no options; the UMP Builder also sets under-age and debug settings.
     */
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
