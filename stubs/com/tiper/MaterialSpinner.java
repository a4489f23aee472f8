/*
 * Stand-in for the tiper MaterialSpinner library (served by no registry here): a drop-down shown
 * as a text field with the layout's hint as its label. A tap lists the adapter's items; picking
 * one selects it. As an Android Spinner does, the listener hears of a selection (picked or set in
 * code) after the call, on the main thread, when it differs from the one last reported; a new
 * adapter reports its selection again.
 */
package com.tiper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class MaterialSpinner extends TextInputLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(MaterialSpinner parent, View view, int position, long id);

        void onNothingSelected(MaterialSpinner parent);
    }

    private final TextInputEditText field;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListAdapter adapter;
    private OnItemSelectedListener listener;
    private int selection = -1;
    private int reported = -1;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        field = new TextInputEditText(getContext());
        field.setInputType(InputType.TYPE_NULL);
        field.setFocusable(false);
        field.setOnClickListener(v -> showItems());
        addView(field);
    }

    private void showItems() {
        if (adapter == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getHint())
                .setAdapter(adapter, (dialog, which) -> setSelection(which))
                .show();
    }

    public void setAdapter(ListAdapter listAdapter) {
        adapter = listAdapter;
        reported = -1;
        setSelection(listAdapter != null && listAdapter.getCount() > 0 ? 0 : -1);
    }

    public void setSelection(int position) {
        selection = position;
        field.setText(position >= 0 ? String.valueOf(adapter.getItem(position)) : "");
        handler.post(this::report);
    }

    private void report() {
        if (listener == null || selection == reported) {
            return;
        }
        reported = selection;
        if (selection >= 0) {
            listener.onItemSelected(this, field, selection, adapter.getItemId(selection));
        } else {
            listener.onNothingSelected(this);
        }
    }

    public Object getSelectedItem() {
        return selection >= 0 ? adapter.getItem(selection) : null;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        listener = itemSelectedListener;
    }
}
