/*
 * Holds one user's profile fields and provides helpers built on them: name formatting, choosing
 * the header ID that keys the user's data, and lazily resolving the profile picture's download URL
 * from Firebase Storage. The static getTotalExpense chains Realtime Database reads. It sums an
 * expense list, then adds goal-progress amounts drawn from that budget, writes the total into a
 * caller-supplied map, and posts a callback on the main thread when done. Callbacks are posted
 * through a main-looper Handler, so callers may update views inside them.
 */
package ixvotec.hillsea.ofwave;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Objects;

public class UserData {
	public String lastName, middleName, firstName;
	public String headerID;
	public boolean isOfw, isApproved;
	public String actualPicUrl;
	public String birthDate, profPic;
	public boolean newUser;

	/**
	 * The middle name is left out when withMiddle is false or the name is "--". For "Ana", "--",
	 * "Cruz" this gives "Ana Cruz"; with middle "B" and withMiddle true it gives "Ana B Cruz".
	 */
	public String getFullName(boolean withMiddle) {
		return (firstName + " " + ((!withMiddle || middleName.equals("--")) ? "" : middleName + " ") + lastName);
	}

	/**
	 * An OFW user's own auth UID serves as the header ID, and any other user uses the stored
	 * headerID field.
	 */
	public String getHeaderID(FirebaseAuth myauth) {
		return this.isOfw ? myauth.getCurrentUser().getUid() : headerID;
	}

	/**
	 * The label is taken from MainActivity.mainUser's flag, not from this instance.
	 */
	public String getUserType() {
		return MainActivity.mainUser.isOfw ? "OFW" : "Family Member";
	}

	// for profile pic
	public String fetchProfilePic(FirebaseStorage mst, Runnable runnable) {
		// A cached URL is returned at once, and the callback is still posted so callers handle
		// both paths alike.
		if (actualPicUrl != null) {
			if(runnable != null){
				new Handler(Looper.getMainLooper()).post(runnable);
			}
			return actualPicUrl;
		}

		// "na" marks a user without a picture: the callback is posted and the null cached value is
		// returned.
		if (Objects.equals(this.profPic, "na")) {
			if (runnable != null) {
				new Handler(Looper.getMainLooper()).post(runnable);
			}
		} else {
			// The lookup is asynchronous, so the return below gives the current value, which is
			// null on a first call. The URL reaches callers through actualPicUrl before runnable
			// runs. On failure only a log line is written and runnable is not posted.
			StorageReference ref = mst.getReference().child("ProfPics/" + this.profPic);
			ref
				.getDownloadUrl()
				.addOnSuccessListener(
						new OnSuccessListener<Uri>() {
							@Override
							public void onSuccess(Uri uri) {
								// Caching here lets later calls take the early return.
								actualPicUrl = uri.toString();
								if (runnable != null) {
									new Handler(Looper.getMainLooper()).post(runnable);
								}
							}
						})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception exception) {
							Log.e("Oops!", "Failed to retrieve image URL: " + exception.getMessage());
						}
					});
		}

		return actualPicUrl;
	}

	public static void getTotalExpense(HashMap<String, Double> expList, String rkey, FirebaseAuth myauth, FirebaseDatabase mdb, String mainHeaderID, String expenseKey, boolean isZeroBased, Runnable runnable){
		// A zero-based budget or segPos 0 reads "expenses", segPos 1 reads "expensesTwo", and any
		// other segPos reads "expensesThree".
		DatabaseReference ref = mdb.getReference().child((isZeroBased || HomeFragment.segPos == 0) ? "expenses" : (HomeFragment.segPos == 1 ? "expensesTwo" : "expensesThree")).child(mainHeaderID).child(expenseKey);

		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				// Each child's "amt" is summed; children of 100.0 and 50.0 give 150.0.
				double totalAmt = 0.0;

				for(DataSnapshot s : snapshot.getChildren()){
					totalAmt += s.child("amt").getValue(Double.class);
				}

				// This base total replaces whatever rkey held, so repeated calls don't pile up.
				expList.remove(rkey);
				expList.put(rkey, totalAmt);

				mdb.getReference().child("goals").child(mainHeaderID).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot goalsnap) {
						// With no goals there is nothing to add, so runnable is posted right away.
						if(goalsnap.getChildrenCount() <= 0){
							new Handler(Looper.getMainLooper()).post(runnable);
							return;
						}

						// A one-element array lets the inner listeners increment a shared counter,
						// since captured locals must be effectively final.
						final int[] answered = {0};
						for(DataSnapshot sn : goalsnap.getChildren()){
							// For each goal, only progress entries whose frombudget equals
							// expenseKey are fetched.
							mdb.getReference().child("goalsProgress").child(mainHeaderID).child(sn.getKey()).orderByChild("frombudget").equalTo(expenseKey).addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onDataChange(@NonNull DataSnapshot snapshot2) {
									double totalAmt2 = 0.0;

									for(DataSnapshot s2 : snapshot2.getChildren()){
										// Entries recorded for a different segment position are
										// skipped.
										if(s2.child("segpos").getValue(Integer.class) != HomeFragment.segPos) {
											continue;
										}

										totalAmt2 += s2.child("amt").getValue(Double.class);
									}

									// The goal sum is added to the base total; a 150.0 base and a
									// 20.0 entry leave rkey at 170.0.
									if (expList.containsKey(rkey)) {
										expList.put(rkey, expList.get(rkey) + totalAmt2);
									} else {
										expList.remove(rkey);
										expList.put(rkey, totalAmt2);
									}

									// runnable is posted when every goal's callback has arrived,
									// in whatever order they come.
									if(++answered[0] == goalsnap.getChildrenCount()){
										new Handler(Looper.getMainLooper()).post(runnable);
									}
								}

								@Override
								public void onCancelled(@NonNull DatabaseError error) {

								}
							});
						}
					}

					@Override
					public void onCancelled(@NonNull DatabaseError error) {

					}
				});
			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {

			}
		});
	}
}
