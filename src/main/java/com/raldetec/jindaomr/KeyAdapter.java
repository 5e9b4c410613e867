/*
 * Lists answer-key items, one row per question, and lets the user edit a question's key and its
 * two score values in a dialog. A confirmed edit goes first to the named SQLite table through
 * KeyDatabaseHelper, matched on tmname. It then goes into the shared AnswerKey list, which the
 * adapter reads on every bind. When applyToAll is above zero, the two scores also overwrite every
 * item after the edited one, both in memory and in the table.
 */
package com.raldetec.jindaomr;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class KeyAdapter extends RecyclerView.Adapter<KeyAdapter.KeyHolder> {
    /**
     * The list passed in is kept as the same object, so edits made here also show to the code that
     * supplied it.
     */
    private List<AnswerKey> keyItems;
    private Context context;
    private String tableName;
    /**
     * Above zero, a confirmed edit also copies its two scores to every later question; zero or
     * below edits only the chosen one.
     */
    private int applyToAll;

    public KeyAdapter(List<AnswerKey> keyItems, Context context,String tableName,int applyToAll) {
                this.keyItems=keyItems;
                this.context=context;
                this.tableName=tableName;
                this.applyToAll=applyToAll;
    }


    // 弹出编辑窗口
    private void showEditDialog(int p) {
        // Fills the dialog from keyItems.get(p). On confirm, it writes to the table first, then to
        // memory, then refreshes the list.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view=inflater.inflate(R.layout.dialog_key,null,false);
        builder.setView(view);
        builder.create();

        final TextView tmname= view.findViewById(R.id.tvTMNAME);
        final EditText key=view.findViewById(R.id.edtKEY);
        // The keyboard shows a Done action, and focusing a field selects its whole text so it can
        // be replaced in one go.
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        key.setImeOptions(EditorInfo.IME_ACTION_DONE);
        key.setSelectAllOnFocus(true);
        key.selectAll();
        key.setSelection(key.getText().length());
        final EditText zpt=view.findViewById(R.id.edtZPT);
        zpt.setSelectAllOnFocus(true);
        zpt.selectAll();
        zpt.setSelection(zpt.getText().length());
        final EditText lpt=view.findViewById(R.id.edtLPT);
        lpt.setSelectAllOnFocus(true);
        lpt.selectAll();
        lpt.setSelection(lpt.getText().length());

        // The current values of item p prefill the fields. Scores go through String.valueOf, so a
        // score of 2 appears as 2.0.
        tmname.setText(keyItems.get(p).getTmName());
        key.setText(keyItems.get(p).getKey());
        zpt.setText(String.valueOf(keyItems.get(p).getZpt()));
        lpt.setText(String.valueOf(keyItems.get(p).getLpt()));


        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each confirm opens its own writable database and closes it on both the
                        // error path and the success path.
                        SQLiteDatabase db = new KeyDatabaseHelper(context).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        // Trimming and upper-casing normalise the key, so " ab " is stored as
                        // "AB".
                        String sKey=key.getText().toString().toUpperCase().trim();
                        String sZpt=zpt.getText().toString().trim();
                        String sLpt=lpt.getText().toString().trim();
                        values.put("mykey",sKey );
                        // An empty or non-numeric score changes nothing and is told to the user.
                        try {
                            values.put("zpt", Float.parseFloat(sZpt));
                            values.put("lpt", Float.parseFloat(sLpt));
                        } catch (NumberFormatException e) {
                            db.close();
                            Toast.makeText(context, "分值不正确！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Rows are matched by question label, so every row with this tmname gets
                        // the new key and scores.
                        db.update(tableName, values, "tmname=?", new String[]{keyItems.get(p).getTmName()});
                        values.clear();
                        // Memory is updated only after the database write, parsing the same
                        // strings again; they already parsed without error above.
                        keyItems.get(p).setKey(sKey);
                        keyItems.get(p).setZpt(Float.parseFloat(sZpt));
                        keyItems.get(p).setLpt(Float.parseFloat(sLpt));
                        // Example: editing p=2 in a list of 5 also sets zpt and lpt on items 3 and
                        // 4 and leaves their keys alone.
                        if (applyToAll>0)
                                //更新后面的所有题目分值
                                for(int i=p+1;i<keyItems.size();i++)  {
                                        keyItems.get(i).setZpt(Float.parseFloat(sZpt));
                                        keyItems.get(i).setLpt(Float.parseFloat(sLpt));
                                        ContentValues v = new ContentValues();
                                        v.put("zpt", Float.parseFloat(sZpt));
                                        v.put("lpt", Float.parseFloat(sLpt));
                                        // Each later question gets its own update, matched by its
                                        // own label.
                                        db.update(tableName, v, "tmname=?", new String[]{keyItems.get(i).getTmName()});
                                        v.clear();
                                       }
                        // After closing, the whole list is refreshed, since propagation may have
                        // changed rows below p as well.
                        db.close();
                            //更新界面
                        notifyDataSetChanged();
                    }
                });
        // Cancel leaves both the table and the list unchanged.
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();
    }

    //创建ViewHolder
    @NonNull
    @Override
    public KeyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.key_item,viewGroup,false);
        KeyHolder holder = new KeyHolder(itemView);
        return holder;
    }

    /**
     * The value is read inside the confirm listener, so a new value applies to the next confirmed
     * edit, even in a dialog that is already open.
     */
    public void  setApplyToAll(int s){
            applyToAll=s;
    }

    //返回长度
    @Override
    public int getItemCount() {
        return keyItems.size();
    }

    //装配数据
    @Override
    public void onBindViewHolder(@NonNull KeyHolder keyHolder, int position) {
        keyHolder.tmnameView.setText(keyItems.get(position).getTmName());
        keyHolder.keyView.setText(keyItems.get(position).getKey());
        keyHolder.zptView.setText(String.valueOf(keyItems.get(position).getZpt()));
        keyHolder.lptView.setText(String.valueOf( keyItems.get(position).getLpt()));


        keyHolder.modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position bound here picks the item the dialog edits; the full refresh after
                // a save rebinds it.
                showEditDialog(position);
            }
        });
    }
    //持有层
    static class KeyHolder extends RecyclerView.ViewHolder {
        TextView tmnameView;
        TextView keyView;
        TextView zptView;
        TextView lptView;
        Button modifyButton;


        /**
         * Looks up the row's four text views and its edit button once, so binding only sets text
         * and the listener.
         */
        public KeyHolder(@NonNull View itemView) {
            super(itemView);
            tmnameView = (TextView)itemView.findViewById(R.id.tmname_tv);
            keyView = (TextView)itemView.findViewById(R.id.key_tv);
            zptView = (TextView)itemView.findViewById(R.id.zpt_tv);
            lptView = (TextView)itemView.findViewById(R.id.lpt_tv);
            modifyButton = (Button)itemView.findViewById(R.id.modify_btn);

        }

    }
}
