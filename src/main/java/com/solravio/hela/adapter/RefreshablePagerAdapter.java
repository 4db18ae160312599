package com.solravio.hela.adapter;

import android.view.View;

import java.util.List;

public class RefreshablePagerAdapter extends ListPagerAdapter
{
  public RefreshablePagerAdapter (List<View> views)
  {
    super (views);
  }

  private int pendingResets = 0;


  @Override
  public int getItemPosition (Object object)
  {
    if (pendingResets > 0)
    {
      pendingResets -= 1;
      // -2 is PagerAdapter.POSITION_NONE. The next getCount() calls after notifyDataSetChanged
      // return it, so each page is recreated.
      return -2;
    }
    return super.getItemPosition (object);
  }

  @Override
  public void notifyDataSetChanged ()
  {
    // The count is taken before super.notifyDataSetChanged() runs.
    pendingResets = getCount ();
    super.notifyDataSetChanged ();
  }

}
