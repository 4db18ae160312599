/*
 * RecyclerView adapter that can show one header view at adapter position 0 ahead of a list of
 * items. View type 0 marks the header and 1 marks items. While a header is set, item positions
 * shift down by one, and subclasses create and bind only item holders. On attach to a grid or
 * staggered-grid layout the header spans the full row.
 */
package com.solravio.hela.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class HeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

  /**
   * Item objects in the order they were added; clearItems empties this list without notifying the
   * RecyclerView.
   */
  private ArrayList<Object> items = new ArrayList<>();
  private OnItemClickListener itemClickListener;

  private View headerView;


  public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

  public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object item);

  /**
   * Reported as an insertion at position 0, which shifts every item row down by one.
   */
  public void setHeaderView(View view) {
    headerView = view;
    notifyItemInserted(0);
  }

  public View getHeaderView() {
    return headerView;
  }

  public void setItemClickListener(OnItemClickListener listener){
    itemClickListener = listener;
  }

  /**
   * Uses the layout position; e.g. with a header, the holder at layout position 3 maps to items
   * index 2.
   */
  public int getDataPosition(RecyclerView.ViewHolder holder){
    return holder.getLayoutPosition() - (headerView != null ? 1 : 0);
  }

  public void addItems(ArrayList<Object> newItems){
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  public void clearItems() {
    items.clear();
  }

  @Override
  public int getItemCount()
  {
    // The header counts as one extra row.
    return headerView == null ? items.size() : items.size()+1;
  }

  @Override
  public int getItemViewType(int position)
  {
    // Without a header every row is an item, so position 0 is type 1 too.
    if(headerView == null){
      return 1;
    }
    return position == 0 ? 0 : 1;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
    if (manager instanceof GridLayoutManager) {
      final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
      gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position)
        {
          // The header takes every span of its row, and each item takes one.
          return getItemViewType(position) == 0 ? gridLayoutManager.getSpanCount() : 1;
        }
      });
    }
  }


  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    int viewType = getItemViewType(position);

    if(viewType == 0){
      // The header holder has nothing to bind.
      return;
    }

    int dataPosition = getDataPosition(holder);
    final Object item = items.get(dataPosition);
    onBindItemViewHolder(holder, dataPosition, item);
    if (itemClickListener != null) {
      // Position and item are captured at bind time, and the listener is replaced on each rebind,
      // so the values match the row's current data.
      final int finalDataPosition = dataPosition;
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          itemClickListener.onItemClick(finalDataPosition, item);
        }
      });
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // Type 0 occurs only while a header is set, and each call wraps the same header view in a new
    // holder.
    if(headerView != null && viewType == 0){

      return new HeaderViewHolder(headerView);
    }
    return onCreateItemViewHolder(parent, viewType);
  }

  @Override
  public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
  {
    super.onViewAttachedToWindow(holder);
    ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
    if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
      StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
      // Layout position 0 gets full span; other rows are set back to single span because holders
      // are recycled.
      p.setFullSpan(holder.getLayoutPosition() == 0);
    }
  }

  public class HeaderViewHolder extends RecyclerView.ViewHolder{
    public HeaderViewHolder(View itemView){
      super(itemView);
    }
  }

  public interface OnItemClickListener<T>{
    void onItemClick(int position, T item);
  }
}
