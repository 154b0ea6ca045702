/*
 * Binds game items to grid cells: each cell loads its thumbnail with Glide behind a randomly
 * picked flat colour placeholder and opens the game URL in a custom tab when tapped. Each position
 * gets its own view type, and each holder is marked non-recyclable when attached. Under a
 * StaggeredGridLayoutManager, positions 1 and 3 span the full width. Exceptions during creation,
 * binding and launching are printed.
 */
package com.example.games.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.games.model.GameItem;
import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;
import java.util.Random;

public class GameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    boolean fullSpan = true;
    private Context context;
    private ArrayList<GameItem> games;
    /**
     * Eight placeholder colours; randomPlaceholder picks one uniformly.
     */
    private ColorDrawable[] placeholderColors = {new ColorDrawable(Color.parseColor("#9ACCCD")), new ColorDrawable(Color.parseColor("#8FD8A0")), new ColorDrawable(Color.parseColor("#CBD890")), new ColorDrawable(Color.parseColor("#DACC8F")), new ColorDrawable(Color.parseColor("#D9A790")), new ColorDrawable(Color.parseColor("#D18FD9")), new ColorDrawable(Color.parseColor("#FF6772")), new ColorDrawable(Color.parseColor("#DDFB5C"))};

    public GameAdapter(Context context, ArrayList<GameItem> games, boolean fullSpan) {
        this.context = context;
        this.games = games;
        this.fullSpan = fullSpan;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, as it is read without a check.
        return games.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so a holder created for one
        // position is never reused for another.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_zop_item, parent, false);
            return new GameViewHolder(view);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final GameViewHolder gameViewHolder = (GameViewHolder) holder;
            final GameItem item = games.get(position);
            // A new placeholder colour is drawn on every bind, so it may differ when the same row
            // is bound again.
            Glide.with(context).load(item.getThumbnail()).apply(new RequestOptions().placeholder(randomPlaceholder())).into(gameViewHolder.thumbnail);
            gameViewHolder.nameText.setText(item.getTitle());
            gameViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Open the game in a Chrome custom tab
                        String url = item.getUrl();
                        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                        intentBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.app_bg_color));
                        intentBuilder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.app_bg_color));
                        CustomTabsIntent customTabsIntent = intentBuilder.build();
                        // Restricts the intent to that browser package; if the package is not
                        // installed, launchUrl throws ActivityNotFoundException, which the catch
                        // below prints.
                        customTabsIntent.intent.setPackage("com.android.chrome");
                        customTabsIntent.launchUrl(context, Uri.parse(url));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // instanceof already fails for null; only staggered-grid layout params qualify, so the
        // GridLayoutManager-based grid never gets full-span cells.
        if (params != null && (params instanceof StaggeredGridLayoutManager.LayoutParams)) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) params;
            if (holder.getAdapterPosition() == 1 || holder.getAdapterPosition() == 3) {
                sglp.setFullSpan(true);
            }
        }
        // Set on every attach, so RecyclerView discards the holder instead of reusing it after it
        // scrolls off.
        holder.setIsRecyclable(false);
    }

    public ColorDrawable randomPlaceholder() {
        // A new Random on each call, returning an index from 0 to 7.
        int rand = new Random().nextInt(placeholderColors.length);
        return placeholderColors[rand];
    }

    public class GameViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;

        public GameViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.ivThumb);
            nameText = v.findViewById(R.id.tvName);
        }
    }
}
