/*
 * Lets the user manage the sender names of one account, kept in the sender_names SQLite table:
 * list them with the default one checked, add a new name, choose another default, or delete
 * several at once. onCreate reads the account map from the Intent, opens the database, then
 * prepereInterface wires the views and getSndersList loads the rows and hands them to
 * renderNamesList. Two support action modes share the screen. mCallback opens when the name field
 * is touched, and closing it saves the typed name. delsenderCallback opens on a long press and
 * collects list positions in removelist for deletion. Every change writes "senderchanged"="1" into
 * shared preferences.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Utils;
import Classes.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSenders extends ActionBarActivity {

    public GAutils GAutils;

    /**
     * Rows in query order, each a map with "id", "name" and "default" strings; list positions from
     * the adapter index straight into it, so it must be rebuilt together with the adapter.
     */
    private List<HashMap<String, String>> namesList;
    public static final String APP_PREFERENCES = "AtomParksettings";
    SharedPreferences mSettings;
    /**
     * cab is true while the add-name mode is open and dcab while the delete mode is open; the
     * listeners check them so the same mode is not started twice.
     */
    public boolean cab=false, dcab=false;
    public ActionMode amode, damode;
    public static SQLiteDatabase database;

    public String DB_NAME="AtomPakrSms.sqlite";

    LinearLayout sendernametitlerow;
    EditText addsenderedit;
    TextView emptysenders;
    /**
     * Replaced by the Intent extra in onCreate; its "id" entry is the uid bound in every query and
     * insert below.
     */
    static Map<String,String> account=new HashMap<String,String>();
    ListView ilistview;
    ArrayAdapter<String> adapter;
    /**
     * Holds adapter positions, not database ids; deleteSendernames maps them to ids through
     * namesList.
     */
    ArrayList<Integer> removelist=new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_account_senders);
        setSupportProgressBarIndeterminateVisibility(false);

        // The database must be open before getSndersList runs its query.
        db dbOpenHelper = new db(this, DB_NAME);
        database = dbOpenHelper.openDataBase();

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        /* интерфейс */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//back btn
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sendername));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the extra is missing or the map is empty the activity finishes before any view or
            // query work, so account.get("id") is never used without an account.
            account = (Map) extras.getSerializable("HashMapaccount");
            Log.d("LOG", "account is" + (account==null ? null : account.get("id")));
            if(account==null||account.size()==0){
                finish();
                return;
            }
        }else{
            finish();
            return;
        }
        // prepereInterface must come first because getSndersList shows and hides views that it
        // looks up.
        prepereInterface();
        getSndersList();

        GAutils = new GAutils(this);
        GAutils.setscreen("Экран создания имени отправителя по умолчанию");

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setIcon(R.drawable.mainico);
    }

    /* interface */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close screen
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    public void prepereInterface() {

        sendernametitlerow=(LinearLayout)findViewById(R.id.sendernametitlerow);
        emptysenders=(TextView)findViewById(R.id.emptysenders);
        ilistview=(ListView)findViewById(R.id.ilistview);
        addsenderedit=(EditText)findViewById(R.id.addsenderedit);
        // Focus is moved to editparent so the field is not focused at start; otherwise the focus
        // listener would open the add-name mode as soon as the screen appears.
        addsenderedit.clearFocus();
        addsenderedit.clearFocus();
        findViewById(R.id.editparent).requestFocus();
        addsenderedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(!cab)startSupportActionMode(mCallback);
                }

            }
        });
        // A click is handled too because tapping a field that already has focus fires no focus
        // change.
        addsenderedit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!cab)startSupportActionMode(mCallback);
            }
        });
        addsenderedit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Finishing the mode runs onDestroyActionMode,
                // which saves the typed name.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    // its DONE
                    amode.finish();
                    handled = true;
                }
                return handled;
            }
        });
        /* ссылка на сайт */
        TextView readmorelink=(TextView)findViewById(R.id.readmorelink);
        readmorelink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "http://portal.example/members/sms/restrictions";
                Uri u = Uri.parse(url);
                i.setData(u);
                startActivity(i);

            }
        });

    }
    /* списко имен */
    public void getSndersList(){
        // Rebuilt from scratch on each call, so calling it again after an insert or delete
        // refreshes the screen.
        namesList= new ArrayList<HashMap<String, String>>();
        HashMap<String, String> hm = new HashMap<String, String>();
        // Only rows whose uid equals the current account id are loaded.
        Cursor  cursor = database.rawQuery("SELECT * FROM sender_names WHERE uid=? ", new String[]{account.get("id")});
        if (cursor != null ) {
            if  (cursor.moveToFirst()) {
                do {
                    hm = new HashMap<String, String>();
                    hm.put("id",cursor.getString(cursor.getColumnIndex("id")));
                    hm.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    hm.put("default",cursor.getString(cursor.getColumnIndex("default")));
                    namesList.add(hm);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        // With no rows the header and list are hidden and the empty message is shown;
        // renderNamesList is not called, so the old adapter stays set but invisible.
        if(namesList.size()>0){
            renderNamesList();
            sendernametitlerow.setVisibility(View.VISIBLE);
            ilistview.setVisibility(View.VISIBLE);
            emptysenders.setVisibility(View.GONE);

        }else{
            ilistview.setVisibility(View.GONE);
            sendernametitlerow.setVisibility(View.GONE);
            emptysenders.setVisibility(View.VISIBLE);
        }

    }
    /*меню дроп дорн список */
    public void showPopup(int id) {
        View v = findViewById(id);
        // The action bar's themed context makes the popup match its style; it is anchored to the
        // view found by the menu item id.
        PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), v);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.discard:
                        // The field is emptied before the mode closes, so the save in
                        // onDestroyActionMode sees an empty string and stores nothing.
                        addsenderedit.setText("");
                        amode.finish();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        popupMenu.getMenuInflater().inflate(R.menu.discard_in_drop_down_menu,
                popupMenu.getMenu());

        popupMenu.show();

    }

    /* действия кап */
    private ActionMode.Callback mCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // amode and cab are recorded here rather than in onCreateActionMode; returning false
            // tells the framework the menu was not changed.
            mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+getString(R.string.sendername)+"</font>"));
            amode=mode;
            cab=true;
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way of closing this mode (Done key, back, discard) goes through here, so each
            // one runs saveNewname.
            saveNewname();
            amode=null;
            cab=false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_settings:
                    showPopup(item.getItemId());
                    break;
                default:
                    break;
            }
            return result;
        }
    };
    /**
     * Hides the keyboard, trims the text and saves a non-empty name only if
     * Utils.validateSenderName accepts it and issenderexists finds no match; otherwise an alert is
     * shown. For example "  Shop " is checked and stored as "Shop". The preference flag is written
     * and the field cleared even when nothing was saved.
     */
    public void saveNewname(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addsenderedit.getWindowToken(), 0);
        // проверка и занесение в базу
        String sendername=addsenderedit.getText().toString().trim();
        if(sendername.length()>0){

            if(Utils.validateSenderName(sendername) && issenderexists(sendername)==false) {
                savenewSenderName(sendername);
                Utils.showToast(getString(R.string.saved), this);
                getSndersList();

            }else{
                Utils.showAlert(this, "", getString(R.string.sendernameruls));
            }
        }
        /* сохранение в настройки флага на то что нужно обновить список имен отправителей */
        SharedPreferences.Editor meditor = mSettings.edit();
        meditor.putString("senderchanged", "1");
        meditor.commit();
        addsenderedit.setText("");
    }

    public boolean issenderexists(String name){
        Log.d("LOG","sender name "+name);
        // Matches on name alone, without the uid, so a name stored under any account counts as
        // existing.
        Cursor cursor = database.rawQuery("SELECT * FROM sender_names WHERE name=? ", new String[]{name});
        if(cursor!=null && cursor.getCount()>0)return true;
        else return false;
    }


    /**
     * A new name always becomes the default: all defaults of this account are cleared first, then
     * the row is inserted with default 1, leaving one default row for the account.
     */
    public void savenewSenderName(String name){

        updateolddefaultnames();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("uid", account.get("id").toString());
        updatedValues.put("name", name);
        // The column name is quoted with backticks because DEFAULT is an SQL keyword.
        updatedValues.put("`default`", 1);
        database.insert("sender_names", null, updatedValues);
    }
    /* в бд у всех старых отправителей снимаем признак по умолчанию */
    public void updateolddefaultnames(){
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("`default`", "0");
        String where = "uid=?";
        database.update("sender_names", updatedValues, where, new String[]{String.valueOf(account.get("id"))});
    }

    /* визуал список имен */
    public void renderNamesList(){
        Log.d("LOG", "names= " + namesList);
        ArrayList titlenames= new ArrayList<String>();

        HashMap<String, String> hm;
        // Ends as the index of the last row whose default is "1", or 0 if none is; for defaults
        // 0,1,0 it becomes 1.
        int cheked=0;
        for(int i=0;i<namesList.size();i++){
            hm= new HashMap<String, String>();
            hm=namesList.get(i);
            if(hm.get("default").equals("1")) cheked=i;
            titlenames.add(hm.get("name"));

        }

        // Index 0 means the first row is the default or no row is; in both cases the first row is
        // written as default so the database agrees with the checked radio button. After deleting
        // the default row, this makes the first remaining row the new default.
        if(cheked==0) setitemcheked(cheked);
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, titlenames);

        ilistview.setAdapter(adapter);
        // The checked state is set after setAdapter so it applies to the rows just bound.
        ilistview.setItemChecked(cheked, true);
        setListlicable();

        ilistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View abv, int position, long id) {
                if(!dcab)startSupportActionMode(delsenderCallback);

                return false;
            }
        });

    }
    /*вкл реакцию на клик */
    public void setListlicable(){
        // Restores single choice and the click listener that delete mode replaces; called after
        // each render and when delete mode closes.
        ilistview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ilistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                Log.d("LOG", "pos " + position);

                // The position travels as a String because the task's params are Strings;
                // doInBackground parses it back.
                new saveChekedSenderNamethread().execute(position+"");
            }
        });
    }

    /** сохраняет в базе дефолтное имя в фоновом режиме с прогрессбаром*/
    public class saveChekedSenderNamethread extends AsyncTask<String, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is written on the UI thread before the background update starts.
            SharedPreferences.Editor meditor = mSettings.edit();
            meditor.putString("senderchanged", "1");
            meditor.commit();
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            String newnameid = null;
            if (params.length > 0) {
                newnameid = params[0];
            }

            // The position indexes namesList; the database update then runs off the UI thread
            // while the spinner shows.
            setitemcheked(Integer.parseInt(newnameid));

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            setSupportProgressBarIndeterminateVisibility(false);

        }
    }

    /**
     * Clears every default of this account, finds the row id at the given position, then sets
     * default 1 on that id. With ids 5, 8, 9 and position 2 the row with id 9 becomes default. If
     * the position is past the end, id stays 0.
     */
    public void setitemcheked(int position){
        updateolddefaultnames();
        HashMap<String, String> hm;
        int id=0;
        for(int i=0;i<namesList.size();i++){
            hm= new HashMap<String, String>();
            hm=namesList.get(i);
            if(i==position){
                id=Integer.parseInt(hm.get("id").toString());
                break;
            }
        }
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("`default`", "1");
        // The id is an int, so it is concatenated into the clause; the uid is bound as an
        // argument.
        String where = "uid=? AND id="+id;
        database.update("sender_names", updatedValues, where, new String[]{String.valueOf(account.get("id"))});
    }

    /* режим удаления */

    public ActionMode.Callback delsenderCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            String selected=getString(R.string.selected).toLowerCase();
            // The title shows a count of 1 when the mode opens; the click handler below rewrites
            // it with the size of removelist after each tap.
            mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+1+" "+selected+"</font>"));
            damode=mode;
            dcab=true;
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            dcab=false;
            // A new empty list replaces the old one, so the next delete session starts with
            // nothing selected.
            removelist=new ArrayList<Integer>();
            damode=null;
            setListlicable();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cap_menu, menu);
            // With no choice mode, taps no longer move the radio check; selection is shown only by
            // the row background.
            ilistview.setChoiceMode(ListView.CHOICE_MODE_NONE);
            ilistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View abv, int position, long id)
                {
                    if(dcab){
                        // Each tap toggles the position: a second tap on a selected row unselects
                        // it.
                        if(removelist.contains(position)){
                            for(int i=0;i<removelist.size();i++){
                                if(removelist.get(i)==position){
                                    // The index is found by the loop and removed with remove(int);
                                    // passing position directly would also remove by index, not by
                                    // value.
                                    removelist.remove(i);
                                    abv.setBackgroundColor(getResources().getColor(R.color.viewbg));
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }else{
                            removelist.add(position);
                            abv.setBackgroundColor(getResources().getColor(R.color.selecetd));
                            adapter.notifyDataSetChanged();
                            Log.d("LOG", "select "+position);
                        }
                        String selected=getResources().getString(R.string.selected).toLowerCase();
                        mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+removelist.size()+" "+selected+"</font>"));
                        Log.d("LOG", "removelist "+removelist);
                    }
                }
            });


            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.trash:
                    // Trash does nothing when no row is selected.
                    if(removelist.size()>0)deleteSendernames();
                    break;
                default:
                    break;
            }
            return result;
        }
    };

    /* удаление */
    public void deleteSendernames(){

        if(removelist.size()>0){
            for(int i=0;i<removelist.size();i++){
                int delitem=removelist.get(i);
                HashMap<String, String> hm= new HashMap<String, String>();
                hm=namesList.get(delitem);
                delsendernamesinDB(hm.get("id"));
            }
            Utils.showToast(getString(R.string.saved), this);
            mSettings.edit().putString("senderchanged", "1").commit();
        }
        damode.finish();
        getSndersList();
    }
    public void delsendernamesinDB(String id){

        // Deletes by row id alone, without the uid.
        database.delete("sender_names", "id=?", new String[]{String.valueOf(id)});
    }
}
