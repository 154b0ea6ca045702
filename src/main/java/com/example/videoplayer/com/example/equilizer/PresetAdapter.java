/*
 * Turns a list of presets into one-line text rows for a list popup, one row per preset in list
 * order. The row whose name equals VideoPlayerActivity.currentPresetName is drawn white on blue,
 * and every other row black on transparent.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.videoplayer.activity.VideoPlayerActivity;

import java.util.List;

/**
 * The preset popup's rows: one name each, the preset now applied
 * (VideoPlayerActivity.currentPresetName) highlighted.
 */
public class PresetAdapter extends BaseAdapter {
    private final Context context;
    private final List<Preset> presets;

    public PresetAdapter(Context context, List<Preset> presets) {
        this.context = context;
        this.presets = presets;
    }

    @Override
    public int getCount() {
        return presets.size();
    }

    @Override
    public Preset getItem(int position) {
        return presets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // preset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; otherwise one is inflated from the platform
        // one-line layout, whose root is a TextView.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        String name = presets.get(position).getName();
        row.setText(name);
        boolean current = name.equals(VideoPlayerActivity.currentPresetName);
        // Both colours are set on every call, because a recycled row may still carry the highlight
        // of the preset it showed before.
        row.setTextColor(current ? Color.WHITE : Color.BLACK);
        row.setBackgroundColor(current ? Color.parseColor("#1565C0") : Color.TRANSPARENT);
        return row;
    }
}
