/*
 * Shows the new-user layout after forcing light mode; setDefaultNightMode applies to every
 * AppCompat activity in the process, not only this one.
 */
package ixvotec.hillsea.ofwave;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class NewUserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_new_user);
    }
}
