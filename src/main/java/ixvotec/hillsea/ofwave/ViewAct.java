/*
 * Shows one image full-screen in a zoomable view, either from a drawable resource ID passed as
 * "toload" or from a URL passed as "toloadstr". When a "toloadkey" extra is present, that key is
 * also used to look up a note and receipt entries in the Realtime Database, and their text is
 * written into tvMain.
 */
package ixvotec.hillsea.ofwave;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ViewAct extends AppCompatActivity {

	SubsamplingScaleImageView mainImg;
	FirebaseAuth mAuth;
	FirebaseDatabase mdb;
	TextView tvMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);

		mAuth = FirebaseAuth.getInstance();
		mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");

		mainImg = findViewById(R.id.mainImg);
		tvMain = findViewById(R.id.tvMain);

		// Cleared first so that receipt lines appended later start from empty text.
		tvMain.setText("");

		// 0 is the default when the extra is absent and means no resource was given, so the URL
		// branch is taken.
		int imgID = getIntent().getIntExtra("toload", 0);
		getIntent().getStringExtra("titletext");

		if(imgID != 0){
			mainImg.setImage(ImageSource.resource(imgID));
		}else{
			String imgByURL = getIntent().getStringExtra("toloadstr");
			String nodeKey = getIntent().getStringExtra("toloadkey");

			if(nodeKey != null){
				// Notes are stored under the main user's header ID, which for an OFW user is their
				// auth UID.
				DatabaseReference ref = mdb.getReference().child("notes").child(MainActivity.mainUser.getHeaderID(mAuth)).child(nodeKey);
				ref.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot snapshot) {
						if(snapshot.exists()){
							tvMain.setText("Bruh");
							// Replaces all of tvMain's text with the note.
							tvMain.setText("Note Text: \n" + snapshot.getValue(String.class));
						}
					}

					@Override
					public void onCancelled(@NonNull DatabaseError error) {

					}
				});
			}

			if(nodeKey != null){
				// Receipt entries are keyed by nodeKey alone, with no header ID segment.
				DatabaseReference ref = mdb.getReference().child("receiptEntries").child(nodeKey);
				ref.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot snapshot) {
						for(DataSnapshot s : snapshot.getChildren()){
							// Each child becomes one line; key "Rice" with value 250.0 yields
							// "Rice - 250.0".
							tvMain.append(s.getKey() + " - "+s.getValue(Double.class)+"\n");
						}
					}

					@Override
					public void onCancelled(@NonNull DatabaseError error) {

					}
				});
			}

			// "nada" marks that no image URL was given.
			if(!imgByURL.equals("nada")){
				// Glide decodes the image into a Bitmap inside a custom target, because the scale
				// view takes its image as an ImageSource.
				Glide.with(mainImg).asBitmap().load(imgByURL).into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
						// Show the loaded bitmap in the zoomable image view
						mainImg.setImage(ImageSource.bitmap(resource));
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {
					}
				});
			}
		}
	}
}
