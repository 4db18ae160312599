/*
 * Base layout for custom views that wires each one to a network service and an image loader. The
 * two-argument constructor and attachActivityAndService resolve the hosting activity and its
 * service through setupNetworkUtil; when a service is found it builds an ImageLoader and a
 * NetworkCallback whose byte results go to that loader to update images. Subclasses use these
 * through protected fields, which stay null until a service is resolved or passed in.
 */
package com.solravio.hela.baseview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;

public abstract class HelaBaseView extends RelativeLayout {

    private String logTag = HelaBaseView.class.getSimpleName();

    protected Activity activity;

    protected Context context;

    protected AttributeSet attributeSet;

    protected ClingNetWorkService networkService;

    protected ImageLoader networkHelper;

    protected NetworkCallback networkCallback;

    private Set<ImageView> imageViews;

    /**
     * Unlike the two-argument constructor, this one ignores the view argument and never calls
     * setupNetworkUtil, so the network fields stay null until attachActivityAndService runs.
     */
    public HelaBaseView(View view, Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.trace(logTag);

        this.context = context;
        this.attributeSet = attrs;

        imageViews = new HashSet<ImageView>();
    }

    public HelaBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.trace(logTag);

        this.context = context;
        this.attributeSet = attrs;

        imageViews = new HashSet<ImageView>();

        // 视图编辑器中不初始化网络
        if (!isInEditMode()){
            setupNetworkUtil(null);
        }

    }

    /**
     * 关联Activity及服务
     */
    public void attachActivityAndService(Activity activity,
                                         ClingNetWorkService networkService) {

        // A null activity keeps any activity already resolved from the context.
        if (activity != null) {
            this.activity = activity;
        }
        // Called with null, so networkService and the callback come from the activity, not from
        // the networkService argument; the argument only feeds the ImageLoader below, which
        // replaces the one built here.
        setupNetworkUtil(null);

        if (networkService != null) {
            networkHelper = new ImageLoader(networkService);
        }

    }

    protected void setupNetworkUtil(ClingNetWorkService ns) {
        if (null == ns) {
            // The activity is taken from the context only when none is set and the context is a
            // HelaBaseActivity; otherwise no service is found.
            if (activity == null) {
                if (context instanceof HelaBaseActivity) {
                    activity = (HelaBaseActivity) context;
                }
            }
            if (activity != null) {
                if (activity instanceof HelaBaseActivity) {
                    networkService = ((HelaBaseActivity) activity).getNetworkService();
                }
            }
        } else
            networkService = ns;

        // When no service resolves, networkHelper and networkCallback keep their previous values.
        if (networkService != null) {
            networkHelper = new ImageLoader(
                    networkService);

            networkCallback = new NetworkCallback() {

                @Override
                @Deprecated
                public void onStringResult(NetworkRequest request, String result) {

                }

                @Override
                public void onBytesResult(NetworkRequest request, Object result) {
                    // 更新图片ImageView
                    if (networkHelper != null) {
                        // networkHelper is read when the result arrives, so a loader replaced
                        // later by attachActivityAndService is the one used.
                        networkHelper
                                .updateImageView(
                                        activity,
                                        request.filePath,
                                        result);
                    }
                }

                @Override
                public boolean onHttpResponse(NetworkRequest request, HttpResponse result) {
                    // Returns false without acting, as does onMapResult; onStringResult and
                    // onFailure ignore their input.
                    return false;
                }

                @Override
                public boolean onMapResult(NetworkRequest request, HashMap<String, Object> data) {
                    return false;
                }

                @Override
                public void onFailure(NetworkRequest request, Object result) {

                }

            };

        }
    }

}
