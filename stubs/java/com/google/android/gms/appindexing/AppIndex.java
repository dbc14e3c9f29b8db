/*
 * Stand-in for Google Play services app indexing (not served by any registry): only its API key.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api();
}
