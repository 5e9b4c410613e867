/*
 * Lists the rows of one record table in a RecyclerView and lets the user delete them all, regrade
 * them, sort them, see which students have no row, and export them as CSV. onCreate reads four
 * table names, tmName and louXuan from the Intent, then loads records, answer keys and the student
 * roster into three lists that the other methods read. Each load or sort clears its list in place,
 * queries SQLite again, and installs a new ScoreAdapter. Grading pairs the i-th key with the i-th
 * bracketed value of a record's tms string through nthBracketValue, and computeScore and
 * shareScoresCsv apply the same zpt and lpt rules.
 */
package com.raldetec.jindaomr;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the click listener for all six buttons, and onClick dispatches by view id.
 */
public class RecActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private ScoreAdapter adapter;

    private Button delButton, regradeButton, sortIdButton, sortScoreButton, louButton, shareButton;

    /**
     * The table names and tmName come from the Intent in onCreate; tmName holds newline-separated
     * headers that set the number of CSV columns.
     */
    String nameTable, tmName, recTable, keyTable, title;
    /**
     * Direction of the next sort click: each sort reads its flag, then flips it, so clicks
     * alternate between ascending and descending.
     */
    boolean sortIdAsc, sortScoreAsc;
    /**
     * When louXuan is positive, a partial answer earns lpt once per matched character instead of a
     * single lpt.
     */
    int louXuan;
    /**
     * These lists are cleared and refilled in place and never reassigned, so every ScoreAdapter
     * built here receives the same keys object.
     */
    private List<ExamRecord> records = new ArrayList<ExamRecord>();
    private List<AnswerKey> keys = new ArrayList<AnswerKey>();
    private List<Student> students = new ArrayList<Student>();

    /**
     * Must run before any load or sort method, because those install the adapter on recyclerView.
     */
    private void initViews(){

        delButton = (Button) findViewById(R.id.del_btn);
        regradeButton = (Button) findViewById(R.id.regrade_btn);
        sortIdButton = (Button) findViewById(R.id.sortid_btn);
        sortScoreButton = (Button) findViewById(R.id.sortscore_btn);
        louButton = (Button) findViewById(R.id.lou_btn);
        shareButton = (Button) findViewById(R.id.share_btn);
        recyclerView = (RecyclerView) findViewById(R.id.Rec_rlv);

        delButton.setOnClickListener(this);
        regradeButton.setOnClickListener(this);
        sortIdButton.setOnClickListener(this);
        sortScoreButton.setOnClickListener(this);
        louButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    /**
     * Of the two listeners attached to the dialog, the first does nothing and only the second
     * deletes.
     */
    private void confirmDeleteAll(){

        androidx.appcompat.app.AlertDialog.Builder dialog = new  androidx.appcompat.app.AlertDialog.Builder(RecActivity.this);
        dialog.setMessage("您确定全部删除吗？");
        dialog.setNegativeButton(  "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnswerDatabaseHelper myDatabaseHelper = new AnswerDatabaseHelper(RecActivity.this);
                SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getReadableDatabase();
                // A null where clause removes every row of recTable; loadRecords then rebuilds the
                // view with an empty list.
                sqLiteDatabase.delete(recTable,null,null);
                sqLiteDatabase.close();
                loadRecords();
            }
        });
        dialog.create().show();
    }

    /**
     * There is no ORDER BY, so the order the query returns rows in is the order that pairs key i
     * with bracket i+1 of each record.
     */
    private void loadAnswerKeys(){
        if(keys.size()>0)
            keys.clear();
        KeyDatabaseHelper myDatabaseHelper = new KeyDatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getReadableDatabase();
        String[] colunms ={"tmname", "mykey", "zpt", "lpt"};
        Cursor cursor = sqLiteDatabase.query(keyTable, colunms, null, null, null, null, null); //收集游标
        if(cursor.moveToFirst()){
            do{
                String tmName = cursor.getString(cursor.getColumnIndex("tmname"));
                String key = cursor.getString(cursor.getColumnIndex("mykey"));
                float zpt = cursor.getFloat(cursor.getColumnIndex("zpt"));
                float lpt = cursor.getFloat(cursor.getColumnIndex("lpt"));
                AnswerKey answerKey = new AnswerKey(tmName, key, zpt, lpt); //收集
                keys.add(answerKey);//录入list
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
    }

    /**
     * Loads the roster sorted by sid; only showMissingList reads it.
     */
    private void loadStudents(){
        if(students.size()>0)
            students.clear();
        NameDatabaseHelper myDatabaseHelper = new NameDatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getReadableDatabase();
        String[] colunms ={"sid", "name"};
        Cursor cursor = sqLiteDatabase.query(nameTable, colunms, null, null, null, null, "sid asc"); //收集游标
        if(cursor.moveToFirst()){
            do{
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String sid =  cursor.getString(cursor.getColumnIndex("sid"));
                Student student = new Student(sid, name); //收集
                students.add(student);
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
    }

    /**
     * For each student, scans the loaded records linearly for an equal sid, so S students and R
     * records cost up to S×R comparisons. For example, with students 001 and 002 and one record
     * for 001, the text is "002 " plus the name and a tab. An empty result gives an empty message
     * body.
     */
    private void showMissingList() {
        String list = "";
        for (int i = 0; i < students.size(); i++) {
            int j = 0;
            while ((j < records.size()) && (!records.get(j).getSid().equals(students.get(i).getSid()))) j++;
            if (j >= records.size()) list += students.get(i).getSid() + " " + students.get(i).getName() +"\t";
        }
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(RecActivity.this).setTitle("未交名单")
                .setMessage(list)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();
    }

    /**
     * Uses the score as stored, without regrading, and replaces both the adapter and the layout
     * manager on every call.
     */
    private void loadRecords(){
        if(!records.isEmpty())
            records.clear();
        AnswerDatabaseHelper myDatabaseHelper = new AnswerDatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getReadableDatabase();
        String[] colunms ={"sid", "name", "score", "tms", "s_uuid"};
        Cursor cursor = sqLiteDatabase.query(recTable, colunms, null, null, null, null, null); //收集游标
        if(cursor.moveToFirst()){
            do{
                String sid = cursor.getString(cursor.getColumnIndex("sid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                float score = cursor.getFloat(cursor.getColumnIndex("score"));
                String tms = cursor.getString(cursor.getColumnIndex("tms"));
                String uuid = cursor.getString(cursor.getColumnIndex("s_uuid"));
                ExamRecord examRecord = new ExamRecord(sid, name, score, tms, uuid); //收集
                records.add(examRecord);
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        adapter = new ScoreAdapter(records, keys, this, recTable, tmName);
        LinearLayoutManager layoutManager = new LinearLayoutManager(RecActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Recomputes each row's score from its stored tms with the current keys and louXuan, writes it
     * back by id, and rebuilds the list. It needs loadAnswerKeys to have run first; with an empty
     * keys list every score becomes 0.
     */
    private void regrade(){
        if(!records.isEmpty())
            records.clear();
        AnswerDatabaseHelper myDatabaseHelper = new AnswerDatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getReadableDatabase();
        String[] colunms ={"id", "sid", "name", "score", "tms", "s_uuid"};
        Cursor cursor = sqLiteDatabase.query(recTable, colunms, null, null, null, null, null); //收集游标
        int id;
        String sid, name, uuid, tms;
        float score;
        if(cursor.moveToFirst()){
            do{
                id = cursor.getInt(cursor.getColumnIndex("id"));
                sid = cursor.getString(cursor.getColumnIndex("sid"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                tms = cursor.getString(cursor.getColumnIndex("tms"));
                uuid = cursor.getString(cursor.getColumnIndex("s_uuid"));
                score = computeScore(tms);
                ContentValues values = new ContentValues();
                values.put("score", score);
                sqLiteDatabase.update(recTable, values, "id=?", new String[] {String.valueOf(id)});
                values.clear();
                ExamRecord examRecord = new ExamRecord(sid, name, score, tms, uuid); //收集
                records.add(examRecord);
            }while (cursor.moveToNext());
        }
        cursor.close();

        sqLiteDatabase.close();
        adapter = new ScoreAdapter(records, keys, this, recTable, tmName);
        LinearLayoutManager layoutManager = new LinearLayoutManager(RecActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Queries in the direction sortIdAsc gives and then flips the flag, so the first click after
     * onCreate sorts ascending and the next one descending.
     */
    private void sortById() {
        if(!records.isEmpty())
            records.clear();
        AnswerDatabaseHelper myDatabaseHelper = new AnswerDatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getReadableDatabase();
        String[] colunms = {"sid", "name", "score", "tms", "s_uuid"};
        Cursor cursor;
        if (sortIdAsc)
            cursor = sqLiteDatabase.query(recTable, colunms, null, null, null, null, "sid asc"); //收集游标
        else cursor = sqLiteDatabase.query(recTable, colunms, null, null, null, null, "sid desc"); //收集游标
        sortIdAsc = !sortIdAsc;
        if (cursor.moveToFirst()) {
            do {
                String sid = cursor.getString(cursor.getColumnIndex("sid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                float score = cursor.getFloat(cursor.getColumnIndex("score"));
                String tms = cursor.getString(cursor.getColumnIndex("tms"));
                String uuid = cursor.getString(cursor.getColumnIndex("s_uuid"));
                ExamRecord examRecord = new ExamRecord(sid, name, score, tms, uuid); //收集
                records.add(examRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        adapter = new ScoreAdapter(records, keys, this, recTable, tmName);
        LinearLayoutManager layoutManager = new LinearLayoutManager(RecActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Follows the same pattern as sortById on the score column; it orders by the stored score,
     * which only regrade rewrites.
     */
    private void sortByScore() {
        if(!records.isEmpty())
            records.clear();
        AnswerDatabaseHelper myDatabaseHelper = new AnswerDatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = myDatabaseHelper.getReadableDatabase();
        Cursor cursor;
        String[] colunms = {"sid", "name", "score", "tms", "s_uuid"};
        if (sortScoreAsc) cursor = sqLiteDatabase.query(recTable, colunms, null, null, null, null, "score asc"); //收集游标
        else cursor = sqLiteDatabase.query(recTable, colunms, null, null, null, null, "score desc"); //收集游标
        sortScoreAsc = !sortScoreAsc;
        if (cursor.moveToFirst()) {
            do {
                String sid = cursor.getString(cursor.getColumnIndex("sid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                float score = cursor.getFloat(cursor.getColumnIndex("score"));
                String tms = cursor.getString(cursor.getColumnIndex("tms"));
                String uuid = cursor.getString(cursor.getColumnIndex("s_uuid"));
                ExamRecord examRecord = new ExamRecord(sid, name, score, tms, uuid); //收集
                records.add(examRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        adapter = new ScoreAdapter(records, keys, this, recTable, tmName);
        LinearLayoutManager layoutManager = new LinearLayoutManager(RecActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    // Text inside the N-th [...] pair: "#" if the pair is empty, "" if there is no such pair or no closing ']'
    public String nthBracketValue(int N, String str) {
        String s = "";
        int j = 0;
        int n = 0;

        // Finds the N-th '[' and sets j to the index just after it; the break keeps n from going
        // past N.
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '[') {
                n += 1;
                if (n == N) {
                    j = i + 1;
                    break;
                }
            }
        }
        // Returns "" when N is below 1 or the string has fewer than N '['; the N<1 test covers N=0
        // on a string with no '[' at all, where n is also 0.
        if (N < 1 || n != N) return s;
        // The value runs to the first ']' after the opening, so nesting is not matched: "[A[B]]"
        // with N=1 gives "A[B". For "[A][][BC]", N=1 gives "A", N=2 gives "#", N=3 gives "BC" and
        // N=4 gives "".
        for (int i = j; i < str.length(); i++) {
            if (str.charAt(i) == ']') {
                if (i - j > 0) s = str.substring(j, i);
                else s = "#";
                break;
            }
        }
        return s;
    }

    /**
     * Only the first keys.size() brackets are graded and extra brackets are ignored. An exact
     * match earns zpt; otherwise, if every character of a non-empty answer occurs in the key, it
     * earns lpt, or lpt times the answer length when louXuan is positive. For example, with key
     * "ABC", zpt 2 and lpt 0.5, "ABC" gives 2, "AB" gives 0.5 (1.0 with louXuan positive), and "AD"
     * and a missing answer give 0.
     */
    public float computeScore(String tms){
        String ans;
        float score = 0.0f;
        int j, total;
        String rightAnswer = "";
        for (int i = 0; i < keys.size(); i++){
            ans = nthBracketValue(i+1, tms);
            rightAnswer = keys.get(i).getKey();
            if (!ans.equals(rightAnswer)){
                j = 0;
                total = 0;
                // Stops at the first answer character not found in the key; total always equals j,
                // so a full pass leaves total equal to the answer length.
                while ((j < ans.length()) && (rightAnswer.indexOf(ans.substring(j,j+1)))>=0){
                    j++;
                    total++;
                }
                if (j > 0 && j == ans.length()){
                    if(louXuan > 0) {
                        score += keys.get(i).getLpt() * total;
                    }
                    else {
                        score += keys.get(i).getLpt();
                    }
                }
            }
            else {
                score += keys.get(i).getZpt();
            }
        }
        return score;
    }

    /**
     * choose mirrors the single-choice list, which starts on item 0. Each selection clears both
     * flags and sets the one picked, so on confirm exactly one export runs.
     */
    public void showShareDialog(){

        androidx.appcompat.app.AlertDialog.Builder dialog = new  androidx.appcompat.app.AlertDialog.Builder(RecActivity.this);
        dialog.setTitle("请选择样式：");
        final String[] choices = new String[]{"答案", "分值"};
        final boolean[] choose = new boolean[]{true, false};
        dialog.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for(int i = 0; i < choose.length; i++){
                    choose[i] = false;
                }
                choose[which] = true;
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(choose[0]){
                    shareAnswersCsv();
                }
                if(choose[1]){
                    shareScoresCsv();
                }
            }
        });
        dialog.create().show();
    }

    /**
     * Writes the three fixed headers plus one column per tmName segment, then one row per record
     * in the current list order, and offers the file through a share chooser. A cell holds the
     * answer alone when it equals the key, otherwise the answer followed by the key in
     * parentheses; for example key "AB" and answer "A" give "A(AB)". A column whose key is empty
     * stays blank.
     */
    public void shareAnswersCsv(){

        String filename = "scores.csv";

        String head = "";
        String line = "准考证号,姓名,得分,";
        int m, count = 0;
        m = 0;
        // Splits tmName on '\n', and count is the number of segments, so it sets how many cells
        // each row gets. For "Q1\nQ2\nQ3" the header gains Q1,Q2,Q3 and count is 3; an empty
        // tmName adds no columns and leaves count at 0.
        for (int i = 0; i < tmName.length(); i++) {
            if ( tmName.charAt(i)=='\n'  ||  i == tmName.length()-1 ) {
                if (i == tmName.length()-1) head = tmName.substring(m);
                else head = tmName.substring(m, i);
                count++;
                if (i == tmName.length()-1) line += head ;
                else line += head +",";
                m = i + 1;
            }
        }
        try {
            // Both exports use this one name under getFilesDir, so each export replaces the last.
            // Because the file is deleted and recreated, opening it in append mode still starts
            // from an empty file.
            File file = new File(getFilesDir().getAbsolutePath() + File.separator + filename);

            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    file.delete();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // If the platform lacks the GBK charset, the constructor throws an IOException
            // subclass and the outer catch ends the export before anything is shared.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "GBK"));

            bw.write(line);
            bw.newLine();

            for (int i = 0; i < records.size(); i++) {
                String name = records.get(i).getName();
                name = name.replaceAll("\r", " "); //去除回车符
                line = records.get(i).getSid() + "," + name + "," + records.get(i).getScore() + ",";
                String tms = records.get(i).getAnswer();
                String ans;
                for (int j = 0; j < count; j++) {
                    ans = nthBracketValue(j + 1, tms);//ans为考生答案
                    String key = keys.get(j).getKey();
                    if (key.length() > 0) {
                        if (ans.equals(key)) {
                            line +=  ans;
                        } else {
                            line +=  ans + "(" + key + ")";
                        }
                    }
                    if (j < count - 1) line += ",";
                }
                bw.write(line);
                // No line break follows the last row.
                if (i < records.size() - 1) bw.newLine();
            }
            bw.close();
            // getUriForFile needs a FileProvider declared with exactly this authority and a path
            // that covers getFilesDir; otherwise it throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.raldetec.jindaomr.fileProvider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,"考生答题详情");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // This MIME type makes the chooser list apps that accept comma-separated text for the
            // attached stream.
            intent.setType("text/comma-separated-values");
            startActivity(Intent.createChooser(intent,"发送到："));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same file, header and row layout as shareAnswersCsv, but each cell holds the points
     * that answer earned under the computeScore rules. When count equals keys.size() and no key is
     * empty, a row's cells sum to what computeScore returns for that tms.
     */
    public void shareScoresCsv(){

        String filename = "scores.csv";

        String head = "";
        String line = "准考证号,姓名,得分,";
        int m, count = 0;
        m = 0;
        for (int i = 0; i < tmName.length(); i++) {
            if ( tmName.charAt(i)=='\n'  ||  i == tmName.length()-1 ) {
                if (i == tmName.length()-1) head = tmName.substring(m);
                else head = tmName.substring(m, i);
                count++;
                if (i == tmName.length()-1) line += head;
                else line += head +",";
                m = i + 1;
            }
        }
        try {
            File file = new File(getFilesDir().getAbsolutePath() + File.separator + filename);

            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    file.delete();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "GBK"));

            bw.write(line);
            bw.newLine();

            for (int i = 0; i < records.size(); i++) {
                line = records.get(i).getSid() + "," + records.get(i).getName() + "," + records.get(i).getScore() + ",";
                String tms = records.get(i).getAnswer();
                String ans;
                float tempScore;
                for (int j = 0; j < count; j++) {
                    // Reset for each column, so every cell shows only its own points.
                    tempScore = 0;
                    ans = nthBracketValue(j + 1, tms);//ans为考生答案
                    String key = keys.get(j).getKey();
                    if (key.length() > 0) {
                        if (ans.equals(key)) {
                            tempScore += keys.get(j).getZpt();
                        } else {
                            int k = 0, total = 0;
                            while ((k < ans.length()) && (key.indexOf(ans.substring(k, k + 1))) >= 0) {
                                k++;
                                total++;
                            }
                            if (k > 0 && k == ans.length()) {
                                if (louXuan > 0){
                                    tempScore += keys.get(j).getLpt() * total;
                                }
                                else {
                                    tempScore += keys.get(j).getLpt();
                                }
                            }
                        }
                        // Float text gives cells such as 2.0 or 0.5.
                        line += String.valueOf(tempScore);
                    }
                    if (j < count - 1) line += ",";
                }
                bw.write(line);
                if (i < records.size() - 1) bw.newLine();
            }
            bw.close();
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.raldetec.jindaomr.fileProvider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,"考生答题详情");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("text/comma-separated-values");
            startActivity(Intent.createChooser(intent,"发送到："));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Unknown ids fall through to default and do nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.del_btn:
                confirmDeleteAll();
                break;

            case R.id.regrade_btn:
                regrade();
                break;

            case R.id.sortid_btn:
                sortById();
                break;

            case R.id.sortscore_btn:
                sortByScore();
                break;

            case R.id.lou_btn:
                showMissingList();
                break;

            case R.id.share_btn:
                showShareDialog();
                break;

            default:
        }

    }

    /**
     * initViews must come before loadRecords, which sets the adapter on recyclerView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec);

        initViews();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        recTable = intent.getStringExtra("TBREC");
        tmName = intent.getStringExtra("TMNAME");
        keyTable = intent.getStringExtra("TBKEY");
        nameTable = intent.getStringExtra("TBNAME");
        // LOUXUAN defaults to 0 when it is absent, which selects the single-lpt rule for partial
        // answers.
        louXuan = intent.getIntExtra("LOUXUAN", 0);

        // loadAnswerKeys runs after loadRecords, so the first adapter receives keys while it is
        // still empty; the list object is filled in place afterwards.
        loadRecords();
        if (keyTable.length() > 0) loadAnswerKeys();
        if (nameTable.length() > 0) loadStudents();

        // Both flags start true, so the first sort of each kind is ascending.
        sortIdAsc = true;
        sortScoreAsc = true;

        title = "查看成绩(共" + String.valueOf(records.size()) + "条记录)";
        setTitle(title);

    }

    /**
     * The home item finishes this activity; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
