package com.sections.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a flat list in which each item of type TYPE_SECTION heads the items
 * that follow it, up to the next header. Sections start collapsed and at most one is open at a
 * time; items holds the rows shown, so an adapter position is an index into items.
 */
public abstract class SectionedRecyclerAdapter<T extends SectionedRecyclerAdapter.Item> extends RecyclerView.Adapter<SectionedRecyclerAdapter.BaseViewHolder> {
    public static final int TYPE_SECTION = 1000;

    protected List<T> items = new ArrayList<>();
    private List<T> allItems = new ArrayList<>();
    private T expanded;
    private final LayoutInflater inflater;

    public SectionedRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes the full list, headers followed by their rows, and shows only the headers.
     */
    public void setItems(List<T> list) {
        allItems = list;
        expanded = null;
        items = new ArrayList<>();
        for (T item : list) {
            if (item.type == TYPE_SECTION) {
                items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Opens the section of the given header index, counted from the top, closing any other.
     */
    public void expandSection(int section, boolean animate) {
        for (T item : allItems) {
            if (item.type == TYPE_SECTION && section-- == 0) {
                if (item != expanded) {
                    toggle(item, animate);
                }
                return;
            }
        }
    }

    public boolean isSectionExpanded(int position) {
        return items.get(position) == expanded;
    }

    /**
     * Closes the open section, then opens the header's own section unless it was the open one.
     */
    private void toggle(T header, boolean animate) {
        if (expanded != null) {
            int start = items.indexOf(expanded) + 1;
            int count = rowsOf(expanded).size();
            items.subList(start, start + count).clear();
            if (animate) {
                notifyItemRangeRemoved(start, count);
                if (expanded != header) {
                    // rebinds the other header that closes, so its arrow turns back
                    notifyItemChanged(start - 1);
                }
            }
        }
        expanded = header == expanded ? null : header;
        if (expanded != null) {
            int start = items.indexOf(expanded) + 1;
            List<T> rows = rowsOf(expanded);
            items.addAll(start, rows);
            if (animate) {
                notifyItemRangeInserted(start, rows.size());
            }
        }
        if (!animate) {
            notifyDataSetChanged();
        }
    }

    private List<T> rowsOf(T header) {
        int start = allItems.indexOf(header) + 1;
        int end = start;
        while (end < allItems.size() && allItems.get(end).type != TYPE_SECTION) {
            end++;
        }
        return allItems.subList(start, end);
    }

    protected View inflate(int layoutRes, ViewGroup parent) {
        return inflater.inflate(layoutRes, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Item {
        public final int type;

        public Item(int type) {
            this.type = type;
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A header row: a tap toggles its section, turns the arrow and then calls onToggled.
     */
    public class SectionViewHolder extends BaseViewHolder {
        private final ImageView arrow;

        public SectionViewHolder(View itemView, ImageView arrow) {
            super(itemView);
            this.arrow = arrow;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    T header = items.get(position);
                    toggle(header, true);
                    arrow.animate().rotation(header == expanded ? 180 : 0);
                    onToggled();
                }
            });
        }

        public void bind(int position) {
            arrow.setRotation(isSectionExpanded(position) ? 180 : 0);
        }

        protected void onToggled() {
        }
    }
}
