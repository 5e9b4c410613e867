/*
 * Shows the rows of a SQLite table, named by the "TBKEY" intent extra, as a scrolling list, and
 * keeps three checkbox options as 0/1 ints in the "config" SharedPreferences. onCreate reads the
 * extras and the stored options, sets the checkboxes to match, then calls loadKeys, which builds
 * the list adapter with the stored SHUNYAN value. Each later toggle is written straight back to
 * the preferences. The SHUNYAN toggle is also pushed into the live adapter through setApplyToAll.
 */
package com.raldetec.jindaomr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class KeyActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private RecyclerView keyList;
    private KeyAdapter adapter;
    /**
     * Reused across loads: loadKeys clears it before refilling, so a second call does not
     * duplicate rows.
     */
    private List<AnswerKey> items=new ArrayList<>();
    String table;
    int nid;
    private CheckBox readIdChk,louxuanChk,shunyanChk;
    SharedPreferences prefs;
    /**
     * Filled once in onCreate from the preferences. Later toggles write to the preferences without
     * updating these fields, and only shunyan is passed on, to the adapter.
     */
    int louxuan,readId,shunyan;
    /**
     * The listeners are attached here, before onCreate sets the stored states. Any setChecked call
     * there that changes a box's state therefore runs onCheckedChanged.
     */
    private void bindViews() {
        keyList=findViewById(R.id.Key_rlv);
        readIdChk=findViewById(R.id.readid_chk);
        louxuanChk=findViewById(R.id.louxuan_chk);
        shunyanChk=findViewById(R.id.shunyan_chk);
        louxuanChk.setOnCheckedChangeListener(this);
        readIdChk.setOnCheckedChangeListener(this);
        shunyanChk.setOnCheckedChangeListener(this);
    }

    /**
     * Reads every row, maps each one to an AnswerKey, and then installs a fresh adapter and layout
     * manager on the list.
     */
    private void loadKeys() {
        items.clear();
        KeyDatabaseHelper helper = new KeyDatabaseHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] cols = {"tmname","mykey","zpt","lpt"};
        // With a null selection and ordering, every row comes back in the order SQLite returns it.
        Cursor cursor = db.query(table, cols, null, null, null, null, null);
        // An empty table makes moveToFirst return false. The list stays empty, but an adapter is
        // still installed.
        if (cursor.moveToFirst()) {
            do {
                String tmname = cursor.getString(cursor.getColumnIndex("tmname"));
                String mykey = cursor.getString(cursor.getColumnIndex("mykey"));
                float zpt = cursor.getFloat(cursor.getColumnIndex("zpt"));
                float lpt = cursor.getFloat(cursor.getColumnIndex("lpt"));
                AnswerKey ansKey = new AnswerKey(tmname,mykey,zpt,lpt);
                items.add(ansKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // A new adapter is made on each load and takes the current shunyan value, so later toggles
        // reach it only through setApplyToAll.
        adapter = new KeyAdapter(items, KeyActivity.this, table,shunyan);
        LinearLayoutManager manager = new LinearLayoutManager(KeyActivity.this);
        keyList.setLayoutManager(manager);
        keyList.setAdapter(adapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every checkbox is stored as 1 when checked and 0 when not. commit writes synchronously
        // before returning.
        if(buttonView.getId()==R.id.readid_chk){
            SharedPreferences.Editor editor;
            editor=prefs.edit();
            if (isChecked) {
                editor.putInt("READID",1);
            } else {
                editor.putInt("READID",0);
            }
            editor.commit();
        }
        if(buttonView.getId()==R.id.louxuan_chk){
            SharedPreferences.Editor editor;
            editor=prefs.edit();
            if (isChecked) {
                editor.putInt("LOUXUAN",1);
            } else {
                editor.putInt("LOUXUAN",0);
            }
            editor.commit();
        }
        if(buttonView.getId()==R.id.shunyan_chk){
            SharedPreferences.Editor editor;
            editor=prefs.edit();
            if (isChecked) {
                editor.putInt("SHUNYAN",1);
                // The adapter is null while onCreate is restoring the checkboxes, because loadKeys
                // runs only at the end of onCreate.
                if(adapter!=null){
                    adapter.setApplyToAll(1);
                }
            } else {
                editor.putInt("SHUNYAN",0);
                if(adapter!=null){
                    adapter.setApplyToAll(0);
                }
            }
            editor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);
        bindViews();
        Intent intent = getIntent();
        table=intent.getStringExtra("TBKEY");
        // Defaults to 0 when the extra is absent, which hides the READID checkbox further down.
        nid=intent.getIntExtra("NID",0);
        setTitle("设置答案分值");
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // This must be assigned before any setChecked call below, because those calls can reach
        // onCheckedChanged, which uses prefs.
        prefs = getSharedPreferences("config",MODE_PRIVATE);
        // A missing key defaults to checked for SHUNYAN and READID, and to unchecked for LOUXUAN.
        shunyan=prefs.getInt("SHUNYAN",1);
        if(shunyan>0){
            shunyanChk.setChecked(true);
        }
        else{
            shunyanChk.setChecked(false);
        }
        louxuan=prefs.getInt("LOUXUAN",0);
        if(louxuan>0){
            louxuanChk.setChecked(true);
        }
        else{
            louxuanChk.setChecked(false);
        }
        readId=prefs.getInt("READID",1);
        if(readId>0){
            readIdChk.setChecked(true);
        }
        else{
            readIdChk.setChecked(false);
        }
        // A nid of 0 or less, including the missing-extra default, hides the READID option.
        if(nid<1){
            readIdChk.setVisibility(View.GONE);
        }
        else{
            readIdChk.setVisibility(View.VISIBLE);
        }
        // Runs last, so the adapter receives the shunyan value just read from the preferences.
        loadKeys();
    }
}
