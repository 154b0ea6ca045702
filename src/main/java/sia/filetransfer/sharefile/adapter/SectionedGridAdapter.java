/*
 * Inserts title header rows between the items of another adapter in a grid. It keeps a SparseArray
 * of sections keyed by list position, answers every position-based call by checking isHeader and
 * otherwise translating to a content position, and shifts content view types up by one to leave
 * type 0 for headers. The constructor also installs a SpanSizeLookup on the RecyclerView's
 * GridLayoutManager. Through it, headers and content rows other than type 1 stretch across the
 * row, while type-1 items share it. Header rows are inflated with both a title view and a check
 * box view.
 */
package sia.filetransfer.sharefile.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>

{

    /**
     * Keys are list positions in ascending order; isHeader depends on the key lookup, and both
     * position mappings depend on walking valueAt in that order.
     */
    private SparseArray<Section> sections;
    private RecyclerView.Adapter     contentAdapter;

    private final Context context;
    /**
     * Set from the content adapter's count on each forwarded change; when false, getItemCount
     * returns 0 and no headers show either.
     */
    private boolean hasContent = true;
    private int layoutRes;
    private int titleViewId;
    private int checkBoxId;
    /**
     * Held so the constructor can reach its layout manager.
     */
    private RecyclerView recyclerView;


    public SectionedGridAdapter(Context context, int layoutRes, int titleViewId,int checkBoxId, RecyclerView recyclerView, RecyclerView.Adapter contentAdapter) {

        sections = new SparseArray<Section>();
        this.layoutRes = layoutRes;
        this.titleViewId = titleViewId;
        this.checkBoxId = checkBoxId;

        this.contentAdapter = contentAdapter;
        this.context = context;
        this.recyclerView = recyclerView;

        contentAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                hasContent = contentAdapter.getItemCount()>0;
                SectionedGridAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount)
            {
                hasContent = contentAdapter.getItemCount()>0;
                // The range is passed on in list positions, from its first to its last item, so
                // it also covers any header in between.
                int listStart = getListPosition(positionStart);
                // Example: with headers at list 0 and 4, a content range starting at 1 with count
                // 3 (content 1..3) becomes list 2..5, a count of 4.
                SectionedGridAdapter.this.notifyItemRangeChanged(listStart, getListPosition(positionStart + itemCount - 1) - listStart + 1);
            }
        });

        // The RecyclerView must already have a GridLayoutManager when this adapter is created,
        // since the cast and setSpanSizeLookup run here.
        final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
        // headers and items of other view types span the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            // isHeader is tested first, so getContentPosition's -1 for headers is never passed to
            // the content adapter.
            @Override
            public int getSpanSize(int pos)
            {
                // Only content type 1 occupies a single span. Every other row takes
                // layoutManager.getSpanCount().
                return (isHeader(pos)
                        || contentAdapter.getItemViewType(getContentPosition(pos)) != 1 ? layoutManager.getSpanCount()
                        : 1);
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
            // Adding one keeps content types clear of header type 0; the span lookup checks the
            // content adapter's own, unshifted type.
            return contentAdapter.getItemViewType(getContentPosition(position)) + 1;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Every type-0 row is a CheckHeaderViewHolder, so the cast in onBindViewHolder holds
            // for each header.
            return new CheckHeaderViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false), titleViewId, checkBoxId);

        } else {
            return contentAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (isHeader(position)) {
            CheckHeaderViewHolder headerViewHolder = (CheckHeaderViewHolder) holder;
            headerViewHolder.titleView.setText(sections.get(position).title);

        } else {
            contentAdapter.onBindViewHolder(holder, getContentPosition(position));
        }
    }


    public void setSections(Section[] sections) {
        this.sections.clear();

        // Sections are ordered by content position before list positions are assigned; ties
        // compare equal, and each still gets its own header row.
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
            // Example: sections at content positions 0, 2 and 2 get list positions 0, 3 and 4.
            section.listPosition = section.position + offset;
            this.sections.append(section.listPosition, section);
            offset++;
        }

        // A full refresh is needed because every row after a new header moves.
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            // Header ids run down from Integer.MAX_VALUE by index, so the third header gets
            // MAX_VALUE - 2.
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
            // With headers at list 0, 3 and 4, list position 6 passes all three and maps to
            // content 3.
            --offset;
        }
        return position + offset;

    }

    // maps a position in the content adapter to its adapter position, after the headers before it
    public int getListPosition(int contentPosition) {
        int offset = 0;
        // The loop stops at the first section beyond the item, relying on the sort; with sections
        // at content 0, 2 and 2, content 2 maps to 2 + 3 = 5.
        for (int i = 0; i < sections.size() && sections.valueAt(i).position <= contentPosition; i++) {
            offset++;
        }
        return contentPosition + offset;
    }

    public boolean isHeader(int position) {
        return sections.get(position) != null;
    }

    public static class Section {
        /**
         * The content position this header precedes, set by callers through the constructor.
         */
        int position; 

        CharSequence title;

        /**
         * The header's row in the combined list, written by setSections.
         */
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


    public static class CheckHeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;


        public CheckBox checkBox;


        /**
         * Both ids are looked up in the inflated header layout once, when the holder is created.
         */
        public CheckHeaderViewHolder(View itemView, int titleViewId,int checkBoxId) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(titleViewId);
            checkBox = (CheckBox) itemView.findViewById(checkBoxId);


        }

    }

}
