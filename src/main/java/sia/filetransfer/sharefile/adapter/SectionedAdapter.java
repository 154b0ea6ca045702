/*
 * Wraps another RecyclerView adapter and inserts title header rows between its items, so one list
 * shows grouped content. setSections turns each Section's content position into a list position
 * and keys the sections by it in a SparseArray. Every position-based call then asks isHeader
 * first, and either binds a header or translates the position with getContentPosition and hands it
 * to the content adapter. View types are shifted up by one so that type 0 is free for headers. The
 * observer registered in the constructor forwards the content adapter's change events in list
 * positions.
 */
package sia.filetransfer.sharefile.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>

{


    /**
     * Keyed by list position, so isHeader is a single lookup, and valueAt walks the sections in
     * ascending list order, which both position mappings rely on.
     */
    private SparseArray<Section> sections;
    private RecyclerView.Adapter     contentAdapter;

    private final Context context;
    /**
     * Starts true and is refreshed only by the two observer callbacks; while false the whole list,
     * headers included, reports zero rows.
     */
    private boolean hasContent = true;
    private int layoutRes;
    private int titleViewId;

    public SectionedAdapter(Context context, int layoutRes, int titleViewId, RecyclerView.Adapter contentAdapter) {

        sections = new SparseArray<Section>();
        this.layoutRes = layoutRes;
        this.titleViewId = titleViewId;

        this.contentAdapter = contentAdapter;
        this.context = context;

        contentAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged()
            {
                hasContent = contentAdapter.getItemCount()>0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount)
            {
                hasContent = contentAdapter.getItemCount()>0;
                // The range is passed on in list positions, from its first to its last item, so
                // it also covers any header in between.
                int listStart = getListPosition(positionStart);
                // Example with headers at list 0 and 4 (content positions 0 and 3): a change to
                // content 2..3 maps to list 3..5, so three rows are refreshed.
                SectionedAdapter.this.notifyItemRangeChanged(listStart, getListPosition(positionStart + itemCount - 1) - listStart + 1);
            }
        });

    }


    @Override
    public int getItemCount() {
        return hasContent ? contentAdapter.getItemCount() + sections.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)){
            return 0;
        }else {
            // Content view types are raised by one so they cannot collide with the header type 0;
            // onCreateViewHolder subtracts the same one before delegating.
            return contentAdapter.getItemViewType(getContentPosition(position)) + 1;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false), titleViewId);

        } else {
            return contentAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (isHeader(position)) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // sections is keyed by list position, so the adapter position itself finds the section
            // whose title is shown.
            headerViewHolder.titleView.setText(sections.get(position).title);

        } else {
            contentAdapter.onBindViewHolder(holder, getContentPosition(position));
        }
    }


    public void setSections(Section[] sections) {
        this.sections.clear();

        // Sorting by content position gives the order the offset loop below needs; equal positions
        // compare as 0 and still become separate headers, each with its own row.
        Arrays.sort(sections, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareSections((Section) o, (Section) o1);
            }

            public int compareSections(Section section, Section section2) {
                if (section.position == section2.position) {
                    return 0;
                }
                return section.position < section2.position ? -1 : 1;
            }
        });

        // each header shifts the following headers down by one row
        int offset = 0; 
        for (Section section : sections) {
            // Example: sections at content positions 3 and 0 sort to 0, 3 and get list positions 0
            // and 4.
            section.listPosition = section.position + offset;
            this.sections.append(section.listPosition, section);
            offset++;
        }

        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            // Header ids count down from Integer.MAX_VALUE by the header's index, so the first
            // header gets MAX_VALUE and the second MAX_VALUE - 1.
            return Integer.MAX_VALUE - sections.indexOfKey(position);
        }
        return contentAdapter.getItemId(getContentPosition(position));
    }

    // maps an adapter position to the position in the content adapter, -1 for headers
    public int getContentPosition(int position) {
        if (isHeader(position)){
            return -1;
        }
        int        offset   = 0;
        for (int i = 0; i < sections.size(); i += 1) {  
            if (sections.valueAt(i).listPosition > position) {
                break;
            }
            // Each header at or before the position removes one; with headers at list 0 and 4,
            // list position 5 gives 5 - 2 = 3.
            --offset;
        }
        return position + offset;

    }

    // maps a position in the content adapter to its adapter position, after the headers before it
    public int getListPosition(int contentPosition) {
        int offset = 0;
        // Counts sections whose content position is at or before the item; with sections at
        // content 0 and 3, content 3 maps to 3 + 2 = 5 and content 2 to 2 + 1 = 3.
        for (int i = 0; i < sections.size() && sections.valueAt(i).position <= contentPosition; i++) {
            offset++;
        }
        return contentPosition + offset;
    }

    public boolean isHeader(int position) {
        return sections.get(position) != null;
    }

    /**
     * A header shown before the content item at position; listPosition is filled in by
     * setSections.
     */
    public static class Section {
        int position; 

        CharSequence title;

        int listPosition;

        public Section() {
        }


        public Section(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }


        public CharSequence getTitle() {
            return this.title;
        }


        public void setTitle(CharSequence title) {
            this.title = title;
        }


        @Override
        public boolean equals(Object o) {
            Section section = (Section) o;
            return section.getTitle().equals(getTitle());
        }
    }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;


        /**
         * The header layout needs a TextView with titleViewId, since onBindViewHolder calls
         * setText on it for every header.
         */
        public HeaderViewHolder(View itemView, int titleViewId) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(titleViewId);
        }

    }

}
