/*
 * Adds either a budget or an expense for the signed-in user's header ID in Firebase Realtime
 * Database, picking the mode from the launching intent's extras. In budget mode it collects a
 * category, a split rule, an amount and a date range. In expense mode it first loads the parent
 * budget by key and works out how much of the selected segment is still unspent, then collects a
 * single date and an amount that may not exceed that figure. Category and note spinners reload
 * from the database after every add, rename or delete, with a category reload always followed by a
 * note reload. Notes may carry one picked image or a scanned receipt, uploaded to Firebase Storage
 * before the note text is written. Shared fields such as firstDate/lastDate, currentNoteKey,
 * attachList, bsd and the single progress dialog sad carry state across these asynchronous
 * callbacks.
 */
package ixvotec.hillsea.ofwave;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.archit.calendardaterangepicker.customviews.CalendarListener;
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.tiper.MaterialSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Single screen for both record kinds; most work happens in database callbacks that refill
 * spinners and chain into each other.
 */
public class Add extends AppCompatActivity {

    /**
     * Either "budget" or "expense"; it is only used to pick the setup branch in onCreate and in
     * the success message text.
     */
    String mode = "";

    FirebaseAuth mAuth; FirebaseDatabase mdb; FirebaseStorage fs;

    Button btnSave,btnAdd, btnScan;

    /**
     * etCategory, etNotes and etBudgetRule are dropdowns; etBudget holds the amount text that both
     * save methods parse as a double.
     */
    MaterialSpinner etCategory,etBudgetRule,etNotes; EditText etBudget; TextInputLayout etBudgetLayout; TextInputLayout etDateRangeInputLayout; TextInputEditText etDateRange;
    TextView tvAddBudgetDesc,tvTitle;

    /**
     * One bottom sheet field shared by the date range, new category and new note sheets; each
     * opener replaces it, and the category listener checks whether it is showing.
     */
    BottomSheetDialog bsd;
    ImageView imageView2,imEditCat,imDeleteCat;

    /**
     * Parallel lists: catList holds the shown names and catListID holds "table,key" for the same
     * index, ending with the "Add New..." / "--" pair.
     */
    ArrayList<String> catList,catListID;

    /**
     * The one tracked dialog; showProgressDiag and closeDiag replace and dismiss whatever it
     * currently holds, including success and warning dialogs.
     */
    SweetAlertDialog sad;

    /**
     * Picked dates in epoch milliseconds; 0 means "not chosen", and both save methods refuse to
     * run while the needed ones are 0.
     */
    long firstDate,lastDate;

    RelativeLayout etBudgetRuleContainer;

    /**
     * Set from intent extras; expenseKey is the key of the budget that an expense is charged
     * against.
     */
    boolean forExpense = false; String expenseKey = "";

    /**
     * Segment share of the parent budget minus expenses already recorded, filled in asynchronously
     * in expense mode and used as the ceiling in saveAllExpense.
     */
    double currRemainingBudget = 0.0;

    /**
     * When true, expenses are written to "expenses" whatever segment is selected.
     */
    boolean isZeroBased = false;

    /**
     * True while categories are being reloaded, so that selecting an item during the reload does
     * not open the add-category sheet.
     */
    boolean budgCatsInit = false;

    /**
     * Index selected after a reload; it is 0 unless a freshly created category is found by name.
     */
    int selectedCategoryIndex = 0;

    /**
     * Name of the category just saved; the next reload selects the first matching entry and clears
     * this back to null.
     */
    String newlyCreatedCat = null;

    /**
     * True until the first note load finishes; that load only fills firstnotesList.
     */
    boolean firstRun = true;

    /**
     * Index selected after a note reload; 0 unless lastnote is found.
     */
    int selectedNoteIndex = 0;

    /**
     * Count of note children read in the latest load.
     */
    int noteCount = 0;

    /**
     * lastnote is the text of a note just saved, to be selected after the reload; currentNoteKey
     * is the database key shared by a new note and its attachment records.
     */
    String lastnote = null; String currentNoteKey = "";

    /**
     * Row container inside the add-note sheet where attachment previews are appended.
     */
    LinearLayout imageContainer = null;

    /**
     * Number of attachment records written so far for the note being saved; the note text is
     * written once it reaches attachList.size().
     */
    int attDone = 0;

    /**
     * Local image URIs waiting to be uploaded with the current note.
     */
    ArrayList<Uri> attachList;

    /**
     * Note key to text for what the spinner shows, plus the "No Note" and "--" / "Add note..."
     * entries.
     */
    HashMap<String,String> notesList;
    /**
     * Notes that existed at the first load; later loads leave these out, so the spinner lists only
     * notes added while this screen has been open.
     */
    HashMap<String,String> firstnotesList;

    /**
     * Static receipt image URI; when it is non-null after a scan, the scan result is turned into a
     * receipt note and the note spinner looks for a matching receipt title.
     */
    public static Uri passedUri = null;

    /**
     * currentUrl is the last picked image URI and currentRunnable the action to run once it
     * arrives, both set by addImg and onActivityResult.
     */
    public Uri currentUrl = null; public Runnable currentRunnable = null;
    /**
     * Launcher for OCRActivity; its result carries the receipt "total" extra.
     */
    ActivityResultLauncher<Intent> scanLauncher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, since activity result launchers must be registered
        // before the activity reaches the started state.
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // A missing "total" extra reads as 0.0.
                        double receiptTotal = data.getDoubleExtra("total",0.0);
                        String receiptData = data.getStringExtra("receiptData");

