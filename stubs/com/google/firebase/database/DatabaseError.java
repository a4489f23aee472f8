/* Stand-in for the Firebase Realtime Database's error; the stand-in never cancels a read. */
package com.google.firebase.database;

public class DatabaseError {
}
