/* Stand-in for the Firebase Realtime Database's server values; see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Becomes the current time in milliseconds where it is written. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