                        try {
                            // With a stored receipt image, the user is asked to title a receipt
                            // note whose default title contains the scanned total.
                            if (passedUri != null) {
                                addNoteReceiptImmediately(passedUri,receiptTotal+"");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only a positive total overwrites the amount field; a zero total leaves
                        // the user's text as it is.
                        if (receiptTotal > 0.0) {
                            etBudget.setText(receiptTotal+"");
                        }
                    } else {
                        Toast.makeText(Add.this,"Receipt Scan Cancelled", Toast.LENGTH_SHORT).show();
                    }
                });
        super.onCreate(savedInstanceState);
        // Forces light theme for the whole app process, not only this screen.
        AppCompatDelegate.setDefaultNightMode( AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_add);

        mAuth = FirebaseAuth.getInstance();
        // Database instance bound to an explicit regional URL rather than the default instance.
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        fs = FirebaseStorage.getInstance();

        imageView2 = findViewById(R.id.imageView2);
        etCategory = findViewById(R.id.etCategory);
        etBudgetRule = findViewById(R.id.etBudgetRule); etNotes = findViewById(R.id.etNotes);
        etDateRange = findViewById(R.id.etDateRange);
        imEditCat = findViewById(R.id.imEditCat); imDeleteCat = findViewById(R.id.imDeleteCat);
        etBudget = findViewById(R.id.etBudget);
        btnSave = findViewById(R.id.btnSave); etDateRangeInputLayout = findViewById(R.id.etDateRangeInputLayout);
        etBudgetLayout = findViewById(R.id.etBudgetLayout);
        etBudgetRuleContainer = findViewById(R.id.etBudgetRuleContainer);
        tvAddBudgetDesc = findViewById(R.id.tvAddBudgetDesc);
        tvTitle = findViewById(R.id.tvTitle);
        btnScan = findViewById(R.id.btnScan);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(forExpense) {
                    saveAllExpense();
                } else {
                    saveall();
                }
            }
        });

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // On focus the picker opens straight away; the click listener installed here lets a second
        // tap reopen it while the field keeps focus.
        etDateRange.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                etDateRange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // hasFocus is the value captured when this listener was installed, not the
                        // current focus state.
                        if (hasFocus) {
                            if(forExpense) {
                                selectDate();
                            } else {
                                selectDateRange();
                            }
                        }

                    }
                });
                if(hasFocus) {
                    if(forExpense) {
                        selectDate();
                    } else {
                        selectDateRange();
                    }
                }

            }
        });

        mode = "budget";
        tvAddBudgetDesc.setVisibility(View.GONE);
        // With no extras bundle, getExtras() returns null and the exception is swallowed, so the
        // screen stays in budget mode with a blank expenseKey.
        try {
            forExpense = getIntent().getExtras().getBoolean("forExpense",false);
            isZeroBased = getIntent().getExtras().getBoolean("isZeroBased",false);
            expenseKey = getIntent().getExtras().getString("expenseKey","");
        } catch(Exception err) {
        }
        if(forExpense) mode = "expense";
        if(mode.equals("budget")) {
            // Budget mode loads budget categories (and then notes) right away; expense mode does
            // this only after the remaining budget is known.
            initBudgetCategories(false);
            etCategory.setVisibility(View.VISIBLE);
            etBudgetRuleContainer.setVisibility(View.VISIBLE);
            etDateRangeInputLayout.setHint("Budget Date Range");
            etBudgetLayout.setHint("Budget Amount");
            initAddBudget();
            btnScan.setVisibility(View.INVISIBLE);
        } else if(mode.equals("expense")) {

            etBudgetRuleContainer.setVisibility(View.GONE);
            etDateRangeInputLayout.setHint("Expense Date");
            etBudgetLayout.setHint("Expense Amount");
            tvAddBudgetDesc.setVisibility(View.VISIBLE);
            tvTitle.setText("Add an Expense");
            btnScan.setVisibility(View.VISIBLE);
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Add.this, OCRActivity.class);
                    scanLauncher.launch(i);
                }
            });
            // Reads the parent budget at budgets/<header ID>/<expenseKey> once; nothing happens if
            // it does not exist or the read is cancelled.
            mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth)).child(expenseKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.exists()) {
                        String cat = snapshot.child("category").getValue(String.class);
                        String rule = snapshot.child("budgetrule").getValue(String.class);
                        // A stored "50/20/30" rule is reordered to "50/30/20" before splitting, so
                        // the selected segment index reads its share from the reordered parts.
                        if(rule.equals("50/20/30")) rule = "50/30/20";

                        boolean isBareBudget = false;
                        // A rule without "/" (such as "Zero-Based") counts as a bare budget:
                        // "100/100/100" gives every segment the whole amount.
                        if(!rule.contains("/")) { // bare budget
                            rule = "100/100/100";
                            isBareBudget = true;
                        }

                        double budget = snapshot.child("budget").getValue(Double.class);
                        // Segment share of the budget, e.g. rule "70/20/10", budget 5000 and
                        // segPos 2 give 5000 * 10 / 100 = 500.
                        double segmentBudget = parseBudgetRule(rule,budget,HomeFragment.segPos);

                        String[] ruleParts = new String[0];
                        if(rule.contains("/")) {
                            ruleParts = rule.split("/");
                        }

                        // After the rewrite above, the rule always contains "/", so ruleParts has
                        // the rule's parts. HomeFragment.segPos must index one of them.
                        tvAddBudgetDesc.setText("..from "+ruleParts[HomeFragment.segPos]+"% of budget "+cat);


                        showProgressDiag();
                        HashMap<String, Double> expList = new HashMap<>();
                        // getTotalExpense reports its sum into expList under this random key,
                        // which the callback then reads back.
                        String rkey = getRandomString(10);
                        UserData.getTotalExpense(expList,rkey,mAuth,mdb,MainActivity.mainUser.getHeaderID(mAuth),expenseKey,isBareBudget,new Runnable() {
                            @Override
                            public void run() {
                                // The total arrives in a callback, so the views are updated on the
                                // UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        double totalExpense = expList.get(rkey);

                                        // E.g. a segment share of 500 with 120 already spent
                                        // leaves 380 as the ceiling for this expense.
                                        currRemainingBudget = segmentBudget - totalExpense;
                                        tvAddBudgetDesc.setText(tvAddBudgetDesc.getText().toString()+"\n"+"Remaining: P"+HomeFragment.formatDouble(currRemainingBudget));
                                        // Passing true loads expense categories and keeps the
                                        // title and description set above.
                                        initBudgetCategories(true);
                                    }
                                });

                            }
                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }

    /**
     * Writes one expense under the parent budget's key after checking that amount, category, note
     * and date are set and that the placeholder entries are not the ones selected.
     */
    public void saveAllExpense() {
        if(etBudget.getText().toString().length() > 0 && etCategory.getSelectedItem().toString().length() > 0 && !etCategory.getSelectedItem().toString().contains("Add New...") &&
                etNotes.getSelectedItem().toString().length() > 0 && !etNotes.getSelectedItem().toString().contains("Add note...") &&
                etDateRange.getText().toString().length() > 0 && firstDate > 0) {
            String cat = etCategory.getSelectedItem().toString();
            // The stored note is the note's database key, looked up from its shown text; "No Note"
            // maps to the key "No Note".
            String note = getKeyByValue(notesList,etNotes.getSelectedItem().toString());
            Double price = Double.parseDouble(etBudget.getText().toString());

            // Equal to the remaining amount is allowed: with 380 left, 380 saves and 380.01 is
            // rejected.
            if(price > currRemainingBudget) {
                SweetAlertDialog s = new SweetAlertDialog(Add.this,SweetAlertDialog.ERROR_TYPE);
                s.setContentText("Amount is more than the remaining budget for the current allowance allocation!");
                s.setTitle("Oops!"); s.setConfirmButton("Ok",null); s.show();
                return;
            }
            HashMap<String,Object> map = new HashMap<>();
            map.put("category",cat);
            map.put("note",note);
            map.put("amt",price);
            map.put("dte",firstDate);
            map.put("created", ServerValue.TIMESTAMP);
            // The creator field is written only when mainUser.isOfw is false.
            if(!MainActivity.mainUser.isOfw) map.put("creator",MainActivity.mainUser.getHeaderID(mAuth));
            closeDiag();
            showProgressDiag();
            // Table by segment: zero-based budgets or segment 0 use "expenses", segment 1
            // "expensesTwo", any other "expensesThree"; each expense gets a random 10-character
            // key.
            mdb.getReference().child((isZeroBased || HomeFragment.segPos == 0) ? "expenses" : (HomeFragment.segPos == 1) ? "expensesTwo" : "expensesThree").child(MainActivity.mainUser.getHeaderID(mAuth)).child(expenseKey).child(getRandomString(10)).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()) {
                        closeDiag();
                        sad = new SweetAlertDialog(Add.this,SweetAlertDialog.SUCCESS_TYPE);
                        sad.setTitle("Success!"); sad.setContentText("Added new "+mode+" !");
                        // The dialog cannot be cancelled, so its Ok button is the way out, and it
                        // closes the screen.
                        sad.setConfirmButton("Ok", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss(); finish();
                            }
                        });
                        sad.setCancelable(false);
                        sad.show();
                    } else {
                        saveFailed();
                    }
                }
            });
        } else {
            Toast.makeText(Add.this,"Check your details!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a budget record after checking amount, category, note, rule and both ends of the date
     * range.
     */
    public void saveall() {
        if(etBudget.getText().toString().length() > 0 && etCategory.getSelectedItem().toString().length() > 0 && !etCategory.getSelectedItem().toString().contains("Add New...") &&
                etNotes.getSelectedItem().toString().length() > 0 && !etNotes.getSelectedItem().toString().contains("Add note...") &&
                etBudgetRule.getSelectedItem().toString().length() > 0 &&
                etDateRange.getText().toString().length() > 0 && firstDate > 0 && lastDate > 0) {
            String cat = etCategory.getSelectedItem().toString();
            String note = getKeyByValue(notesList,etNotes.getSelectedItem().toString());
            // The rule is stored as the shown text, so "Zero-Based" is saved without "/" and
            // expense mode later treats it as a bare budget.
            String rule = etBudgetRule.getSelectedItem().toString();

            Double price = Double.parseDouble(etBudget.getText().toString());
            HashMap<String,Object> map = new HashMap<>();
            map.put("category",cat);
            map.put("note",note);
            map.put("budgetrule",rule);
            map.put("budget",price);
            map.put("firstDate",firstDate);
            map.put("lastDate",lastDate);
            map.put("created", ServerValue.TIMESTAMP);
            closeDiag();
            showProgressDiag();
            // Every segment reads its share of a budget from "budgets", so a budget goes there
            // whatever segment is selected. The new budget gets a random 10-character key.
            mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth)).child(getRandomString(10)).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()) {
                        closeDiag();
                        sad = new SweetAlertDialog(Add.this,SweetAlertDialog.SUCCESS_TYPE);
                        sad.setTitle("Success!"); sad.setContentText("Added new "+mode+" !");
                        sad.setConfirmButton("Ok", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss(); finish();
                            }
                        });
                        sad.setCancelable(false);
                        sad.show();
                    } else {
                        saveFailed();
                    }
                }
            });
        } else {
            Toast.makeText(Add.this,"Check your details!",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Single-date picker for expenses; firstDate is cleared first, so cancelling leaves no usable
     * date even if the field still shows an older one.
     */
    public void selectDate() {

        firstDate = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Date");

        // Create DatePicker
        final DatePicker datePicker = new DatePicker(this);
        Calendar calendar = Calendar.getInstance();
        // Opens on today's date with no change listener; the value is read only when OK is
        // pressed.
        datePicker.init(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                null
        );
        builder.setView(datePicker);

        // Set up the buttons
        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
            // Starts from the current time, so the stored millis carry today's time of day with
            // the picked year, month and day.
            Calendar selectedCalendar = Calendar.getInstance();
            int year = datePicker.getYear();
            int month = datePicker.getMonth();
            int day = datePicker.getDayOfMonth();

            selectedCalendar.set(Calendar.YEAR, year);
            selectedCalendar.set(Calendar.MONTH, month);
            selectedCalendar.set(Calendar.DAY_OF_MONTH, day);

            firstDate = selectedCalendar.getTimeInMillis();

            etDateRange.setText(convertTimestampToDateOnly(firstDate));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {

        });

        builder.create().show();
    }
    /**
     * Date range sheet for budgets; both ends are cleared on open and the save button only closes
     * the sheet once both are set.
     */
    public void selectDateRange() {
        bsd = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.daterangepicker,null);

        DateRangeCalendarView calendar = view.findViewById(R.id.calendar);

        TextView tvSelected = view.findViewById(R.id.tvSelected);

        Button save = view.findViewById(R.id.btnSave);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(firstDate > 0 && lastDate > 0) {
                    bsd.dismiss();
                } else {
                    Toast.makeText(Add.this,"Please select a proper date range!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        firstDate = 0; lastDate = 0;

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        // Fixed last selectable day; Calendar months are zero-based, so the month value set is one
        // less than its usual number.
        end.set(Calendar.YEAR,2026);
        end.set(Calendar.MONTH,9);
        end.set(Calendar.DATE,30);

        // Selection is limited to days from today up to that fixed end day.
        calendar.setSelectableDateRange(start, end);

        calendar.setCalendarListener(new CalendarListener() {
            @Override
            public void onFirstDateSelected(Calendar startDate) {
                // Choosing only a start clears lastDate, so a half-chosen range cannot be saved.
                firstDate = startDate.getTimeInMillis();
                lastDate = 0;
                tvSelected.setText(convertTimestampToDateOnly(firstDate)+" - ");
                etDateRange.setText(tvSelected.getText().toString());
            }
            @Override
            public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
                firstDate = startDate.getTimeInMillis();
                lastDate = endDate.getTimeInMillis();
                tvSelected.setText(convertTimestampToDateOnly(firstDate)+" - "+convertTimestampToDateOnly(lastDate));
                etDateRange.setText(tvSelected.getText().toString());
            }
        });


        bsd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        bsd.setContentView(view);

        bsd.show();
    }
    /**
     * Three split rules, with the first selected by default.
     */
    public void initAddBudget() {
        ArrayList<String> exp = new ArrayList<>();
        exp.add("70/20/10"); exp.add("50/20/30"); exp.add("Zero-Based");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, exp);

        etBudgetRule.setAdapter(adapter);
        etBudgetRule.setSelection(0);
    }
    /**
     * Reloads categories from "expensecategories" or "budgetcategories" according to the
     * parameter, which shadows the field of the same name, then chains into initNotes.
     */
    public void initBudgetCategories(boolean forExpense) {
        // Stays true until the end of onDataChange, so selections made while the list is rebuilt
        // do not open the add sheet.
        budgCatsInit = true;

        showProgressDiag();
        if(!forExpense) {
            tvTitle.setText("Add Budget"); tvAddBudgetDesc.setText("");
            tvAddBudgetDesc.setVisibility(View.GONE);
        }

        selectedCategoryIndex = 0;

        catList = new ArrayList<>();
        catListID = new ArrayList<>();
        mdb.getReference().child((forExpense) ? "expensecategories" : "budgetcategories").child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot ds: snapshot.getChildren()) {
                    // Each child's value is the category name and its key is kept as "table,key"
                    // for later rename and delete.
                    String catName = ds.getValue(String.class); catList.add(catName); catListID.add((forExpense ? "expensecategories" : "budgetcategories")+","+ds.getKey());

                    if(newlyCreatedCat != null && newlyCreatedCat.equals(catName)) {
                        selectedCategoryIndex = catList.size()-1;
                        newlyCreatedCat = null;
                    }
                }
                // The sentinel is always last, which the selection listener relies on to detect
                // "Add New...".
                catList.add("Add New..."); catListID.add("--");

                ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(Add.this,
                        android.R.layout.simple_dropdown_item_1line, catList);
                etCategory.setAdapter(categoryAdapter);

                etCategory.setSelection(selectedCategoryIndex);
                etCategory.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MaterialSpinner materialSpinner, View view, int i, long l) {
                        // Picking the last item opens the add sheet only when no sheet is showing
                        // and no reload is in progress.
                        if(i == catList.size()-1) {
                            if(bsd != null) {
                                if(!bsd.isShowing() && !budgCatsInit) {
                                    addNewBudgetCategory();
                                }
                            } else {
                                if(!budgCatsInit) {
                                    addNewBudgetCategory();
                                }
                            }

                        }

                        // init edit and delete options
                        if(!catList.get(i).contains("Add New...")) {
                            imEditCat.setVisibility(View.VISIBLE);
                            initEditDeleteCat(forExpense, imEditCat, imDeleteCat, catListID.get(i),catList.get(i));
                        } else {
                            imEditCat.setVisibility(View.INVISIBLE);
                            imDeleteCat.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onNothingSelected(MaterialSpinner materialSpinner) {

                    }
                });

                // Note reload follows every category reload, whether from startup, an add, a
                // rename or a delete.
                closeDiag(); initNotes(); budgCatsInit = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read adds the sentinel to the list only when the list is empty, then
                // still loads notes.
                if(catList.size() <= 0) {
                    catList.add("Add New..."); closeDiag();
                    initNotes();
                }
            }
        });
    }

    /**
     * Shows an Edit/Delete popup for one category; path is "table,key", split on the comma to
     * address categories/<header ID>/<key>.
     */
    public void initEditDeleteCat(boolean forExpense, ImageView imEditCat, ImageView imDeleteCat, String path, String name) {
        imEditCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PowerMenu powerMenu = new PowerMenu.Builder(Add.this)
                        .addItem(new PowerMenuItem("Edit", false)) // add an item.
                        .addItem(new PowerMenuItem("Delete", false))
                        .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                        .setMenuRadius(10f) // sets the corner radius.
                        .setMenuShadow(10f) // sets the shadow.
                        .setTextColor(ContextCompat.getColor(Add.this, R.color.graybgdark))
                        .setTextGravity(Gravity.CENTER)
                        .setSelectedTextColor(Color.WHITE)
                        .setMenuColor(Color.WHITE)
                        .setSelectedMenuColor(ContextCompat.getColor(Add.this, R.color.blue))
                        .setOnMenuItemClickListener(
                                new OnMenuItemClickListener<PowerMenuItem>() {
                                    @Override public void onItemClick(int position, PowerMenuItem item) {
                                        // Position 0 is Edit, which overwrites the category's
                                        // value with the new name; position 1 is Delete, which
                                        // removes the entry after a confirmation.
                                        if(position == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Add.this);
                                            builder.setTitle("Edit Category");
                                            final EditText et = new EditText(Add.this);
                                            et.setHint("Edit category name...");
                                            et.setText(name);
                                            et.setLayoutParams(new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                                            builder.setView(et);
                                            builder.setMessage("Edit category name:");
                                            builder.setNegativeButton("Cancel",null);
                                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    showProgressDiag();
                                                    mdb.getReference().child(path.split(",")[0]).child(MainActivity.mainUser.getHeaderID(mAuth)).child(path.split(",")[1]).setValue(et.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()) {
                                                                // After a successful rename or delete the list is
                                                                // rebuilt, so the spinner matches the database.
                                                                closeDiag(); initBudgetCategories(forExpense);
                                                            } else {
                                                                saveFailed();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            builder.show();
                                        } else if(position == 1) {
                                            SweetAlertDialog s = new SweetAlertDialog(Add.this,SweetAlertDialog.WARNING_TYPE);
                                            s.setTitle("Delete"); s.setContentText("Are you sure you want to delete this category?");
                                            s.setCancelButton("No", null);
                                            s.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sad) {
                                                    sad.dismiss();
                                                    showProgressDiag();
                                                    mdb.getReference().child(path.split(",")[0]).child(MainActivity.mainUser.getHeaderID(mAuth)).child(path.split(",")[1]).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()) {
                                                                closeDiag(); initBudgetCategories(forExpense);
                                                            } else {
                                                                saveFailed();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            s.show();

                                        }
                                    }
                                })
                        .build();

                powerMenu.showAsDropDown(imEditCat);
            }
        });
    }
    /**
     * Sheet for a new category in the table that matches the screen's forExpense field.
     */
    public void addNewBudgetCategory() {
        bsd = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.addcateg,null);
        ImageView imageView2 = view.findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try { bsd.dismiss(); } catch(Exception err) {}
            }
        });

        final EditText etCatName = view.findViewById(R.id.etCatName);

        Button save = view.findViewById(R.id.btnSave);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(etCatName.getText().toString().length() > 0) {
                    showProgressDiag();

                    HashMap<String,Object> catMap = new HashMap<>();
                    // The key is the current time in milliseconds; updateChildren with a one-entry
                    // map adds it without touching the other categories.
                    catMap.put(String.valueOf(System.currentTimeMillis()),etCatName.getText().toString());
                    mdb.getReference().child((forExpense) ? "expensecategories" : "budgetcategories").child(MainActivity.mainUser.getHeaderID(mAuth)).updateChildren(catMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if(task.isSuccessful()) {
                                // Remembered so the reload triggered by dismissing selects the new
                                // category.
                                newlyCreatedCat = etCatName.getText().toString();
                                closeDiag(); bsd.dismiss();
                            } else {
                                saveFailed();
                            }
                        }
                    });
                } else {
                    Toast.makeText(Add.this,"Please set the category name first!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Any dismissal, saved or not, reloads categories, which also moves the selection off "Add
        // New...".
        bsd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                initBudgetCategories(forExpense);
            }
        });
        bsd.setContentView(view);

        bsd.show();
    }
    /**
     * Reloads the note spinner from notes/<header ID>. On the first load every note goes to
     * firstnotesList and only the two fixed entries show; later loads add just the notes missing
     * from that first snapshot.
     */
    public void initNotes() {
        notesList = new HashMap<>();
        if(firstRun)
            firstnotesList = new HashMap<>();
        selectedNoteIndex = 0; noteCount = 0;
        showProgressDiag();
        mdb.getReference().child("notes").child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Fixed entry whose key equals its text, so getKeyByValue returns "No Note" for
                // it.
                notesList.put("No Note","No Note");
                for(DataSnapshot ds: snapshot.getChildren()) {
                    String key = ds.getKey();
                    String text = ds.getValue(String.class);
                    if(firstRun) {
                        firstnotesList.put(key,text);
                    } else {
                        if(!firstnotesList.containsKey(key)) {
                            notesList.put(key,text); // for prev saved lang
                        }
                    }
                    noteCount++;
                }
                if(firstRun) {
                    firstRun = false;
                }

                notesList.put("--","Add note...");

                // HashMap iteration order is not defined, so the spinner order is whatever the map
                // yields, reversed.
                Collection<String> values = notesList.values();
                ArrayList<String> noteTexts = new ArrayList<>(values);
                Collections.reverse(noteTexts);

                // for lastnote to get correct position
                for(int i = 0; i < noteTexts.size(); i++) {
                    if(lastnote != null && lastnote.equals(noteTexts.get(i))) {
                        lastnote = null;
                        selectedNoteIndex = i;
                        break;
                    }
                }
                ArrayAdapter<String> noteAdapter = new ArrayAdapter<String>(Add.this,
                        android.R.layout.simple_dropdown_item_1line, noteTexts);
                etNotes.setAdapter(noteAdapter);

                // "No Note" is selected before the listener is attached; the later selections
                // below come after it.
                for(int i = 0; i < noteTexts.size(); i++) {
                    if(noteTexts.get(i).contains("No Note")) {
                        etNotes.setSelection(i); break;
                    }
                }

                etNotes.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MaterialSpinner materialSpinner, View view, int i, long l) {
                        // Choosing "Add note..." opens the add-note sheet.
                        if(noteTexts.get(i).contains("Add note...")) {
                            addNote();
                        }

                    }

                    @Override
                    public void onNothingSelected(MaterialSpinner materialSpinner) {

                    }
                });
                etNotes.setSelection(selectedNoteIndex);

                // After a receipt scan, the first note whose text contains the amount text is
                // selected, matching a "Receipt - <total>" title; this is a substring match.
                if(forExpense && passedUri != null) {
                    for(int i = 0; i < noteTexts.size();i++) {
                        if(noteTexts.get(i).contains(etBudget.getText().toString())) {
                            etNotes.setSelection(i); break;
                        }
                    }
                }

                closeDiag();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                closeDiag();
            }
        });
    }
    /**
     * Sheet for a new note with up to one image; a new note key is drawn on open so the attachment
     * records and the note text share it.
     */
    public void addNote() {
        attachList = new ArrayList<>();
        imageContainer = null;
        bsd = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.addnotes,null);
        final EditText etNoteText = view.findViewById(R.id.etNoteText);
        imageContainer = view.findViewById(R.id.imageContainer);
        ImageView imageView2 = view.findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try { bsd.dismiss(); } catch(Exception err) {}
            }
        });
        btnAdd = view.findViewById(R.id.btnAdd);
        Button save = view.findViewById(R.id.btnSave);


        currentNoteKey = getRandomString(10);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(etNoteText.getText().toString().length() > 0) {
                    // Without an attachment the user must confirm before the note text is saved.
                    if(attachList.size() > 0) { // attachments exist
                        proceedAddingNote(etNoteText.getText().toString());
                    } else { // no attachments detected
                        closeDiag();
                        sad = new SweetAlertDialog(Add.this, SweetAlertDialog.WARNING_TYPE);
                        sad.setTitle("Wait!"); sad.setContentText("You haven't added image attachments to this note! Are you sure you want to continue?");
                        sad.setConfirmButton("Yes",new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sad) {
                                sad.dismiss(); proceedAddingNote(etNoteText.getText().toString());
                            }
                        });
                        sad.setCancelButton("No",null);
                        sad.show();
                    }


                } else {
                    Toast.makeText(Add.this,"Please set the note text first!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNoteAttachment();
            }
        });

        // Any dismissal reloads notes, whether a note was saved or not.
        bsd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                initNotes();
            }
        });
        bsd.setContentView(view);

        bsd.show();
    }
    /**
     * Uploads each attachment to Storage, records it under noteattachments/<header
     * ID>/<currentNoteKey>, and writes the note text once every record is written; with none it
     * writes the text at once.
     */
    public void proceedAddingNote(String text) {
        closeDiag(); showProgressDiag();
        attDone = 0;
        if(attachList.size() > 0) {
            closeDiag(); sad = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
            sad.setTitle("Uploading image..."); sad.setContentText("Please wait...");
            sad.setCancelable(false); sad.show();
            for(int x = 0; x < attachList.size(); x++) {
                // Name is the current time in seconds plus 4 random characters, so two uploads in
                // the same second still differ.
                String fileName = Long.toString(System.currentTimeMillis()/1000L)+"_"+getRandomString(4);

                fs.getReference().child("AttPics/"+fileName+".jpg/").putFile(attachList.get(x)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        HashMap<String,Object> record = new HashMap<>();
                        record.put("file",fileName); // pointer
                        record.put("dte", ServerValue.TIMESTAMP);
                        mdb.getReference().child("noteattachments").child(MainActivity.mainUser.getHeaderID(mAuth)).child(currentNoteKey).child(getRandomString(10)).updateChildren(record).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if(task.isSuccessful()) {
                                    attDone++;
                                    // E.g. with one attachment, the first successful record makes
                                    // attDone 1 >= 1 and the text is written.
                                    if(attDone >= attachList.size()) {
                                        closeDiag(); showProgressDiag(); proceedAddingNoteText(text);
                                    }
                                } else {
                                    saveFailed();
                                }
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed upload ends the flow: no attachment record and no note text are
                        // written.
                        closeDiag(); RegisterAct.showError(Add.this, "Oops!", "Failed to upload the image: " + e.getMessage());
                    }
                });
            }

        } else {
            // no att
            proceedAddingNoteText(text);
        }
    }

    /**
     * Stores the text at notes/<header ID>/<currentNoteKey>, then after a 2-second delay closes
     * the sheet and reloads notes with the new text marked for selection.
     */
    public void proceedAddingNoteText(String note) {

        HashMap<String,Object> noteEntry = new HashMap<>();
        noteEntry.put(currentNoteKey,note);
        mdb.getReference().child("notes").child(MainActivity.mainUser.getHeaderID(mAuth)).updateChildren(noteEntry).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()) {

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDiag();

                            if(bsd != null) bsd.dismiss();
                            lastnote = note;

                            initNotes();
                        }
                    }, 2000);

                } else {
                    saveFailed();
                }
            }
        });
    }
    /**
     * Builds a receipt note from a scan: the image becomes the only attachment, the title defaults
     * to "Receipt - <total>", and item lines from OCRActivity are written before the note itself.
     */
    public void addNoteReceiptImmediately(Uri passedUri, String receiptTotal) {
        attachList = new ArrayList<>();
        attachList.add(passedUri);

        currentNoteKey = getRandomString(10);


        // add entries
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        et.setHint("Set receipt name here...");
        builder.setTitle("Customize Receipt title");
        builder.setMessage("Set receipt note name before proceeding...");
        builder.setCancelable(false); builder.setNegativeButton("Cancel",null);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The title must be longer than 5 characters; the default "Receipt - 250.0"
                // passes, while "Food" is rejected.
                if(et.getText().length() > 5) {
                    dialogInterface.dismiss();
                    HashMap<String,Object> entries = new HashMap<>();
                    if(OCRActivity.etList.size() > 0) {
                        for(int x = 0; x < OCRActivity.etList.size(); x++) {
                            // Item names from OCRActivity.etList become database keys and
                            // etListTwo holds their prices by the same index. A repeated name
                            // keeps only its last price. What a key may not hold (. # $ [ ] /
                            // and control characters) becomes a space, and a blank name is "--"
                            // as the scan names a row without one. A price that is not a number
                            // counts as 0, as in the scan's total.
                            String itemName = OCRActivity.etList.get(x).getText().toString().replaceAll("[.#$\\[\\]/\\p{Cntrl}]", " ").trim();
                            double itemPrice = 0;
                            try { itemPrice = Double.parseDouble(OCRActivity.etListTwo.get(x).getText().toString()); } catch (NumberFormatException e) { }
                            entries.put(itemName.isEmpty() ? "--" : itemName, itemPrice);

                        }
                    }
                    if(entries.size() > 0) {
                        sad = new SweetAlertDialog(Add.this,SweetAlertDialog.PROGRESS_TYPE); sad.setTitle("Loading");
                        sad.setContentText("Adding receipt entries..."); sad.setCancelable(false); sad.show();
                        // Entries go to receiptEntries/<note key>, keyed by the note key alone
                        // with no header ID level.
                        mdb.getReference().child("receiptEntries").child(currentNoteKey).updateChildren(entries).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if(task.isSuccessful()) {
                                    // proceedAddingNote uploads the receipt image and then writes
                                    // the note with the entered title.
                                    proceedAddingNote(et.getText().toString());
                                } else {
                                    saveFailed();
                                }
                            }
                        });
                    } else {
                        proceedAddingNote(et.getText().toString());
                    }
                } else {
                    // The button has closed the dialog, so it is asked again.
                    Toast.makeText(Add.this,"Input a proper title!",Toast.LENGTH_SHORT).show();
                    addNoteReceiptImmediately(passedUri, receiptTotal);
                }
            }
        });
        et.setText("Receipt - "+receiptTotal);
        builder.setView(et);
        builder.show();

    }

    /**
     * Opens the image picker and, once an image arrives, queues it for upload and shows a preview
     * row.
     */
    public void addNoteAttachment() {
        addImg(new Runnable() {
            @Override
            public void run() {
                View noteatt = LayoutInflater.from(Add.this).inflate(R.layout.noteattachmentlayout,null);
                ImageView imageView8 = noteatt.findViewById(R.id.imageView8);
                TextView tvNoteAttName = noteatt.findViewById(R.id.tvNoteAttName); TextView tvNoteAttDte = noteatt.findViewById(R.id.tvNoteAttDte);

                // Only the picked URI is kept here; the upload happens in proceedAddingNote when
                // the note is saved.
                attachList.add(currentUrl);

                Glide.with(Add.this)
                        .load(currentUrl)
                        .into(imageView8);

                if(btnAdd != null) {
                    // Hiding the add button limits a note to one attachment from this sheet.
                    btnAdd.setVisibility(View.INVISIBLE); // till 1 att per note
                }
                currentUrl = null;

                // Label number is the attachment count after adding, e.g. "Image 1" for the first.
                tvNoteAttName.setText("Image "+attachList.size());
                tvNoteAttDte.setText(convertTimestampToDate(System.currentTimeMillis()));
                imageContainer.addView(noteatt);
            }
        });
    }

    /**
     * Loads a note's attachment records and adds one preview row per record; each image URL is
     * resolved from Storage on its own.
     */
    public void getNoteAttachments(String key,LinearLayout imageContainer) {
        mdb.getReference().child("noteattachments").child(MainActivity.mainUser.getHeaderID(mAuth)).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int x = 0;
                for(DataSnapshot ds: snapshot.getChildren()) {
                    x++;
                    View noteatt = LayoutInflater.from(Add.this).inflate(R.layout.noteattachmentlayout,null);
                    ImageView imageView8 = noteatt.findViewById(R.id.imageView8);
                    TextView tvNoteAttName = noteatt.findViewById(R.id.tvNoteAttName); TextView tvNoteAttDte = noteatt.findViewById(R.id.tvNoteAttDte);


                    String fileName = ds.child("file").getValue(String.class);

                    // Each record must have a "dte" value, since it is unboxed to a long here.
                    long timestamp = ds.child("dte").getValue(Long.class);

                    tvNoteAttDte.setText(convertTimestampToDate(timestamp));

                    tvNoteAttName.setText("Image "+x);
                    fs.getReference().child("AttPics/"+fileName+".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            Glide.with(Add.this)
                                    .load(uri.toString())
                                    .into(imageView8);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("Oops!", "Failed to retrieve image URL: " + e.getMessage());
                        }
                    });

                    // Inserting at index 0 shows the rows in reverse of the order they were read,
                    // while the labels keep the read order.
                    imageContainer.addView(noteatt,0);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
    /**
     * Closes whatever dialog sad holds before showing a new non-cancellable progress dialog, so
     * only one is tracked.
     */
    public void showProgressDiag() {
        closeDiag();
        sad = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitle("Loading");
        sad.setContentText("Please wait..."); sad.setCancelable(false); sad.show();
    }
    public void closeDiag() {
        if(sad != null) {
            sad.dismiss();
        }
    }

    /** Closes the progress dialog of a write that failed, and says so. */
    public void saveFailed() {
        closeDiag();
        RegisterAct.showError(this, "Oops!", "Failed to save, please try again!");
    }


    /**
     * Stores the callback and starts the cropping picker with output compressed below 512 KB;
     * request code 21 is matched in onActivityResult.
     */
    public void addImg(Runnable run) {
        currentRunnable = run;
        ImagePicker.Companion.with(this)
                .crop()	    			//Crop image(Optional)
                .compress(512)			//Final image size will be less than 512 KB(Optional)
                .start(21);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 21 with RESULT_OK is handled; cancelled picks do nothing.
        if(requestCode == 21 && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            // Accepts the result only when its URI string ends in .jpg, .png or .jpeg; anything
            // else shows a toast and the callback does not run.
            if(uri.toString().endsWith(".jpg") || uri.toString().endsWith(".png") || uri.toString().endsWith(".jpeg")) {
                currentUrl = uri;
                if(currentRunnable != null) {
                    runOnUiThread(currentRunnable);
                }
            } else {
                Toast.makeText(this,"Please select a valid image file that ends with .jpg, .png, or .jpeg!",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Year, short month name, two-digit day and 12-hour time with AM/PM marker, in the device
     * locale.
     */
    public static String convertTimestampToDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy, MMM dd h:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * Two-digit month and day separated by a slash.
     */
    public static String convertTimestampToDateOnlyMinimal(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * Full month name, day without padding and four-digit year, as shown in the date field.
     */
    public static String convertTimestampToDateOnly(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }
    /**
     * Draws each character uniformly from 62 letters and digits with a new Random each call; keys
     * are not checked against existing ones, and there are 62^10 possible 10-character keys.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < length; i++) {
            char c = chars.charAt(random.nextInt(chars.length()));
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns the key of the first entry in the map's iteration order whose value equals the given
     * value, or null when none does; value must be non-null since equals is called on it.
     */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
    /**
     * Takes part segpos of a slash-separated rule as a percentage of amt, e.g. "50/30/20", 2000
     * and segpos 1 give 2000 * 30 / 100 = 600; segpos must be a valid index into the split parts.
     */
    public static double parseBudgetRule(String rule,double amt,int segpos) {
        return amt * (Double.parseDouble(rule.split("/")[segpos])/100);
    }
}
