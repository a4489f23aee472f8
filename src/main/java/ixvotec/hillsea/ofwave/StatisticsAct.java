/*
 * Shows the signed-in user's income or expense records from Firebase as a bar chart with a running
 * total, filtered by an optional date range, and exports the chart as a one-page PDF. Switching
 * the segmented button or closing the range sheet calls refresh, which clears the chart and starts
 * loadIncome or loadExpenses. Each load resets the shared totalBudget, valueList and dateList; the
 * Firebase callbacks then fill them and call fitData to draw. firstDate and lastDate both at zero
 * or below mean all time. Export runs from createFile through the system document picker and
 * onActivityResult to savePdfToUri.
 */
package ixvotec.hillsea.ofwave;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.archit.calendardaterangepicker.customviews.CalendarListener;
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatisticsAct extends AppCompatActivity {
    Button btnSelectDateRange;
    FirebaseAuth mAuth;
    FirebaseDatabase mdb;
    ImageView imageView2;
    /**
     * Sum of the amounts kept by the current load; reset to zero when each load starts and added
     * to as each read returns.
     */
    double totalBudget = 0;
    SegmentedButtonGroup segBtn;
    LinearLayout itemsLay;
    BottomSheetDialog bsd;
    /**
     * Range bounds in epoch milliseconds, compared inclusively against each record's "created"
     * value; both at zero or below means all time, as isAllTime checks.
     */
    long firstDate = 0, lastDate = 0;
    BarChart barchart;
    /**
     * Parallel lists: index i holds one kept record's amount and its short date label. Each load
     * replaces valueList with a new list, and the read callbacks compare against that instance to
     * tell whether they still belong to the current load.
     */
    ArrayList<Double> valueList;
    ArrayList<String> dateList;
    TextView tvTotal, tvDateRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This setting applies to the whole app, not only this screen, so light mode stays in
        // effect after leaving it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_statistics);
        mAuth = FirebaseAuth.getInstance();
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        ViewGroup rootLay = findViewById(R.id.rootLay);
        // getLayoutTransition returns null unless the layout enables animated layout changes, so
        // rootLay must have one or the next line throws; CHANGING animates siblings as a child's
        // size changes.
        LayoutTransition layoutTransition = rootLay.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        imageView2 = findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        itemsLay = findViewById(R.id.itemslay);
        barchart = findViewById(R.id.bar);
        tvTotal = findViewById(R.id.tvTotal);
        tvDateRange = findViewById(R.id.tvDateRange);
        btnSelectDateRange = findViewById(R.id.btnSelectDateRange);
        btnExport = findViewById(R.id.btnExport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFile();
            }
        });
        btnSelectDateRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDateRange();
            }
        });
        segBtn = findViewById(R.id.segBtn);
        segBtn.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                refresh();
            }
        });
        // The first load uses the segmented button's starting position and the all-time range,
        // since both dates start at zero.
        refresh();
    }

    /**
     * Runs two reads in sequence, "expenses" then "expensesTwo", with the second started from the
     * first one's callback, so both append to the same lists before fitData draws red bars. The
     * total first shows the first path's sum and then the combined sum. If the first read is
     * cancelled, the second never starts and the chart stays cleared.
     */
    public void loadExpenses() {
        totalBudget = 0;
        valueList = new ArrayList<>();
        dateList = new ArrayList<>();
        if (isAllTime()) {
            tvDateRange.setText("All Time");
        } else {
            tvDateRange.setText(btnSelectDateRange.getText().toString());
        }
        tvTotal.setText("--");
        getExpenses("expenses", new Runnable() {
            @Override
            public void run() {
                getExpenses("expensesTwo", new Runnable() {
                    @Override
                    public void run() {
                        fitData(true);
                    }
                });
            }
        });
    }

    /**
     * Reads path/<header id>/<group>/<item>, two levels below the header. Each item needs "amt"
     * and "created"; a missing one unboxes null and throws. A cancelled read does nothing, so
     * onDone is not run. A read answered after a newer refresh has begun adds nothing.
     */
    public void getExpenses(String path, Runnable onDone) {
        // Captures this load's list before the asynchronous read; refresh swaps in a new
        // valueList, so the reference check in the callback drops results for a superseded load.
        final ArrayList<Double> forList = valueList;
        DatabaseReference ref = mdb.getReference().child(path);
        ref.child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (forList != valueList) return;
                for (DataSnapshot headSnap : snapshot.getChildren()) {
                    for (DataSnapshot snap : headSnap.getChildren()) {
                        double price = snap.child("amt").getValue(Double.class);
                        long date = snap.child("created").getValue(Long.class);
                        // Bounds are inclusive: with firstDate 1000 and lastDate 2000, a record
                        // created at 2000 is kept and one created at 2001 is dropped.
                        if (isAllTime() || (date >= firstDate && date <= lastDate)) {
                            totalBudget += price;
                            valueList.add(price);
                            dateList.add(Add.convertTimestampToDateOnlyMinimal(date));
                        }
                    }
                }
                tvTotal.setText("P " + HomeFragment.formatDouble(totalBudget));
                // runOnUiThread runs onDone at once if this callback is already on the main
                // thread, and otherwise posts it there, so the next read or the chart update
                // happens on the UI thread.
                runOnUiThread(onDone);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Same reset as loadExpenses, but reads budgets/<header id>/<item>, one level deep, and draws
     * green bars. A read answered after a newer refresh has begun adds nothing.
     */
    public void loadIncome() {
        totalBudget = 0;
        valueList = new ArrayList<>();
        dateList = new ArrayList<>();
        if (isAllTime()) {
            tvDateRange.setText("All Time");
        } else {
            tvDateRange.setText(btnSelectDateRange.getText().toString());
        }
        tvTotal.setText("--");
        final ArrayList<Double> forList = valueList;
        DatabaseReference ref = mdb.getReference().child("budgets");
        ref.child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (forList != valueList) return;
                for (DataSnapshot snap : snapshot.getChildren()) {
                    // Income amounts come from "budget", not "amt"; a missing "budget" or
                    // "created" unboxes null and throws.
                    double price = snap.child("budget").getValue(Double.class);
                    long date = snap.child("created").getValue(Long.class);
                    // A record is skipped only when "shown" exists and is false; a record with no
                    // "shown" field counts as shown.
                    if (snap.child("shown").exists()) {
                        Boolean ifShown = snap.child("shown").getValue(Boolean.class);
                        if (!ifShown) {
                            continue;
                        }
                    }
                    if (isAllTime() || (date >= firstDate && date <= lastDate)) {
                        totalBudget += price;
                        valueList.add(price);
                        dateList.add(Add.convertTimestampToDateOnlyMinimal(date));
                    }
                }
                tvTotal.setText("P " + HomeFragment.formatDouble(totalBudget));
                // Called directly, without the runOnUiThread step used for expenses, and with
                // false so the bars are green.
                fitData(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * True only when neither bound is positive. A start with no end, as after the first calendar
     * tap, is not all time, and with lastDate at 0 no record passes the range test; the sheet's
     * dismiss handler clears such a half range before refresh runs.
     */
    public boolean isAllTime() {
        if (firstDate <= 0 && lastDate <= 0) return true;
        return false;
    }

    /**
     * Bars are placed by list index, not by date, so they are evenly spaced in read order whatever
     * their timestamps. An empty or null list leaves the chart untouched, so it stays as cleared
     * by refresh.
     */
    public void fitData(boolean isExpense) {
        ArrayList<BarEntry> barArrayList = new ArrayList<>();
        if (valueList != null && valueList.size() > 0) {
            // x is the list index, so the dateList labels line up with the bars by index; both
            // lists grow together for each kept record.
            for (int i = 0; i < valueList.size(); i++) {
                barArrayList.add(new BarEntry(i, valueList.get(i).floatValue()));
            }
            if (barArrayList.size() > 0) {
                barchart.setDrawGridBackground(false);
                barchart.setDrawBarShadow(false);
                barchart.setDrawBorders(false);
                barchart.animateY(1000);
                barchart.animateX(1000);

                int datapoints = valueList.size();
                // Minimum and maximum visible range both equal the bar count, so every bar fits in
                // view at once; with 5 bars the visible x range is 5 units wide.
                barchart.setVisibleXRangeMaximum(datapoints);
                barchart.setVisibleXRangeMinimum(datapoints);

                XAxis xAxis = barchart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setGranularity(1f);
                xAxis.setDrawAxisLine(false);
                xAxis.setDrawGridLines(false);
                YAxis leftAxis = barchart.getAxisLeft();
                YAxis rightAxis = barchart.getAxisRight();
                leftAxis.setDrawAxisLine(false);
                rightAxis.setDrawAxisLine(false);

                Description desc = new Description();
                desc.setEnabled(false);
                barchart.setDescription(desc);

                // IndexAxisValueFormatter labels x value i with dateList[i]; the granularity of 1
                // set above keeps one label per bar.
                xAxis.setValueFormatter(new IndexAxisValueFormatter(dateList.toArray(new String[0])));
                BarDataSet barDataSet = new BarDataSet(barArrayList, "Amount");
                if (isExpense) {
                    barDataSet.setColor(ResourcesCompat.getColor(getResources(), R.color.lightred, null));
                } else {
                    barDataSet.setColor(ResourcesCompat.getColor(getResources(), R.color.lightgreen, null));
                }
                BarData barData = new BarData(barDataSet);
                barchart.setData(barData);
                barchart.invalidate();
                // Scrolls the viewport toward the last index, then redraws so the moved view is
                // shown.
                barchart.moveViewToX(valueList.size());
                barchart.invalidate();
            }
        }
    }

    /**
     * Local time as year, month and day, an underscore, then 24-hour hour, minute and second: 15
     * characters that sort in time order as text, used to keep export names apart.
     */
    public static String getFilenameFriendlyDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(new Date());
    }

    private static final int CREATE_FILE = 1;
    Button btnExport;

    public void createFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        // The suggested name joins the selected segment's label, the user's full name and the
        // timestamp, so income and expense exports can be told apart.
        intent.putExtra(Intent.EXTRA_TITLE, "OFWAVE_" + segBtn.getButtons().get(segBtn.getPosition()).getText() + "_" + MainActivity.mainUser.getFullName(false) + "_" + getFilenameFriendlyDateTime() + ".pdf");
        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker, another request code or a missing result is ignored, so nothing is
        // written.
        if (requestCode == CREATE_FILE && resultCode == RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            savePdfToUri(uri);
        }
    }

    public void savePdfToUri(Uri uri) {
        // Exports the chart as currently drawn, as a bitmap, not the underlying values.
        Bitmap chartBitmap = barchart.getChartBitmap();
        PdfDocument document = new PdfDocument();
        // The page size is the bitmap's pixel size used as PDF points, so a 1080 by 720 pixel
        // chart gives a 1080 by 720 point page and the image maps one to one.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(chartBitmap.getWidth(), chartBitmap.getHeight(), 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Rect rect = new Rect(0, 0, chartBitmap.getWidth(), chartBitmap.getHeight());
        page.getCanvas().drawBitmap(chartBitmap, null, rect, null);
        document.finishPage(page);

        // Try-with-resources closes the stream and the descriptor; a FileNotFoundException from
        // openFileDescriptor is an IOException and is caught here. The finally block closes the
        // document whether or not the write succeeded.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
            document.writeTo(fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            document.close();
        }
    }

    public void refresh() {
        // Clearing first means that a load which finds no records, or whose read is cancelled,
        // leaves an empty chart rather than the previous mode's bars.
        barchart.clear();
        itemsLay.removeAllViews();
        // Position 0 is income and position 1 is expenses; any other position loads nothing.
        if (segBtn.getPosition() == 0) {
            loadIncome();
        } else if (segBtn.getPosition() == 1) {
            loadExpenses();
        }
    }

    /**
     * Bottom sheet for picking a range. Any way of closing it runs refresh through the dismiss
     * listener.
     */
    public void selectDateRange() {
        bsd = new BottomSheetDialog(this);
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View mView = layoutInflaterAndroid.inflate(R.layout.daterangepicker, null);
        DateRangeCalendarView calendar = mView.findViewById(R.id.calendar);
        TextView tvSelected = mView.findViewById(R.id.tvSelected);
        Button btnSave = mView.findViewById(R.id.btnSave);
        CheckBox cbAllTime = mView.findViewById(R.id.cbAllTime);
        cbAllTime.setVisibility(View.VISIBLE);
        // Unchecked before the listener is attached, so setting it does not trigger the reset.
        cbAllTime.setChecked(false);
        cbAllTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking resets the range to all time and closes the sheet, and the dismiss
                // listener then reloads; unchecking does nothing.
                if (isChecked) {
                    firstDate = 0;
                    lastDate = 0;
                    btnSelectDateRange.setText("Select Date Range...");
                    bsd.dismiss();
                }
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes only with a full range; both dates are positive only after
                // onDateRangeSelected has run.
                if (firstDate > 0 && lastDate > 0) {
                    bsd.dismiss();
                } else {
                    Toast.makeText(StatisticsAct.this, "Please select a proper date range!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Opening the sheet resets to all time. Closing it without a full range reloads all data.
        firstDate = 0;
        lastDate = 0;
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, 2026);
        minDate.set(Calendar.MONTH, Calendar.OCTOBER);
        minDate.set(Calendar.DAY_OF_MONTH, 30);
        calendar.setCalendarListener(new CalendarListener() {
            @Override
            public void onFirstDateSelected(@NonNull Calendar calendar) {
                // A first tap starts a new range and clears any end, so isAllTime is false until
                // the range is completed or the sheet closes.
                firstDate = calendar.getTimeInMillis();
                lastDate = 0;
                tvSelected.setText(Add.convertTimestampToDateOnly(firstDate) + " - ");
                btnSelectDateRange.setText(tvSelected.getText().toString());
            }

            @Override
            public void onDateRangeSelected(@NonNull Calendar startDate, @NonNull Calendar endDate) {
                firstDate = startDate.getTimeInMillis();
                lastDate = endDate.getTimeInMillis();
                tvSelected.setText(Add.convertTimestampToDateOnly(firstDate) + " - " + Add.convertTimestampToDateOnly(lastDate));
                btnSelectDateRange.setText(tvSelected.getText().toString());
            }
        });

        bsd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // With only a start chosen, the start is dropped so the reload shows all time
                // rather than an empty range.
                if (lastDate <= 0) {
                    firstDate = 0;
                    btnSelectDateRange.setText("Select Date Range...");
                }
                // Runs on every close, including the all-time checkbox and Save paths, so each of
                // them reloads once.
                refresh();
            }
        });
        bsd.setContentView(mView);
        bsd.show();
    }
}
