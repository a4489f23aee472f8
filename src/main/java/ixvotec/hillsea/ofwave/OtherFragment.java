/*
 * Shows the signed-in user's profile and the accounts linked to that user's header ID, and lets
 * the user change a family member's approval status. Profile text, picture and a QR code come from
 * MainActivity.mainUser; the QR text and the copyable code both use the first six characters of
 * the header ID. The account list reads member keys under members/<headerID> and loads each one
 * from users/<key> with its own one-time read, appending rows as those reads return. A confirmed
 * status change writes only the isApproved child and then rebuilds the whole list.
 */
package ixvotec.hillsea.ofwave;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.blogspot.atifsoftwares.circularimageview.CircularImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OtherFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OtherFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    View v;
    SweetAlertDialog sad, statusDialog;
    FirebaseAuth mAuth;
    FirebaseDatabase mdb;
    FirebaseStorage fs;

    CircularImageView imageView9;
    TextView tvName, tvType, tvQrDesc;
    ImageView imEdit, qrContainer;
    LinearLayout acctsList;

    public OtherFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings go into the fragment arguments and are read back in onCreate.
     */
    public static OtherFragment newInstance(String param1, String param2) {
        OtherFragment fragment = new OtherFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_other, container, false);
        mAuth = FirebaseAuth.getInstance();
        // The one database that every screen uses, so users written at registration show here.
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        fs = FirebaseStorage.getInstance();

        imageView9 = v.findViewById(R.id.imageView9);
        tvName = v.findViewById(R.id.tvName);
        tvType = v.findViewById(R.id.tvType);
        tvQrDesc = v.findViewById(R.id.tvQrDesc);
        imEdit = v.findViewById(R.id.imEdit);
        qrContainer = v.findViewById(R.id.qrContainer);
        acctsList = v.findViewById(R.id.acctsList);


        imEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        initProfile();
        initAcctList();
        return v;
    }

    public void initProfile(){
        // A profPic of "na" skips loading, leaving imageView9 with its layout default.
        if(!MainActivity.mainUser.profPic.equals("na")){
            Glide.with(getContext()).load(MainActivity.mainUser.fetchProfilePic(fs, null)).into(imageView9);
        }

        tvName.setText(MainActivity.mainUser.getFullName(true));
        tvType.setText(MainActivity.mainUser.getUserType()+"\n"+MainActivity.mainUser.birthDate+"\n\n"+mAuth.getCurrentUser().getEmail());
        // Requires a header ID of at least six characters, or substring throws; the same six
        // characters are used in the QR text and the copied code.
        tvQrDesc.setText(MainActivity.mainUser.getHeaderID(mAuth).substring(0,6)+"\n\nInvite your family to join this account!");

        // The encoded text has the form "OFWAVE:<user type>:JOIN:<six-character code>", drawn as a
        // 512 by 512 bitmap.
        Bitmap qrCodeBitmap = generateQRCode("OFWAVE:"+MainActivity.mainUser.getUserType()+":JOIN:"+MainActivity.mainUser.getHeaderID(mAuth).substring(0, 6), 512);
        Glide.with(getContext()).load(qrCodeBitmap).into(qrContainer);

        tvQrDesc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(MainActivity.mainUser.getHeaderID(mAuth).substring(0,6));
                Toast.makeText(getContext(), "Code copied to clipboard!", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    /**
     * Clearing first lets this method be called again after a status change without duplicating
     * rows.
     */
    public void initAcctList(){
        acctsList.removeAllViews();
        // The header user's own row is requested first, but every row is appended when its own
        // read returns, so order follows the responses.
        getUserInfoAndAddIt(acctsList, MainActivity.mainUser.getHeaderID(mAuth));

        // Each child's value under this node is read as a user key and loaded like the header
        // user.
        mdb.getReference().child("members").child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot member : snapshot.getChildren()){
                    getUserInfoAndAddIt(acctsList, member.getValue(String.class));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    public void getUserInfoAndAddIt(LinearLayout ll, String userKey){
        mdb.getReference().child("users").child(userKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Nothing to show once the fragment has left its activity.
                if (getContext() == null) return;
                View v = LayoutInflater.from(getContext()).inflate(R.layout.acctslayout, null);
                ImageView imProfPic = v.findViewById(R.id.imProfPic), btnClose = v.findViewById(R.id.btnClose);
                TextView tvName = v.findViewById(R.id.tvName), tvDesc = v.findViewById(R.id.tvDesc);
                boolean isApproved = false;

                if(snapshot.child("isApproved").exists()){
                    // A missing or null value counts as not approved.
                    isApproved = Boolean.TRUE.equals(snapshot.child("isApproved").getValue(Boolean.class));
                }

                String profPic = snapshot.child("profPic").getValue(String.class);
                // Missing name parts show up as the text "null", because Java string concatenation
                // writes null that way.
                String name = snapshot.child("firstname").getValue(String.class)+" "+ snapshot.child("lastname").getValue(String.class);
                boolean isOfw = Boolean.TRUE.equals(snapshot.child("isOfw").getValue(Boolean.class));

                // Approved members get the close icon, to revoke; others get the check icon, to
                // approve.
                if(isApproved){
                    Glide.with(getContext()).load(R.drawable.baseline_close_24_w).into(btnClose);
                } else {
                    Glide.with(getContext()).load(R.drawable.baseline_check_24_w).into(btnClose);
                }

                // The button shows only when the listed user is not flagged isOfw and the viewing
                // user is.
                if(isOfw){
                    btnClose.setVisibility(View.GONE);
                } else {
                    if(MainActivity.mainUser.isOfw){
                        btnClose.setVisibility(View.VISIBLE);
                    } else {
                        btnClose.setVisibility(View.GONE);
                    }
                }

                // The target state is captured once, at row build time; the list is rebuilt after
                // a successful change, so each new row captures its fresh state.
                boolean approve = !isApproved;
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleUserStatus(approve, name, userKey);
                    }
                });

                tvName.setText(name);
                // E.g. the viewer's own approved row reads "Approved Family Member  (YOU)", with
                // two spaces because a space is added before " (YOU)".
                tvDesc.setText((isOfw ? "OFW" : (isApproved ? "Approved Family Member" : "Regular Family Member"))+" "+(mAuth.getCurrentUser().getUid().equals(userKey) ? " (YOU)" : ""));
                // The picture is fetched separately after the row is built; on failure it is only
                // logged and imProfPic keeps its layout default.
                fs.getReference().child("ProfPics/"+profPic).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                if (getContext() == null) return;
                                Glide.with(getContext()).load(uri.toString()).into(imProfPic);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e("Oops!", "Failed to retrieve image URL: " + e.getMessage());
                            }
                        });

                ll.addView(v);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Asks for confirmation before writing; only "Yes" triggers the update.
     */
    public void toggleUserStatus(boolean setToApproved, String userName, String userKey){
        statusDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        statusDialog.setTitle("Change User Status");
        statusDialog.setContentText("Are you sure you want to change the status of "+userName+" to be "+(setToApproved ? "an approved family member?" : "a regular family member?"));
        statusDialog.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                showProgressDiag();
                HashMap<String, Object> usermap = new HashMap<>();
                // updateChildren with this one key changes isApproved and leaves the user's other
                // fields as they are.
                usermap.put("isApproved", setToApproved);

                mdb.getReference().child("users").child(userKey).updateChildren(usermap).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        closeDiag();
                        if(task.isSuccessful()){
                            // On success the whole list is cleared and reloaded, so every row and
                            // its button reflect the new value.
                            initAcctList();
                        } else {
                            RegisterAct.showError(getContext(), "Oops!", "Failed to change the status, please try again!");
                        }
                    }
                });
            }
        });
        statusDialog.setCancelButton("No", null);
        statusDialog.show();
    }

    public void showProgressDiag(){
        closeDiag();
        sad = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitle("Loading");
        sad.setContentText("Please wait...");
        sad.setCancelable(false);
        sad.show();
    }

    public void closeDiag(){
        if (sad != null) {
            sad.dismiss();
        }
    }

    /**
     * ZXing fills a size-by-size matrix; each set module becomes a black pixel and each clear one
     * white. Returns null when encoding throws WriterException.
     */
    private Bitmap generateQRCode(String content, int size) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void copyToClipboard(String text) {
        // Needs the fragment to be attached, since the clipboard service is taken from
        // getActivity().
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is copied as plain text under a fixed label.
        ClipData clip = ClipData.newPlainText("OFWave Share", text);
        clipboard.setPrimaryClip(clip);
    }
}
