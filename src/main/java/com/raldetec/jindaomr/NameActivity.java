/*
 * Maintains a roster table of sid/name rows, whose name comes from the "TBNAME" intent extra. Rows
 * are added one at a time through a dialog or in bulk from clipboard text, and the whole table can
 * be cleared. Every change ends in loadNames, which re-queries the table sorted by sid, rebuilds
 * the adapter, and resets the title to show the row count. Ids pass through stripLeadingZeros
 * before both the duplicate lookup and the insert, so "007" and "7" count as the same sid. Each
 * operation opens its own database helper and closes the connection when done.
 */
package com.raldetec.jindaomr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NameActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView list;
    private List<Student> items=new ArrayList<>();
    String tableName,title;
    private Button pasteBtn,delAllBtn,insertBtn;
    private StudentAdapter adapter;
    private void bindViews() {
        pasteBtn=findViewById(R.id.paste_btn);
        delAllBtn=findViewById(R.id.delall_btn);
        insertBtn=findViewById(R.id.insert_btn);
        list=findViewById(R.id.Key_rlv);
        insertBtn.setOnClickListener(this);
        pasteBtn.setOnClickListener(this);
        delAllBtn.setOnClickListener(this);
    }
    /**
     * Passing a null where-clause to delete removes every row. The reload then shows an empty list
     * and a count of zero.
     */
    private void deleteAll(){
        NameDatabaseHelper helper = new NameDatabaseHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        db.delete(tableName,null,null);
        db.close();
        loadNames();
    }
    /**
     * The dialog's confirm button normalizes the typed id, rejects it with a toast if that sid
     * already exists, and otherwise inserts the row and reloads the list. Cancel does nothing.
     */
    private void showInsertDialog(){
        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
        View innerView= LayoutInflater.from(NameActivity.this).inflate(R.layout.dialog_name,null,false);
        dialog.setView(innerView);
        dialog.create();
        final EditText idEdit=innerView.findViewById(R.id.edtid);
        final EditText nameEdit=innerView.findViewById(R.id.edtname);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String sid,name;
                String str=idEdit.getText().toString();
                // For example, "00123" becomes "123". An empty field becomes "0", because
                // stripLeadingZeros maps an empty string to "0".
                sid=stripLeadingZeros(str);
                final NameDatabaseHelper helper=new NameDatabaseHelper(NameActivity.this);
                SQLiteDatabase db=helper.getReadableDatabase();
                name=nameEdit.getText().toString();
                String[] cols = {"sid", "name"};
                String selection = "sid=?";
                String[] selectionArgs = {sid};
                Cursor cursor = db.query(tableName, cols, selection, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    showToast("准考证号重复!");
                } else {
                    ContentValues cv=new ContentValues();
                    cv.put("sid",sid);
                    cv.put("name",name);
                    db.insert(tableName,null,cv);
                    cv.clear();
                    loadNames();
                }
                cursor.close();
                db.close();
            }
        });
        dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }
    private void pasteFromClipboard(){
        // Stays null when there is no clip or its first item has no text, because the exception
        // below is caught and only printed.
        String cliptxt=null;
        ClipboardManager cliptext=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        try {
            cliptxt=cliptext.getPrimaryClip().getItemAt(0).getText().toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(cliptxt!=null && cliptxt.length()>0){
            NameDatabaseHelper helper=new NameDatabaseHelper(NameActivity.this);
            SQLiteDatabase db=helper.getWritableDatabase();
            int start=0;
            String sid="",name="";
            int cnt=0;
            // each line: id, whitespace, name
            for(int i=0;i<cliptxt.length();i++){
                char ch=cliptxt.charAt(i);
                boolean endLine=false;
                // A "\r\n" ending produces two line ends. In "a b\r\nc", the '\r' yields "a b" and
                // the '\n' yields an empty line, which the isEmpty check skips.
                if(ch=='\n'||ch=='\r'){
                    endLine=true;
                }
                else if(i==cliptxt.length()-1){
                    endLine=true;
                }
                if(endLine){
                    String str;
                    // The last character ends a line only when it is not itself a newline, so the
                    // substring must run to the end of the text.
                    if(i==cliptxt.length()-1 && ch!='\n' && ch!='\r'){
                        str=cliptxt.substring(start);
                    }
                    else{
                        str=cliptxt.substring(start,i);
                    }
                    // A line with no separator is all id; a line with no name gives an empty one.
                    sid=stripLeadingZeros(str);
                    name="";
                    int j;
                    // Scans to the first character at or below ' ' (space, tab or control). The
                    // text before it becomes the sid, so a line starting with a space gets sid
                    // "0".
                    for(j=0;j<str.length() ;j++){
                        char ch1=str.charAt(j);
                        if(ch1>' '){
                            continue;
                        }
                        else{
                            sid=stripLeadingZeros(str.substring(0,j));
                            break;
                        }
                    }
                    // Continues from the separator to the first visible character. Everything from
                    // there on, trimmed, becomes the name, so "0012  A B" gives sid "12" and name
                    // "A B".
                    for(;j<str.length();j++){
                        char ch2=str.charAt(j);
                        if(ch2>' '){
                            name=str.substring(j,str.length());
                            name=name.trim();
                            name=name.replaceAll("\r|\n","");
                            break;
                        }
                    }
                    // Blank lines, including the gap left between '\r' and '\n', insert nothing.
                    if(!str.isEmpty()){
                        String[] cols = {"sid", "name"};
                        String selection = "sid=?";
                        String[] selectionArgs = {sid};
                        Cursor cursor = db.query(tableName, cols, selection, selectionArgs, null, null, null);
                        // A sid that is already stored, including one inserted earlier in this
                        // same paste, is skipped silently and not counted.
                        if (!cursor.moveToFirst()) {
                            ContentValues cv=new ContentValues();
                            cv.put("sid",sid);
                            cv.put("name",name);
                            db.insert(tableName,null,cv);
                            cnt++;
                            cv.clear();
                        }
                        cursor.close();
                    }
                    // The next line starts just after the character that ended this one.
                    start=i+1;
                }
            }
            showToast(String.valueOf(cnt)+" 条记录被插入。");
            loadNames();
            db.close();
            // Replaces the clipboard with an empty plain-text clip after a successful parse. A
            // second paste then reports an empty clipboard instead of reprocessing the same text.
            ClipData clip = ClipData.newPlainText("","");
            cliptext.setPrimaryClip(clip);
        }
        else{
            showToast("剪切板为空！");
        }
    }
    /**
     * Reloads the whole roster in ascending sid order, sets the title to include items.size(), and
     * installs a new adapter on each call.
     */
    private void loadNames(){
        items.clear();
        String sid,name;
        NameDatabaseHelper helper = new NameDatabaseHelper(NameActivity.this);
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] cols = {"sid","name"};
        Cursor cursor = db.query(tableName, cols,null, null, null, null, "sid asc");
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("name"));
                sid = cursor.getString(cursor.getColumnIndex("sid"));
                Student student = new Student(sid,name);
                items.add(student);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // This replaces the title set in onCreate, so the count stays current after every insert,
        // paste or delete.
        title="考生名册(共"+String.valueOf(items.size())+"条记录)";
        NameActivity.this.setTitle(title);
        adapter=new StudentAdapter(items, NameActivity.this, tableName);
        LinearLayoutManager manager = new LinearLayoutManager(NameActivity.this);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Removes leading '0' characters. An input of all zeros, or an empty input, returns "0", so
     * "000" gives "0" and "0450" gives "450".
     */
    public String stripLeadingZeros(String str){
        int k=0;
        while(k<str.length()){
            if(str.charAt(k)=='0'){
                k++;
            }
            else{
                break;
            }
        }
        if(k==str.length()){
            str="0";
        }
        else{
            str=str.substring(k);
        }
        return str;
    }
    public void showToast(String msg){
        Toast.makeText(NameActivity.this, msg, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onClick(View v) {
        // Each of the three buttons maps to one action. Any other view id falls through and does
        // nothing.
        int vId=v.getId();
        switch (vId){
            case R.id.insert_btn:
                showInsertDialog();
                break;
            case R.id.paste_btn:
                pasteFromClipboard();
                break;
            case R.id.delall_btn:
                deleteAll();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);
        bindViews();
        Intent intent = getIntent();
        // Every query, insert and delete in this screen targets this table.
        tableName=intent.getStringExtra("TBNAME");
        setTitle("设置名册");
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Runs last, so the title with the row count replaces the plain title set above.
        loadNames();
    }
}
