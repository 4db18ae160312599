/*
 * Feeds a sectioned list with social posts. setData stores the raw sections, and
 * computeSectionSizes records each section's row count in sectionSizes and collects posts into
 * items, either turning "contents" maps into Topic objects or taking an "articlelist" list as it
 * is. getItemId turns a flat position into an index within its section. getItem reads position 0
 * from the first raw section and later positions from items. getItemViewType gives position 0 type
 * 0 and posts a type from 1 to 15, and getView builds one configured SocialContentView per new row
 * and binds the post to it.
 */
package com.solravio.hela.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.solravio.hela.R;
import com.solravio.hela.baseview.SocialContentView;
import com.solravio.hela.community.Topic;
import com.solravio.hela.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocialContentAdapter extends SectionedAdapter {

  public interface AdapterMarker {   }

  protected boolean showHeader;
  protected ArrayList<Topic> items;

  /**
   * These flags are copied into a SocialContentView only when its row is inflated, so a change
   * reaches only rows created afterwards, and recycled rows keep their earlier settings.
   */
  public boolean showLike, showComment, showShare, showMore, showTime, showLocation,showTag;

  private String logTag;
  private SocialContentView.SocialContentListener listener;

  /**
   * Maps a topic's image count and comment count to a view type (1-15).
   */
  private int computeViewType(Topic topic) {

    if(topic == null) {
      return 1;
    }
    int imageCount = 0;
    if(topic.imageUrl != null) {

      if (topic.imageUrl instanceof String) {
        imageCount = 1;
      } else if (topic.imageUrl instanceof List) {
        ArrayList<String> imageUrlList = (ArrayList<String>)topic.imageUrl;
        imageCount = imageUrlList.size();
      }

    }
    int commentCount = topic.commentCount;

    // Examples: 3 images and no comments give 3, no images and 1 comment give 6, and 5 images with
    // 4 comments give 14. More than 9 images matches no branch, so the type stays 1.
    int type = 1;
    if(imageCount == 0 && commentCount == 0 ) {
      type = 1;
    } else if(imageCount<=2 && commentCount == 0 ) {
      type = 2;
    } else if(imageCount<=4 && commentCount== 0 ) {
      type = 3;
    } else if(imageCount<=6 && commentCount == 0 ) {
      type = 4;
    } else if(imageCount<=9 && commentCount == 0 ) {
      type = 5;
    } else if(imageCount == 0 && commentCount == 1 ) {
      type = 6;
    } else if(imageCount == 0 && commentCount >= 2 ) {
      type = 7;
    } else if(imageCount<=2 && commentCount == 1 ) {
      type = 8;
    } else if(imageCount<=4 && commentCount == 1 ) {
      type = 9;
    } else if(imageCount<=6 && commentCount == 1 ) {
      type = 10;
    } else if(imageCount<=9 && commentCount == 1 ) {
      type = 11;
    } else if(imageCount<=2 && commentCount >= 2 ) {
      type = 12;
    } else if(imageCount<=4 && commentCount >= 2 ) {
      type = 13;
    } else if(imageCount<=6 && commentCount >= 2 ) {
      type = 14;
    } else if(imageCount<=9 && commentCount >= 2 ) {
      type = 15;
    }

    return type;

  }

  @Override
  public void setData(List<? extends Map<String, ?>> sections) {
    data = sections;

    // Cleared first because computeSectionSizes appends Topics from "contents" entries, so without
    // this a second setData would duplicate the posts.
    if(items != null) {
      items.clear();
    }
    computeSectionSizes(sections);
    notifyDataSetChanged();
  }

  @Override
  protected void computeSectionSizes(List<? extends Map<String, ?>> sections) {
    if (sections != null) {
      // There is room for 17 sections, and more would index past the array. Slots left at 0 add
      // nothing in getItemId.
      sectionSizes = new int[17];
      Iterator<? extends Map<String, ?>> iter = sections.iterator();
      int idx = 0;
      while (iter.hasNext()) {
        Map<String, ?> section = iter.next();
        boolean keyFound = false;
        // A section's size becomes the size of its last List value in key order. A non-List value
        // stops the scan, and the section then counts as one row.
        for (String key : section.keySet()) {
          Object obj = section.get(key);
          if(key.equalsIgnoreCase("contents")) {
            if(obj instanceof List) {
              List<Map<String,Object>> listItems = (List<Map<String,Object>>)obj;
              for (Map<String,Object> curItem : listItems) {
                if(items == null) {
                  items = new ArrayList<Topic>();
                }
                Topic curTopic = new Topic(curItem);
                items.add(curTopic);
              }
            }
          } else if(key.equalsIgnoreCase("articlelist")) {
            if(obj instanceof List) {
              if(items == null) {
                items = new ArrayList<Topic>();
              }
              // "articlelist" replaces every post gathered so far, including posts from earlier
              // "contents" entries, and its elements are taken to be Topic objects already.
              items.clear();
              items.addAll((ArrayList<Topic>)obj);
            }
          }
          if (obj instanceof List) {
            List<?> list = (List<?>)obj;
            sectionSizes[idx] = list.size();
            keyFound = true;
            LogUtil.debug(logTag, "found %d for key:%s", sectionSizes[idx], key);
          } else {
            keyFound = false;
            break;
          }
        }

        // Example: {"contents": [a, b, c]} gives 3, while a section with no keys or with a
        // non-List value gives 1.
        if (!keyFound) {
          sectionSizes[idx] = 1;
          LogUtil.debug(logTag, "no list found, index=%d", idx);
        }
        idx++;
      }
    }
  }

  @Override
  public Object getItem(int sectionAndPos) {
    long itemIdx = getItemId(sectionAndPos);
    Object result = null;
    // the first position comes from the first section of the raw data
    if (sectionAndPos < 1) {
      if (data != null && data.size() > 0) {
        Map<String, ?> section = data.get(0);
        for (String key : section.keySet()) {
          Object obj = section.get(key);
          if (obj instanceof List) {
            List<?> list = (List<?>)obj;
            result = list.get((int)itemIdx);
          } else {
            // A non-List entry in the first section makes the whole section map the item.
            return section;
          }
        }
      }
    } else {
      // Later positions index the flat items list by their offset within their own section, and
      // past its end the result is null.
      if(items != null && itemIdx<items.size() ) {
        result = items.get((int)itemIdx);
      }
    }
    return result;
  }

  @Override
  public long getItemId(int sectionAndPos) {
    // Subtracts section sizes until the position fits. Example: with sizes [1, 3, ...], position 2
    // gives 2 - 1 = 1, and a position past all sections gives 0.
    long result = 0;
    int pos = sectionAndPos;
    if (sectionSizes != null) {
      for (int i = 0; i < sectionSizes.length; i++) {
        if (pos < sectionSizes[i]) {
          result = pos;
          break;
        }
        pos -= sectionSizes[i];
      }
    }
    return result;
  }

  @Override
  public int getItemViewType(int position) {
    int result = 0;
    // Position 0 is type 0, which getView answers with a plain empty View.
    if (position < 1) {
      result = 0;
    } else {
      if (sectionSizes != null) {
        // A null item, as when the index runs past items, is typed 1 by computeViewType.
        Topic item = (Topic)getItem(position);
        result = computeViewType(item);
      }
    }
    return result;
  }

  @SuppressLint("InflateParams") @Override
  public View getView(int sectionAndPos, View convertView, ViewGroup parent) {
    View result = convertView;
    int viewType = getItemViewType(sectionAndPos);
    if (result == null) {
      // All post types share one layout, so the separate types only keep recycled rows apart by
      // bucket.
      switch (viewType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        {
          // Inflated without a parent, so the layout's root layout parameters are not applied; the
          // lint warning for that is suppressed above.
          result = inflater.inflate(R.layout.view_social_content, null);
          SocialContentView socialContentView = new SocialContentView(result, context, null);
          socialContentView.attachActivityAndService(activity, networkService);
          socialContentView.setListener(listener);
          socialContentView.setDateOnlyMode(showHeader);
          socialContentView.simpleCommentMode = showComment;
          socialContentView.likeAvatarsEnabled = showLike;
          socialContentView.likeSeparatorVisible = showShare;
          socialContentView.followEnabled = showMore;
          socialContentView.commentTitleVisible = showTime;
          socialContentView.singleImageMode = showLocation;
          socialContentView.compactHeader = showTag;
          // The tag carries the SocialContentView, so a recycled row is rebound without building
          // it again.
          result.setTag(socialContentView);
        }
        break;
        default:
          return new View(parent.getContext());
      }
    }
    Object item = getItem(sectionAndPos);
    // Only Topic items are bound, and the first-section entry at position 0 is not one.
    if (item instanceof Topic) {
      Topic topic = (Topic)item;
      switch (viewType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        {
          SocialContentView socialView = (SocialContentView)result.getTag();
          socialView.bindPost(topic);
        }
        break;
        default:
          break;
      }
    }
    return result;
  }

}
