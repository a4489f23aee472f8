/*
 * Lets the user photograph and crop a receipt, then reads its text and turns it into editable item
 * rows with a running total. The camera opens behind a reminder dialog under request code 21, and
 * an accepted image is decoded, desaturated and passed to ML Kit's Latin text recognizer. Each
 * recognized line becomes either a price or a name, and the two lists are paired by index into
 * rows held in viewList. Every price edit or row deletion recomputes the total from viewList. Save
 * returns the image URI, a "name : price," string and the rounded total, and also leaves the URI
 * in Add.passedUri and the row fields in the public static lists.
 */
package ixvotec.hillsea.ofwave;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class OCRActivity extends AppCompatActivity {

    Button btnSave;
    LinearLayout amtContainer, layoutTotal;
    ImageView mainImg, imageView2;
    SweetAlertDialog sad;
    /**
     * Recreated by every processReceipt call and trimmed on row deletion, so they hold the name
     * and price fields of the rows still shown, in row order; being static, they outlive this
     * activity instance.
     */
    public static ArrayList<EditText> etList, etListTwo;
    ArrayList<String> itemNameList;
    ArrayList<Double> itemPrices;
    /**
     * Keyed by item name, so two rows with the same name leave a single entry holding the later
     * price; it is filled once per scan and not changed when a row is deleted.
     */
    public static HashMap<String, Object> finalItemList;

    /**
     * The rows currently on screen; recomputeSum and buildItemsOut both read prices and names from
     * here rather than from etList or etListTwo.
     */
    ArrayList<View> viewList;
    EditText etTotalPrice;

    /**
     * Set only when the picked file passes the extension check, so it stays null until a valid
     * image arrives, and Save then returns null as the URI.
     */
    public Uri currentUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocractivity);

        mainImg = findViewById(R.id.mainImg);
        mainImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initScan();
            }
        });

        imageView2 = findViewById(R.id.imageView2);
        btnSave = findViewById(R.id.btnSave);
        amtContainer = findViewById(R.id.amtContainer);
        layoutTotal = findViewById(R.id.layoutTotal);
        etTotalPrice = findViewById(R.id.etTotalPrice);

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The reminder and camera start as soon as the screen opens; tapping mainImg runs the same
        // flow again and replaces all rows.
        initScan();

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("imageUri", currentUrl);
                Add.passedUri = currentUrl;
                // Built from the rows still shown, so deleted rows are left out.
                i.putExtra("receiptData", buildItemsOut());
                // Passing null reads the sum without writing to etTotalPrice; e.g. prices 1.005
                // and 2 sum to 3.005, which is returned rounded to two places.
                i.putExtra("total", roundToTwoDecimals(recomputeSum(null)));
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    public void initScan(){
        // This local dialog shadows the field, so closeDiag never dismisses the reminder, only the
        // progress dialog.
        SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sad.setTitle("Reminders");
        sad.setContentText("Upon capturing your receipt, it is important to region and highlight the important items that you want recognized.");
        sad.setConfirmButton("Ok", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                addImg();
            }
        });

        sad.show();
    }

    /**
     * Camera only, with cropping and compress(512) limiting the output size; the result comes back
     * to onActivityResult under request code 21.
     */
    public void addImg(){
        ImagePicker.Companion.with(this)
                .crop()
                .cameraOnly()
                .compress(512)
                .start(21);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored here and only reach the superclass.
        if(requestCode == 21){
            if(resultCode == RESULT_OK) {
                Uri fileUri = data.getData();
                // The test is on the whole URI string, so a URI whose text does not end in one of
                // these three suffixes gets the toast and no scan.
                if(fileUri.toString().endsWith(".jpg") || fileUri.toString().endsWith(".png") || fileUri.toString().endsWith(".jpeg")) {
                    this.currentUrl = fileUri;

                    try {
                        processReceipt(fileUri);
                    } catch (IOException e) {
                        // An unreadable image stops the activity with an unchecked exception
                        // rather than showing a message.
                        throw new RuntimeException(e);
                    }
                } else {
                    // Return a toast
                    Toast.makeText(this, "Please select a valid image file that ends with .jpg, .png, or .jpeg!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Rows are joined as "name : price," with the trailing comma kept, e.g. two rows give "Milk :
     * 3.5,Bread : 2.0,"; with no rows, or before any scan, the result is "".
     */
    public String buildItemsOut(){
        if(viewList != null && viewList.size() > 0){
            StringBuilder sb = new StringBuilder();
            for(int x = 0; x < viewList.size(); x++){
                EditText etName = viewList.get(x).findViewById(R.id.etName);
                EditText etPrice = viewList.get(x).findViewById(R.id.etPrice);

                sb.append(etName.getText().toString());
                sb.append(" : ");
                sb.append(etPrice.getText().toString());
                sb.append(",");
            }

           return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Runs synchronously up to recognizer.process and then finishes in the task callbacks; the
     * progress dialog stays open until one of those callbacks or the catch block calls closeDiag.
     */
    public void processReceipt(Uri fileUri) throws IOException {
        amtContainer.removeAllViews();

        showProgressDiag();
        etList = new ArrayList<>();
        etListTwo = new ArrayList<>();
        itemNameList = new ArrayList<>();
        finalItemList = new HashMap<>();
        itemPrices = new ArrayList<>();
        viewList = new ArrayList<>();

        // Throws FileNotFoundException when the resolver gives no stream, which onActivityResult
        // turns into a RuntimeException.
        Bitmap bmp = getBitmapFromUri(this, fileUri);
        Bitmap grayBmp = toGrayscale(bmp);

        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        // The preview shows the grayscale bitmap, the same pixels the recognizer reads.
        Glide.with(this).load(grayBmp).into(mainImg);

        try {
             // Rotation 0 means the bitmap is read as it is, with no orientation correction.
             recognizer.process(InputImage.fromBitmap(grayBmp, 0))
                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override
                        public void onSuccess(Text visionText) {
                            for (Text.TextBlock block : visionText.getTextBlocks()) {
                                for (Text.Line line : block.getLines()) {
                                    String lineText = line.getText();
                                    // Lines with more digits than letters are treated as prices
                                    if(moreNums(lineText)){
                                        try {
                                            // A line such as "12.3.4" keeps both dots, fails to
                                            // parse and is dropped silently, landing in neither
                                            // list.
                                            itemPrices.add(Double.parseDouble(retainNumbers(lineText)));
                                        } catch(Exception e){
                                        }

                                    } else {
                                        // Ties go here too: "A1" has one letter and one digit, so
                                        // it is a name.
                                        itemNameList.add(lineText);
                                    }
                                }
                            }

                            // Names and prices come from separate lines and are matched only by
                            // position; with 3 names and 2 prices, the third row gets price 0 and
                            // with 2 names and 3 prices, the third row gets the name "--".
                            int maxIter = Math.max(itemPrices.size(), itemNameList.size());

                            if(maxIter > 0){
                                btnSave.setVisibility(View.VISIBLE);
                                layoutTotal.setVisibility(View.VISIBLE);
                                // A placeholder; recomputeSum at the end of the loop overwrites
                                // it.
                                etTotalPrice.setText("0");
                            } else {
                                Toast.makeText(OCRActivity.this, "No text identified!", Toast.LENGTH_LONG).show();
                            }

                            for(int x = 0; x < maxIter; x++){
                                double itemPrice = 0;
                                String itemName = "--";

                                if(x < itemPrices.size()) {
                                    itemPrice = itemPrices.get(x);
                                }

                                if(x < itemNameList.size()) {
                                    itemName = itemNameList.get(x);
                                }

                                View v = LayoutInflater.from(OCRActivity.this).inflate(R.layout.ocrlist, null);
                                // The tag comes from Add.getRandomString(5); nothing in this class
                                // reads it.
                                v.setTag(Add.getRandomString(5));

                                EditText etName = v.findViewById(R.id.etName);
                                EditText etPrice = v.findViewById(R.id.etPrice);

                                // Recomputes the total on every price edit. Empty or partial
                                // input such as "." counts as 0.
                                etPrice.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        try {
                                            recomputeSum(etTotalPrice);
                                        } catch(Exception e){

                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });

                                ImageView imDel = v.findViewById(R.id.imDel);

                                etName.setText(itemName);
                                // This setText already fires the watcher, but v is not in viewList
                                // yet, so that sum covers only the earlier rows.
                                etPrice.setText(itemPrice+"");

                                etList.add(etName);
                                etListTwo.add(etPrice);
                                // A price of 0 is stored for rows that had no matching price line.
                                finalItemList.put(itemName, itemPrice);

                                imDel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The row leaves viewList before the sum, so the deleted
                                        // price is excluded, and etList and etListTwo, so Add
                                        // does not save it among the receipt entries.
                                        viewList.remove(v);
                                        etList.remove(etName);
                                        etListTwo.remove(etPrice);
                                        amtContainer.removeView(v);

                                        recomputeSum(etTotalPrice);
                                        // Only the total layout is hidden; btnSave stays visible,
                                        // and etTotalPrice keeps its last text because
                                        // recomputeSum writes nothing when no rows remain.
                                        if(viewList.size() <= 0){
                                            layoutTotal.setVisibility(View.GONE);
                                        }
                                    }
                                });

                                viewList.add(v);
                                amtContainer.addView(v);
                            }

                            // Needed because every watcher call during setup ran before its own
                            // row joined viewList; this pass sums all rows once.
                            recomputeSum(etTotalPrice);
                            closeDiag();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The container was already cleared, so a failed recognition leaves an
                            // empty list with only the dialog closed.
                            e.printStackTrace();
                            closeDiag();
                        }
                    }).addOnCompleteListener(task -> recognizer.close());
        } catch (Exception e){
            // Catches only exceptions thrown while starting the task; asynchronous failures go to
            // the failure listener instead.
            e.printStackTrace();
            recognizer.close();

            closeDiag();
        }
    }

    /**
     * "#.##" rounds to at most two places and drops trailing zeros, e.g. 3.456 gives 3.46 and 10.0
     * gives 10. The point is the decimal separator in every locale, as parseDouble expects.
     */
    public static double roundToTwoDecimals(double value) {
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(df.format(value));
    }

    /**
     * Returns the unrounded sum, or 0 when there are no rows. A price field that isn't a number,
     * such as an empty one, counts as 0.
     */
    public double recomputeSum(EditText et){
        double sum = 0;
        if(viewList != null && viewList.size() > 0){
            for(int x = 0; x < viewList.size(); x++){
                EditText etPrice = viewList.get(x).findViewById(R.id.etPrice);

                try { sum += Double.parseDouble(etPrice.getText().toString()); } catch (NumberFormatException e) { }
            }

            // The field is written only when at least one row exists, so after the last deletion
            // it keeps its previous text.
            if(et != null){
                et.setText(roundToTwoDecimals(sum)+"");
            }
        }

        return sum;
    }

    /**
     * Keeps digits and every dot while dropping commas and symbols, e.g. "$1,234.50" becomes
     * "1234.50" and "TOTAL 25.00" becomes "25.00".
     */
    public static String retainNumbers(String input) {
        return input.replaceAll("[^0-9.]", "");
    }

    /**
     * Characters that are neither letters nor digits, such as spaces, dots and currency signs, are
     * not counted; e.g. "TOTAL 25.00" has 5 letters against 4 digits, so it returns false and is
     * treated as a name.
     */
    public static boolean moreNums(String input) {
        int numCount = 0;
        int letterCount = 0;

        for (char c : input.toCharArray()) {
            if (Character.isLetter(c)) {
                letterCount++;
            } else if (Character.isDigit(c)) {
                numCount++;
            }
        }

        // Return true if there are more numbers than letters
        return numCount > letterCount;
    }

    private Bitmap toGrayscale(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // RGB_565 has no alpha channel, so transparent source pixels come out opaque; the output
        // keeps the source size.
        Bitmap grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas c = new Canvas(grayscaleBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each pixel to its luminance, drawn at the origin so it covers the
        // whole target.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmp, 0, 0, paint);

        return grayscaleBitmap;
    }

    /**
     * Each pixel is reduced to a weighted gray value and set to pure white above the threshold,
     * else black; e.g. RGB (200, 200, 200) gives 200, which is white for threshold 128, and
     * exactly equal to the threshold gives black.
     */
    private Bitmap applyThreshold(Bitmap bmp, int threshold) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap thresholdedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bmp.getPixel(x, y);
                int gray = (int) (Color.red(pixel) * 0.3 +
                        Color.green(pixel) * 0.59 +
                        Color.blue(pixel) * 0.11);
                if (gray > threshold) {
                    thresholdedBitmap.setPixel(x, y, Color.WHITE);
                } else {
                    thresholdedBitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }

        return thresholdedBitmap;
    }

    /**
     * Reads the URI through the content resolver, so it works for content and file URIs alike;
     * decodeStream returns null when the data is not a decodable image.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        // Use ContentResolver to open an InputStream from the Uri
        InputStream inputStream = context.getContentResolver().openInputStream(uri);

        if (inputStream == null) {
            throw new FileNotFoundException("Unable to open input stream for URI: " + uri);
        }

        // Decode the InputStream into a Bitmap
        try {
            // The finally block closes the stream whether decoding returns or throws.
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            // Close the InputStream
            inputStream.close();
        }
    }

    public void showProgressDiag(){
        // Dismisses any earlier progress dialog first, so only one is tracked in sad at a time.
        closeDiag();
        sad = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitle("Loading");
        sad.setContentText("Please wait...");
        sad.setCancelable(false);
        sad.show();
    }

    public void closeDiag(){
        // The reference is not cleared, so repeated calls dismiss the same dialog again.
        if (sad != null) {
            sad.dismiss();
        }
    }
}
