/*
 * Shows the signed-in user's home screen: a header with a greeting and profile picture, a
 * four-page ViewPager switched by a bottom navigation bar, and a drop-down menu for help and
 * logout. All user details come from the static MainActivity.mainUser, so it must be loaded before
 * this activity starts. While the activity lives, it listens to the user's budgets node and to
 * three expense nodes in the Realtime Database. It posts a notification for each entry not yet
 * marked, then writes notif=true back so the entry is not posted again. Every listener is kept in
 * notifListeners and removed in onDestroy.
 */
package ixvotec.hillsea.ofwave;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.blogspot.atifsoftwares.circularimageview.CircularImageView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardActivity extends AppCompatActivity {

    TextView tvTitle, tvSubtitle;
    CircularImageView imProfPic;
    FirebaseAuth mAuth;
    FirebaseDatabase mdb;
    ImageView btnMenu;
    FirebaseStorage fs;
    private ViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    /**
     * Static, so it is shared by every dashboard instance and outlives each of them.
     */
    public static boolean homeFragmentSelected = true;
    /**
     * setupViewPager fills these four page fields, either with fragments the FragmentManager
     * restored or with new ones. The tab listener reaches into homeFragment and myFutureFragment
     * through them.
     */
    public HomeFragment homeFragment;
    public MyFutureFragment myFutureFragment;
    public ToolsFragment toolsFragment;
    public OtherFragment otherFragment;
    LinearLayout header;
    /** The live listeners of startNotifs, removed when the activity is destroyed. */
    HashMap<DatabaseReference, ValueEventListener> notifListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces light mode for the whole process before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_dashboard);
        mAuth = FirebaseAuth.getInstance();
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        ViewGroup rootLay = findViewById(R.id.rootLay);
        // The root layout must carry a LayoutTransition, because getLayoutTransition returns null
        // when it has none. CHANGING also animates children whose bounds change, not only views
        // that are added or removed.
        rootLay.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        fs = FirebaseStorage.getInstance();
        header = findViewById(R.id.header);
        tvTitle = findViewById(R.id.tvTitle);
        tvSubtitle = findViewById(R.id.tvSubtitle);
        imProfPic = findViewById(R.id.imProfPic);
        btnMenu = findViewById(R.id.btnMenu);
        viewPager = findViewById(R.id.viewPager);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        // A profPic of "na" skips the fetch and leaves the image the layout gives. Otherwise the
        // callback loads mainUser.actualPicUrl into the round image with Glide.
        if (!MainActivity.mainUser.profPic.equals("na")) {
            MainActivity.mainUser.fetchProfilePic(fs, new Runnable() {
                @Override
                public void run() {
                    Glide.with(DashboardActivity.this).load(MainActivity.mainUser.actualPicUrl).into(imProfPic);
                }
            });
        }

        tvTitle.setText("Welcome, " + MainActivity.mainUser.getFullName(false));
        // OFW status wins over approval. For example, isOfw=false with isApproved=true gives "Hey,
        // you are an approved user!", and both false gives "a normal user".
        tvSubtitle.setText("Hey, you are " + (MainActivity.mainUser.isOfw ? "an OFW" : (MainActivity.mainUser.isApproved ? "an approved user" : "a normal user")) + "!");
        // A new dashboard opens on page 0, whatever tab the last one was left on.
        homeFragmentSelected = true;
        setupViewPager();
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Every tab first restores the header and clears the static flag. Only the home
                // branch (and onCreate) sets the flag back to true, so other classes see it true
                // only while page 0 is chosen.
                header.setVisibility(View.VISIBLE);
                homeFragmentSelected = false;
                if (item.getItemId() == R.id.menu_home) {
                    // The fragment or its view may not exist yet, so both are checked before the
                    // allowance rows are cleared.
                    if (homeFragment != null && homeFragment.allowanceContainer != null) {
                        homeFragment.allowanceContainer.removeAllViews();
                    }
                    homeFragmentSelected = true;
                    viewPager.setCurrentItem(0);
                    return true;
                } else if (item.getItemId() == R.id.menu_myfuture) {
                    viewPager.setCurrentItem(1);
                    // The guide list is built 500 ms after the switch to page 1. The Handler
                    // already posts to the main looper, so runOnUiThread there runs the code at
                    // once.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myFutureFragment.initMyGuidesList();
                                }
                            });
                        }
                    }, 500);
                    return true;
                } else if (item.getItemId() == R.id.menu_tools) {
                    viewPager.setCurrentItem(2);
                    return true;
                } else if (item.getItemId() == R.id.menu_menu) {
                    // INVISIBLE hides the header but keeps its space in the layout. The other tabs
                    // show it again at the start of this listener.
                    header.setVisibility(View.INVISIBLE);
                    viewPager.setCurrentItem(3);
                    return true;
                }
                // An unknown item id returns false, so the bar does not mark that item as
                // selected.
                return false;
            }
        });

        startNotifs();
    }

    public void showMenu() {
        PowerMenu powerMenu = new PowerMenu.Builder(DashboardActivity.this)
                .addItem(new PowerMenuItem("Help", false))
                .addItem(new PowerMenuItem("Logout", false))
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(ContextCompat.getColor(this, R.color.graybgdark))
                .setTextGravity(Gravity.CENTER)
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(this, R.color.blue))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        // Positions follow the addItem order: 0 is Help and 1 is Logout.
                        if (position == 0) {
                            showHelp();
                        } else if (position == 1) {
                            logout();
                        }

                    }
                })
                .build();
        // The menu drops down anchored to the menu button.
        powerMenu.showAsDropDown(btnMenu);
    }

    public void showHelp() {
        startActivity(new Intent(this, ShowHelp.class));
    }

    public void logout() {
        // Logout needs confirmation. The "No" button has a null listener, so it only closes the
        // dialog.
        SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sad.setContentText("Are you sure you want to logout?");
        sad.setTitle("Logout");
        sad.setConfirmButton("Yes", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                mAuth.signOut();
                // The static user is cleared along with the auth session. The flags make
                // MainActivity the root of a new task with the old back stack cleared, so Back
                // cannot return to this screen.
                MainActivity.mainUser = null;
                Intent i = new Intent(DashboardActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });
        sad.setCancelButton("No", null);
        sad.show();
    }

    public void startNotifs() {
        // Request code 22 is not handled in this class. The listeners below are attached whatever
        // the user answers.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 22);
        }

        // addValueEventListener fires once with the current data and again on every change under
        // this user's budgets. A child is notified once: processBudgSnap marks it with "notif".
        DatabaseReference budgets = mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth));
        notifListeners.put(budgets, budgets.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snap : snapshot.getChildren()) {
                    // A missing "shown" counts as shown, and shown=false skips the entry. For
                    // example, {} and {notif:false} are processed, while {shown:false} and
                    // {notif:true} are skipped.
                    if (!snap.child("shown").exists() || snap.child("shown").getValue(Boolean.class)) {
                        if (snap.child("notif").exists()) {
                            final boolean notified = Boolean.TRUE.equals(snap.child("notif").getValue(Boolean.class));
                            if (notified) {
                                continue;
                            }
                        }
                        processBudgSnap(snap);
                    }
                }
            }

            // Errors are ignored, so a cancelled read produces no notification.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));

        // The three expense nodes share one handler, and their name travels along as node.
        setupExpenseNotif("expenses");

        setupExpenseNotif("expensesTwo");

        setupExpenseNotif("expensesThree");

    }

    /**
     * Attaches one listener to a single expense node and registers it in notifListeners, keyed by
     * its reference. node is both the path root here and the path root for the write-back in
     * processExpSnap.
     */
    public void setupExpenseNotif(String node) {
        // Data is read two levels deep, as node/<headerID>/<group>/<expense>. Each leaf expense is
        // passed on together with its group.
        DatabaseReference expenses = mdb.getReference().child(node).child(MainActivity.mainUser.getHeaderID(mAuth));
        notifListeners.put(expenses, expenses.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot group : snapshot.getChildren()) {

                    for (DataSnapshot expense : group.getChildren()) {
                        // Expenses use only the notif mark. Unlike budgets, they have no "shown"
                        // check.
                        if (expense.child("notif").exists()) {
                            final boolean notified = Boolean.TRUE.equals(expense.child("notif").getValue(Boolean.class));
                            if (notified) {
                                continue;
                            }
                        }
                        processExpSnap(expense, group, node);
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));
    }

    public void processExpSnap(DataSnapshot snap, DataSnapshot group, String node) {
        // For example, amt 1500.0 with category "Food" posts "P" + formatDouble(1500.0) + " was
        // recently spent for Food! ...". The amount is unboxed, so the entry needs an amt value.
        double amt = snap.child("amt").getValue(Double.class);
        String cat = snap.child("category").getValue(String.class);
        NotificationHelper.showNotification(DashboardActivity.this, "Expense", "P" + HomeFragment.formatDouble(amt) + " was recently spent for " + cat + "! Please check it within your dashboard.");
        Map<String, Object> val = new HashMap<>();
        val.put("notif", true);
        // The path node/headerID/group/expense is rebuilt from the snapshot keys, and
        // updateChildren sets only notif, leaving the other fields as they are. The write fires
        // this node's listener again, which now skips the entry.
        mdb.getReference().child(node).child(MainActivity.mainUser.getHeaderID(mAuth)).child(group.getKey()).child(snap.getKey()).updateChildren(val);
    }

    public void processBudgSnap(DataSnapshot snap) {
        // The budget is unboxed from Double, so the entry needs a budget value.
        double budget = snap.child("budget").getValue(Double.class);
        NotificationHelper.showNotification(DashboardActivity.this, "Budget Allocation", "A budget of P" + HomeFragment.formatDouble(budget) + " was recently created! Please check it within your dashboard.");
        Map<String, Object> val = new HashMap<>();
        val.put("notif", true);
        // The mark goes to budgets/headerID/<budget key>. The listener fires again on this change
        // and then skips the entry.
        mdb.getReference().child("budgets").child(MainActivity.mainUser.getHeaderID(mAuth)).child(snap.getKey()).updateChildren(val);
    }

    @Override
    protected void onDestroy() {
        // Each reference loses its listener, so database callbacks stop posting notifications once
        // the activity is gone.
        for (Map.Entry<DatabaseReference, ValueEventListener> listener : notifListeners.entrySet()) {
            listener.getKey().removeEventListener(listener.getValue());
        }
        super.onDestroy();
    }

    /**
     * The order of the addFragment calls fixes the pages 0 to 3 that the tab listener selects by
     * index.
     */
    private void setupViewPager() {
        // Create the ViewPagerAdapter
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // A recreated activity gets back the pages its FragmentManager kept; the fields then point
        // at those, and no unattached copy is made.
        if (homeFragment == null)
            homeFragment = (HomeFragment) restoredPage(0);
        if (myFutureFragment == null)
            myFutureFragment = (MyFutureFragment) restoredPage(1);
        if (toolsFragment == null)
            toolsFragment = (ToolsFragment) restoredPage(2);
        if (otherFragment == null)
            otherFragment = (OtherFragment) restoredPage(3);

        // Create the fragments if they don't exist yet
        if (homeFragment == null)
            homeFragment = new HomeFragment();
        if (myFutureFragment == null)
            myFutureFragment = new MyFutureFragment();
        if (toolsFragment == null)
            toolsFragment = new ToolsFragment();
        if (otherFragment == null)
            otherFragment = new OtherFragment();
        adapter.addFragment(homeFragment);
        adapter.addFragment(myFutureFragment);
        adapter.addFragment(toolsFragment);
        adapter.addFragment(otherFragment);

        // Set the adapter to the ViewPager
        viewPager.setAdapter(adapter);
    }

    /** The page that FragmentPagerAdapter keeps under its tag for position, or null. */
    private Fragment restoredPage(int position) {
        // ViewPagerAdapter does not override getItemId, so each page's id is its position. The tag
        // is then "android:switcher:" + viewPager id + ":" + position, as FragmentPagerAdapter
        // builds it.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    // Adapter for ViewPager
    private static class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the pages in display order; getCount is its size.
         */
        private final List<Fragment> fragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            // With this behavior only the shown page reaches RESUMED; the others stop at STARTED.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment) {
            fragmentList.add(fragment);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment with that position's tag is
            // attached. It then returns the instance that setupViewPager added.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
