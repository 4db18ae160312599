/*
 * Renders one social post (a Topic) as a list item: a header with avatar, name, date, location and
 * a category row, a body with text and either an image grid, a track tip or a bubble tip, a hidden
 * action panel, a like-avatar strip and a comment list. The host sets the public mode flags, calls
 * setListener, then calls bindPost for each post. bindPost reads the flags and fills every
 * section, so a flag change shows only after the next bind. The view keeps the bound post, and the
 * shared click handlers use it to report which button was pressed and for which post or user.
 * Every bind collapses the action panel, and each collapse is reported through onCollapsed.
 */
package com.solravio.hela.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.community.Comment;
import com.solravio.hela.community.Topic;
import com.solravio.hela.social.tip.bubblesubview.HelaBubbleTipView;
import com.solravio.hela.social.tip.mapsubview.HelaTrackTipView;
import com.solravio.hela.util.AnimationHelper;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.util.SessionState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Display social post info/details as a list item
 */

public class SocialContentView extends HelaBaseView
{
    /**
     * Log tag; both constructors pass it to LogUtil.trace.
     */
    private String tag = SocialContentView.class.getSimpleName();

    private RecyclingImageView avatarView;
    private ImageView genderIcon;
    private TextView nicknameText;
    private TextView postDateText;
    private TextView locationText;
    private TextView followText;
    private View sportLayout;
    private ImageView sportLogoIcon;
    private TextView sportTitleText;
    private TextView checkDaysText;
    /**
     * Set by setDateOnlyMode and read by bindPost to decide whether the header shows date and time
     * in place of nickname and relative date.
     */
    private boolean dateOnlyMode = false;

    private View detailsLayout;
    private TextView contentDetailText;
    private RelativeLayout imageListLayout;
    private TextView imageListNumText;

    private View userActionsLayout;
    /**
     * True while the action panel is open. showUserActions sets it, hideUserActions clears it, and
     * the body toggle flips it before choosing which of the two to call.
     */
    private boolean detailsExpanded = false;
    private View likeButton;
    private View commentButton;
    private View shareButton;
    private View favoriteButton;
    private ImageView likeIcon;
    private TextView likeCountText;
    private ImageView commentIcon;
    private TextView commentCountText;
    private ImageView shareIcon;
    private ImageView favoriteIcon;
    private TextView favoriteCountText;

    private View likeListLayout;
    private RelativeLayout likeAvatarListLayout;
    private View likeListTopSeparator;
    private View likeListBottomSeparator;
    private View commentSeparatorLine;
    private View commentSeparatorUpper;
    private View commentSeparatorLower;
    /**
     * These public flags are read inside bindPost, setImages and hasLikes, so they must be set
     * before the post is bound to take effect.
     */
    public boolean likeAvatarsEnabled = true;
    public boolean simpleCommentMode = false;
    public boolean likeSeparatorVisible = true;
    public boolean followEnabled = false;
    public boolean commentTitleVisible = true;
    public boolean singleImageMode = false; // when set, only the 1st image is shown together with the total image count
    public boolean compactHeader = false; // show title as main info, and owner's nickname as subInfo, no date is shown
    private TextView likeListText;          // the total number of likes

    private View commentListGroup;
    private RelativeLayout commentListContainer;
    private View commentListTitle;          // the comment list title, which could be invisible
    private TextView commentListCountText;

    private View bodyActionControl;
    private View imageListControl;
    private View likeListMoreView;

    private View checkTipInfoLayout;
    private TextView checkTipInfoText;

    private HelaTrackTipView trackTipView;
    private HelaBubbleTipView bubbleTipView;

    /**
     * Holds every RecyclingImageView created for the post image area. It stays null until the
     * first image is shown, is cleared together with the layout, and is handed out by
     * getImageViewSet.
     */
    private Set<RecyclingImageView> imageViews;
    /**
     * Post from the latest bindPost. Click handlers read its ids, and while it is null the action
     * buttons report nothing.
     */
    private Topic post;
    /**
     * Receiver of all click and expand events. Every call site checks it for null, so events are
     * dropped until setListener is called.
     */
    private SocialContentListener listener;

    /**
     * Inflates view_social_content, binds its children and inserts it as the first child of this
     * view. bindViews must run before bindClickListeners, because the listeners are attached to
     * fields that bindViews fills.
     */
    @SuppressLint("InflateParams")
    public SocialContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LogUtil.trace(tag);

        // Inflated with a null parent, so the layout root's own layout params are not kept;
        // addView below gives it default params.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_social_content, null, true);
        bindViews(rootView, context, attrs);

