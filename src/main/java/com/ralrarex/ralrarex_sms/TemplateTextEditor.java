/*
 * Lets the user edit an SMS template text and hands the result back through the shared preferences
 * key "template_text", which onCreate first seeds with the text passed in the intent extras.
 * Leaving by the Up button or by closing the action mode stores the trimmed editor text, while
 * Discard finishes without storing anything. A counter under the editor recalculates the character
 * and SMS part count after every change. Two toolbar buttons transliterate the text or append an
 * unsubscribe line. On releases before Lollipop, editing runs inside a support action mode whose
 * closing saves the text and, unless a context menu was opened, finishes the activity.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Translit;
import Classes.Utils;

import Models.TemplateEditTextMonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class TemplateTextEditor extends ActionBarActivity {
    TextView stattext;
    ImageView translitbtn,unlinkbtn;
    public static final String APP_PREFERENCES = "AtomParksettings";
    SharedPreferences mSettings;
    TemplateEditTextMonitor editor;
    public GAutils GAutils;

    /**
     * Current support action mode, set in onPrepareActionMode and cleared in onDestroyActionMode;
     * null means none is showing, which startAmode and the text watcher check before starting
     * another.
     */
    public ActionMode amode;
    /**
     * Decides whether closing the action mode also finishes the activity; a context menu on the
     * editor sets it false, and each prepare or restart of the mode sets it back to true.
     */
    public boolean isclose = true;


    private ActionMode.Callback mCallback = new ActionMode.Callback() {
        boolean ret = false;
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+getResources().getString(R.string.textoftemplate)+"</font>"));
            amode = mode;
            isclose = true;

            // Returning false reports an unchanged menu; the callback only records the mode and
            // resets isclose.
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // The null check, together with clearing amode at the end, makes the save and finish
            // run once per mode.
            if (amode!=null) {
                SharedPreferences.Editor meditor = mSettings.edit();
                meditor.putString("template_text",editor.getText().toString().trim());
                meditor.commit();

                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);

                Log.d("LOG", "finish from destroy action mode");
                // When a context menu on the editor closed the mode, the text is still saved but
                // the activity stays open.
                if (isclose) {
                    finish();
                }
                amode = null;
            }
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main, menu);

            return true;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d("LOG", "v " + item.getItemId());

            // Only the settings item reacts, by opening the popup that holds Discard.
            if (item.getItemId() == R.id.action_settings) {
                showPopup(item.getItemId());
            }

            return ret;
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templatetext_editor);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setTitle(getString(R.string.textoftemplate));

        prepereInterface();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mainico);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The action mode replaces the plain bar only before Lollipop; newer releases save only
        // through the Up button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startSupportActionMode(mCallback);
        }

        String textsms ="";
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        {
            textsms = bundle.getString("template_text");
        }

        if (textsms.length()>0) {
            editor.setText(textsms);
        }
        // Until a save, callers read back the text the editor was opened with.
        SharedPreferences.Editor meditor = mSettings.edit();
        meditor.putString("template_text", textsms);
        meditor.commit();

        // Called directly because setText is skipped for empty text, so the watcher would not
        // otherwise hide the counter.
        showstattext();

        GAutils = new GAutils(this);
        GAutils.setscreen("Редактирование текста шаблона");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                SharedPreferences.Editor meditor = mSettings.edit();
                meditor.putString("template_text", editor.getText().toString().trim());
                meditor.commit();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);

                Log.d("LOG", "finish from home");
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts the action mode only when none is active, so repeated calls do not stack modes.
     */
    public void startAmode(){
        isclose = true;
        if (amode==null) {
            startSupportActionMode(mCallback);
        }
    }

    public void showPopup(int itemId) {
        // The popup is anchored to the view of the action item, looked up by the menu item's id.
        View v = findViewById(itemId);

        PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    // Discard closes without writing "template_text", which keeps the opening text.
                    case R.id.discard:
                        Log.d("LOG", "finish from popup");
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                         finish();
                         break;
    
                    default:
                        break;
                }
                return true;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.discard_in_drop_down_menu, popup.getMenu());
        popup.show();
    }

    public void prepereInterface(){
        stattext = (TextView) findViewById(R.id.stattext);
        editor = (TemplateEditTextMonitor)findViewById(R.id.texteditor);
        editor.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Before Honeycomb the keyboard is toggled globally; later releases ask it to show for the
        // focused editor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        else {
            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        }

        editor.addTextChangedListener(new TextWatcher() {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                showstattext();

                // On older releases, typing after the action mode was closed brings it back, again
                // set to finish on close.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (amode == null) {
                        isclose = true;
                        startSupportActionMode(mCallback);
                    }
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        editor.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Opening a context menu can close the action mode, so this keeps that close from
                // ending the activity.
                isclose = false;
            }
        });

        my_toolbar = (LinearLayout) findViewById(R.id.my_toolbar);
        translitbtn = (ImageView) findViewById(R.id.translitbtn);
        unlinkbtn = (ImageView) findViewById(R.id.unlinkbtn);

        translitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                translittext();
            }
        });

        String lang = Locale.getDefault().getLanguage();
        // The transliteration button is shown up front only for Russian or Ukrainian locales;
        // showstattext also reveals it whenever the text is Cyrillic.
        if (lang.equals("ru") || lang.equals("uk")) {
            translitbtn.setVisibility(View.VISIBLE);
        }
        else {
            translitbtn.setVisibility(View.GONE);
        }

        unlinkbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertUnsubscribelink();
            }
        });
    }

    LinearLayout my_toolbar;

    public void showstattext(){
        String text = editor.getText().toString();
        // Each line break ends up counted as two characters: the newline is already in length, and
        // countlines*2 minus countlines adds one more per break. For "ab\ncd", if countLines
        // returns 2, then countlines is 1 and sendchars is 5 + 2 - 1 = 6.
        int countlines = Utils.countLines(text) - 1;
        int sendchars = text.length() + countlines * 2;
        sendchars = countlines > 0 ? sendchars - countlines : sendchars;
        if (sendchars==0) {
            stattext.setVisibility(View.GONE);
        }
        else{
            stattext.setVisibility(View.VISIBLE);
            // A single SMS holds 160 Latin or 70 Cyrillic characters; once the message is split,
            // each part holds 153 or 67.
            int totalsmscountinone = 160;
            int secondsmscount = 153;
            if (Utils.iskirilic(text)) {
                totalsmscountinone = 70;
                secondsmscount = 67;
                translitbtn.setVisibility(View.VISIBLE);
            }

            // First checks whether the text fits one message, for example Latin 200 chars gives
            // ceil(200/160) = 2, so it is split.
            double totalsmscount = Math.ceil(Float.valueOf(sendchars) / Float.valueOf(totalsmscountinone));
            Log.d("LOG", "totalsmscount " + (int)Math.round(totalsmscount));
            // Split messages are recounted with the smaller part size: Latin 310 chars gives 2 at
            // first, then ceil(310/153) = 3; Cyrillic 140 chars gives 2, then ceil(140/67) = 3.
            if ((int)Math.round(totalsmscount)>=2){
                totalsmscount = Math.ceil(Float.valueOf(sendchars) / Float.valueOf(secondsmscount));
            }

            String stat = sendchars + " " + getResources().getString(R.string.chars) + " (" + (int)Math.round(totalsmscount) + " SMS)";
            stattext.setText(stat);
        }
    }

    public void translittext() {
        String text = editor.getText().toString();
        // Empty text is left alone, and an empty transliteration result never replaces the
        // editor's contents.
        if (text.length()>0) {
            String text2 = Translit.toTranslit(text);
            if (text2.length()>0){
                editor.setText(text2);
            }
        }
    }

    public void insertUnsubscribelink() {
        String text = editor.getText().toString();
        String link = "http://unsub.example/XXXXX";
        // The line is appended only if the link is not already present, so repeated taps add it
        // once; a space separates it from existing text.
        if (!text.contains(link)) {
            if (text.length()>0) {
                text += " ";
            }
            text = text + getResources().getString(R.string.unsubscr) + " - " + link;
            editor.setText(text);
        }
    }
}
