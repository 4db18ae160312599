/*
 * Shows one comment: avatar, gender icon, nickname, relative post time and text. One constructor
 * inflates its own layout and adds it. The other binds to an existing view passed in, which is not
 * added here. setComments fills all fields from a Comment and stores its userId, and a tap on the
 * avatar reports that id to the AvatarClickListener.
 */
package com.solravio.hela.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.community.Comment;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.imagecache.RecyclingImageView;

public class SocialCommentView extends HelaBaseView
{
    private RecyclingImageView avatarView;
    private ImageView genderView;
    private TextView nicknameView;
    private TextView postDateView;
    private TextView detailView;
    
    private AvatarClickListener listener;    
    private int commentId;
    private String tag = SocialCommentView.class.getSimpleName();

    public interface AvatarClickListener {
        public void onAvatarClick(final int userId);
    }

    @SuppressLint("InflateParams")
	public SocialCommentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LogUtil.enableTag(tag);
        
        LayoutInflater mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(R.layout.view_social_comment, null, true);
        bindViews(v, context, attrs);
        initListeners();
        addView(v, 0);
    }
    
    /**
     * Binds to the supplied view, which the superclass receives; this constructor does not add it
     * as a child.
     */
    public SocialCommentView(View v, Context context, AttributeSet attrs) {
        super(v, context, attrs);
        LogUtil.enableTag(tag);
        bindViews(v, context, attrs);
        initListeners();
    }
    
    /**
     * Must run after bindViews; before that, avatarView is null.
     */
    public void initListeners() {
        avatarView.setOnClickListener(avatarClickListener);
    }
    
    public void bindViews(View v, Context context, AttributeSet attrs) {
        this.avatarView = (RecyclingImageView) v.findViewById(R.id.SOCIAL_COMMENT_AVATAR);
        this.genderView = (ImageView) v.findViewById(R.id.SOCIAL_COMMENT_GENDER);
        this.nicknameView = (TextView) v.findViewById(R.id.SOCIAL_COMMENT_NICKNAME);
        this.postDateView = (TextView) v.findViewById(R.id.SOCIAL_COMMENT_POST_DATE);
        this.detailView = (TextView) v.findViewById(R.id.SOCIAL_COMMENT_DETAIL);
    }
    
    public ImageView getAvatarView() {
        return this.avatarView;
    }
    
	public void setComments(Comment comment) {
		if(comment == null)
			return;
		// The avatar is loaded only when networkHelper is set; otherwise the image view keeps
		// whatever it showed before.
		if(networkHelper != null)
			networkHelper.loadImage(avatarView, comment.avatar, this.networkCallback, true, true);
		setGender(comment.gender);
		setNickname(comment.nickname);
		setPostDate(comment.time);
		setDetails(comment.content);
		// The stored id is comment.userId, which the avatar click reports.
		this.commentId = comment.userId;
	}
    
    public void setDetails(String content) {
        // A null leaves the previous text in place, so a reused view can keep an older comment's
        // content.
        if(content == null)
            return;
        this.detailView.setText(content);
    }
    
    public void setGender(int gender) {
        // 0 selects the male icon, and any other value selects the female one.
        int resId = (gender == 0) ? R.drawable.gender_male_new : R.drawable.gender_female_new;
        this.genderView.setImageResource(resId);
    }
    
    public void setListener(AvatarClickListener listener) {
        this.listener = listener;
    }
    
    public void setNickname(String nickname) {
        if(nickname == null)
            return;
        this.nicknameView.setText(nickname);
    }
    
    public void setPostDate(long epoch) {
        String str = DateFormatUtil.getTimeAgo(epoch);
        this.postDateView.setText(str);
    }
    
    private OnClickListener avatarClickListener = new OnClickListener()
    {
        @Override
        public void onClick(final View view) {
            // Taps with no listener are dropped. Before setComments runs, commentId is 0.
            if(listener != null) {
                if(view.equals(avatarView)) {
                    listener.onAvatarClick(commentId);
                }
            }
        }
    };
}
