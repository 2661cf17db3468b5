/*
 * Builds its grid in code from the launcher_entries strings, with each cell a padded TextView. A
 * tap maps the cell's position to one of SCREENS or, past their end, to the store link.
 */
package com.ixvomex.dalexapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the six audio-player screens and the store link.
 */
public class MainActivity extends Activity {
    /**
     * The screens that the entries of R.array.launcher_entries open, in order; the entry after them
     * is the store link.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1582183348_67159a4347.class,
            Audioplayer_1582412939_b0d31034e5.class,
            Audioplayer_1582413844_971a30fce4.class,
            Audioplayer_1582415033_3ddac0e2fc.class,
            Audioplayer_1601629486_ca48f79ab6.class,
            Audioplayer_1621470042_fb84f9b623.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String[] entries = getResources().getStringArray(R.array.launcher_entries);
        RecyclerView grid = new DetachingRecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                // 32 raw pixels on every side; setPadding does not scale by density.
                view.setPadding(32, 32, 32, 32);
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(entries[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, not captured at bind time,
                        // so the cell opens the entry it currently shows.
                        open(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return entries.length;
            }
        });
        setContentView(grid);
    }

    private void open(int position) {
        // With six screens, positions 0 to 5 open them; position 6 and any later entry run the
        // store intent.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Googleplay_1621470061_64738d727e().runIntent(this);
        }
    }
}
