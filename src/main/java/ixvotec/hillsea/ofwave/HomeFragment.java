/*
 * Inflates fragment_home and fills it from Firebase Realtime Database under the current user's
 * header ID. It shows one card per visible budget with the amount left in the chosen allocation
 * segment, a running available balance, and calendar events for budget expiry and for expenses.
 * initAll is the entry point, and onResume, swipe-to-refresh, segment changes, goal contributions
 * and budget removal all call it; initAllRunning keeps overlapping calls out. Buttons and card
 * menus open bottom sheets for budgets, expenses and goals, filled by fetchAllBudgets,
 * fetchAllExpenses and fetchAllGoals through nested single-value reads. The static segPos and rule
 * images are shared state that switchSeg sets and every loader reads.
 */
package ixvotec.hillsea.ofwave;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.mackhartley.roundedprogressbar.ProgressTextFormatter;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.skyhope.eventcalenderlibrary.CalenderEvent;
import com.skyhope.eventcalenderlibrary.listener.CalenderDayClickListener;
import com.skyhope.eventcalenderlibrary.model.DayContainerModel;
import com.skyhope.eventcalenderlibrary.model.Event;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * The framework recreates fragments through this no-argument constructor, so any arguments
     * must travel in the Bundle that newInstance sets, not through constructor parameters.
     */
    public HomeFragment() {
        // Required empty public constructor
    }

    SegmentedButtonGroup segBtn;
    SweetAlertDialog sad;
    RoundedProgressBar rpb;
    /**
     * These three are static, so every instance and every loader sees the segment chosen last.
     * They start with segment 0's images, and switchSeg is the only method here that changes them.
     */
    public static int seventyRuleImg = R.drawable.seventyrule;
    public static int fiftyRuleImg = R.drawable.fiftyrule;
    /**
     * segPos is the allocation segment, 0, 1 or 2. It picks the expenses node to read, is passed
     * to Add.parseBudgetRule for each card's segment amount, and is stored as segpos with every
     * goal contribution.
     */
    public static int segPos = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static HomeFragment newInstance(String param1, String param2) {
        // The two strings are put in the fragment's arguments Bundle, so they survive recreation,
        // and onCreate reads them back under the same keys.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the plain constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * All three are assigned in onCreateView, before any listener that uses them can run.
     */
    FirebaseDatabase mdb;
    FirebaseStorage fs;
    FirebaseAuth mAuth;

    /**
     * Bound once in onCreateView. allowanceContainer holds the budget cards that
     * initAllowanceModules inflates, and the two button rows are shown or hidden by initAll
     * according to the user's flags.
     */
    LinearLayout btnMyExpenses, btnMyBudget, btnFamMon, btnMyGoals, btnMyTxn, btnCurRates, allowanceContainer, btnRowOne, btnRowTwo;
    ImageView btnAddBudget;
    View rootView;
    TextView tvCurrBalance;
    PowerMenu goalMenu, budgetMenu, expenseMenu;
    CalenderEvent cal;
    /**
     * totalAvailBal is the sum of the remaining amounts of every card built in the current
     * initAllowanceModules run. For example, segment amounts of 700 and 500 with expenses of 200
     * and 600 give 500 + (-100) = 400, shown as "P 400.00".
     */
    double totalAvailBal = 0d;
    /**
     * dCount counts the budget children walked in the current run, hidden ones included. It is
     * compared with the snapshot's child count to decide when calendar expense events load.
     */
    int dCount = 0;
    Button btnStatistics;
    /**
     * calEvents keeps every event added to the calendar in the current run. The next run uses it
     * to remove them, and the day-click handler searches it for the tapped day.
     */
    ArrayList<Event> calEvents;
    /**
     * Each map is keyed by a random string per budget card and holds that budget's expense total,
     * read back when the card's callback runs. eList serves the home cards and expList the budget
     * sheet.
     */
    HashMap<String, Double> eList, expList;
    /**
     * bsd holds whichever budget, expense or goal sheet was opened last, so opening another
     * replaces the reference. goalSheet is the create-goal sheet, which opens on top of bsd.
     */
    BottomSheetDialog bsd, goalSheet;
    SwipeRefreshLayout srl;

    /**
     * Builds the view, binds the widgets and wires the listeners that do not depend on user flags.
     * The budget cards are not loaded here; onResume or a refresh does that through initAll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mAuth = FirebaseAuth.getInstance();
        // Every read and write in this fragment goes through mdb, which is bound to the database
        // at this explicit URL instead of the app's default instance.
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        fs = FirebaseStorage.getInstance();

        btnMyExpenses = rootView.findViewById(R.id.btnMyExpenses);
        btnMyBudget = rootView.findViewById(R.id.btnMyBudget);
        btnMyGoals = rootView.findViewById(R.id.btnMyGoals);
        btnMyTxn = rootView.findViewById(R.id.btnMyTxn);
        btnFamMon = rootView.findViewById(R.id.btnFamMon);
        btnCurRates = rootView.findViewById(R.id.btnCurRates);
        allowanceContainer = rootView.findViewById(R.id.allowanceContainer);
        tvCurrBalance = rootView.findViewById(R.id.tvCurrBalance);
        btnAddBudget = rootView.findViewById(R.id.btnAddBudget);
        btnRowTwo = rootView.findViewById(R.id.btnRowTwo);
        btnRowOne = rootView.findViewById(R.id.btnRowOne);
        btnStatistics = rootView.findViewById(R.id.btnStatistics);
        srl = rootView.findViewById(R.id.srl);
        segBtn = rootView.findViewById(R.id.segBtn);

        // initAll only starts asynchronous reads and returns, so the refresh spinner stops right
        // away rather than when the cards finish loading.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initAll();
                srl.setRefreshing(false);
            }
        });

        // Each change of the segment control swaps the rule images, stores the new segPos and
        // rebuilds the cards.
        segBtn.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                switchSeg(position);
            }
        });

        // Browse mode, with no budget key and a zero balance. In this mode fetchAllGoals makes no
        // card selectable, so nothing can be contributed from here.
        btnMyGoals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMyGoals(false, null, 0d);
            }
        });

        btnStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The statistics screen is a separate activity, launched with no extras.
                startActivity(new Intent(getContext(), StatisticsAct.class));
            }
        });

        return rootView;
    }

    /**
     * Maps a segment index to the card images for 70- and 50-style rules. Index 1 and index 2 each
     * pick their own pair of images. Any other index leaves the images unchanged but is still
     * stored in segPos before the rebuild.
     */
    public void switchSeg(int index) {
        if(index == 0) {
            seventyRuleImg = R.drawable.seventyrule;
            fiftyRuleImg = R.drawable.fiftyrule;
        } else if(index == 1) {
            seventyRuleImg = R.drawable.seventyruletwenty;
            fiftyRuleImg = R.drawable.fiftyrulethirty;
        } else if(index == 2) {
            seventyRuleImg = R.drawable.seventyruleten;
            fiftyRuleImg = R.drawable.fiftyruletwenty;
        }

        // segPos must be stored before initAll, because the rebuild reads it for segment amounts
        // and for the calendar's expenses node.
        segPos = index;

        initAll();
    }

    /**
     * Set by initAll on entry and cleared by a delayed task, so calls arriving in between return
     * at once.
     */
    public boolean initAllRunning = false;

    /**
     * Rebuilds the cards on every resume while the dashboard reports this fragment as selected.
     * Coming back from Add or another screen therefore shows fresh totals.
     */
    @Override
    public void onResume() {
        // Any exception raised while clearing or rebuilding is swallowed, so super.onResume is
        // still reached.
        try {
            allowanceContainer.removeAllViews();
            // With the flag unset, the container is left empty and nothing is reloaded.
            if(DashboardActivity.homeFragmentSelected) {
                initAll();
            }
        } catch (Exception e) {

        }
        super.onResume();
    }

    /**
     * Resets the balance text, applies the user-dependent visibility and click handlers, then
     * starts the card reads in initAllowanceModules. Callers include refresh, segment change,
     * resume, a saved goal contribution and a removed budget.
     */
    public void initAll() {
        if(initAllRunning) {
            return;
        } else {
            initAllRunning = true;
        }

        // The placeholder balance stays until the first card callback writes a real total.
        allowanceContainer.removeAllViews();
        tvCurrBalance.setText("P --,---.--");

        // Only users with isOfw or isApproved set see the two action rows and the add button.
        // Everyone else sees just the cards and the calendar.
        if (MainActivity.mainUser.isOfw || MainActivity.mainUser.isApproved) {
            btnRowOne.setVisibility(View.VISIBLE);
            btnRowTwo.setVisibility(View.VISIBLE);
            btnAddBudget.setVisibility(View.VISIBLE);
        } else {
            btnRowOne.setVisibility(View.GONE);
            btnRowTwo.setVisibility(View.GONE);
            btnAddBudget.setVisibility(View.GONE);
        }

        cal = rootView.findViewById(R.id.cal);

        // Handlers are set again on every run. Each setOnClickListener replaces the previous one,
        // so they do not pile up.
        btnMyBudget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMyBudget(false);
            }
        });

        // An empty key makes fetchAllExpenses list every budget's expenses, and false makes it
        // choose the expenses node by segPos.
        btnMyExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMyExpenses("", false);
            }
        });

        // The same budget sheet as My Budget, but with all set to true, so each budget card also
        // lists its own expenses.
        btnMyTxn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMyBudget(true);
            }
        });

        // Opens Add with no extras, unlike startAdd, which marks the intent as an expense for a
        // given budget.
        btnAddBudget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), Add.class);
                startActivity(i);
            }
        });

        initAllowanceModules();

        // The flag clears 500 ms after the call, not when the database reads finish. A call more
        // than 500 ms later therefore starts a new rebuild even if the previous one's reads are
        // still out; those then add nothing (initAllowanceModules).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the fragment is no longer attached to an activity, the reset is skipped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initAllRunning = false;
                    }
                });
            }
        }, 500);
    }

    /**
     * Rebuilds the home cards. It clears old cards and calendar events, reads all budgets ordered
     * by created, and for each visible budget asks UserData.getTotalExpense for its expense total.
     * When that callback runs it fills and inserts the card and adds the expiry event. The balance
     * and the calendar expense events are built up as the callbacks arrive.
     */
    public void initAllowanceModules() {
        // Cleared so that this run's card callbacks can load the calendar expense events once
        // more.
        initCalendarEventsRan = false;
        allowanceContainer.removeAllViews();
        eList = new HashMap<>();
        // Callbacks of an earlier run see that eList has been replaced, and add nothing.
        final HashMap<String, Double> runList = eList;

        // Events from the previous run are removed from the calendar before calEvents is replaced.
        // A failure on one event is ignored, so the rest are still removed.
        if (calEvents != null && calEvents.size() > 0) {
            for (Event e : calEvents) {
                try {
                    cal.removeEvent(e);
                } catch (Exception ex) {

                }
            }
        }

        calEvents = new ArrayList<>();

        // Both counters start again because every card callback in this run adds to them.
        totalAvailBal = 0d;
        dCount = 0;
        // Each card is inserted at index 0 when its callback runs. The on-screen order therefore
        // follows the order the callbacks run in, and when that matches the snapshot's creation
        // order the newest budget ends up first.
        mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth)).orderByChild("created").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A result that arrives after a newer run has replaced eList, or after the
                // fragment has lost its context, is dropped.
                if (runList != eList || getContext() == null) return;
                for (DataSnapshot d : snapshot.getChildren()) {
                    dCount++;
                    // A budget without a shown child counts as visible; only an explicit false
                    // hides it. Budget removal in showMenuForBudgets sets that false.
                    if(d.child("shown").exists()) {
                        if(!d.child("shown").getValue(Boolean.class)) {
                            continue;
                        }
                    }

                    final String mkey = d.getKey();
                    // Each card gets its own key in eList, so several budgets can total their
                    // expenses into the same map without overwriting each other.
                    final String rkey = Add.getRandomString(10);
                    // The entry is seeded with 0, so the callback has a value to read for this
                    // card.
                    eList.put(rkey, 0d);

                    // Inflated without a parent; its layout parameters are supplied when it is
                    // added to allowanceContainer.
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.budgetlaytwo, null);

                    final String budgetRule = d.child("budgetrule").getValue(String.class);
                    // The boolean passed is true exactly when the rule has no "/", the same test
                    // that later marks the card as zero-based.
                    UserData.getTotalExpense(eList, rkey, mAuth, mdb, MainActivity.mainUser.getHeaderID(mAuth), mkey, budgetRule.contains("/") ? false : true, new Runnable() {
                        @Override
                        public void run() {
                            // The same staleness check is repeated here because this callback can
                            // run long after the budgets snapshot was handled.
                            if (runList != eList || getActivity() == null) return;
                            // All view changes below must happen on the main thread, so the card
                            // is filled inside runOnUiThread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoundedProgressBar rpb = v.findViewById(R.id.rpb);
                                    ImageView imMain = v.findViewById(R.id.imMain);
                                    TextView tvTitle = v.findViewById(R.id.tvTitle);
                                    TextView tvSub = v.findViewById(R.id.tvSub);
                                    TextView tvSubTwo = v.findViewById(R.id.tvSubTwo);

                                    double totalExp = eList.get(rkey);
                                    double budgetAmnt = d.child("budget").getValue(Double.class);
                                    String budgetRule = d.child("budgetrule").getValue(String.class);

                                    // A stored 50/20/30 rule is treated as 50/30/20 from here on,
                                    // for both the image choice and the segment amount.
                                    if (budgetRule.equals("50/20/30")) {
                                        budgetRule = "50/30/20";
                                    }

                                    boolean isZeroBased = false;

                                    // A rule without "/" marks a zero-based budget. It is given
                                    // the rule 100/100/100, so it still goes through
                                    // Add.parseBudgetRule like the split budgets.
                                    if (!budgetRule.contains("/")) {
                                        budgetRule = "100/100/100";
                                        isZeroBased = true;
                                    }

                                    // The 70 and 50 images depend on the segment chosen in
                                    // switchSeg. 100/100/100 contains neither "70/" nor "50/", so
                                    // zero-based cards get the fixed zerobased image.
                                    if (budgetRule.contains("70/")) {
                                        Glide.with(getContext()).load(seventyRuleImg).into(imMain);
                                    } else if (budgetRule.contains("50/")) {
                                        Glide.with(getContext()).load(fiftyRuleImg).into(imMain);
                                    } else {
                                        Glide.with(getContext()).load(R.drawable.zerobased).into(imMain);
                                    }

                                    // After the replacement above, every rule here contains "/".
                                    // This block therefore runs for every card, zero-based ones
                                    // included.
                                    if(budgetRule.contains("/")) {
                                        double segmentAmt = Add.parseBudgetRule(budgetRule, budgetAmnt, segPos);

                                        totalAmt += segmentAmt;

                                        // The remaining amount can be negative when expenses
                                        // exceed the segment, and it lowers the balance by that
                                        // much. Because the balance text is rewritten on every
                                        // card, the final text includes all cards.
                                        double totalRemaining = segmentAmt - totalExp;
                                        totalAvailBal += totalRemaining;
                                        tvCurrBalance.setText("P " + formatDouble(totalAvailBal));

                                        // For example, a 7000 segment with 2500 spent fills the
                                        // bar to about 64.3 percent. A zero segment amount makes
                                        // this double ratio NaN or infinite instead of throwing.
                                        rpb.setProgressPercentage((totalRemaining / segmentAmt) * 100d, true);
                                        rpb.showProgressText(false);

                                        tvSubTwo.setText("P" + formatDouble(totalRemaining) +
                                                " / P" + formatDouble(segmentAmt));

                                        // Effectively final copies, so the anonymous click
                                        // listener can capture them.
                                        double finalTotalRemaining = totalRemaining;
                                        boolean finalIsZeroBased = isZeroBased;
                                        v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Tapping the card opens its action menu. The
                                                // remaining amount is passed along and later caps
                                                // goal contributions from this budget.
                                                showMenuForBudgets(view, mkey, finalTotalRemaining, finalIsZeroBased);
                                            }
                                        });
                                    }

                                    Long budgFirstDate = d.child("firstDate").getValue(Long.class), budgLastDate = d.child("lastDate").getValue(Long.class), budgCreated = d.child("created").getValue(Long.class);
                                    String budgFirst = Add.convertTimestampToDateOnly(budgFirstDate), budgLast = Add.convertTimestampToDateOnly(budgLastDate), budgCrtd = Add.convertTimestampToDate(budgCreated);

                                    // Truncates today to local midnight. A budget whose lastDate
                                    // falls at any time today still counts as active for the rest
                                    // of the day.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(Calendar.HOUR_OF_DAY, 00);
                                    calendar.set(Calendar.MINUTE, 00);
                                    calendar.set(Calendar.SECOND, 00);
                                    calendar.set(Calendar.MILLISECOND, 00);
                                    long nowTimeStamp = calendar.getTimeInMillis();

                                    boolean isActive = false;
                                    if (nowTimeStamp <= budgLastDate) {
                                        isActive = true;
                                    }

                                    // getTimestampDifference ends with a space, so a budget ending
                                    // 5 days after today's midnight reads "Until <date>" over "( 5
                                    // days )"; a past one reads "( Expired )".
                                    tvSub.setText("Until " + budgLast + "\n( " + (isActive ? getTimestampDifference(nowTimeStamp, budgLastDate) + ")" : "Expired )"));
                                    String category = d.child("category").getValue(String.class);
                                    tvTitle.setText(category);

                                    Calendar.getInstance().setTimeInMillis(budgLastDate);

                                    // The "AE, " prefix is what the day-click handler in
                                    // initCalendarEvents uses to show the Allowance Expiry dialog.
                                    // The text after the prefix is what the dialog displays.
                                    Event endBudg = new Event(budgLastDate, "AE, Allowance expiry of \"" + category + "\" From " + budgFirst + " to " + budgLast,
                                            ResourcesCompat.getColor(getContext().getResources(), R.color.lightred, null));
                                    // Recorded so the next run can remove it and the day-click
                                    // handler can find it.
                                    calEvents.add(endBudg);
                                    cal.addEvent(endBudg);

                                    FlexboxLayout.LayoutParams lParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);

                                    // The 5 dp start margin is converted to pixels for the screen
                                    // density, for example 10 px at a density of 2.0. The cast to
                                    // int drops any fraction.
                                    lParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f,
                                            getContext().getResources().getDisplayMetrics()));

                                    allowanceContainer.addView(v, 0, lParams);

                                    // Calendar expense events load once per initAllowanceModules
                                    // run. They load from the first card callback that sees dCount
                                    // at or above the snapshot's child count, and
                                    // initCalendarEventsRan stops later callbacks from loading
                                    // them again. Like getChildrenCount, dCount counts hidden
                                    // budgets too.
                                    if(dCount >= snapshot.getChildrenCount()) {
                                        if (!initCalendarEventsRan) {
                                            initCalendarEvents();
                                        }
                                    }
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

    /**
     * Reset at the start of each initAllowanceModules run and set by initCalendarEvents. Between
     * them it keeps calendar expense events from loading twice in one run.
     */
    boolean initCalendarEventsRan = false;

    public void initCalendarEvents() {
        // Set before the read starts, so card callbacks arriving while the read is pending do not
        // start a second one.
        initCalendarEventsRan = true;
        // segPos selects the expenses node: 0 reads expenses, 1 reads expensesTwo, and anything
        // else reads expensesThree. fetchAllExpenses and loadExpenses use the same mapping, except
        // that they read a zero-based budget's expenses from expenses.
        mdb.getReference().child(segPos == 0 ? "expenses" : (segPos == 1 ? "expensesTwo" : "expensesThree")).child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Children are budget keys under the header, and their children are single
                // expenses. Each expense becomes a calendar event on its dte.
                for (DataSnapshot d : snapshot.getChildren()) {
                    for (DataSnapshot d1 : d.getChildren()) {
                        String category = d1.child("category").getValue(String.class);
                        long time = d1.child("dte").getValue(Long.class);
                        double amt = d1.child("amt").getValue(Double.class);

                        // For example, a 150 expense in category Food reads "EX, "Food" expense
                        // amounting P150.00 on this day, " followed by the converted dte.
                        Event e = new Event(time, "EX, \"" + category + "\" expense amounting P" + formatDouble(amt) + " on this day, " + Add.convertTimestampToDate(time),
                                ResourcesCompat.getColor(getContext().getResources(), R.color.lightred, null));
                        // Expense events go into the same list as the expiry events, so one day
                        // click searches both kinds.
                        calEvents.add(e);
                        cal.addEvent(e);
                    }
                }

                // Registered only after the expense events are in place, and it replaces any
                // earlier callback. It walks calEvents in insertion order and shows a dialog for
                // the first event on the tapped day, then returns, so other events on that day are
                // not shown.
                cal.initCalderItemClickCallback(new CalenderDayClickListener() {
                    @Override
                    public void onGetDay(DayContainerModel dayContainerModel) {
                        for (int i = 0; i < calEvents.size(); i++) {
                            // Events match by calendar day in the device time zone, not by exact
                            // timestamp.
                            if (sameLongDay(dayContainerModel.getTimeInMillisecond(), calEvents.get(i).getTime())) {
                                String eventText = calEvents.get(i).getEventText();
                                if (eventText.startsWith("AE, ")) {
                                    SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                                    sad.setTitle("Allowance Expiry");
                                    // The dialog shows the event text that follows the AE prefix.
                                    sad.setContentText(eventText.split("AE, ")[1]);
                                    sad.setConfirmButton("Ok", null);
                                    sad.show();
                                    return;
                                } else if (eventText.startsWith("EX, ")) {
                                    SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                                    sad.setTitle("Expense");
                                    sad.setContentText(eventText.split("EX, ")[1]);
                                    sad.setConfirmButton("Ok", null);
                                    sad.show();
                                    return;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Opens the goals sheet. With isSelEx true, it is reached from a budget's menu. Cards become
     * selectable, the menu button is hidden, and Save records a contribution from budget key
     * capped at totalAvailBal. With isSelEx false it only lists goals. The segment control in the
     * sheet switches between unfinished and finished goals.
     */
    public void startMyGoals(boolean isSelEx, String key, double totalAvailBal) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.mygoals, null);
        FloatingActionButton fabGoal = view.findViewById(R.id.fabGoal);
        // The shared rpb field now points at this sheet's bar. fetchAllGoals writes the average
        // progress of the goals into it.
        rpb = view.findViewById(R.id.rpb);
        TextView tvTotalBudget = view.findViewById(R.id.tvTotalBudget), textView2 = view.findViewById(R.id.textView2), textView = view.findViewById(R.id.textView);
        SegmentedButtonGroup segBtn = view.findViewById(R.id.segBtn);

        if(isSelEx) {
            textView.setText("Select a Goal");
        } else {
            textView.setText("My Goals");
        }

        Button btnSave = view.findViewById(R.id.btnSave);
        // Save looks through goalViewList for the card tagged selected. goalViewList is filled
        // only in select mode, so Save does nothing in browse mode.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(goalViewList != null && goalViewList.size() > 0) {
                    for(int i = 0; i < goalViewList.size(); i++) {
                        View v = goalViewList.get(i);
                        String tag = (String) v.getTag();

                        if(tag.equals("selected")) {
                            // A contribution is offered only when the amount is positive and a
                            // goal key is set. An empty or unparsable amount field leaves the
                            // amount at 0.
                            if(currentSelectedGoalAmt > 0d && currentSelectedGoalKey.length() > 0) {
                                SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                                sad.setTitle("Goal Contribution");
                                sad.setContentText("Are you sure you want to contribute P" + formatDouble(currentSelectedGoalAmt) + " to the goal \"" + currentSelectedGoalName + "\" ?");
                                sad.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        showProgressDiag();

                                        // frombudget and segpos tie the contribution to a budget
                                        // and a segment. fetchAllExpenses queries by frombudget
                                        // and skips records whose segpos differs from the current
                                        // one.
                                        HashMap<String, Object> m = new HashMap<>();
                                        m.put("amt", currentSelectedGoalAmt);
                                        m.put("creator", mAuth.getCurrentUser().getUid());
                                        m.put("created", ServerValue.TIMESTAMP);
                                        m.put("frombudget", key);
                                        m.put("segpos", segPos);

                                        // Each contribution is stored under a new random key
                                        // beneath its goal, so repeated contributions add up
                                        // rather than replace each other.
                                        mdb.getReference().child("goalsProgress").child(MainActivity.mainUser.getHeaderID(mAuth))
                                                .child(currentSelectedGoalKey)
                                                .child(Add.getRandomString(10))
                                                .updateChildren(m).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // On success the sheet closes and the home cards are
                                                // rebuilt, so the balances are read again.
                                                if(task.isSuccessful()) {
                                                    closeDiag();
                                                    bsd.dismiss();
                                                    initAll();
                                                } else {
                                                    closeDiag(); RegisterAct.showError(getContext(), "Oops!", "Failed to save, please try again!");
                                                }
                                            }
                                        });
                                    }
                                });
                                sad.setCancelButton("No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });
                                sad.show();
                            }
                        }
                    }
                }
            }
        });
        // In select mode the floating menu is hidden, leaving no way to add a goal from the
        // contribution flow.
        FloatingActionMenu fam = view.findViewById(R.id.menu);
        if(isSelEx) {
            fam.setVisibility(View.INVISIBLE);
        } else {
            fam.setVisibility(View.VISIBLE);
        }

        rpb.setVisibility(View.VISIBLE);

        ImageView closeSheet = view.findViewById(R.id.imageView2);
        // Dismissal errors are ignored.
        closeSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    bsd.dismiss();
                } catch (Exception e) {

                }
            }
        });

        LinearLayout budgetContainer = view.findViewById(R.id.budgetContainer);

        fabGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGoal();
            }
        });

        // The sheet's own segment control filters the list. Position 0 shows goals below 100
        // percent and position 1 shows goals at or above it.
        fetchAllGoals(budgetContainer, rpb, isSelEx, btnSave, totalAvailBal, segBtn.getPosition());

        // Every change rebuilds the list and clears the current selection.
        segBtn.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int i) {
                fetchAllGoals(budgetContainer, rpb, isSelEx, btnSave, totalAvailBal, segBtn.getPosition());
            }
        });

        // A new sheet is made on each call and replaces bsd, so later dismissals act on this
        // sheet.
        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(view);

        bsd.show();
    }

    /**
     * Shows a two-item menu at v for goal k. Deleting first removes the goal record. Only if that
     * succeeds are its contributions under goalsProgress removed. A failure at either step shows
     * an error, and after success the sheet closes without a reload.
     */
    public void deleteGoal(View v, String k) {
        goalMenu = new PowerMenu.Builder(getContext())
                .addItem(new PowerMenuItem("Delete Goal", false))
                .addItem(new PowerMenuItem("Close Menu", false))
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(getContext(), R.color.graybgdark))
                .setTextGravity(Gravity.CENTER)
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(getContext(), R.color.blue))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {

                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        // Position 0 is Delete Goal and position 1 is Close Menu, in the order the
                        // items were added.
                        if(position == 0) {
                            SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                            sad.setTitle("Goal Deletion");
                            sad.setContentText("Are you sure you want to delete this goal? This will remove all the goal progression in it.");
                            sad.setCancelButton("No", null);
                            sad.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    showProgressDiag();
                                    mdb.getReference().child("goals")
                                            .child(MainActivity.mainUser.getHeaderID(mAuth))
                                            .child(k).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if(task.isSuccessful()) {
                                                // Contributions are removed only after the goal
                                                // itself is gone. If this second removal fails, the
                                                // goal is already deleted while its contributions
                                                // remain.
                                                mdb.getReference().child("goalsProgress")
                                                        .child(MainActivity.mainUser.getHeaderID(mAuth))
                                                        .child(k).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if(task.isSuccessful()) {
                                                            closeDiag();
                                                            try {
                                                                bsd.dismiss();
                                                            } catch (Exception e) {

                                                            }
                                                        } else {
                                                            closeDiag(); RegisterAct.showError(getContext(), "Oops!", "Failed to delete the goal, please try again!");
                                                        }
                                                    }
                                                });
                                            } else {
                                                closeDiag(); RegisterAct.showError(getContext(), "Oops!", "Failed to delete the goal, please try again!");
                                            }
                                        }
                                    });
                                }
                            });
                            sad.show();
                        } else if(position == 1) {
                            goalMenu.dismiss();
                        }
                    }
                }).build();

        goalMenu.showAsDropDown(v);
    }

    /**
     * Selection state shared by every goal card and the Save button. The perc fields build the
     * average progress shown on the sheet's bar.
     */
    double currentSelectedGoalAmt = 0d;
    String currentSelectedGoalKey = "", currentSelectedGoalName = "";
    ArrayList<View> goalViewList, goalViewListTwo;
    int percTotal = 0, percCount = 0, finalPercAvg = 0;

    /**
     * Clears and reloads the goal cards into container. It reads all goals, then each goal's
     * contributions. Each card gets a slider capped by the goal's shortfall and totalAvailBal, and
     * is added only if it matches the segment position sp. The shared rpb receives the average
     * progress over every goal read so far.
     */
    public void fetchAllGoals(LinearLayout container, RoundedProgressBar rpb, boolean isEx, Button btnSave, double totalAvailBal, int sp) {
        currentSelectedGoalKey = "";
        currentSelectedGoalName = "";
        currentSelectedGoalAmt = 0d;

        container.removeAllViews();
        showProgressDiag();

        // Reset so the average covers only the goals from this load.
        percTotal = 0;
        percCount = 0;
        finalPercAvg = 0;

        goalViewList = new ArrayList<>();
        goalViewListTwo = new ArrayList<>();

        mdb.getReference().child("goals").child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot d : snapshot.getChildren()) {
                    final String key = d.getKey();
                    final long created = d.child("created").getValue(Long.class);
                    final String creator = d.child("creator").getValue(String.class);
                    final double planAmt = d.child("planAmt").getValue(Double.class);
                    final long planEnd = d.child("planEnd").getValue(Long.class);
                    final String planTitle = d.child("planTitle").getValue(String.class);

                    // After the loop this holds the last goal's key, until a card tap sets it to
                    // that card's key.
                    currentSelectedGoalKey = key;

                    mdb.getReference().child("goalsProgress").child(MainActivity.mainUser.getHeaderID(mAuth))
                            .child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Every contribution to the goal counts here, from any budget and any
                            // segment.
                            double contributed = 0d;
                            for(DataSnapshot d : snapshot.getChildren()) {
                                contributed += d.child("amt").getValue(Double.class);
                            }

                            View vv = LayoutInflater.from(getContext()).inflate(R.layout.layoutgoal, null);
                            LinearLayout lay = vv.findViewById(R.id.layGoalContrib);

                            EditText etBudget = vv.findViewById(R.id.etBudget);

                            final ImageView viewMore = vv.findViewById(R.id.imViewMore);
                            viewMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deleteGoal(viewMore, key);
                                }
                            });

                            SeekBar sb = vv.findViewById(R.id.seekBar);

                            // The slider's ceiling is what the goal still needs, capped by the
                            // budget's remaining amount. For example, a 10000 goal with 4000
                            // contributed needs 6000; with 2500 available the maximum is 2500.
                            double planAble = planAmt - contributed;

                            if(totalAvailBal < planAble) {
                                planAble = totalAvailBal;
                            }

                            // Math.round returns a long, so it is cast to fit the int maximum.
                            sb.setMax((int) Math.round(planAble));

                            // The slider writes whole numbers into etBudget, and its watcher
                            // parses them into currentSelectedGoalAmt. Every card writes to that
                            // one shared field.
                            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                    etBudget.setText(i + "");
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });

                            etBudget.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                    // Empty or unparsable text becomes 0, which the Save check
                                    // treats as nothing to contribute.
                                    try {
                                        currentSelectedGoalAmt = Double.parseDouble(charSequence.toString());
                                    } catch (Exception e) {
                                        currentSelectedGoalAmt = 0d;
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });


                            // Setting the starting position fires the slider listener, so etBudget
                            // and currentSelectedGoalAmt are filled at once. With a 2500 cap the
                            // field starts at 1250.
                            sb.setProgress((int) Math.round(planAble / 2d));

                            // Cards are selectable only in select mode, and only selectable cards
                            // go into the two lists Save and the click handler use.
                            if(isEx) {
                                vv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Save stays hidden until a card is selected again below.
                                        btnSave.setVisibility(View.INVISIBLE);

                                        // Every listed card is set back to white and unselected,
                                        // and its contribution area is hidden. goalViewListTwo
                                        // holds those areas at the same indices.
                                        for(int i0 = 0; i0 < goalViewList.size(); i0++) {
                                            ((CardView) goalViewList.get(i0)).setCardBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.white, null));
                                            goalViewList.get(i0).setTag("unselected");

                                            goalViewListTwo.get(i0).setVisibility(View.GONE);
                                        }

                                        // The loop has just set every listed card, this one
                                        // included, to unselected. So the tag read here is
                                        // unselected and the tapped card becomes the selected one.
                                        String tagStr = (String) view.getTag();

                                        if(tagStr.equals("selected")) {
                                            ((CardView) view).setCardBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.white, null));
                                            view.setTag("unselected");
                                        } else {
                                            ((CardView) view).setCardBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.lightblue, null));
                                            view.setTag("selected");

                                            // The contribution goes to the goal that was tapped
                                            currentSelectedGoalKey = key;
                                            currentSelectedGoalName = planTitle;
                                            try {
                                                // The amount is read from this card's field, so the
                                                // contribution matches what the selected card shows.
                                                currentSelectedGoalAmt = Double.parseDouble(etBudget.getText().toString());
                                            } catch (Exception e) {
                                                currentSelectedGoalAmt = 0d;
                                            }

                                            btnSave.setVisibility(View.VISIBLE);
                                            lay.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                                // Both lists are appended together, so index i in each refers to
                                // the same card.
                                goalViewList.add(vv);
                                goalViewListTwo.add(lay);
                            }

                            TextView tvCategory = vv.findViewById(R.id.tvCategory), tvCreated = vv.findViewById(R.id.tvCreated), tvAmount = vv.findViewById(R.id.tvAmount), tvRemaining = vv.findViewById(R.id.tvRemaining);
                            RoundedProgressBar rpbGoal = vv.findViewById(R.id.rpb);

                            // For example, 2500 of 10000 gives 25. The cast drops any fraction,
                            // and a zero planAmt yields NaN or infinity, which the cast turns into
                            // 0 or Integer.MAX_VALUE.
                            int percentOverall = (int) ((contributed / planAmt) * 100d);
                            percTotal += Math.round(percentOverall);
                            percCount++;

                            // Integer average of the goals read so far, updated as each goal's
                            // contributions arrive. For example, 25 and 100 average to 62. Goals
                            // hidden by the sp filter still count toward it.
                            finalPercAvg = percTotal / percCount;

                            rpb.setProgressPercentage(finalPercAvg, true);

                            tvRemaining.setText("Remaining: P" + formatDouble(planAmt - contributed));

                            rpbGoal.setProgressPercentage(percentOverall, true);
                            tvCategory.setText(planTitle);
                            currentSelectedGoalName = tvCategory.getText().toString();
                            tvAmount.setText("P " + formatDouble(planAmt));

                            // The creator's name is filled in later by a separate read of that
                            // user's record.
                            mdb.getReference().child("users").child(creator).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    tvCreated.setText("Created at " + Add.convertTimestampToDate(created) + " by " +
                                            snapshot.child("firstname").getValue(String.class) + " " + snapshot.child("lastname").getValue(String.class));
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                            // Other positions of sp show no cards, though the average above still
                            // counts every goal.
                            if((sp == 0 && percentOverall < 100) || (sp == 1 && percentOverall >= 100)) {
                                container.addView(vv);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }

                // Runs once the per-goal reads have been started, not when they finish, so cards
                // can still be arriving after the dialog closes.
                closeDiag();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                closeDiag();
            }
        });
    }

    /**
     * The chosen goal end date in milliseconds. 0 means no date, and Save in addGoal refuses that.
     */
    long firstDate = 0l;

    /**
     * Shows the create-goal sheet. The slider runs from 0 to 25000 and starts at 500, which fills
     * etBudget with 500. Save needs a title longer than two characters, a positive amount and a
     * chosen date. It then writes a new goal under a random key and closes both sheets.
     */
    public void addGoal() {
        firstDate = 0l;

        View v = LayoutInflater.from(getContext()).inflate(R.layout.creategoal, null);

        ImageView closeSheet = v.findViewById(R.id.imageView2);
        closeSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    goalSheet.dismiss();
                } catch (Exception e) {

                }
            }
        });

        LinearLayout budgetContainer = v.findViewById(R.id.budgetContainer);
        EditText etPlan = v.findViewById(R.id.etPlan), etBudget = v.findViewById(R.id.etBudget), etDate = v.findViewById(R.id.etDate);
        Button btnSave = v.findViewById(R.id.btnSave);
        SeekBar sb = v.findViewById(R.id.seekBar);
        // The slider caps picked amounts at 25000, but a larger amount can still be typed into
        // etBudget.
        sb.setMax(25000);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                etBudget.setText(i + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb.setProgress(500);

        // Focusing the date field opens the picker, which sets firstDate.
        configEtDate(etDate);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String planTitle = etPlan.getText().toString();
                double planAmt;
                try {
                    planAmt = Double.parseDouble(etBudget.getText().toString());
                } catch (NumberFormatException e) {
                    planAmt = 0d;
                }

                // For example, a title of "Car" passes and "TV" fails; an amount of 0 or a
                // cancelled date also fails.
                if(planTitle.length() > 2 && planAmt > 0d && firstDate > 0) {
                    showProgressDiag();

                    HashMap<String, Object> goal = new HashMap<>();
                    goal.put("created", ServerValue.TIMESTAMP);
                    goal.put("planTitle", planTitle);
                    goal.put("planAmt", planAmt);
                    goal.put("planEnd", firstDate);
                    goal.put("creator", mAuth.getCurrentUser().getUid());

                    // updateChildren on a fresh random key creates the goal record with these five
                    // fields.
                    mdb.getReference().child("goals").child(MainActivity.mainUser.getHeaderID(mAuth))
                            .child(Add.getRandomString(10)).updateChildren(goal).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if(task.isSuccessful()) {
                                closeDiag();
                                // Both callers in this class open addGoal from a sheet stored in
                                // bsd, so both layers close on success.
                                goalSheet.dismiss();
                                bsd.dismiss();

                                SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE);
                                sad.setTitle("Success!");
                                sad.setContentText("Created goal!");
                                sad.show();
                            } else {
                                closeDiag(); RegisterAct.showError(getContext(), "Oops!", "Failed to save, please try again!");
                            }
                        }
                    });
                } else {
                    Toast.makeText(getContext(), "Please fill in all details!", Toast.LENGTH_LONG).show();
                }
            }
        });

        goalSheet = new BottomSheetDialog(getContext());
        goalSheet.setContentView(v);

        goalSheet.show();
    }

    /**
     * The picker opens when the field gains focus. Tapping the field while it already has focus
     * does not open it again.
     */
    public void configEtDate(EditText etDateRange) {
        etDateRange.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    selectDate(etDateRange);
                }
            }
        });
    }

    /**
     * Shows a date picker set to today. firstDate is cleared at the start, so cancelling leaves no
     * date chosen, and OK sets it and shows the date in the field.
     */
    public void selectDate(EditText date) {
        firstDate = 0l;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select Date");

        DatePicker datePicker = new DatePicker(getContext());
        Calendar cal2 = Calendar.getInstance();
        datePicker.init(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH), null);

        builder.setView(datePicker);

        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();

            // selectedCal keeps the current time of day, so firstDate is the picked date at the
            // moment OK was pressed, not at midnight.
            Calendar selectedCal = Calendar.getInstance();
            int year = datePicker.getYear();
            int month = datePicker.getMonth();
            int day = datePicker.getDayOfMonth();
            selectedCal.set(Calendar.YEAR, year);
            selectedCal.set(Calendar.MONTH, month);
            selectedCal.set(Calendar.DAY_OF_MONTH, day);

            firstDate = selectedCal.getTimeInMillis();

            String dateStr = Add.convertTimestampToDateOnly(firstDate);

            date.setText(dateStr);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.create().show();
    }

    /**
     * Opens the budget sheet. With all true it is titled Transactions and every budget card also
     * lists its own expenses; otherwise it is titled My Budget.
     */
    public void startMyBudget(boolean all) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.mybudget, null);
        FloatingActionButton fab = v.findViewById(R.id.fab);
        FloatingActionButton fabGoal = v.findViewById(R.id.fabGoal);
        fabGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGoal();
            }
        });

        // The shared rpb now points at this sheet's bar. fetchAllBudgets writes the overall
        // remaining percentage into it.
        rpb = v.findViewById(R.id.rpb);
        TextView tvTotalBudget = v.findViewById(R.id.tvTotalBudget), textView2 = v.findViewById(R.id.textView2), textView = v.findViewById(R.id.textView);
        FloatingActionMenu fam = v.findViewById(R.id.menu);
        fam.setVisibility(View.VISIBLE);
        if (all) {
            textView.setText("Transactions");
            textView2.setText("Total Budget");
        } else {
            textView.setText("My Budget");
            textView2.setText("Total Budget");
        }
        rpb.setVisibility(View.VISIBLE);

        ImageView closeSheet = v.findViewById(R.id.imageView2);
        closeSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    bsd.dismiss();
                } catch (Exception e) {

                }
            }
        });

        LinearLayout budgetContainer = v.findViewById(R.id.budgetContainer);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), Add.class);
                startActivity(i);
            }
        });

        // Cards are filled in as the reads complete; the sheet is shown right away.
        fetchAllBudgets(budgetContainer, tvTotalBudget, all);

        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(v);

        bsd.show();
    }

    /**
     * Running total for the expenses sheet. It counts the listed expenses and the goal
     * contributions made from the same budget.
     */
    double totalExp = 0d;

    /**
     * Opens the expenses sheet for one budget key, or for all budgets when consumer is empty.
     * isZeroBased selects the expenses node for zero-based budgets. The sheet has no add menu and
     * no progress bar.
     */
    public void startMyExpenses(String consumer, boolean isZeroBased) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.mybudget, null);
        FloatingActionButton fab = v.findViewById(R.id.fab);

        rpb = v.findViewById(R.id.rpb);
        TextView tvTotalBudget = v.findViewById(R.id.tvTotalBudget), textView2 = v.findViewById(R.id.textView2), textView = v.findViewById(R.id.textView);
        FloatingActionMenu fam = v.findViewById(R.id.menu);
        fam.setVisibility(View.GONE);
        textView.setText("My Expenses");
        textView2.setText("Total Expenses");
        rpb.setVisibility(View.GONE);

        ImageView closeSheet = v.findViewById(R.id.imageView2);
        closeSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    bsd.dismiss();
                } catch (Exception e) {

                }
            }
        });

        LinearLayout budgetContainer = v.findViewById(R.id.budgetContainer);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), Add.class);
                startActivity(i);
            }
        });

        fetchAllExpenses(budgetContainer, tvTotalBudget, consumer, isZeroBased);

        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(v);

        bsd.show();
    }

    /**
     * Lists expense entries from one node, either all budgets or only key. Each entry's text is
     * completed later by a budget lookup and a user lookup. Goal contributions whose frombudget
     * equals key and whose segpos matches segPos are then appended. Every entry adds to totalExp
     * and rewrites tvTotalBudget.
     */
    public void fetchAllExpenses(LinearLayout container, TextView tvTotalBudget, String key, boolean isZeroBased) {
        totalExp = 0d;
        container.removeAllViews();
        showProgressDiag();

        // Zero-based budgets always read expenses. Otherwise segment 0 reads expenses, 1 reads
        // expensesTwo and anything else reads expensesThree.
        final DatabaseReference dbr = mdb.getReference().child(isZeroBased ? "expenses" : (segPos == 0 ? "expenses" : (segPos == 1 ? "expensesTwo" : "expensesThree"))).child(MainActivity.mainUser.getHeaderID(mAuth));
        dbr.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot d : snapshot.getChildren()) {
                    // An empty key lets every budget through; a non-empty key keeps only that
                    // budget's node.
                    if((key.length() > 0 && d.getKey().equals(key)) || key.length() <= 0) {
                        for (DataSnapshot d1 : d.getChildren()) {
                            View v = LayoutInflater.from(getContext()).inflate(R.layout.budgetlayout, null);
                            ImageView imView = v.findViewById(R.id.imView), imViewMore = v.findViewById(R.id.imViewMore);

                            TextView tvAmount = v.findViewById(R.id.tvAmount), tvCreated = v.findViewById(R.id.tvCreated), tvCategory = v.findViewById(R.id.tvCategory);
                            RoundedProgressBar rpbSavings = v.findViewById(R.id.rpbSavings);
                            rpbSavings.setVisibility(View.GONE);
                            imView.setVisibility(View.GONE);
                            imViewMore.setVisibility(View.GONE);

                            // Only isOfw users get the per-expense menu for deleting or viewing a
                            // receipt.
                            if(MainActivity.mainUser.isOfw) {
                                imViewMore.setVisibility(View.VISIBLE);
                                imViewMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // dbr and both keys give showDeleteExpense the full path
                                        // of this entry for reading or removing it.
                                        showDeleteExpense(imViewMore, dbr, d.getKey(), d1.getKey());
                                    }
                                });
                            }

                            String category = d1.child("category").getValue(String.class), note = d1.child("note").getValue(String.class);
                            double amt = d1.child("amt").getValue(Double.class);
                            long created = d1.child("created").getValue(Long.class), dte = d1.child("dte").getValue(Long.class);

                            totalExp += amt;
                            tvTotalBudget.setText("P " + formatDouble(totalExp));
                            tvCategory.setText(category);
                            tvAmount.setText("- P" + formatDouble(amt));

                            // The card's second line needs the budget's category, so that budget
                            // is read separately for each entry.
                            mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth))
                                    .child(d.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    String categ = snapshot.child("category").getValue(String.class);

                                    if (d1.hasChild("creator")) {
                                        mdb.getReference().child("users").child(d1.child("creator").getValue(String.class)).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                // Inside this branch the creator check always holds,
                                                // so the text starts with "By: ", the creator's
                                                // first and last name and " from ".
                                                tvCreated.setText((d1.hasChild("creator") ? "By: " + snapshot.child("firstname").getValue(String.class) + " " + snapshot.child("lastname").getValue(String.class) + " from " : "From ") +
                                                        "budget \"" + categ + "\"" + "\n" + Add.convertTimestampToDate(dte));
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) {

                                            }
                                        });
                                    } else {
                                        // In this branch there is no creator, so the text starts
                                        // with "From ".
                                        tvCreated.setText((d1.hasChild("creator") ? "By: " + d1.child("creator") : "From ") +
                                                "budget \"" + categ + "\"" + "\n" + Add.convertTimestampToDate(dte));
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                            container.addView(v);
                        }
                    }
                }

                // Runs after the expense entries have been inflated. With an empty key, equalTo
                // matches only contributions whose frombudget is the empty string.
                mdb.getReference().child("goals").child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for(DataSnapshot d : snapshot.getChildren()) {
                            mdb.getReference().child("goalsProgress").child(MainActivity.mainUser.getHeaderID(mAuth)).child(d.getKey())
                                    .orderByChild("frombudget")
                                    .equalTo(key)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            for(DataSnapshot d0 : snapshot.getChildren()) {
                                                // Contributions made under another segment are
                                                // skipped, so the list matches the expenses node
                                                // chosen above.
                                                if(d0.child("segpos").getValue(Integer.class) != segPos) {
                                                    continue;
                                                }

                                                double amt = d0.child("amt").getValue(Double.class);
                                                long created = d0.child("created").getValue(Long.class);
                                                String creator = d0.child("creator").getValue(String.class);

                                                View v = LayoutInflater.from(getContext()).inflate(R.layout.budgetlayout, null);
                                                ImageView imView = v.findViewById(R.id.imView), imViewMore = v.findViewById(R.id.imViewMore);

                                                TextView tvAmount = v.findViewById(R.id.tvAmount), tvCreated = v.findViewById(R.id.tvCreated), tvCategory = v.findViewById(R.id.tvCategory);
                                                RoundedProgressBar rpbSavings = v.findViewById(R.id.rpbSavings);
                                                rpbSavings.setVisibility(View.GONE);
                                                imView.setVisibility(View.GONE);
                                                imViewMore.setVisibility(View.GONE);

                                                tvCategory.setText("Goal Contribution");
                                                tvAmount.setText("- P" + formatDouble(amt));

                                                // Contributions count as spending in the header
                                                // total alongside the expenses.
                                                totalExp = totalExp + amt;
                                                tvTotalBudget.setText("P " + formatDouble(totalExp));

                                                mdb.getReference().child("users").child(creator).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        // d is the goal record from the outer loop, so the
                                                        // goal's title comes from there.
                                                        tvCreated.setText("For goal \"" + d.child("planTitle").getValue(String.class) + "\" by " + snapshot.child("firstname").getValue(String.class) + " " +
                                                                snapshot.child("lastname").getValue(String.class) + "\nCreated on " + Add.convertTimestampToDate(created));
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                    }
                                                });

                                                container.addView(v);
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

                // Runs once the goals read has been started, so contributions can still appear
                // after the dialog closes.
                closeDiag();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                closeDiag();
            }
        });
    }

    /**
     * Totals for the budget sheet's summary bar, reset by fetchAllBudgets and added to by each
     * card callback.
     */
    double totalAmt = 0d, totalRemainingAmt = 0d, totalExpenseAmt = 0d;
    int budgCounter = 0;

    /**
     * Builds one card per visible budget in container. Each card waits for that budget's expense
     * total, then shows its segment amount, remaining amount and date range. After every card, the
     * header total and the shared rpb are recomputed from the running sums. With all true, each
     * card also lists its expenses through loadExpenses.
     */
    public void fetchAllBudgets(LinearLayout container, TextView tvTotalBudget, boolean all) {
        container.removeAllViews();
        showProgressDiag();

        totalAmt = 0d;
        totalRemainingAmt = 0d;
        totalExpenseAmt = 0d;
        budgCounter = 0;

        expList = new HashMap<>();

        mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot d : snapshot.getChildren()) {
                    // Budgets with shown set to false, as budget removal leaves them, are skipped.
                    // A missing flag counts as shown.
                    if(d.child("shown").exists()) {
                        if(!d.child("shown").getValue(Boolean.class)) {
                            continue;
                        }
                    }

                    budgCounter++;

                    final String mkey = d.getKey(), rkey = Add.getRandomString(10);
                    // Seeded with 0 so this card's total has a value to read in the callback.
                    expList.put(rkey, 0d);

                    final View v = LayoutInflater.from(getContext()).inflate(R.layout.budgetlayout, null);
                    ImageView imView = v.findViewById(R.id.imView), imViewMore = v.findViewById(R.id.imViewMore);

                    TextView tvAmount = v.findViewById(R.id.tvAmount), tvCreated = v.findViewById(R.id.tvCreated), tvCategory = v.findViewById(R.id.tvCategory);
                    RoundedProgressBar rpbSavings = v.findViewById(R.id.rpbSavings);

                    if(all) {
                        LinearLayout expContainer = v.findViewById(R.id.expContainer);
                        // The zero-based flag passed to loadExpenses is true when the rule has no
                        // "/", matching the check the cards use.
                        loadExpenses(expContainer, mkey, !d.child("budgetrule").getValue(String.class).contains("/"));
                    }

                    final String budgetRule = d.child("budgetrule").getValue(String.class);

                    UserData.getTotalExpense(expList, rkey, mAuth, mdb, MainActivity.mainUser.getHeaderID(mAuth), mkey, budgetRule.contains("/") ? false : true, new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    double budgetExpense = expList.get(rkey);

                                    // Every visible budget's expenses add to this sum, zero-based
                                    // ones included, since their rule is replaced below and given
                                    // a segment amount.
                                    totalExpenseAmt += budgetExpense;

                                    double amt = d.child("budget").getValue(Double.class);
                                    String budgetRule = d.child("budgetrule").getValue(String.class);

                                    if (budgetRule.equals("50/20/30")) {
                                        budgetRule = "50/30/20";
                                    }

                                    boolean isZeroBased = false;

                                    if (!budgetRule.contains("/")) {
                                        budgetRule = "100/100/100";
                                        isZeroBased = true;
                                    }

                                    // Unlike the home cards, these cards use the fixed segment-0
                                    // images whatever segment is chosen.
                                    if (budgetRule.contains("70/")) {
                                        Glide.with(getContext()).load(R.drawable.seventyrule).into(imView);
                                    } else if (budgetRule.contains("50/")) {
                                        Glide.with(getContext()).load(R.drawable.fiftyrule).into(imView);
                                    } else {
                                        Glide.with(getContext()).load(R.drawable.zerobased).into(imView);
                                    }

                                    if (budgetRule.contains("/")) {
                                        final double segmentAmt = Add.parseBudgetRule(budgetRule, amt, segPos);

                                        totalAmt += segmentAmt;

                                        // For example, a 7000 segment with 2500 spent leaves 4500
                                        // and fills the bar to about 64.3 percent.
                                        double totalRemaining = (segmentAmt - budgetExpense);
                                        rpbSavings.setProgressPercentage((totalRemaining / segmentAmt) * 100d, true);

                                        rpbSavings.setProgressTextFormatter(new ProgressTextFormatter() {
                                            @Override
                                            public String getProgressText(float v1) {
                                                // Shows text such as "P4,500.00 / P7,000.00" on the
                                                // card's bar.
                                                return "P" + formatDouble(totalRemaining) +
                                                        " / P" + formatDouble(segmentAmt);
                                            }

                                            @Override
                                            public String getMinWidthString() {
                                                return "P " + formatDouble(totalRemaining) +
                                                        " / P" + formatDouble(segmentAmt);
                                            }
                                        });

                                        boolean finalIsZeroBased = isZeroBased;
                                        imViewMore.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showMenuForBudgets(view, mkey, totalRemaining, finalIsZeroBased);
                                            }
                                        });
                                    }

                                    Long budgFirstDate = d.child("firstDate").getValue(Long.class), budgLastDate = d.child("lastDate").getValue(Long.class), budgCreated = d.child("created").getValue(Long.class);
                                    String budgFirst = Add.convertTimestampToDateOnly(budgFirstDate), budgLast = Add.convertTimestampToDateOnly(budgLastDate), budgCrtd = Add.convertTimestampToDate(budgCreated);

                                    tvCategory.setText(d.child("category").getValue(String.class));

                                    Long now = Calendar.getInstance().getTimeInMillis();

                                    boolean isActive = false;

                                    // Uses the current time, not midnight, and also requires the
                                    // start date to have passed. A budget that has not started yet
                                    // is therefore labelled Expired.
                                    if (now >= budgFirstDate && now <= budgLastDate) {
                                        isActive = true;
                                    }

                                    // getTimestampDifference ends with a space, so an active
                                    // budget reads, for example, "5 days remaining".
                                    tvCreated.setText(budgFirst + " to " + budgLast + "\nCreated: " + budgCrtd +
                                            "\n" + (isActive ? getTimestampDifference(now, budgLastDate) + "remaining" : "Expired"));

                                    tvAmount.setText("+ P " + formatDouble(amt));

                                    // Cards are appended in the order the callbacks run, not
                                    // necessarily the snapshot order.
                                    container.addView(v);

                                    tvTotalBudget.setText("P " + formatDouble(totalAmt));

                                    // Recomputed on every callback, so the last one shows the
                                    // overall figure. For example, totals of 12000 budgeted and
                                    // 3000 spent leave 9000, or 75 percent.
                                    double budgetRemaining = totalAmt - totalExpenseAmt;
                                    double remainingPercent = (budgetRemaining / totalAmt) * 100d;
                                    rpb.setProgressPercentage(remainingPercent, true);
                                    rpb.setProgressTextFormatter(new ProgressTextFormatter() {
                                        @Override
                                        public String getProgressText(float v) {
                                            return "P" + formatDouble(budgetRemaining) + " budget remaining";
                                        }

                                        @Override
                                        public String getMinWidthString() {
                                            return "P " + formatDouble(budgetRemaining) + " budget remaining";
                                        }
                                    });
                                }
                            });
                        }
                    });
                }

                // Runs once the expense totals have been requested, before the cards are filled.
                closeDiag();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                closeDiag();
            }
        });
    }

    /**
     * Shows a three-item menu at v for the expense at dbr/key1/key2. Delete asks for confirmation,
     * removes the entry, then closes the progress dialog and the sheet without reloading. View
     * Attached Receipt reads the entry's note key: it opens the first image in noteattachments,
     * otherwise it opens the note from notes in ViewAct.
     */
    public void showDeleteExpense(View v, DatabaseReference dbr, String key1, String key2) {
        expenseMenu = new PowerMenu.Builder(getContext())
                .addItem(new PowerMenuItem("Delete Expense", false))
                .addItem(new PowerMenuItem("View Attached Receipt", false))
                .addItem(new PowerMenuItem("Close Menu", false))
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(getContext(), R.color.graybgdark))
                .setTextGravity(Gravity.CENTER)
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(getContext(), R.color.blue))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {

                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        if(position == 0) {
                            SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                            sad.setTitle("Deleting an Expense");
                            sad.setContentText("Are you sure you want to delete this expense?");
                            sad.setCancelButton("Cancel", null);
                            sad.setConfirmButton("Confirm", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog s) {
                                    s.dismiss();
                                    showProgressDiag();

                                    // The dialog and the sheet close whether or not the removal
                                    // succeeded.
                                    dbr.child(key1).child(key2).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            closeDiag();
                                            try {
                                                bsd.dismiss();
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                }
                            });
                            sad.show();
                        } else if(position == 1) {
                            expenseMenu.dismiss();

                            dbr.child(key1).child(key2).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    String currNotes = snapshot.child("note").getValue(String.class);
                                    Log.i("gcalog", "currnote: " + currNotes);

                                    // A note containing "No Note" means nothing is attached, so no
                                    // further read is made.
                                    if(currNotes.contains("No Note")) {
                                        Toast.makeText(getContext(), "No attached receipt!", Toast.LENGTH_LONG).show();
                                    } else {
                                        mdb.getReference().child("noteattachments").child(MainActivity.mainUser.getHeaderID(mAuth))
                                                .child(currNotes).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        if(snapshot.exists()) {
                                                            for(DataSnapshot d : snapshot.getChildren()) {
                                                                final String linkFile = d.child("file").getValue(String.class);
                                                                // The attachment's file name is turned into a path
                                                                // under AttPics with a .jpg extension, and ViewAct
                                                                // is given its download URL and the note key.
                                                                fs.getReference().child("AttPics/" + linkFile + ".jpg")
                                                                        .getDownloadUrl()
                                                                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                                            @Override
                                                                            public void onSuccess(Uri downloadUrl) {
                                                                                Intent i = new Intent(getContext(), ViewAct.class);
                                                                                i.putExtra("toloadstr", downloadUrl.toString());
                                                                                i.putExtra("toloadkey", currNotes);
                                                                                i.putExtra("titletext", "nada");
                                                                                startActivity(i);
                                                                            }
                                                                        })
                                                                        .addOnFailureListener(new OnFailureListener() {
                                                                            @Override
                                                                            public void onFailure(@NonNull Exception e) {
                                                                                // Failed to retrieve the download URL
                                                                                Log.e("Oops!", "Failed to retrieve image URL: " + e.getMessage());
                                                                                Toast.makeText(getContext(), "No attached receipt!", Toast.LENGTH_LONG).show();
                                                                            }
                                                                        });
                                                                // Only the first attachment under the note is
                                                                // opened.
                                                                break;
                                                            }
                                                        } else {
                                                            mdb.getReference().child("notes").child(MainActivity.mainUser.getHeaderID(mAuth))
                                                                    .child(currNotes)
                                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                            // ViewAct opens with the note key whether or not the
                                                                            // notes read found anything.
                                                                            Intent i2 = new Intent(getContext(), ViewAct.class);
                                                                            i2.putExtra("toloadstr", "nada");
                                                                            i2.putExtra("toloadkey", currNotes);
                                                                            i2.putExtra("titletext", "nada");
                                                                            startActivity(i2);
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
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        } else if(position == 2) {
                            expenseMenu.dismiss();
                        }
                    }
                }).build();

        expenseMenu.showAsDropDown(v);
    }

    /**
     * Shows the action menu for budget mkey. Positions 0 to 2 are Create Expense, View Expenses
     * and View Attached Note. Positions 3 to 5 are Create Goal Contribution, Remove Budget and
     * Close Menu, added only for approved or isOfw users. availBal is the card's remaining amount
     * and caps goal contributions.
     */
    public void showMenuForBudgets(View view, String mkey, double availBal, boolean isZeroBased) {
        budgetMenu = new PowerMenu.Builder(getContext())
                .addItem(new PowerMenuItem("Create Expense", false))
                .addItem(new PowerMenuItem("View" + (MainActivity.mainUser.isOfw ? "" : " my") + " Expenses", false))
                .addItem(new PowerMenuItem("View Attached Note", false))
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(getContext(), R.color.graybgdark))
                .setTextGravity(Gravity.CENTER)
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(getContext(), R.color.blue))
                .build();

        // Positions 3 to 5 exist only for these users, so other users can never reach those
        // branches.
        if (MainActivity.mainUser.isApproved || MainActivity.mainUser.isOfw) {
            budgetMenu.addItem(new PowerMenuItem("Create Goal Contribution", false));
            budgetMenu.addItem(new PowerMenuItem("Remove Budget", false));
            budgetMenu.addItem(new PowerMenuItem("Close Menu", false));
        }

        budgetMenu.setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
            @Override
            public void onItemClick(int i, PowerMenuItem item) {
                if (i == 0) {
                    // Segment 2 asks for confirmation before an expense is taken from it; the
                    // other segments go straight to Add.
                    if (segPos == 2) {
                        SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                        sad.setCancelable(false);
                        sad.setTitle("Warning");
                        sad.setContentText("Are you sure you want to create an expense from the savings part of this allowance allocation?");
                        sad.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                startAdd(mkey, isZeroBased);
                            }
                        });
                        sad.setCancelButton("No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                        sad.show();
                    } else {
                        startAdd(mkey, isZeroBased);
                    }

                } else if (i == 1) {
                    // Opens the expenses sheet filtered to this budget, reading the node that
                    // matches its zero-based flag.
                    startMyExpenses(mkey, isZeroBased);
                } else if(i == 2) {
                    budgetMenu.dismiss();

                    // readingTextNote is reset before each lookup. Otherwise a text-note lookup from
                    // an earlier tap would make the next lookup skip the attachment check.
                    readingTextNote = false;

                    mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth))
                            .child(mkey)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    final String currNotes = snapshot.child("note").getValue(String.class);

                                    // "No Note" marks a budget without a note, and no lookup is
                                    // made.
                                    if(currNotes.contains("No Note")) {
                                        Toast.makeText(getContext(), "No attached note!", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Looks for an image attachment first, then falls back to a text note
                                        noteListener = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                if(snapshot.exists()) {
                                                    // In the text phase an existing notes entry opens
                                                    // ViewAct with the note key and no image URL.
                                                    if(readingTextNote) {
                                                        Intent i2 = new Intent(getContext(), ViewAct.class);
                                                        i2.putExtra("toloadstr", "nada");
                                                        i2.putExtra("toloadkey", currNotes);
                                                        i2.putExtra("titletext", "nada");
                                                        startActivity(i2);
                                                        return;
                                                    }

                                                    // In the attachment phase only the first child is
                                                    // used: its file is resolved to a storage download
                                                    // URL and shown in ViewAct.
                                                    for(DataSnapshot d : snapshot.getChildren()) {
                                                        final String linkFile = d.child("file").getValue(String.class);
                                                        fs.getReference().child("AttPics/" + linkFile + ".jpg")
                                                                .getDownloadUrl()
                                                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                                    @Override
                                                                    public void onSuccess(Uri downloadUrl) {
                                                                        Intent i = new Intent(getContext(), ViewAct.class);
                                                                        i.putExtra("toloadstr", downloadUrl.toString());
                                                                        i.putExtra("toloadkey", currNotes);
                                                                        i.putExtra("titletext", "nada");
                                                                        startActivity(i);
                                                                    }
                                                                })
                                                                .addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(@NonNull Exception e) {
                                                                        // Failed to retrieve the download URL
                                                                        Log.e("Oops!", "Failed to retrieve image URL: " + e.getMessage());
                                                                        Toast.makeText(getContext(), "No attached receipt!", Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                        break;
                                                    }
                                                } else if(!readingTextNote) {
                                                    readingTextNote = true;
                                                    mdb.getReference().child("notes").child(MainActivity.mainUser.getHeaderID(mAuth))
                                                            .child(currNotes)
                                                            .addListenerForSingleValueEvent(noteListener);
                                                } else {
                                                    // Neither node holds the note.
                                                    Toast.makeText(getContext(), "No attached note!", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) {

                                            }
                                        };

                                        // The note lookup runs in two phases that share
                                        // noteListener. The first phase reads noteattachments. If
                                        // nothing is there, readingTextNote is set and the same
                                        // listener is run again against notes, once.
                                        mdb.getReference().child("noteattachments").child(MainActivity.mainUser.getHeaderID(mAuth))
                                                .child(currNotes).addListenerForSingleValueEvent(noteListener);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                } else if (i == 3) {
                    // Segment 0 asks for confirmation before a goal contribution; other segments
                    // open the goal picker straight away.
                    if(segPos == 0) {
                        SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                        sad.setCancelable(false);
                        sad.setTitle("Warning");
                        sad.setContentText("Are you sure you want to contribute to a goal with the necessities allowance?");
                        sad.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                startMyGoals(true, mkey, availBal);
                            }
                        });
                        sad.setCancelButton("No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                        sad.show();
                    } else {
                        startMyGoals(true, mkey, availBal);
                    }

                    // The menu closes as soon as the dialog or sheet has been opened.
                    budgetMenu.dismiss();
                } else if(i == 4) {
                    // Asks for confirmation. The confirm path removes the budget's expenses, hides
                    // the budget, and on success rebuilds the home cards.
                    SweetAlertDialog sad = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                    sad.setTitle("Warning");
                    sad.setContentText("Are you sure you want to remove this budget allowance? This will remove all associated expenses as well.");
                    sad.setCancelButton("No", null);
                    sad.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            try {
                                budgetMenu.dismiss();
                            } catch (Exception e) {

                            }
                            showProgressDiag();

                            HashMap<String, Object> hidden = new HashMap<>();
                            hidden.put("shown", false);

                            // This scans every header under expenses and removes the entry keyed
                            // by this budget wherever it appears, and removes its entries under
                            // expensesTwo and expensesThree. The budget record itself is kept
                            // and hidden by setting shown to false. The removals are not awaited:
                            // the budget update starts once the scan has issued them.
                            mdb.getReference().child("expenses").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    // The read covers the whole expenses node, every header
                                    // included, and an entry under mkey is removed wherever it is
                                    // found.
                                    for(DataSnapshot expenses : snapshot.getChildren()) {
                                        String k = expenses.getKey();

                                        for(DataSnapshot d : expenses.getChildren()) {
                                            String k2 = d.getKey();

                                            if(k2.equals(mkey)) {
                                                mdb.getReference().child("expenses").child(k).child(k2).removeValue();
                                            }
                                        }
                                    }
                                    mdb.getReference().child("expensesTwo").child(MainActivity.mainUser.getHeaderID(mAuth)).child(mkey).removeValue();
                                    mdb.getReference().child("expensesThree").child(MainActivity.mainUser.getHeaderID(mAuth)).child(mkey).removeValue();

                                    mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth))
                                            .child(mkey).updateChildren(hidden)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // After the budget is hidden, initAll rebuilds the
                                                    // cards, and the hidden budget no longer shows.
                                                    if(task.isSuccessful()) {
                                                        closeDiag();
                                                        initAll();
                                                    } else {
                                                        closeDiag(); RegisterAct.showError(getContext(), "Oops!", "Failed to remove the budget, please try again!");
                                                    }
                                                }
                                            });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    closeDiag(); RegisterAct.showError(getContext(), "Oops!", "Failed to remove the budget, please try again!");
                                }
                            });
                        }
                    });
                    sad.show();
                } else if(i == 5) {
                    budgetMenu.dismiss();
                }
            }
        });

        budgetMenu.showAsDropDown(view);
    }

    /**
     * readingTextNote marks whether noteListener is in its notes phase. noteListener is kept in a
     * field so it can pass itself to the second read.
     */
    boolean readingTextNote = false;
    ValueEventListener noteListener;

    /**
     * Opens Add in expense mode for budget key.
     */
    public void startAdd(String key, boolean isZeroBased) {
        Intent i = new Intent(getContext(), Add.class);
        // The extras carry the expense mode, the zero-based flag and the budget key that
        // showMenuForBudgets received.
        i.putExtra("forExpense", true);
        i.putExtra("isZeroBased", isZeroBased);
        i.putExtra("expenseKey", key);
        startActivity(i);
    }

    /**
     * Lists one budget's expenses for the current segment, ordered by dte. A zero-based budget's
     * are all under expenses.
     */
    public void loadExpenses(LinearLayout container, String key, boolean isZeroBased) {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);

        // Zero-based budgets or segment 0 read expenses, segment 1 reads expensesTwo, anything
        // else reads expensesThree. Entries come back in ascending dte order, so the oldest is
        // listed first.
        mdb.getReference().child((isZeroBased || segPos == 0) ? "expenses" : (segPos == 1 ? "expensesTwo" : "expensesThree")).child(MainActivity.mainUser.getHeaderID(mAuth))
                .child(key).orderByChild("dte").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot d : snapshot.getChildren()) {
                    String category = d.child("category").getValue(String.class);
                    String note = d.child("note").getValue(String.class);
                    double amt = d.child("amt").getValue(Double.class);
                    long created = d.child("created").getValue(Long.class), lastModified = d.child("dte").getValue(Long.class);

                    String createdBy = mAuth.getCurrentUser().getUid();
                    if(d.child("createdby").exists()) {
                        createdBy = d.child("createdby").getValue(String.class);
                    }

                    View v = LayoutInflater.from(getContext()).inflate(R.layout.miniexpenselayout, null);
                    TextView tvTitle = v.findViewById(R.id.tvTitle), tvSub = v.findViewById(R.id.tvSub);

                    // For example, a 150 expense in Food shows "Food  (-P150.00)". The line under
                    // it uses the created time, not dte.
                    tvTitle.setText(category + "  (-P" + formatDouble(amt) + ")");
                    tvSub.setText(Add.convertTimestampToDate(created));

                    container.addView(v);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Closes any earlier progress dialog first, so at most one is held in sad. Local dialogs
     * elsewhere named sad shadow this field; only this method assigns it.
     */
    public void showProgressDiag() {
        closeDiag();

        sad = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitle("Loading");
        sad.setContentText("Please wait...");
        sad.setCancelable(false);
        sad.show();
    }

    public void closeDiag() {
        // sad is null until showProgressDiag first runs, so this check lets closeDiag be called
        // before that.
        if(sad != null) {
            sad.dismiss();
        }
    }

    /**
     * Describes the gap between two timestamps, in either order, using 30-day months and 12-month
     * years. For example, 400 days gives months 13 and years 1, and the remainders then give "1
     * year 1 month 10 days ". A gap under one day returns "0 days". Other results end with a
     * trailing space.
     */
    public static String getTimestampDifference(long tsl, long tsh) {
        long differenceMillis = Math.abs(tsl - tsh);

        long days = TimeUnit.MILLISECONDS.toDays(differenceMillis);
        long months = days / 30; // Approximation, assuming 30 days per month
        long years = months / 12; // Approximation, assuming 12 months per year

        StringBuilder sb = new StringBuilder();
        if (years > 0) {
            sb.append(years).append(" year").append(years > 1 ? "s" : "").append(" ");
        }
        if (months > 0) {
            months %= 12;
            sb.append(months).append(" month").append(months > 1 ? "s" : "").append(" ");
        }
        if (days > 0) {
            days %= 30;
            sb.append(days).append(" day").append(days > 1 ? "s" : "").append(" ");
        }

        // Handle case when all components are zero
        if (sb.length() == 0) {
            return "0 days";
        }

        return sb.toString();
    }

    public static String formatDouble(double value) {
        // Round the double to two decimal places
        double roundedValue = Math.round(value * 100.0) / 100.0;

        // Format the rounded double with the desired number of decimal places
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
        // Rounds half up on the scaled value, then formats with grouping and two decimals. For
        // example, 1234.567 becomes 123457 hundredths and prints as "1,234.57". Separators follow
        // the default locale.
        return decimalFormat.format(roundedValue);
    }

    /**
     * Compares year, month and day in the device's default time zone. For example, 23:59 and 00:01
     * on the next day are not the same day.
     */
    public static boolean sameLongDay(long long1, long long2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(long1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(long2);

        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
                (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) &&
                (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));
    }

}
