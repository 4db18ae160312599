/*
 * Full-screen pager of images, taken either from a URL list in the launching intent's extras or
 * from a bitmap list held in GlobalCache. A non-empty URL list takes precedence: the pager adapter
 * is attached only in onNetworkReady, which then jumps to the start index, shows the page counter
 * and listens for page changes, while a bitmap list gets the adapter straight away in onCreate.
 * Each page is a ZoomImageView created on demand and stored by position in imageViews. The back
 * key and a single tap both close the screen, and onDestroy clears the shared bitmap list.
 */
package com.solravio.hela.util.imagepreview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.GlobalCache;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaGestureActivity;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public class ImagePreview extends HelaGestureActivity {
    private final String tag = ImagePreview.class.getSimpleName();

    private ViewPager pager;
    private ImageView[] imageViews;
    private ArrayList<String> imageUrls = null;
    private ArrayList<Bitmap> bitmaps = null;
    /**
     * Page shown first; stays 0 unless the intent's imageindex is strictly between 0 and the URL
     * count.
     */
    private int startIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(tag);

        // Read before the intent so the checks below can fall back on it when no URLs are passed.
        bitmaps = GlobalCache.getInstance().bitmapList;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                imageUrls = bundle.getStringArrayList("imagelist");
                if (imageUrls != null) {
                    int _startIndex = bundle.getInt("imageindex");
                    // Example: with 3 URLs, an index of 2 is kept, while 3 or -1 leaves startIndex
                    // at 0.
                    if (_startIndex > 0 && _startIndex < imageUrls.size()) {
                        startIndex = _startIndex;
                    }
                }
            }
        }

        if (bitmaps == null && (imageUrls == null || imageUrls.size() <= 0)) {
            closeActivity(); // abnormal case, need to close
        }

        launchingActivity = true;
        setContentView(R.layout.activity_image_preview);

        pager = (ViewPager) findViewById(R.id.image_preview_pager);

        if (imageUrls != null && imageUrls.size() > 0) {
            LogUtil.debug(tag, "img size: %d, url:%s", imageUrls.size(), imageUrls.get(0));
            imageViews = new ImageView[imageUrls.size()];

            // For URLs the adapter is not set here; onNetworkReady attaches it later.
            shouldBindNetwork = true;
        } else if (bitmaps != null && bitmaps.size() > 0) {
            pager.setAdapter(adapter);
            imageViews = new ImageView[bitmaps.size()];
        }
    }

    /**
     * Pages are counted and filled with the same URL-over-bitmap precedence that onCreate uses.
     */
    private PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // Same precedence as onCreate: a non-empty URL list decides the count.
            return (imageUrls != null && imageUrls.size() > 0) ? imageUrls.size()
                    : (bitmaps != null ? bitmaps.size() : 0);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            ZoomImageView imageView = new ZoomImageView(getApplicationContext());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setBackgroundColor(Color.BLACK);

            if (imageUrls != null && imageUrls.size() > 0) {
                showProgress();
                // A tag is stripped from the stored name before loading; loadListener receives the
                // result and dismisses the progress shown above.
                String imageUrlString = HelaCommonUtil.stripTagFromFileName(imageUrls.get(position));
                loadImageWithDelay(imageView, imageUrlString, loadListener, false, false, Color.BLACK);
            } else if (bitmaps != null) {
                imageView.setImageBitmap(bitmaps.get(position));
            }

            container.addView(imageView);

            // Stored so destroyItem can remove the same view by position; the array was sized in
            // onCreate to the list chosen there.
            imageViews[position] = imageView;
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(imageViews[position]);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updatePageNumber(position);
        }
    };

    private void updatePageNumber(int position) {
        TextView numberText = (TextView) findViewById(R.id.Txtv_Image_Preview_Image_Num);
        int count = imageUrls.size();
        if (count > 0) {
            // Example: position 0 of 5 images shows "1 / 5".
            String str = String.format("%d / %d", position + 1, count);
            numberText.setText(str);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        closeActivity(); // tapping on the screen to close activity
        // Returns false after closing, leaving the event unconsumed.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onNetworkReady() {
        pager.setAdapter(adapter);
        pager.setCurrentItem(startIndex);
        updatePageNumber(startIndex);
        // Paired with the removal in onPause.
        pager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onPause() {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (bitmaps != null) {
            // Cleared only when this screen picked up a bitmap list, so the shared list is dropped
            // once its preview ends.
            GlobalCache.getInstance().bitmapList = null;
        }
        super.onDestroy();
    }

    private NetworkCallback loadListener = new NetworkCallback() {
        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse res) {
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object obj) {
            dismissProgress();
            // Hands the downloaded result, together with the request's file path, to getImageView.
            getImageView(request.filePath, obj);
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> resPath) {
            return false;
        }

        @Override
        public void onFailure(NetworkRequest request, Object obj) {
            // On failure only the progress indicator is removed; the page keeps its black
            // background.
            dismissProgress();
        }

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest request, String error) {
        }
    };
}
