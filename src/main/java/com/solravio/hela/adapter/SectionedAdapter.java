/*
 * Base list adapter that flattens a list of section maps into one sequence of rows. Each section
 * gives as many rows as its list value holds, or one row when the map holds a non-list value. The
 * section index serves as the view type and the offset within the section as the item id, both
 * found by walking sectionSizes. init stores the context as the activity, takes the network
 * service from it and creates the image loader, whose byte results arrive through networkListener.
 */
package com.solravio.hela.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBaseActivity;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

abstract public class SectionedAdapter extends BaseAdapter
{
  private static final String TAG = "a";

  protected Set <RecyclingImageView> recycledViews;

  protected List <? extends Map <String, ?>> data = null;
  protected int [] sectionSizes = null;

  protected Context context;
  protected Activity activity;

  /**
   * Guards data and sectionSizes during init, setData and getItem; notifyAll wakes any thread that
   * waits on this monitor.
   */
  protected Object lock = new Object ();
  protected int pendingCount = 0;

  protected LayoutInflater inflater = null;

  protected ClingNetWorkService networkService;

  protected ImageLoader imageLoader;

  protected SectionedAdapter ()
  {
  }

  public SectionedAdapter (Context context, List <? extends Map <String, ?>> data)
  {
    init (context, data);
  }

  protected void init (Context context, List <? extends Map <String, ?>> data)
  {
    synchronized (lock)
    {
      LogUtil.trace (TAG);
      this.context = context;
      this.data = data;
      inflater = LayoutInflater.from (context);
      recycledViews = new HashSet<RecyclingImageView> ();
      // The context must be the base activity type, or this cast throws ClassCastException.
      activity = ((HelaBaseActivity) context);

      HelaBaseActivity baseActivity = (HelaBaseActivity) activity;
      networkService = baseActivity.getNetworkService ();

      // Kept across repeated init calls, so only the first call creates a loader.
      if (imageLoader == null)
      {
        imageLoader = new ImageLoader (networkService);
      }

      computeSectionSizes (data);
    }
  }

  public void setData (List <? extends Map <String, ?>> data)
  {
    synchronized (lock)
    {
      this.data = data;
      computeSectionSizes (data);
      notifyDataSetChanged ();
      lock.notifyAll ();
    }
  }

  /**
   * When every value is a list, the size is that of the last list in key order; an empty map or
   * any non-list value gives 1. E.g. sections [{items: 3-element list}, {title: string}] give
   * sizes [3, 1]. Null data leaves sectionSizes as it was.
   */
  protected void computeSectionSizes (List <? extends Map <String, ?>> data)
  {
    if (data != null)
    {
      sectionSizes = new int [data.size ()];
      int i = 0;
      for (Map <String, ?> dataSection : data)
      {
        boolean noList = true;
        for (String key : dataSection.keySet ())
        {
          Object obj = dataSection.get (key);
          if (obj instanceof List)
          {
            List <?> list = (List <?>) obj;
            sectionSizes [i] = list.size ();
            noList = false;
          }
          else
          {
            // A single non-list value turns the whole section into one row.
            noList = true;
            break;
          }
        }
        if (noList)
        {
          sectionSizes [i] = 1;
          LogUtil.log (TAG, "no list found, index=%d", i);
        }
        i += 1;
      }
    }
  }

  @Override
  public int getCount ()
  {

    int sectionCount = 0;
    if (sectionSizes != null)
    {
      for (int i = 0; i < sectionSizes.length; i += 1)
      {
        // Sum of the section sizes, e.g. [3, 1] gives 4; the result is 0 until sizes exist.
        sectionCount += sectionSizes [i];
      }
    }
    return sectionCount;
  }

  @Override
  public Object getItem (int position)
  {
    synchronized (lock)
    {
      // position within the section.
      long index = getItemId (position);

      // In which section (0 based) is this position.
      int section = getItemViewType (position);
      Object object = null;

      // Matches computeSectionSizes: a section with any non-list value returns the map itself,
      // otherwise the element at index from the last list that is long enough.
      if (section < data.size ())
      {
        Map <String, ?> map = data.get (section);
        for (String key : map.keySet ())
        {
          Object temp = map.get (key);
          if (temp instanceof List)
          {
            if (index < ((List <?>) temp).size ())
            {
              object = ((List <?>) temp).get ((int) index);
            }
          }
          else
          {
            object = map;
            break;
          }
        }

      }

      lock.notifyAll ();

      return object;
    }
  }

  @Override
  public long getItemId (int position)
  {
    // Subtracts whole section sizes until the position falls inside one; with sizes [3, 1],
    // position 3 becomes offset 0. Positions past the end give 0.
    if (sectionSizes != null)
    {
      int i;
      for (i = 0; i < sectionSizes.length; i += 1)
      {
        if (position < sectionSizes [i])
        {
          return position;
        }
        else
        {
          position -= sectionSizes [i];
        }
      }
    }
    return 0;
  }

  @Override
  public int getItemViewType (int position)
  {
    // Uses the same walk as getItemId but returns the section index, so each section has its own
    // view type; positions past the end give 0.
    if (sectionSizes != null)
    {
      int i;
      for (i = 0; i < sectionSizes.length; i += 1)
      {
        if (position < sectionSizes [i])
        {
          return i;
        }
        else
        {
          position -= sectionSizes [i];
        }
      }
    }
    return 0;
  }

  @Override
  public int getViewTypeCount ()
  {
    return sectionSizes != null ? (sectionSizes.length) : 0;
  }

  /**
   * Only byte results do anything: they update the image for the request's file path. The other
   * callbacks do nothing, and those that return a value return false.
   */
  protected NetworkCallback networkListener = new NetworkCallback ()
  {
    @Override
    public void onFailure (NetworkRequest request, Object response)
    {
    }

    @Override
    @Deprecated
    public void onStringResult (NetworkRequest request, String response)
    {
    }

    @Override
    public boolean onMapResult (NetworkRequest request, HashMap <String, Object> response)
    {
      return false;
    }

    @Override
    public boolean onHttpResponse (NetworkRequest request, HttpResponse response)
    {
      return false;
    }

    @Override
    public void onBytesResult (NetworkRequest request, Object response)
    {
      if (imageLoader != null)
      {
        imageLoader.updateImageView (activity, request.filePath, response);
      }
    }

  };

}
