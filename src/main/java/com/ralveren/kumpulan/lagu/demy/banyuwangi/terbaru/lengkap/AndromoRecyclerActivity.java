/*
 * Shows a list of titles in a RecyclerView and reports taps by position. Subclasses hand titles
 * over with setTitles and override onItemClick. The inner adapter keeps its own copy of the
 * titles, builds one padded TextView per row and maps each click back to the row's current adapter
 * position.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: a grid of titles above the ad layout.
 */
public class AndromoRecyclerActivity extends AppCompatActivity {
    /** The column count the grid starts from; ColumnGridLayoutManager adapts it to wide screens. */
    private static final int COLUMN_COUNT = 2;

    /**
     * One adapter per screen; setTitles swaps its list and redraws every row.
     */
    private final TitleAdapter adapter = new TitleAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The layout manager and adapter are set before any titles arrive, so the grid stays empty
        // until setTitles runs.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The simple class names of the configured activities.
     */
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.activity_names);
    }

    protected void setTitles(List<? extends CharSequence> titles) {
        // Copies the caller's list, so later changes to that list don't reach the grid until
        // setTitles is called again; notifyDataSetChanged then rebinds every row.
        adapter.titles = new ArrayList<CharSequence>(titles);
        adapter.notifyDataSetChanged();
    }

    /**
     * A tap on the title at this position.
     */
    protected void onItemClick(int position) {
    }

    private final class TitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<CharSequence> titles = new ArrayList<CharSequence>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // 16 dp converted to pixels for this screen's density, for example 32 px at density
            // 2.0, and applied on all four sides.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles.get(position));
            // The position is read when the tap happens rather than captured at bind time, so it
            // follows rows that have moved since they were bound.
            holder.itemView.setOnClickListener(view -> onItemClick(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }
}