        bindClickListeners();
        addView(rootView, 0);
    }

    /**
     * Binds to a view tree the caller already owns, such as a row inflated elsewhere. Unlike the
     * other constructor, it does not add that view as a child.
     */
    public SocialContentView(View view, Context context, AttributeSet attrs)
    {
        super(view, context, attrs);
        LogUtil.trace(tag);

        bindViews(view, context, attrs);
        bindClickListeners();
    }

    /**
     * Looks up every child by id from the given root and stores it in a field. The casts expect
     * each id to be of the listed widget type. It ends by collapsing the action panel without
     * animation and wiring the body toggle.
     */
    protected void bindViews(View rootView, Context context, AttributeSet attrs)
    {
        this.avatarView = (RecyclingImageView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_AVATAR);
        this.genderIcon = (ImageView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_GENDER);
        this.nicknameText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_NICKNAME);
        this.postDateText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_POST_DATE);
        this.locationText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_LOCATION);
        this.followText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_FOLLOW);

        this.sportLayout = rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_SPORT_LAYOUT);
        this.sportLogoIcon = (ImageView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_SPORT_LOGO);
        this.sportTitleText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_SPORT_TITLE);

        this.detailsLayout = rootView.findViewById(R.id.SOCIAL_CONTENT_DETAILS);
        this.imageListControl = rootView.findViewById(R.id.SOCIAL_CONTENT_DETAILS_IMAGE_LIST_CTRL);
        this.contentDetailText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_DETAILS_TEXT);
        this.imageListLayout = (RelativeLayout) rootView.findViewById(R.id.SOCIAL_CONTENT_DETAILS_IMAGE_LIST_LAYOUT);
        this.imageListNumText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_DETAILS_IMAGE_LIST_NUM);

        this.likeButton = rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_LIKE);
        this.commentButton = rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_COMMENT);
        this.shareButton = rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_SHARE);
        this.favoriteButton = rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_FAVORITE);
        this.likeIcon = (ImageView) rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_LIKE_IMAGE);
        this.likeCountText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_LIKE_NUMBER);
        this.commentIcon = (ImageView) rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_COMMENT_IMAGE);
        this.commentCountText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_COMMENT_NUMBER);
        this.shareIcon = (ImageView) rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_SHARE_IMAGE);
        this.favoriteIcon = (ImageView) rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_FAVORITE_IMAGE);
        this.favoriteCountText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_FAVORITE_NUMBER);

        this.commentListContainer = (RelativeLayout) rootView.findViewById(R.id.SOCIAL_CONTENT_COMMENT_LIST_LAYOUT);

        this.likeListLayout = rootView.findViewById(R.id.SOCIAL_CONTENT_LIKE_LIST_LAYOUT);
        this.likeAvatarListLayout = (RelativeLayout) rootView.findViewById(R.id.SOCIAL_CONTENT_LIKE_AVATAR_LIST_LAYOUT);
        this.likeListTopSeparator = rootView.findViewById(R.id.SOCIAL_CONTENT_LIKE_AVATAR_LIST_LAYOUT_SEP_TOP);
        this.likeListBottomSeparator = rootView.findViewById(R.id.SOCIAL_CONTENT_LIKE_AVATAR_LIST_LAYOUT_SEP_BOTTOM);
        this.commentSeparatorLine = rootView.findViewById(R.id.SOCIAL_CONTENT_COMMENT_SEP_LINE);
        this.commentSeparatorUpper = rootView.findViewById(R.id.SOCIAL_CONTENT_COMMENT_SEP_ROW_UPPER);
        this.commentSeparatorLower = rootView.findViewById(R.id.SOCIAL_CONTENT_COMMENT_SEP_ROW_LOWER);
        this.likeListText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_LIKE_LIST_LIKE_TEXT);

        this.commentListCountText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_COMMENT_LIST_NUM);
        this.likeListMoreView = rootView.findViewById(R.id.SOCIAL_CONTENT_LIKE_AVATAR_LIST_MORE);
        this.commentListGroup = rootView.findViewById(R.id.SOCIAL_CONTENT_COMMENT_LIST_GROUP);
        this.commentListTitle = rootView.findViewById(R.id.SOCIAL_CONTENT_COMMENT_LIST_TITLE);
        this.userActionsLayout = rootView.findViewById(R.id.SOCIAL_CONTENT_USER_ACTIONS_LAYOUT);
        this.bodyActionControl = rootView.findViewById(R.id.SOCIAL_CONTENT_BODY_ACTION_CONTROL);

        // No listener is set yet, so the onCollapsed call inside hideUserActions reaches nobody.
        hideUserActions(false);
        this.bodyActionControl.setOnClickListener(new OnClickListener() {
            public void onClick(View view)
            {
                // The flag flips first, then the panel is shown or hidden. hideUserActions also
                // clears the flag and fires onCollapsed, so a collapse reports onCollapsed before
                // onExpandToggled(false).
                detailsExpanded = !detailsExpanded;
                if (detailsExpanded)
                {
                    showUserActions(true);
                }
                else
                {
                    hideUserActions(true);
                }

                if (listener != null)
                {
                    // Sent after the panel change, carrying the new state.
                    listener.onExpandToggled(SocialContentView.this, detailsExpanded);
                }
            }
        });

        this.checkTipInfoLayout = rootView.findViewById(R.id.SOCIAL_CONTENT_DETAILS_CHECK_TIP_INFO);
        this.checkTipInfoText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_DETAILS_CHECK_TIP_INFO_TEXT);
        this.checkDaysText = (TextView) rootView.findViewById(R.id.SOCIAL_CONTENT_HEADER_CHECK_DAYS);

        this.trackTipView = (HelaTrackTipView) rootView.findViewById(R.id.view_social_content_track_tip);
        this.bubbleTipView = (HelaBubbleTipView) rootView.findViewById(R.id.view_social_content_bubble_tip);
    }

    /**
     * Routes all seven header and action views to the one actionClickListener, which tells them
     * apart by identity.
     */
    protected void bindClickListeners()
    {
        this.avatarView.setOnClickListener(actionClickListener);
        this.likeButton.setOnClickListener(actionClickListener);
        this.commentButton.setOnClickListener(actionClickListener);
        this.shareButton.setOnClickListener(actionClickListener);
        this.favoriteButton.setOnClickListener(actionClickListener);
        this.likeListLayout.setOnClickListener(actionClickListener);
        this.followText.setOnClickListener(actionClickListener);
    }

    /**
     * Shared click handler for the avatar, the four action buttons, the like strip and the follow
     * text.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // Any of these clicks first closes the action panel with animation, which also fires
            // onCollapsed. This happens even when the click is then ignored because no post or
            // listener is set.
            hideUserActions(true);
            if (listener != null && post != null)
            {
                if (view.equals(avatarView))
                {
                    // Reports the post owner's id, not the post id.
                    listener.onAvatarClicked(post.userId);
                }
                else if (view.equals(likeButton))
                {
                    // like button clicked
                    listener.onLikeClicked(post.id);
                }
                else if (view.equals(commentButton))
                {
                    // comment button clicked
                    listener.onCommentClicked(post.id);
                }
                else if (view.equals(shareButton))
                {
                    listener.onShareClicked(post);
                }
                else if (view.equals(favoriteButton))
                {
                    // on the user's own topic this button deletes instead of adding to favorites
                    if (post.userId == SessionState.getInstance().getSettingValue())
                    {
                        // Uses the same owner test as setFavoriteState, which relabels this button
                        // with the delete string for the owner, so the label and the event match.
                        listener.onDeleteClicked(post);
                    }
                    else
                    {
                        listener.onFavoriteClicked(post);
                    }
                }
                else if (view.equals(likeListLayout))
                {
                    // likeListLayout is visible only when hasLikes is true, so this fires only for
                    // posts with at least one like while avatars are enabled.
                    listener.onLikeListClicked(post);
                }
                else if (view.equals(followText))
                {
                    listener.onFollowClicked(post.userId);
                }
            }
        }
    };

    /**
     * Shows or hides the like strip together with its bottom separator. The top separator follows
     * only when likeSeparatorVisible is true and stays hidden otherwise.
     */
    public void setLikeListVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;
        this.likeListLayout.setVisibility(visibility);
        this.likeListBottomSeparator.setVisibility(visibility);
        if (this.likeSeparatorVisible)
        {
            this.likeListTopSeparator.setVisibility(visibility);
        }
        else
        {
            this.likeListTopSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Enabling shrinks nickname and date text to 15 and 13 and hides avatar, gender and location.
     * Disabling shows those three again but leaves the text sizes as they are. Both cases zero the
     * left margins of nickname and date, so they start at the left edge once the avatar is gone.
     */
    public void setDateOnlyMode(boolean mode)
    {
        this.dateOnlyMode = mode;
        int visibility = dateOnlyMode ? View.GONE : View.VISIBLE;

        if (dateOnlyMode)
        {
            this.nicknameText.setTextSize(15);
            this.postDateText.setTextSize(13);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.nicknameText.getLayoutParams();
        layoutParams.leftMargin = 0;
        this.nicknameText.setLayoutParams(layoutParams);

        this.avatarView.setVisibility(visibility);
        this.genderIcon.setVisibility(visibility);
        this.locationText.setVisibility(visibility);

        layoutParams = (RelativeLayout.LayoutParams) this.postDateText.getLayoutParams();
        layoutParams.leftMargin = 0;
        this.postDateText.setLayoutParams(layoutParams);
    }

    /**
     * Fills the sections in this order: header, follow, body, favorite, likes, comments, check
     * tip, then category. The category block at the end can override the sport row set in the
     * header section. Post fields are read without a null check on post itself.
     */
    public void bindPost(Topic post)
    {
        this.post = post;
        // Each bind starts collapsed: the panel is hidden without animation and the listener
        // receives onCollapsed for this view.
        detailsExpanded = false;

        if (detailsExpanded)
        {
            showUserActions(false);
        }
        else
        {
            hideUserActions(false);
        }

        // The avatar load is skipped while networkHelper is null; the image view then keeps
        // whatever it showed before.
        if (this.networkHelper != null)
        {
            networkHelper.loadImage(this.avatarView, post.avatar, networkCallback, true, true);
        }

        // Header section
        if (this.compactHeader)
        {
            // Compact mode reuses the nickname slot for the post title and the location slot for
            // the owner's name. It hides gender, date, sport row and favorite button.
            setNickname(post.title); // display compact title
            setLocation(post.nickname); // display owner's nickname
            genderIcon.setVisibility(View.GONE);
            postDateText.setVisibility(View.GONE);
            genderIcon.setVisibility(View.GONE);
            setSportVisible(false);
            favoriteButton.setVisibility(View.GONE);
        }
        else
        {
            // In date-only mode the nickname slot holds the month/day of post.time and the date
            // slot its hour:minute, both formatted with the US locale.
            if (this.dateOnlyMode)
            {
                // in dateOnly mode, showing diff date and time
                String docDate = DateFormatUtil.formatTimestamp((long) post.time, new SimpleDateFormat("MM/dd", Locale.US));
                String docTime = DateFormatUtil.formatTimestamp((long) post.time, new SimpleDateFormat("HH:mm", Locale.US));
                setNickname(docDate);
                this.postDateText.setText(docTime);
            }
            else
            {
                setNickname(post.nickname);
                setPostDate((long) post.time);
                // Province takes precedence over city. When both are empty the location text is
                // cleared.
                if (post.province != null && post.province.length() > 0)
                {
                    String locationStr = post.province;
                    setLocation(locationStr);
                }
                else if (post.city != null && post.city.length() > 0)
                {
                    setLocation(post.city);
                }
                else
                {
                    // An empty string clears text left over from a previous post; setLocation
                    // ignores only null.
                    setLocation("");
                }
                setGender(post.gender);
            }

            // A positive superId shows the sport row with superTitle. superType 1 picks the
            // topic_new_3x logo; any other value picks socialact_3x.
            if (post.superId > 0)
            {
                setSportVisible(true);
                setSportsTitle(post.superTitle);

            }
            else
            {
                setSportVisible(false);
            }

            if (post.superType == 1)
            {
                setSportsLogoImg(R.drawable.topic_new_3x);
            }
            else
            {
                setSportsLogoImg(R.drawable.socialact_3x);
            }
        }
        // Show/hide follow button according to user's relationship with content's owner
        if (followEnabled && (post.relationship == 2 || post.relationship == 4))
        {
            // The follow text shows only when followEnabled is set and post.relationship is 2 or
            // 4; any other value hides it.
            followText.setVisibility(View.VISIBLE);
        }
        else
        {
            followText.setVisibility(View.GONE);
        }

        // Detail section
        setContentDetail(post.content);
        // socialTypeFlag 0 shows the image grid, 1 the track tip and 2 the bubble tip, hiding the
        // other two. Any other value matches no case and leaves these three views as the previous
        // bind left them.
        switch (post.socialTypeFlag)
        {
            case 0:
            { // image list
                imageListControl.setVisibility(View.VISIBLE);
                trackTipView.setVisibility(View.GONE);
                bubbleTipView.setVisibility(View.GONE);
                setImages(post.imageUrl);
                break;
            }
            case 1:
            { // track tip
                imageListControl.setVisibility(View.GONE);
                trackTipView.setVisibility(View.VISIBLE);
                bubbleTipView.setVisibility(View.GONE);
                setTrackTip(post.trail, post.userId);
                break;
            }
            case 2:
            { // bubble tip
                imageListControl.setVisibility(View.GONE);
                trackTipView.setVisibility(View.GONE);
                bubbleTipView.setVisibility(View.VISIBLE);
                setBubbleTip(post.bubble, post.userId);
                break;
            }
        }
        // User Actions Section (favorite)
        setFavoriteState(post.userId, post.collection > 0);

        // Like Avatar list section
        if (hasLikes(post))
        {
            // The count text shows the size of the praises list, not a separate counter.
            setLikeListVisible(true);
            int like_number = this.post.praises.size();
            this.likeListText.setText(String.valueOf(like_number));
            // widthNum is how many 40dp avatars fit after 70dp is reserved. For example, on a
            // 1080-pixel screen where 70dp is 210 px and 40dp is 120 px, it is (1080-210)/120 = 7,
            // so an eighth like shows the more view.
            int widthNum = (HelaCommonUtil.getDisplayMetrics().widthPixels - HelaCommonUtil.dpToPx(70.0F)) / HelaCommonUtil.dpToPx(40.0F);
            if (like_number > widthNum)
            {
                this.likeListMoreView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.likeListMoreView.setVisibility(View.GONE);
            }
            // showImageList gets the praises plus the helper and callback used for loading, with
            // widthNum passed as both of its last two arguments.
            ImageLoader.showImageList(this.likeAvatarListLayout, this.post.praises, this.networkHelper, this.context, this.networkCallback, widthNum, widthNum);
        }
        else
        {
            // hide the like control if no like count is given
            setLikeListVisible(false);
        }

        if (this.commentTitleVisible)
        {
            this.commentListTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            this.commentListTitle.setVisibility(View.GONE);
        }
        // Shows post.commentCount, which is independent of how many comments post.comments holds
        // for the list below.
        this.commentListCountText.setText(String.valueOf(post.commentCount));
        // Simple mode shows one text line per comment with separators. Full mode hides all three
        // separators and builds one SocialCommentView per comment.
        if (this.simpleCommentMode)
        {
            this.commentSeparatorLine.setVisibility(View.VISIBLE);
            setSimpleComments(post.comments);
        }
        else
        {
            this.commentSeparatorLine.setVisibility(View.GONE);
            this.commentSeparatorUpper.setVisibility(View.GONE);
            this.commentSeparatorLower.setVisibility(View.GONE);
            setComments(post.comments);
        }

        // The check-tip row shows whenever missionOfficial is positive. When buildCheckTip returns
        // null, the text keeps its previous content.
        if (post.missionOfficial > 0)
        {
            this.checkTipInfoLayout.setVisibility(View.VISIBLE);
            String infoTip = buildCheckTip(post);
            if (infoTip != null)
            {
                this.checkTipInfoText.setText(infoTip);
            }
        }
        else
        {
            this.checkTipInfoLayout.setVisibility(View.GONE);
        }

        // This chain runs after the header section, compact mode included, and sets the sport row
        // again. Check topics (missionId) come first, then group topics (groupId), then posts
        // without a superId. Super topics come last; they keep the visibility and title set
        // earlier and only restyle the logo and the title color.
        if (post.missionId > 0) //check topic
        {
            setSportVisible(true);
            if (post.content == null || post.content.length() <= 0)
            {
                this.contentDetailText.setVisibility(View.GONE);
            }
            setSportsLogoImg(R.drawable.check_view_check_mark_3x);
            setSportsTitle(post.missionTitle);
            // Check topics color the title blue; group and private topics use grey.
            this.sportTitleText.setTextColor(context.getResources().getColor(R.color.tortavia_blue));
            String checkDays = context.getString(R.string.CHECK_DETAIL_CHECKED_DAYS);
            this.checkDaysText.setVisibility(View.VISIBLE);
            // The CHECK_DETAIL_CHECKED_DAYS string is a format pattern, filled with
            // missionCheckDays cut to int.
            this.checkDaysText.setText(String.format(checkDays, (int) post.missionCheckDays));

        }
        else if (post.groupId > 0) //group topic
        {
            LogUtil.debug(tag, "content.groupid > 0 is in");
            setSportVisible(true);
            checkDaysText.setVisibility(View.GONE);
            setSportsLogoImg(R.drawable.group_icon_3x);
            this.sportTitleText.setTextColor(context.getResources().getColor(R.color.grey));
            this.sportTitleText.setText(post.groupTitle);
        }
        else if (post.superId <= 0 && post.missionId <= 0 && post.superId <= 0) //private topic
        {
            // Reached when superId is not positive and neither missionId nor groupId is. The row
            // then shows Text_Hela with the friends label icon.
            setSportVisible(true);
            setSportsTitle(getResources().getString(R.string.Text_Hela));
            setSportsLogoImg(R.drawable.friends_label_3x);
            this.sportTitleText.setTextColor(context.getResources().getColor(R.color.grey));
            checkDaysText.setVisibility(View.GONE);
        }
        else if (post.superId > 0) //super topic
        {
            checkDaysText.setVisibility(View.GONE);
            if (post.superType == 1)
            {
                setSportsLogoImg(R.drawable.topic_new_3x);
                sportTitleText.setTextColor(context.getResources().getColor(R.color.tortavia_mytrailrecord_distancecolor));
            }
            else
            {
                setSportsLogoImg(R.drawable.socialact_3x);
                sportTitleText.setTextColor(context.getResources().getColor(R.color.tortavia_social_sport_title));
            }
        }
    }

    /**
     * Returns the check summary for missionType 1, 2 or 3, and null for a null post or any other
     * type. The title is the today variant when content.time is after
     * DateFormatUtil.getDayBeginNow(). It is a format pattern that receives the formatted steps,
     * distance or calories. When device is non-null, a second pattern filled with the device is
     * appended.
     */
    private String buildCheckTip(Topic content)
    {
        String result = null;
        if (content != null)
        {
            String checkTitle = null;
            String checkParam = null;
            switch (content.missionType)
            {
                case 1: // steps
                    checkTitle = this.context.getString((content.time > DateFormatUtil.getDayBeginNow()) ?
                                                        R.string.CHECK_DETAIL_CHECKED_STEPS_TODAY : R.string.CHECK_DETAIL_CHECKED_STEPS);
                    checkParam = HelaCommonUtil.formatSteps(content.missionParam);
                    break;
                case 2: // distance
                    checkTitle = this.context.getString((content.time > DateFormatUtil.getDayBeginNow()) ? R.string.CHECK_DETAIL_CHECKED_DISTANCE_TODAY : R.string.CHECK_DETAIL_CHECKED_DISTANCE);
                    checkParam = HelaCommonUtil.formatDistance(content.missionParam);
                    break;
                case 3: // calories
                    checkTitle = this.context.getString((content.time > DateFormatUtil.getDayBeginNow()) ? R.string.CHECK_DETAIL_CHECKED_CALORIES_TODAY : R.string.CHECK_DETAIL_CHECKED_CALORIES);
                    checkParam = HelaCommonUtil.formatCalories(content.missionParam);
                    break;
            }

            if (checkTitle != null && checkParam != null)
            {
                result = String.format(checkTitle, checkParam);
                if (content.device != null)
                {
                    String fromDeviceString = this.context.getString(R.string.CHECK_DETAIL_CHECKED_FROM_DEVICE);
                    String devString = String.format(fromDeviceString, content.device);
                    result = result + devString;
                }
            }
        }
        return result;
    }

    public ImageView getAvatarView()
    {
        return this.avatarView;
    }

    /**
     * Returns the live set, not a copy, and null until setImages has created an image view.
     */
    public Set<RecyclingImageView> getImageViewSet()
    {
        return imageViews;
    }

    /**
     * Precondition: content must not be null. Returns false whenever likeAvatarsEnabled is
     * cleared, so that flag hides the like strip and also changes the simple comment separators.
     */
    public boolean hasLikes(Topic content)
    {
        return this.likeAvatarsEnabled
               && content.praises != null && content.praises.size() > 0;
    }

    /**
     * Stores the poster's id in the bubble's payload and the bubble in the view tag, which is
     * where bubbleTipClickListener reads both back.
     */
    public void setBubbleTip(Topic.Bubble bubbleTip, int userId){
        this.bubbleTipView.bindBubbleInfo(bubbleTip);
        bubbleTip.setPayload(userId);
        this.bubbleTipView.setTag(bubbleTip);
        bubbleTipView.setOnClickListener(bubbleTipClickListener);
    }

    /**
     * Uses the same tag-and-payload scheme as setBubbleTip. It also loads the trail's snapshot
     * image into the tip's image view through networkHelper.
     */
    public void setTrackTip(Topic.Trail trailContent, int userId)
    {
        trailContent.setPayload(userId);
        trackTipView.bindTrackInfo(trailContent);
        this.networkHelper.loadImage(trackTipView.getSnapShotImgv(), trailContent.image, this.networkCallback);

        trackTipView.setTag(trailContent);
        this.trackTipView.setOnClickListener(trackTipClickListener);
    }

    /**
     * Zero or negative counts show the placeholder string instead of a number. Positive counts are
     * printed with the US locale, so the digits stay ASCII.
     */
    public void setCommentCount(int commentCount)
    {
        if (commentCount <= 0)
        {
            this.commentCountText.setText(this.getResources().getString(R.string.SOCIAL_CONTENT_USER_ACTIONS_COMMENT_NUMBER));
        }
        else
        {
            this.commentCountText.setText(String.format(Locale.US, "%d", commentCount));
        }
    }

    /**
     * Rebuilds the whole comment list. The container is emptied, then one view_social_comment row
     * is inflated per comment, wrapped in a SocialCommentView kept in the row's tag, and filled. A
     * null or empty list hides the whole comment group.
     */
    @SuppressLint("InflateParams")
    public void setComments(ArrayList<Comment> comments)
    {
        //TODO : reuse created CommentViews
        commentListContainer.removeAllViews();
        int viewID = -1;
        if (comments != null && comments.size() > 0)
        {
            commentListGroup.setVisibility(View.VISIBLE);
            for (int i = 0; i < comments.size(); i++)
            {
                SocialCommentView itemView = null;
                if (i < commentListContainer.getChildCount())
                {
                    Object tag = commentListContainer.getChildAt(i).getTag();
                    if (tag instanceof SocialCommentView)
                    {
                        itemView = (SocialCommentView) tag;
                    }
                }

                if (itemView == null)
                {
                    View rootView = LayoutInflater.from(context).inflate(R.layout.view_social_comment, null);
                    itemView = new SocialCommentView(rootView, this.context, this.attributeSet);

                    // Rows after the first are placed BELOW the previous row by id. Ids are i +
                    // 2000, so row 1 sits below 2000 and row 2 below 2001.
                    if (viewID >= 0)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                        if (layoutParams == null)
                        {
                            layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        }
                        layoutParams.addRule(RelativeLayout.BELOW, (viewID));
                        rootView.setLayoutParams(layoutParams);
                    }

                    rootView.setTag(itemView);
                    rootView.setId(i + 2000);
                    viewID = rootView.getId();
                    // Each row gets the host activity and network service, and reports avatar taps
                    // through commentListener.
                    itemView.attachActivityAndService(activity, networkService);
                    itemView.setListener(commentListener);
                    commentListContainer.addView(rootView);
                }

                itemView.setComments(comments.get(i));
            }
            // Trims rows beyond the list size, so afterwards the child count equals
            // comments.size().
            for (int i = commentListContainer.getChildCount() - 1; i >= comments.size(); i--)
            {
                commentListContainer.removeViewAt(i);
            }
        }
        else
        {
            commentListGroup.setVisibility(View.GONE);
        }
    }

    public void setCommentImage(int commentCount)
    {
        this.commentIcon.setImageResource(R.drawable.social_content_1605_comment_white_3x);
    }

    /**
     * Null or empty text hides the body text view; otherwise the view is shown with the text.
     */
    public void setContentDetail(String content)
    {
        if (content != null && content.length() > 0)
        {
            this.contentDetailText.setVisibility(View.VISIBLE);
            this.contentDetailText.setText(content);
        }
        else
        {
            this.contentDetailText.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the owner with SessionState.getInstance().getSettingValue(). For a match the icon
     * is hidden and the label reads the delete string. Otherwise the icon shows the done or the
     * plain favorite drawable, chosen by isCollected.
     */
    public void setFavoriteState(int postUserId, boolean isCollected)
    {
        if (postUserId == SessionState.getInstance().getSettingValue())
        {
            this.favoriteIcon.setVisibility(View.GONE);
            this.favoriteCountText.setText(R.string.SOCIAL_CONTENT_USER_ACTIONS_DELETE);
        }
        else
        {
            this.favoriteIcon.setVisibility(View.VISIBLE);
            this.favoriteCountText.setText(R.string.SOCIAL_CONTENT_USER_ACTIONS_FAVORITE_NUMBER);

            if (isCollected)
            {
                this.favoriteIcon.setImageResource(R.drawable.social_content_1605_favorate_done_3x);
            }
            else
            {
                this.favoriteIcon.setImageResource(R.drawable.social_content_1605_favorate_3x);
            }
        }
    }

    /**
     * 0 selects the male drawable; every other value selects the female drawable.
     */
    public void setGender(int gender)
    {
        int resourceID = (gender == 0) ? R.drawable.gender_male_new : R.drawable.gender_female_new;
        genderIcon.setImageResource(resourceID);
    }

    /**
     * Accepts null, a single String, or an ArrayList of Strings. Null empties the grid and the
     * image set without changing visibility. List entries that are null or empty are dropped,
     * while a single String is added without that check. Any other type, or a list with no usable
     * entry, hides the grid and the count text.
     */
    public void setImages(Object url)
    {
        this.imageListNumText.setVisibility(View.GONE);

        if (url == null)
        {
            this.imageListLayout.removeAllViews();
            if (imageViews != null)
            {
                imageViews.clear();
            }
        }
        else
        {
            final ArrayList<String> urls = new ArrayList<>();
            if (url instanceof String)
            {
                urls.add((String) url);
            }
            else if (url instanceof ArrayList)
            {
                for (String urlToAdd : (ArrayList<String>) url)
                {
                    if (urlToAdd != null && urlToAdd.length() > 0)
                    {
                        urls.add(urlToAdd);
                    }
                }
            }

            if (urls.size() > 0)
            {
                this.imageListLayout.setVisibility(View.VISIBLE);

                // margin is 5dp, and dispWidth is the screen width minus 20dp.
                int margin = HelaCommonUtil.dpToPx(5);
                int dispWidth = HelaCommonUtil.getDisplayMetrics().widthPixels - HelaCommonUtil.dpToPx(20);

                // Single-image mode shows one square of side dispWidth, shows the total count
                // text, and opens the preview at the first image.
                if (this.singleImageMode)
                {
                    this.imageListNumText.setVisibility(View.VISIBLE);
                    String textStr = this.context.getResources().getString(R.string.SOCIAL_CONTENT_IMAGE_LIST_TOTAL_NUM);
                    this.imageListNumText.setText(String.format(textStr, urls.size()));

                    RecyclingImageView imageView = new RecyclingImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dispWidth, dispWidth);
                    imageView.setLayoutParams(layoutParams);
                    this.imageListLayout.removeAllViews();
                    if (imageViews != null)
                    {
                        imageViews.clear();
                    }
                    this.imageListLayout.addView(imageView);
                    if (imageViews == null)
                    {
                        imageViews = new HashSet<>();
                    }
                    imageViews.add(imageView);

                    // The first URL is loaded, then a second load into the same view uses the name
                    // that stripTagFromFileName returns for that URL.
                    if (this.networkHelper != null && urls.get(0) != null)
                    {
                        this.networkHelper.loadImage(imageView, urls.get(0), networkCallback);
                        final String thumbnailStr = HelaCommonUtil.stripTagFromFileName(urls.get(0));
                        this.networkHelper.loadImage(imageView, thumbnailStr, networkCallback);
                    }

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            HelaCommonUtil.openImagePreview(SocialContentView.this.context, urls, 0);
                        }
                    });
                }
                else
                {
                    // A single image takes half of dispWidth. Two or more are sized three per row
                    // with two gaps; for example, if dispWidth is 1020 px and margin is 15 px,
                    // each tile is (1020-30)/3 = 330 px.
                    int imageViewWidth;
                    if (urls.size() == 1)
                    {
                        imageViewWidth = dispWidth / 2;
                    }
                    else
                    {
                        imageViewWidth = (dispWidth - margin * 2) / 3;
                    }

                    this.imageListNumText.setVisibility(View.GONE);
                    for (int i = 0; i < urls.size(); i++)
                    {
                        RecyclingImageView imageView;
                        // An existing child is reused and only resized; its margins stay as they
                        // were set when it was created.
                        if (i < this.imageListLayout.getChildCount())
                        {
                            imageView = (RecyclingImageView) this.imageListLayout.getChildAt(i);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                            layoutParams.width = imageViewWidth;
                            layoutParams.height = imageViewWidth;
                            imageView.setLayoutParams(layoutParams);
                        }
                        else
                        {
                            imageView = new RecyclingImageView(context);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // New tiles are placed by margins in a three-column grid, in column i
                            // % 3 and row i / 3. With 330 px tiles and a 15 px margin, tile i = 4
                            // gets left 1*(15+330)+15 = 360 and top 360.
                            int rem = i % 3;
                            int div = i / 3;
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageViewWidth, imageViewWidth);
                            layoutParams.setMargins(rem * (margin + imageViewWidth) + margin,
                                                    div * (margin + imageViewWidth) + margin,
                                                    margin, margin);
                            imageView.setLayoutParams(layoutParams);
                            this.imageListLayout.addView(imageView);
                            if (imageViews == null)
                            {
                                imageViews = new HashSet<>();
                            }
                            imageViews.add(imageView);
                        }
                        // Add click listener after views are loaded.
                        final int index = i;
                        // Each tile opens the preview at its own index in the filtered URL list.
                        // The listener is set again on reused tiles, so the index matches this
                        // bind.
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                HelaCommonUtil.openImagePreview(SocialContentView.this.context, urls, index);
                            }
                        });
                        // start image download and caching here
                        if (this.networkHelper != null && urls.get(index) != null)
                        {
                            this.networkHelper.loadImage(imageView, urls.get(index), this.networkCallback);
                        }
                    }

                    // Clean up unused image views
                    for (int i = this.imageListLayout.getChildCount() - 1; i >= urls.size(); i--)
                    {
                        // Children past the URL count are removed from both the set and the
                        // layout, keeping the two in step.
                        imageViews.remove(this.imageListLayout.getChildAt(i));
                        this.imageListLayout.removeViewAt(i);
                    }
                }
            }
            else
            {
                // GONE here is the constant inherited from View, the same as View.GONE.
                this.imageListLayout.setVisibility(GONE);
                this.imageListNumText.setVisibility(GONE);
            }
        }
    }

    /**
     * Same rule as setCommentCount: the placeholder for zero or less, US-locale digits otherwise.
     */
    public void setLikeCount(int likeCount)
    {
        if (likeCount <= 0)
        {
            this.likeCountText.setText(this.getResources().getString(R.string.SOCIAL_CONTENT_USER_ACTIONS_LIKE_NUMBER));
        }
        else
        {
            this.likeCountText.setText(String.format(Locale.US, "%d", likeCount));
        }
    }

    public void setLikeImage(int praiseNum)
    {
        this.likeIcon.setImageResource(R.drawable.social_content_1605_like_white_3x);
    }

    public void setListener(SocialContentListener listener)
    {
        this.listener = listener;
    }

    /**
     * Null is ignored and the earlier text stays, which in a reused row belongs to an earlier
     * post; pass an empty string to clear it.
     */
    public void setLocation(String location)
    {
        if (location != null)
        {
            this.locationText.setText(location);
        }
    }

    /**
     * Null is ignored here as well, so the earlier nickname or title stays in place.
     */
    public void setNickname(String nickname)
    {
        if (nickname != null)
        {
            this.nicknameText.setText(nickname);
        }
    }

    /**
     * Shows a relative age string from DateFormatUtil.getTimeAgo rather than a calendar date.
     */
    public void setPostDate(long time)
    {
        String timeString = DateFormatUtil.getTimeAgo(time);
        this.postDateText.setText(timeString);
    }

    public void setShareState(boolean isShared)
    {
        if (isShared)
        {
            this.shareIcon.setImageResource(R.drawable.social_content_1605_share_3x);
        }
        else
        {
            this.shareIcon.setImageResource(R.drawable.social_content_1605_share_3x);
        }
    }

    /**
     * Works like setComments, but builds one text row per comment from view_social_comment_simple.
     * The lower separator shows whenever there are comments; the upper one shows only when the
     * like strip is absent, so two separators never stack.
     */
    @SuppressLint("InflateParams")
    public void setSimpleComments(ArrayList<Comment> comments)
    {
        //TODO : reuse created CommentViews
        commentListContainer.removeAllViews();
        int viewID = -1;
        if (comments != null && comments.size() > 0)
        {
            commentListGroup.setVisibility(View.VISIBLE);
            this.commentSeparatorLower.setVisibility(View.VISIBLE);

            if (hasLikes(post))
            {
                this.commentSeparatorUpper.setVisibility(View.GONE);
            }
            else
            {
                this.commentSeparatorUpper.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < comments.size(); i++)
            {
                View rootView = null;
                if (i < commentListContainer.getChildCount())
                {
                    Object tag = commentListContainer.getChildAt(i).getTag();
                    if (tag instanceof View)
                    {
                        rootView = (View) tag;
                    }
                }

                TextView commentDetailText = null;
                if (rootView == null)
                {
                    rootView = LayoutInflater.from(context).inflate(R.layout.view_social_comment_simple, null);
                    if (viewID >= 0)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                        if (layoutParams == null)
                        {
                            layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        }
                        layoutParams.addRule(RelativeLayout.BELOW, (viewID));
                        rootView.setLayoutParams(layoutParams);
                    }

                    // The row holds itself as its tag, which is what the instanceof View test
                    // above looks for.
                    rootView.setTag(rootView);
                    rootView.setId(i + 2000);
                    viewID = rootView.getId();
                    commentDetailText = (TextView) rootView.findViewById(R.id.SOCIAL_SIMPLE_COMMENT_DETAIL);
                    commentListContainer.addView(rootView);
                }

                if (commentDetailText != null)
                {
                    final Comment comment = comments.get(i);
                    // The text reads "nickname: content". The indices mark segment ends at the
                    // name prefix and at the full length, and applySegmentColors gives both
                    // segments the black font color.
                    String nicknameText = comment.nickname + ": ";
                    String commentStr = nicknameText + comment.content;
                    int[] indices = {nicknameText.length(), commentStr.length()};
                    int[] colors = {this.context.getResources().getColor(R.color.tortavia_font_black),
                                    this.context.getResources().getColor(R.color.tortavia_font_black)};
                    commentDetailText.setText(HelaCommonUtil.applySegmentColors(commentStr, indices, null, colors));
                    // Tapping a comment line reports its author's id through onHeaderClicked.
                    commentDetailText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            if (listener != null)
                            {
                                listener.onHeaderClicked(comment.userId);
                            }
                        }
                    });
                }
            }
            for (int i = commentListContainer.getChildCount() - 1; i >= comments.size(); i--)
            {
                commentListContainer.removeViewAt(i);
            }
        }
        else
        {
            commentListGroup.setVisibility(View.GONE);
        }
    }

    public void setSportsLogoImg(int imageLogoID)
    {
        this.sportLogoIcon.setImageResource(imageLogoID);
    }

    /**
     * A null title leaves the previous title in place.
     */
    public void setSportsTitle(String title)
    {
        if (title != null)
        {
            this.sportTitleText.setText(title);
        }
    }

    public void setSportVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;
        this.sportLayout.setVisibility(visibility);
    }

    /**
     * Always shows the panel and sets the flag; with animate it also runs scaleBottomRightIn on
     * it. Unlike hideUserActions, it sends no listener event.
     */
    public void showUserActions(boolean animate)
    {
        detailsExpanded = true;
        if (!animate)
        {
            this.userActionsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            this.userActionsLayout.setVisibility(View.VISIBLE);
            AnimationHelper.scaleBottomRightIn(context, this.userActionsLayout);
        }
    }

    /**
     * With animate, the out animation runs only if the panel is visible, and the panel is set GONE
     * right after the animation starts. Without animate, the panel is simply hidden. In both cases
     * the flag is cleared and onCollapsed is sent, even when the panel was already hidden.
     */
    public void hideUserActions(boolean animate)
    {
        if (animate)
        {
            if (this.userActionsLayout.getVisibility() == View.VISIBLE)
            {
                AnimationHelper.scaleBottomRightOut(context, this.userActionsLayout);
                this.userActionsLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            this.userActionsLayout.setVisibility(View.GONE);
        }

        detailsExpanded = false;

        if (this.listener != null)
        {
            this.listener.onCollapsed(this);
        }
    }

    /**
     * Forwards avatar taps inside full comment rows to the same onAvatarClicked used for the post
     * owner's avatar.
     */
    private SocialCommentView.AvatarClickListener commentListener = new SocialCommentView.AvatarClickListener() {
        @Override
        public void onAvatarClick(int uid)
        {
            if (listener != null)
            {
                listener.onAvatarClicked(uid);
            }
        }
    };

    /**
     * Reads back the bubble that setBubbleTip stored in the view tag and converts its payload to
     * the poster's id. The Integer cast relies on setBubbleTip having stored that id.
     */
    private OnClickListener bubbleTipClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view)
        {
            if (listener != null)
            {
                final Topic.Bubble bubbleTip = (Topic.Bubble) view.getTag();
                final int userId = (Integer) HelaCommonUtil.convert(bubbleTip.getPayload());

                listener.onBubbleTipClicked(bubbleTip, userId);
            }
        }
    };

    /**
     * Track-tip counterpart of bubbleTipClickListener, using the Trail tag and payload that
     * setTrackTip stored.
     */
    private OnClickListener trackTipClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view)
        {

            if (listener != null)
            {
                final Topic.Trail trailContent = (Topic.Trail) view.getTag();
                final int userId = (Integer) HelaCommonUtil.convert(trailContent.getPayload());

                listener.onTrackTipClicked(trailContent, userId);
            }
        }
    };


    /**
     * Callbacks to the host. Post-level actions pass the whole Topic, the like and comment buttons
     * pass post.id, and avatar, follow and header events pass a user id.
     */
    public interface SocialContentListener
    {
        void onAvatarClicked(int userId);

        void onTrackTipClicked(Topic.Trail trackTip, int userId);
        void onBubbleTipClicked(Topic.Bubble bubbleTip, int userId);
        void onCollapsed(SocialContentView view);

        /**
         * activityId receives post.id when the comment button is pressed.
         */
        void onCommentClicked(int activityId);

        void onDeleteClicked(Topic postContent);

        void onExpandToggled(SocialContentView view, boolean expanded);

        void onFavoriteClicked(Topic postContent);

        void onFollowClicked(int userId);

        void onHeaderClicked(int userId);

        void onLikeClicked(int activityId);

        void onLikeListClicked(Topic postContent);

        void onShareClicked(Topic postContent);
    }
}
