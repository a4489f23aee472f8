/*
 * Adapts a Firebase ValueEventListener to a Consumer, so test code can read a snapshot with a
 * lambda.
 */
package ixvotec.hillsea.ofwave;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.function.Consumer;

/** Reads what the app wrote, for the tests' checks. */
class ListenerAdapter implements ValueEventListener {

    private final Consumer<DataSnapshot> onData;

    ListenerAdapter(Consumer<DataSnapshot> onData) {
        this.onData = onData;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        onData.accept(snapshot);
    }

    /**
     * A cancelled read is dropped, and the consumer is not called.
     */
    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }
}
