/*
 * Lists students by id and name, with delete and edit dialogs on each row. Both dialogs write to
 * the given table through NameDatabaseHelper, matching rows on sid, and then update the shared
 * Student list. Deleting removes the list entry and refreshes all rows. Editing writes the new id
 * and name under the old sid, then updates the Student and refreshes only that row.
 */
package com.raldetec.jindaomr;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StudentAdapter extends  RecyclerView.Adapter<StudentAdapter.StudentHolder>{
    private List<Student> students;
    private Context context;
    private String tableName;

    public StudentAdapter(List<Student> students, Context context,String tableName  ) {
          this.students=students;
          this.context=context;
          this.tableName=tableName;

    }

    /**
     * Shows the sid and name for confirmation; only the confirm button writes.
     */
    private void showDeleteDialog(int p) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("删除提醒");
        builder.setMessage("您确定要删除(" + " " + students.get(p).getSid() +" "+students.get(p).getName() + ") 吗?");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {//通过接口创建确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       //删数据库
                        SQLiteDatabase db = new NameDatabaseHelper(context).getWritableDatabase();
                        // Every row with this sid is deleted, so rows that share an id go
                        // together.
                        db.delete(tableName, "sid=?", new String[]{students.get(p).getSid()});
                        // The database is closed before memory changes. The full refresh then
                        // rebinds rows, so listener positions match the shortened list.
                        db.close();
                        //删内存
                        students.remove(p);
                        // 界面刷新
                        notifyDataSetChanged();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {//通过接口创建取消按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();

    }

    /**
     * Prefills the id and name from students.get(p). Confirm writes both fields exactly as typed,
     * without trimming, so empty fields are stored as empty strings.
     */
    private void showEditDialog(int p) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view=inflater.inflate(R.layout.dialog_name,null,false);
        builder.setView(view);
        builder.create();

        final EditText idEdit=view.findViewById(R.id.edtid);
        final EditText nameEdit=view.findViewById(R.id.edtname);

        idEdit.setText(students.get(p).getSid());
        nameEdit.setText(students.get(p).getName());

        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = new NameDatabaseHelper(context).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("sid", idEdit.getText().toString());
                        values.put("name", nameEdit.getText().toString());
                        // The where clause uses the old sid still held in the list, so this must
                        // run before setSid below. Changing the id renames every row that had it.
                        db.update(tableName, values, "sid=?", new String[]{students.get(p).getSid()});
                        values.clear();
                        db.close();
                        //更新内存
                        students.get(p).setName(nameEdit.getText().toString());
                        // setSid runs only after the update above; then only row p is rebound, as
                        // no other student changed.
                        students.get(p).setSid(idEdit.getText().toString());
                        //更新界面
                        notifyItemChanged(p);
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                           //取消则不需要执行任何操作
                    }
                });

        builder.show();
    }
    /**
     * Binds the text and sets listeners holding position i, which are renewed on each rebind.
     */
    @Override
    public void onBindViewHolder(@NonNull StudentHolder studentHolder, int i) {
        studentHolder.nameView.setText(students.get(i).getName());
        studentHolder.idView.setText(students.get(i).getSid());
        studentHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(i);
            }
        });

        studentHolder.modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  showEditDialog(i);
            }
        });

    }

    @NonNull
    @Override
    public StudentHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.name_item,viewGroup,false);
        StudentHolder holder = new StudentHolder(itemView);
        return holder;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    static class StudentHolder extends RecyclerView.ViewHolder{
        TextView idView;
        TextView nameView;
        Button deleteButton;
        Button modifyButton;


        /**
         * Caches the id and name views plus the delete and modify buttons for binding.
         */
        public StudentHolder(@NonNull View itemView) {
            super(itemView);
            idView = (TextView)itemView.findViewById(R.id.id_tv);
            nameView = (TextView)itemView.findViewById(R.id.name_tv);
            deleteButton = (Button)itemView.findViewById(R.id.delete_btn);
            modifyButton = (Button)itemView.findViewById(R.id.modify_btn);
        }
    }


}
