/*
 * Shows a list of DetailRecord objects in a RecyclerView, one detail_item row per record.
 * onCreateViewHolder inflates a row and caches its five TextViews in a holder; onBindViewHolder
 * copies tmName, key, zpt, rate and result into them for each position.
 */
package com.raldetec.jindaomr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.DetailViewHolder> {
    private List<DetailRecord> detailList;

    static class DetailViewHolder extends RecyclerView.ViewHolder{
        TextView tmNameView, keyView, zptView, rateView, resultView;

        public DetailViewHolder(View view){
            super(view);
            tmNameView = (TextView) view.findViewById(R.id.tmname_tv);
            keyView = (TextView) view.findViewById(R.id.key_tv);
            zptView = (TextView) view.findViewById(R.id.zpt_tv);
            rateView = (TextView) view.findViewById(R.id.zql_tv);
            resultView = (TextView) view.findViewById(R.id.result_tv);
        }
    }

    public DetailAdapter(List<DetailRecord> detailRecords, Context context){
        // Keeps the caller's list itself rather than a copy, so the caller must notify the adapter
        // after changing that list.
        detailList = detailRecords;
    }

    @Override
    public int getItemCount() {
        return detailList.size();
    }

    @Override
    public void onBindViewHolder( DetailAdapter.DetailViewHolder holder, int position) {

        holder.tmNameView.setText(detailList.get(position).getTmName());
        holder.keyView.setText(detailList.get(position).getKey());
        // A float zpt appears as text such as 2.0, and String.valueOf turns a null rate or result
        // into the text "null".
        holder.zptView.setText(String.valueOf(detailList.get(position).getZpt()));
        holder.rateView.setText(String.valueOf(detailList.get(position).getRate()));
        holder.resultView.setText(String.valueOf(detailList.get(position).getResult()));

    }

    @Override
    public DetailAdapter.DetailViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the row itself while parent still
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_item, parent, false);
        DetailViewHolder holder = new DetailViewHolder(view);
        return holder;

    }

}
