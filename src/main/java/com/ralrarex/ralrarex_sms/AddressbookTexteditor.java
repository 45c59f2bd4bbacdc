/*
 * Edits an address book description in a contextual action mode and returns the result through
 * shared preferences under the key "abdescription". onCreate fills the editor from the intent
 * extra of the same name, keeps that value as the original, and starts the action mode at once.
 * Leaving the action mode writes the trimmed editor text and finishes the activity. The popup's
 * discard item writes the original value back instead, so whoever reads the preference sees either
 * the edited text or the text that came in.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AddressbookTexteditor extends ActionBarActivity   {

    EditText editor;
    /**
     * Text received from the launching intent, kept so discard can restore it; stays empty when
     * the intent carries no extras.
     */
    String abdescription = "";
    SharedPreferences mSettings;
    /**
     * Name of the preferences file the result is written to; a reader must open the same name.
     */
    public static final String APP_PREFERENCES = "AtomParksettingsAB";
    public GAutils GAutils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook_texteditor);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Must run before the extras are read, because it assigns editor, which setText uses
        // below.
        prepereInterface();

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setIcon(R.drawable.mainico);

        Bundle bundle=getIntent().getExtras();
        if (bundle != null)
        {
            abdescription=bundle.getString("abdescription");
            Log.i("LOG", "item " + abdescription);
            // A null or empty description leaves the editor with its layout text.
            if (abdescription!=null && abdescription.length()>0) editor.setText(abdescription);

        }

        if (getResources().getBoolean(R.bool.portrait_only)) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Starting the action mode right away shows the contextual bar over the screen; leaving
        // that mode is the save path in onDestroyActionMode.
        startSupportActionMode(mCallback);

    }

    public void prepereInterface() {

        editor=(EditText) findViewById(R.id.description);
        editor.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Before Honeycomb the keyboard is toggled on by force; later versions ask for it to be
        // shown for the focused editor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }else{
            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        }

    }
    private ActionMode.Callback mCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The title is wrapped in an HTML font tag so it renders white; returning false
            // reports that the menu was not changed.
            mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.description) + "</font>"));
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();
            if (itemId == R.id.action_settings) {
                // The menu item id is reused as a view id, and showPopup looks up the view with
                // that id to anchor the popup.
                showPopup(item.getItemId());
            }

            return false;
        }

        // Called when the user exits the action mode: saves the text and closes the editor
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The text is trimmed, so an all-blank edit is stored as an empty string; commit
            // writes synchronously, before the soft keyboard is hidden and the activity finishes.
            SharedPreferences.Editor meditor = mSettings.edit();
            meditor.putString("abdescription", editor.getText().toString().trim() );
            meditor.commit();

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            //close Activity
            finish();
        }
    };


    public void showPopup(int viewid)
    {

        View v = findViewById(viewid);

        // Uses the action bar's themed context so the popup matches the bar's style.
        PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {

                switch (item.getItemId())
                {

                    case R.id.discard:

                        // restore the original description
                        SharedPreferences.Editor meditor = mSettings.edit();
                        // Writes back the value the activity started with, undoing any save made
                        // earlier under this key.
                        meditor.putString("abdescription", abdescription);
                        meditor.commit();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                        //close Activity
                        finish();

                        break;

                    default:
                        break;
                }


                // Returns true for every item, so even ids other than discard count as handled.
                return true;
            }
        });

        popupMenu.getMenuInflater().inflate(R.menu.discard_in_drop_down_menu, popupMenu.getMenu());
        popupMenu.show();

    }

}
