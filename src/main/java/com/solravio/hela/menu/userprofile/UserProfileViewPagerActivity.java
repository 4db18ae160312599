/*
 * Runs a profile setup wizard of seven pages held in a view pager. onCreate inflates every page
 * once, and showPage binds the current page: setupPageIds fills that page's view ids, and the
 * page's init method uses those ids to find widgets and preload them from editedProfile.
 * editedProfile is a copy of the session's cached profile, and wheel, date, gender and editor
 * listeners write the user's edits into it. The next button validates the page and advances; on
 * the profession page it sends the whole profile instead. Avatar changes go camera or album, then
 * crop, then upload through onActivityResult, and one shared callback routes every network result
 * by its request URL.
 */
package com.solravio.hela.menu.userprofile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solravio.hela.MainActivity;
import com.solravio.hela.R;
import com.solravio.hela.adapter.RefreshablePagerAdapter;
import com.solravio.hela.baseview.HelaViewPager;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.ArrayWheelAdapter;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.OnWheelScrollListener;
import com.solravio.hela.util.WheelView;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.PictureUploader;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.BleFeatures;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.TempFaceConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class UserProfileViewPagerActivity extends HelaNavigationActivity
{
	private static final String TAG = UserProfileViewPagerActivity.class.getSimpleName();
	
	/**
	 * The public page indexes 0 to 6 follow the order of ViewsProfilePageResID, so a page index is
	 * also its position in pageViews and in the view pager.
	 */
	public static final int ViewPageNickandAvatar = 0;
	
	private final int indexNickAvatar = 0;
	
	public static final int ViewPageGenderandBirth = 1;
	
	private final int indexGender = 1;
	
	public static final int ViewPageHeightandWeight = 2;
	
	private final int indexHeight = 2;
	
	public static final int ViewPageStepLength = 3;
	
	public static final int ViewPageLocation = 4;
	
	public static final int ViewPageProfession = 5;
	
	public static final int ViewPageSuccess = 6;
	
	/**
	 * createPageViews inflates these layouts in this order, so entry i becomes pager page i and
	 * must stay in step with the ViewPage constants above.
	 */
	public static final int[] ViewsProfilePageResID = { R.layout.view_userprofileviewpager_nickandavatar,
		R.layout.view_userprofileviewpager_genderandbirth,
		R.layout.view_userprofileviewpager_heightandweight,
		R.layout.view_userprofileviewpager_steplength,
		R.layout.view_userprofileviewpager_location,
		R.layout.view_userprofileviewpager_profession,
		R.layout.view_settingfinished };
	
	/**
	 * These values are stored in editedProfile.gender and sent as the gender parameter;
	 * updateGenderSelection highlights a button only for these two values.
	 */
	public static final int GenderMale   = 0;
	public static final int GenderFemale = 1;
	
	/**
	 * Index of the page on screen. showPage and every init method read widgets from
	 * pageViews.get(currentPage), so it must be updated before showPage runs.
	 */
	private int currentPage;
	
	private HelaViewPager         viewPager;
	private RefreshablePagerAdapter pagerAdapter = null;
	
	private MemberDetail originalProfile = null;		//缓存的原始Profile
	private MemberDetail editedProfile  = null;		//用户编辑后的Profile 属性

	/**
	 * Inflated page views, one per layout; the same list is handed to pagerAdapter.
	 */
	private List<View> pageViews = null;

	/**
	 * Each id field holds a layout id for the current page and is filled by setupPageIds; the
	 * matching widget field is then bound from pageViews.get(currentPage) by that page's init
	 * method.
	 */
	private int  nextButtonId = 0;
	private Button nextButton = null;
	
	private int  skipButtonId = 0;
	private Button skipButton = null;
	
	private int  nicknameEditId = 0;
	private EditText nicknameEdit = null;
	
	private int  avatarViewId = 0;
	private Bitmap	  avatarBitmap = null;
	/**
	 * Marks a cropped avatar that has not been sent yet. uploadAvatar clears it once an upload
	 * starts, so onNetworkReady can send a crop that finished before the network service existed.
	 */
	private boolean	  pendingAvatarUpload = false;
	/**
	 * Set from the upload response, then copied into editedProfile.avatar.
	 */
	private String	  avatarUrl = null;
	private RecyclingImageView				avatarImage = null;
	
	private int  cameraButtonId = 0;
	private ImageView cameraButton = null;
	
	private int  albumButtonId = 0;
	private ImageView albumButton = null;
	
	private int  maleButtonId = 0;
	private ImageView maleButton = null;
	
	private int  femaleButtonId = 0;
	private ImageView femaleButton = null;

	private int   birthPickerId = 0;
	private DatePicker birthPicker = null;
	
	private int   heightWheelId = 0;
	private WheelView heightWheel = null;
	
	private int   weightWheelId = 0;
	private WheelView weightWheel = null;
	
	private int  professionWheelId = 0;
	private WheelView professionWheel = null;
	
	private boolean isLoading = false;
	
	/**
	 * Stays 1 when the intent carries no extras; if extras exist but lack the key, Bundle.getInt
	 * gives 0.
	 */
	private int deviceType = 1;
	
	private WheelView countryWheel = null;
	private WheelView provinceWheel = null;
	
	private int   countryWheelId = 0;
	private int   provinceWheelId = 0;
	
	private Button registerButton = null;
	
	private int registerButtonId = 0;
	
	private Uri imageUri;//拍摄照片储存的地址，需要调用相机的页面通过startActivityForResult()方法中的intent传递过去
	
	private WheelView strideWheel = null;
	private WheelView runWheel = null;
	
	private int   strideWheelId = 0;
	private int   runWheelId = 0;
	
	//页面切换动画
	private final TranslateAnimation slideInFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 2.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Offsets are RELATIVE_TO_SELF, so 2.0f moves a view by two of its own widths; only X changes
	 * and Y stays at 0.
	 */
	private final TranslateAnimation slideOutToRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 2.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
	private final TranslateAnimation slideOutToLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, -2.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
	private final TranslateAnimation slideInFromLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -2.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
	
	/**
	 * On page 0 there is no earlier page, so back is hidden and disabled; nextClickListener shows
	 * it again when the user leaves page 0.
	 */
	@Override
	protected void findNavigationBar()
	{
		navigationBar = (NavigationBarView)findViewById(R.id.Nbar_UserProfileViewpager_Navigationbar);
		
		//第一页隐藏返回按钮
		if(currentPage == ViewPageNickandAvatar){
			navigationBar.setBackClickable(false);
			navigationBar.setBackVisible(false);
		}
	}
	
	/**
	 * Sets only the layout that holds the navigation bar and the pager; the pages themselves are
	 * inflated in onCreate.
	 */
	@Override
	protected void rebindServices()
	{
		setContentView(R.layout.activity_userprofileviewpager);
	}
	
	
	//点击导航栏返回按钮返回
	@Override
	protected void onNavBackPressed() 
	{
		// Steps back one page and reruns showPage, which rebinds that page's widgets from
		// editedProfile; for example, from page 3 it returns to page 2. If this lands on page 0,
		// the next check hides back again.
		if( currentPage > ViewPageNickandAvatar )
		{
			navigationBar.setBackClickable(true);
			--currentPage;
			showPage(currentPage);
			
		}
		if(currentPage == ViewPageNickandAvatar){
			navigationBar.setBackClickable(false);
			navigationBar.setBackVisible(false);
		}
	}
	
	//点击手机返回按键返回
	@Override
	protected void handleBack() 
	{
		// The hardware back key does nothing on page 0; on later pages it goes to the base class
		// instead of stepping through pages as onNavBackPressed does.
		if( currentPage > ViewPageNickandAvatar )
		{
			super.handleBack();
		}
	}

	/**
	 * Acts only when a wheel stops scrolling and copies the selected label into editedProfile. The
	 * wheel is identified by comparing it with the fields bound by the page init methods.
	 */
	private OnWheelScrollListener wheelChangeListener = new OnWheelScrollListener() 
	{
		@Override
		public void onScrollStart(WheelView wheel)
		{
			//do nothing;
		}
		
		@Override
		public void onScrollEnd(WheelView wheel)
		{
			if( wheel.equals(heightWheel) )
			{
				//身高改变
				String newHeight = heightWheel.getCurrentItemValue();
				
				// Height labels are a number followed by the centimetre unit string, so a label of
				// 170 plus the unit splits to "170" in separated[0], and parseInt turns that into
				// 170. A label with no leading integer would make parseInt throw.
				String[] separated = newHeight.split( getString(R.string.TEXT_Unit_CentiMeter) );
				
				editedProfile.height = Integer.parseInt( separated[0] );
				
			} 
			else if( wheel.equals(weightWheel) )
			{
				//体重改变
				String newWeight = weightWheel.getCurrentItemValue();
				
				// Same pattern as height: the kilogram unit is split off and the number before it
				// becomes the weight.
				String[] separated = newWeight.split( getString(R.string.TEXT_Unit_KiloGram) );
				
				editedProfile.weight = Integer.parseInt( separated[0] );
			}
			else if( wheel.equals(strideWheel) )
			{
				//步行改变
				String walkLength = strideWheel.getCurrentItemValue();
				
				// Stride and run labels use the centimetre unit, so both parse the same way as
				// height.
				String[] separated = walkLength.split( getString(R.string.TEXT_Unit_CentiMeter) );
				
				editedProfile.strideLength = ( Integer.parseInt( separated[0] ) );
				
			}
			else if( wheel.equals(runWheel) )
			{
				//跑步改变
				String runLength = runWheel.getCurrentItemValue();
				
				String[] separated = runLength.split( getString(R.string.TEXT_Unit_CentiMeter) );
				
				editedProfile.runLength = ( Integer.parseInt( separated[0] ) );
				
			}
			else if( wheel.equals(professionWheel) )
			{
				//行业改变
				String newProfession = professionWheel.getCurrentItemValue();	
				editedProfile.industry = newProfession;
			} 
			else if( wheel.equals(countryWheel) )
			{
				// Picking a country also rebuilds the province wheel from that country's array and
				// stores a default province, so the province changes together with the country.
				String newCountry = countryWheel.getCurrentItemValue();	
				editedProfile.location = newCountry;
				
				String[] provinceArray = null;
				
				if( newCountry.equals( getString(R.string.TEXT_China) ) ){
					provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_province);
				}
				else if( newCountry.equals( getString(R.string.TEXT_US) ) ){
					provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_us_province);
				}
				else if( newCountry.equals( getString(R.string.TEXT_UK) ) ){
					provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_uk_province);
				}
				else if( newCountry.equals( getString(R.string.TEXT_Germany) ) ){
					provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_germany_province);
				}
				else if( newCountry.equals( getString(R.string.TEXT_Canada) ) ){
					provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_canada_province);
				}
				else if( newCountry.equals( getString(R.string.TEXT_Taiwan) ) ){
					provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_taiwan_province);
				}
				// Only the six countries above have a province array; for any other country the
				// province wheel is hidden and the province takes the country name.
				String defaultProvince;
				if( provinceArray != null ){
					
					// Index 3 is the default selection, so each province array needs at least four
					// entries or this line throws.
					defaultProvince = provinceArray[3];
					UserProfileViewPagerActivity.this.setupWheel(provinceWheel, provinceArray, defaultProvince);
					provinceWheel.setVisibility(View.VISIBLE);
				}
				else{
					provinceWheel.setVisibility(View.GONE);
					// 没有省份列表时，省份取国家名
					defaultProvince = editedProfile.location;
				}
				editedProfile.province = defaultProvince;
				
			}
			else if(wheel.equals(provinceWheel))
			{
				// Province changes are stored as they are; the country is left unchanged.
				String newProvince = provinceWheel.getCurrentItemValue();	
				editedProfile.province = newProvince;
			}
		}
	};

	/**
	 * Calendar.set takes a zero-based month, as DatePicker's monthOfYear is, so 15 June 1990
	 * arrives as month 5 and is formatted as 1990-06-15.
	 */
	private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener()
	{
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// 日期改变后再执行设定生日
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);
			Date date = calendar.getTime();
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			//将格式化后的时间字符串赋值给 editedProfile.birthDate
			editedProfile.birthDate = sdf.format(date);
		}
	};

	private View.OnClickListener   genderClickListener =  new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Clicks from any other view return early, so gender and highlight change only through
			// the two buttons.
			if( view.equals(maleButton) ){
				editedProfile.gender = GenderMale;
			}
			else if( view.equals(femaleButton) ){
				editedProfile.gender = GenderFemale;
			}
			else {
				return;
			}
			
			updateGenderSelection( editedProfile.gender );
		}
	};
	
	/**
	 * Puts the highlighted drawable on the chosen button and the plain one on the other. Any other
	 * gender value matches no case and leaves both icons unchanged.
	 */
	private void updateGenderSelection( int gender )
	{
		switch( gender ){
			case GenderMale:{
				femaleButton.setImageResource(R.drawable.profile_woman_button_2x);
				maleButton.setImageResource(R.drawable.profile_man_button_highlight_2x);
			}
			break;
			case GenderFemale:{
				femaleButton.setImageResource(R.drawable.profile_woman_button_highlight_2x);
				maleButton.setImageResource(R.drawable.profile_man_button_2x);
			}
			break;
		}
	}

	private TextView.OnEditorActionListener  editorActionListener = new TextView.OnEditorActionListener() 
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			// Captures the nickname when the keyboard action fires; returning false leaves the
			// action to the default handling.
			editedProfile.nickname = nicknameEdit.getText().toString();
			return false;
		}
	};

	private View.OnClickListener nextClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Saves and checks the current page before advancing. Page 0 needs both an avatar and
			// a nickname. The profession page submits instead of advancing, and the page change is
			// then left to requestCallback's user/profile/get branch.
			if( currentPage < ViewPageSuccess )
			{
				if( currentPage == ViewPageNickandAvatar )
				{
					// An avatar that is null or still equals the hard-coded URL counts as unset. A
					// successful upload replaces editedProfile.avatar, which lets this check pass.
					if( editedProfile.avatar == null || editedProfile.avatar.equals("http://files.example/pictures/sys/avatar/default/u_default_c_150x150.png")){
						showToast(getString(R.string.Txtv_UserProfileViewpager_AvatarHintTitle));
						return;
					}
					
					// An empty nickname field blocks advancing and shows the nickname hint.
					if( nicknameEdit.getText() == null || nicknameEdit.getText().length() <= 0 ){
						showToast(getString(R.string.Txtv_UserProfileViewpager_NicknameHintTitle));
						return;
					}
					
					// The nickname is read again here because the editor action may never fire if
					// the user taps next without using the keyboard action.
					editedProfile.nickname = nicknameEdit.getText().toString();
					navigationBar.setBackClickable(true);
					navigationBar.setBackVisible(true);
				}
				else if(currentPage ==ViewPageGenderandBirth)
				{
					//出生日期
					Calendar calendar = Calendar.getInstance();
					// The birth date is read straight from the picker, so it is saved even though
					// no date-change listener is attached in initGenderPage.
					calendar.set(birthPicker.getYear(), birthPicker.getMonth(), birthPicker.getDayOfMonth());
					Date date = calendar.getTime();
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

					//将格式化后的时间字符串赋值给 editedProfile.birthDate
					editedProfile.birthDate = sdf.format(date);
					navigationBar.setBackClickable(true);
					navigationBar.setBackVisible(true);
				}
				else if(currentPage == ViewPageProfession)
				{
					navigationBar.setBackClickable(true);
					navigationBar.setBackVisible(true);
					// This returns before the increment below, so currentPage stays on the
					// profession page until the response arrives.
					submitProfile();
					return;
				}
				else
				{
					navigationBar.setBackClickable(true);
					navigationBar.setBackVisible(true);
				}
				// The other pages need no validation. currentPage is raised before showPage so
				// that showPage binds the new page; for example, 2 becomes 3 and opens the
				// step-length page.
				++ currentPage;
				showPage( currentPage );
			}
		}
	};

	private View.OnClickListener  skipClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Without a stored cling id, the bind state is reset to 0 before the main screen
			// opens.
			if( ! ClingSharedPreferenceUtil.getInstance().hasClingId() ){
				AppUtils.setBindState(0);
			}
			// Skipping from any page leaves the wizard without calling submitProfile, so edits
			// made here are not sent.
			openPage(MainActivity.class);

			closeActivity();
		}
	};

	private View.OnClickListener  avatarClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Starts the avatar capture chain. The camera uses request code 0 and the album uses
			// request code 1, and onActivityResult sends both to the crop step with code 2.
			if( view.equals(avatarImage) ){
				// 点击头像本身不做处理
			}
			else if( view.equals(cameraButton) )
			{
				//摄像头
				try {
					// The camera writes to the shared temp face location. When useFileProvider()
					// is true, this is replaced by a content URI for the same temp path from this
					// app's package-name-plus-.fileprovider authority, and read permission is
					// granted with the intent.
					imageUri = TempFaceConfig.tempFaceUri;//获取文件的Uri					
					Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
					
					if(BleFeatures.useFileProvider())
					{
						String authority = getApplicationInfo().packageName + ".fileprovider";
						imageUri = FileProvider.getUriForFile(UserProfileViewPagerActivity.this, authority,
								new File(TempFaceConfig.tempFacePath).getAbsoluteFile());
						it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   
					}
					
					LogUtil.debug(TAG, "mImgUri.getPath() Camera is " + imageUri.getPath());
					it.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(it, 0);//启动相机
				} catch (ActivityNotFoundException e) {
					showToast("your  device didn't support Capturing");
				}
			}
			else if( view.equals(albumButton) )
			{
				//相册
				imageUri = TempFaceConfig.tempFaceUri;//获取文件的Uri
				// ACTION_PICK returns the chosen image in data.getData(). imageUri is set here
				// because the crop step for code 1 writes its output to it.
				Intent intent = new Intent();
				// 开启Pictures画面Type设定为image
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				LogUtil.debug(TAG, "mImgUri.getPath() Album is " + imageUri.getPath());
				// 取得相片后返回本画面
				startActivityForResult(intent, 1);
			}
		}
	};

	//依次加载各页面布局
	private void createPageViews( List<View> views )
	{
		// Clearing first makes the list hold exactly one view per layout, in array order, even if
		// it is called again.
		views.clear();
		for( int i = 0; i < ViewsProfilePageResID.length; ++i )
		{
			View view = LayoutInflater.from(this).inflate(ViewsProfilePageResID[i], null);
			views.add(view);
		}
	}

	public UserProfileViewPagerActivity()
	{
		super();
		
		LogUtil.trace(TAG);

		// The cached session profile is read when the activity is constructed, and only a copy is
		// edited, so changes stay local until submitProfile. If getting or copying the profile
		// throws, the exception is only printed and editedProfile stays null.
		originalProfile = SessionState.getInstance().getCachedInfo();
		try {
			editedProfile = originalProfile.copy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.debug(TAG, "resultCode is " + resultCode);
		LogUtil.debug(TAG, "requestCode is " + requestCode);
		// Any result other than RESULT_OK, such as a cancelled camera, is only logged. Codes 0 and
		// 1 each start the system crop with code 2, and code 2 decodes the cropped file, rounds it
		// and uploads it.
		if( resultCode == RESULT_OK )
		{
			if( requestCode == 0 ) {
				//获取相机数据成功后，启动裁剪界面
				try 
				{
					// Asks for a square 1:1 crop scaled to 500 by 500 as PNG. Because return-data
					// is false, the result comes back only through the file at imageUri.
					Intent intent = new Intent("com.android.camera.action.CROP");
					// With a content URI, the crop app needs read access to the source and write
					// access to the output, and both point at the same temp file.
					if(BleFeatures.useFileProvider()){
					    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					
					
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("crop", "true");
					// aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比为1:1）
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					// outputX outputY 是裁剪图片宽高
					intent.putExtra("outputX",500);
					intent.putExtra("outputY",500);
					
					intent.putExtra("scale", true);
					//裁剪结果写入指定路径
					intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
					intent.putExtra("noFaceDetection", true);
					startActivityForResult(intent, 2);
				} catch (ActivityNotFoundException anfe) {
					//提示错误信息
					Toast.makeText(this, "your device didn't support Crop",
							Toast.LENGTH_SHORT).show();
				}
			} else if( requestCode == 2 )
			{
				//提取裁剪后的头像图片
		        File f = new File(TempFaceConfig.tempFacePath);
		        // Reads the crop output from the temp path, which is the file that imageUri names.
		        // A decode failure is only logged before the bitmap is passed on.
		        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
		        
		        if(bm == null){
		        	LogUtil.debug( TAG, "sorry failed ");
		        }
		        else{
		        	LogUtil.debug( TAG, "heigh is " + bm.getHeight());
		        }
		        
		        avatarBitmap = AppUtils.toRoundBitmap(bm);
		        // The flag is set before uploadAvatar runs. If the network service is not ready
		        // yet, onNetworkReady can send the avatar later. The temp file is deleted once the
		        // bitmap is in memory.
		        pendingAvatarUpload = true;

		        uploadAvatar(avatarBitmap);
		        
		        //删除临时图像
				f.delete();
			}
			else if ( requestCode == 1 )
			{
				Intent intent = new Intent("com.android.camera.action.CROP");
				// The gallery's URI for the picked image is the crop source; the output goes to
				// imageUri, which was set when the album was opened.
				intent.setDataAndType(data.getData(), "image/*");
				intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比为1:1）
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				
				intent.putExtra("scale", true);
				//裁剪结果写入指定路径
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				intent.putExtra("return-data", false);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
				intent.putExtra("noFaceDetection", true);
				startActivityForResult(intent,2);
			}
		}
		else
		{
			LogUtil.debug(TAG, "activity result failed, requestCode=%d", requestCode);
		}
	}

	/**
	 * One callback serves the avatar upload, avatar image loads and the profile requests.
	 * onMapResult picks a branch by the prefix of request.filePath and returns true on every path.
	 */
	private NetworkCallback requestCallback = new NetworkCallback()
	{
		@Override
		public boolean onMapResult(NetworkRequest request, HashMap<String, Object> map)
		{
			// Progress is dismissed for every map result, whichever branch follows.
			dismissProgress();
			
			if (request.filePath.startsWith(PictureUploader.getApiUrl()))
			{
				// The URL from the upload response is stored in editedProfile.avatar, which is
				// what lets page 0 pass its avatar check. The image is then loaded through this
				// same callback.
				String avatar = extractString(map);
				avatarUrl = avatar;
				
				//上传头像成功后，再显示在屏幕iamgeView中
				if(avatarUrl != null){
					editedProfile.avatar = avatarUrl;
					LogUtil.debug(TAG, "mUPMTEMP.mAvatar is " + editedProfile.avatar);
					loadImage(avatarImage, avatarUrl, requestCallback, true, true);
				}
			}
			else if( request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit") ){
				// status_code must equal the string "200"; a value that is not that string, such
				// as a number, does not match and the request is left as it is.
				if (map.get("status_code").equals("200"))
				{
					// 上传成功
					cancelRequest(requestCallback);
				}
			}
			else if(request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")){
				LogUtil.debug(TAG, "user/profile/get response is " + map.toString());
				// The page change is posted to the UI thread because this callback may not run on
				// it. Coming from the profession page, the increment opens the success page.
				runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	
	                	//跳转界面
	        			++currentPage;
	        			showPage( currentPage );
	                }
	            });
			}
			return true;
		}

		@Deprecated
		@Override
		public void onStringResult(NetworkRequest request, String urlResString) {}
 
		// Image bytes for avatar URLs are passed to the base class's getImageView with the same
		// URL; any other download is ignored here.
		@Override
		public void onBytesResult(NetworkRequest request, Object obj)
		{
			// Only downloads whose URL is an avatar URL are turned into an image view.
			if( ImageLoader.isAvatarUrl(request.filePath) )
			{
				LogUtil.debug(TAG, "onFileDownloadResponse request.mRequestUrl is " + request.filePath);
				getImageView(request.filePath, obj);
			}
		}

		@Override
		public boolean onHttpResponse(NetworkRequest request, HttpResponse resp) {
			return false;
		}

		@Override
		public void onFailure(NetworkRequest request, Object result) {
			// Every failed request, whatever its URL, goes to showError without dismissing
			// progress here.
			showError(result);
		}
	};

	private void setupPageIds( int index )
	{
		// Fills the id fields for one page only; ids for other pages keep their earlier values.
		// The success page sets no next id, which is why showPage skips the next button there.
		switch( index )
		{
		case ViewPageNickandAvatar:
			nextButtonId = R.id.Btn_UserProfileViewpager_NickandAvatarNext;
			skipButtonId = R.id.Btn_UserProfileViewpager_NickandAvatarSetLater;
			nicknameEditId = R.id.Edit_UserProfileViewpager_Nickname;
			avatarViewId =  R.id.Imgv_UserProfileViewpager_Avatar;
			cameraButtonId = R.id.Imgv_UserProfileViewpager_AvatarCamera;
			albumButtonId = R.id.Imgv_UserProfileViewpager_AvatarAlbum;
			break;
		case ViewPageStepLength:
			strideWheelId = R.id.Wheel_UserProfileViewpager_walkLength;
			runWheelId =  R.id.Wheel_UserProfileViewpager_runLength;
			nextButtonId = R.id.Btn_UserProfileViewpager_stepLengthNext;
			skipButtonId = R.id.Btn_UserProfileViewpager_stepLengthSetLater;
			break;
		case ViewPageGenderandBirth:
			maleButtonId	 = R.id.Imgv_UserProfileViewpager_GenderMale;
			femaleButtonId   = R.id.Imgv_UserProfileViewpager_GenderFemale;
			birthPickerId = R.id.DatePicker_UserProfileViewpager_Birth;
			nextButtonId = R.id.Btn_UserProfileViewpager_GenderandBirthNext;
			skipButtonId = R.id.Btn_UserProfileViewpager_GenderandBirthSetLater;
			break;
		case ViewPageHeightandWeight:
			heightWheelId = R.id.Wheel_UserProfileViewpager_Height;
			weightWheelId = R.id.Wheel_UserProfileViewpager_Weight;
			nextButtonId = R.id.Btn_UserProfileViewpager_HeightandWeightNext;
			skipButtonId = R.id.Btn_UserProfileViewpager_HeightandWeightSetLater;
			break;

		case ViewPageLocation:
			nextButtonId = R.id.Btn_UserProfileViewpager_LocationandProfessionNext;
			skipButtonId = R.id.Btn_UserProfileViewpager_LocationandProfessionSetLater;
			countryWheelId = R.id.Wheel_UserProfileViewpager_Country;
			provinceWheelId = R.id.Wheel_UserProfileViewpager_Province;
			break;
		case ViewPageProfession:
			professionWheelId = R.id.Wheel_UserProfileViewpager_Profession;
			nextButtonId = R.id.Btn_UserProfileViewpager_ProfessionNext;
			skipButtonId = R.id.Btn_UserProfileViewpager_ProfessionSetLater;
			break;
		case ViewPageSuccess:
			skipButtonId = R.id.Btn_ConnectBand_Page08FinishSettingNoDev;
			registerButtonId = R.id.Btn_ConnectBand_Page08FinishSetting_Register;
			break;
		default:
			break;
		}
	}

	
	private void setupWheel(WheelView wheel, String[] strmem, String defaultValue)
	{
		// Applies the shared style, then sets the visible rows per wheel: 7 for height, weight and
		// profession, and 5 for country, province, stride and run. Stride and run also get their
		// own selected-label colour.
		wheel.setBackgroud( R.drawable.nav_bar_bg_2x );

		int mLabelColor = UserProfileViewPagerActivity.this.getResources().getColor(R.color.tortavia_half_white_transparent);
		wheel.setLabelColor(mLabelColor);

		int mSelectLabelColor = Color.WHITE;
		wheel.setLabelSelectColor(mSelectLabelColor);
		
		// Wheels are matched by reference against the fields the page init methods bind, so those
		// fields must be assigned before setupWheel is called.
		if( wheel == heightWheel ){
			wheel.setVisibleItems(7);
		}
		
		if( wheel == weightWheel ){
			wheel.setVisibleItems(7);
		}
		
		if( wheel == countryWheel ){
			wheel.setVisibleItems(5);
		}
		
		if(wheel == provinceWheel){
			wheel.setVisibleItems(5);
		}
		
		if( wheel == strideWheel ){
			wheel.setVisibleItems(5);
			mSelectLabelColor = UserProfileViewPagerActivity.this.getResources().getColor(R.color.tortavia_map_pace_minimum_value);
			wheel.setLabelSelectColor(mSelectLabelColor);
		}
		
		if( wheel == runWheel ){
			wheel.setVisibleItems(5);
			mSelectLabelColor = UserProfileViewPagerActivity.this.getResources().getColor(R.color.tortavia_userprofileviewpager_runlength_value);
			wheel.setLabelSelectColor(mSelectLabelColor);
		}
		
		if( wheel == professionWheel ){
			wheel.setVisibleItems(7);
		}
		
		//绑定选项内容
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(strmem);
		wheel.setAdapter(adapter);
		
		// The default is selected by an exact string match. If nothing matches, indexOfString
		// returns -1 and that value is passed to setCurrentItem.
		int ifind = indexOfString(strmem, defaultValue);
		wheel.setCurrentItem( ifind );
		
		wheel.setCyclic(false);
	}

	private void initFinishPage() 
	{
		// registerButtonId is valid only after setupPageIds has run for the success page, which
		// showPage does first.
		registerButton = (Button)pageViews.get(currentPage).findViewById(registerButtonId);
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Bundle b = new Bundle();
			}
		});
	}
	
	
	
	private void initProfessionPage() 
	{
		professionWheel = (WheelView)pageViews.get(currentPage).findViewById(professionWheelId);
		
		String[] strProfession = getResources().getStringArray(R.array.StringArray_social_myprofile_profession);
		
		// An unset industry takes entry 4 of the profession array, so a value is stored even if
		// the wheel is never scrolled.
		if( editedProfile.industry == null || editedProfile.industry.length() <= 0 ){
			editedProfile.industry = strProfession[4];
		}

		setupWheel(professionWheel, strProfession, editedProfile.industry);
		
		professionWheel.addScrollingListener(wheelChangeListener);
	}
	
	
	private void initLocationPage() 
	{
		countryWheel = (WheelView)pageViews.get(currentPage).findViewById(countryWheelId);
		provinceWheel = (WheelView)pageViews.get(currentPage).findViewById(provinceWheelId);
		
		String[] countryArray = getResources().getStringArray(R.array.StringArray_social_myprofile_country);
		
		if( editedProfile.location == null || editedProfile.location.length() <= 0 ){
			// An unset location takes the first country in the array before the wheel is built.
			editedProfile.location = countryArray[0];
		}
		LogUtil.debug(TAG, "setLocation mUPMTEMP.mLocation is " + editedProfile.location );
		setupWheel(countryWheel, countryArray, editedProfile.location);
		
		countryWheel.addScrollingListener(wheelChangeListener);
		
		// The province list is chosen from what the wheel actually shows rather than from
		// editedProfile.location directly.
		String newCountry = countryWheel.getCurrentItemValue();	
		
		String[] provinceArray = null;
		
		// Here only China and the US get a province list; for any other country the province wheel
		// is hidden on entry.
		if( newCountry.equals( getString(R.string.TEXT_China) ) ){
			provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_province);
		}
		else if( newCountry.equals( getString(R.string.TEXT_US) ) ){
			provinceArray = UserProfileViewPagerActivity.this.getResources().getStringArray(R.array.StringArray_social_myprofile_us_province);
		}
		
		if( provinceArray != null ){
			
			// An existing province is kept and looked up in the list; only an empty one defaults
			// to entry 3.
			if( editedProfile.province == null || editedProfile.province.length() <= 0 ){
				editedProfile.province = provinceArray[3];
			}
			provinceWheel.setVisibility(View.VISIBLE);
			String defaultProvince = editedProfile.province;
			UserProfileViewPagerActivity.this.setupWheel(provinceWheel, provinceArray, defaultProvince);
		}
		else{		
			provinceWheel.setVisibility(View.GONE);
		}
		
		// The listener is added even when the province wheel is hidden, so it still reacts once a
		// country change shows it again.
		provinceWheel.addScrollingListener(wheelChangeListener);
	}

	protected int indexOfString(String []  strArr, String str)
	{
		// A linear search that returns the first exact match or -1. A null str never matches,
		// while a null entry in strArr would throw.
		for( int i = 0; i < strArr.length; ++i )
		{
			if( strArr[i].equals(str) )
			{
				LogUtil.debug(TAG, "strArr member matched");
				return i;
			}
		}
		return -1;
	}

	
	private void initHeightWeightPage()
	{
		heightWheel = (WheelView)pageViews.get(currentPage).findViewById(heightWheelId);
		weightWheel = (WheelView)pageViews.get(currentPage).findViewById(weightWheelId);
		
		int mHeight = 0;
		String mHeightString = "";
		
		//设置 User 身高
		String[] strHeight = getResources().getStringArray(R.array.StringArray_social_myprofile_stride);
		// Heights of 10 or less are treated as unset and become 170.
		if( (int)editedProfile.height <= 10 ){
			editedProfile.height = 170.0f;
		}
		// The cast truncates, so a stored 170.6 becomes 170, and the label built to preselect the
		// wheel is 170 followed by the centimetre unit, the same form the wheel shows.
		mHeight = (int)editedProfile.height;
		mHeightString = mHeight + (getString(R.string.TEXT_Unit_CentiMeter));
		
		setupWheel(heightWheel, strHeight, mHeightString);
		
		heightWheel.addScrollingListener(wheelChangeListener);
		
		int mWeight = 0;
		String mWeightString = "";		

		//设置 User 体重
		String[] weightHeight = getResources().getStringArray(R.array.StringArray_social_myprofile_weight);
		// Weights of 0 or less become 62, and the label is built the same way with the kilogram
		// unit.
		if( (int)editedProfile.weight <= 0 ){
			editedProfile.weight = 62.0f;
		}
		mWeight = (int)editedProfile.weight;
		mWeightString = mWeight + (getString(R.string.TEXT_Unit_KiloGram));
		setupWheel(weightWheel, weightHeight, mWeightString);
		weightWheel.addScrollingListener(wheelChangeListener);
	}
	

	private void initStepLengthPage() 
	{
		strideWheel = (WheelView)pageViews.get(currentPage).findViewById(strideWheelId);
		runWheel = (WheelView)pageViews.get(currentPage).findViewById(runWheelId);
		
		int strideLength = 0;
		String stridelengthString = "";
		
		//设置 User 步行步长
		String[] strStride = getResources().getStringArray(R.array.StringArray_social_myprofile_walklength);
		// Stride lengths of 10 or less become 75. The label is the truncated number plus the
		// centimetre unit, matching the walk-length array.
		if( (int)editedProfile.strideLength <= 10 ){
			editedProfile.strideLength = 75.0f;
		}
		strideLength = (int)editedProfile.strideLength;
		stridelengthString = strideLength + (getString(R.string.TEXT_Unit_CentiMeter));
		
		setupWheel(strideWheel, strStride, stridelengthString);
		
		strideWheel.addScrollingListener(wheelChangeListener);
		
		int runLength = 0;
		String runlengthString = "";		

		//设置 User 跑步步长
		String[] runLengthStride = getResources().getStringArray(R.array.StringArray_social_myprofile_runLength);
		// Run lengths of 20 or less become 100 before being turned into a label the same way.
		if( editedProfile.runLength <= 20 ){
			editedProfile.runLength = 100;
		}
		runLength = (int)editedProfile.runLength;
		runlengthString = runLength + (getString(R.string.TEXT_Unit_CentiMeter));
		setupWheel(runWheel, runLengthStride, runlengthString);
		runWheel.addScrollingListener(wheelChangeListener);
	}
	
	
	private void initGenderPage()
	{
		maleButton   = (ImageView)pageViews.get(currentPage).findViewById(maleButtonId);
		femaleButton = (ImageView)pageViews.get(currentPage).findViewById(femaleButtonId);
		birthPicker = (DatePicker)pageViews.get(currentPage).findViewById(birthPickerId);
		
		// Highlights the stored gender before the click listeners are attached, so returning to
		// this page shows the earlier choice.
		updateGenderSelection(editedProfile.gender);

		maleButton.setOnClickListener(genderClickListener);
		femaleButton.setOnClickListener(genderClickListener);
		
		long currentDate = DateUtil.currentTimeMillis();
		
		// Dates after now cannot be picked.
		birthPicker.setMaxDate(currentDate);

		int userAge = DateUtil.getAgeFromBirthday(editedProfile.birthDate);
		
		// A null birth date or one giving an age of 0 or less falls back to 1990-06-15.
		if( editedProfile.birthDate == null || userAge <= 0 ){
			editedProfile.birthDate = "1990-06-15";
		}
		
		int[] birthParts = DateUtil.getBirthdayParts( editedProfile.birthDate );
		
		// DatePicker months are zero-based, so the month part is reduced by 1. The listener
		// argument is null, so the date is saved by nextClickListener rather than on every change.
		birthPicker.init(birthParts[0], birthParts[1] - 1, birthParts[2], null);
	}
	
	private void initNicknamePage()
	{
		nicknameEdit = (EditText)pageViews.get(currentPage).findViewById(nicknameEditId);
		nicknameEdit.setText(editedProfile.nickname);
		nicknameEdit.setOnEditorActionListener(editorActionListener);
		
		avatarImage = (RecyclingImageView)pageViews.get(currentPage).findViewById(avatarViewId);
		cameraButton = (ImageView)pageViews.get(currentPage).findViewById(cameraButtonId);
		albumButton = (ImageView)pageViews.get(currentPage).findViewById(albumButtonId);
		
		// The avatar is loaded only when one is set and differs from the hard-coded URL; the
		// loaded bytes come back through requestCallback.
		if( editedProfile.avatar != null && !editedProfile.avatar.equals("http://files.example/pictures/sys/avatar/default/u_default_c_150x150.png")){
			loadImage(avatarImage, editedProfile.avatar, requestCallback, true, true);
		}
		
				
		avatarImage.setOnClickListener(avatarClickListener);
		cameraButton.setOnClickListener(avatarClickListener);
		albumButton.setOnClickListener(avatarClickListener);
	}

	private void showPage(int index)
	{
		// The order matters: the pager moves first, then setupPageIds fills ids for currentPage,
		// then the init method binds widgets by those ids, and then next and skip are found. Only
		// the pager uses index, so every caller passes currentPage.
		viewPager.setCurrentItem(index);
		
		setupPageIds( currentPage );
		
		switch( currentPage )
		{
		case ViewPageNickandAvatar:
			navigationBar.setNavTitle(R.string.Txtv_UserProfileViewpager_NicknameTitle);
			initNicknamePage();
			break;
		case ViewPageStepLength:
			navigationBar.setNavTitle(R.string.Txtv_UserProfileViewpager_stepLengthTitle);
			initStepLengthPage();
			break;
		case ViewPageGenderandBirth:
			navigationBar.setNavTitle(R.string.Txtv_UserProfileViewpager_GenderTitle);
			initGenderPage();
			break;
		case ViewPageHeightandWeight:
			navigationBar.setNavTitle(R.string.Txtv_UserProfileViewpager_HeightWeightTitle);
			initHeightWeightPage();
			break;
		case ViewPageLocation:
			navigationBar.setNavTitle(R.string.Txtv_UserProfileViewpager_LocationTitle);
			initLocationPage();
			break;
		case ViewPageProfession:
			navigationBar.setNavTitle(R.string.Txtv_UserProfileViewpager_ProfessionTitle);
			initProfessionPage();
			break;
		case ViewPageSuccess:
			navigationBar.setNavTitle(R.string.Txtv_UserProfileViewpager_finishTitle);
			initFinishPage();
			break;
		default:
			break;
		}
		
		
		// The success page has no next id from setupPageIds, so its next button is not looked up.
		if(currentPage != ViewPageSuccess)
		{
			if( currentPage < pageViews.size() )		{
				nextButton = (Button)pageViews.get(currentPage).findViewById(nextButtonId);
				nextButton.setOnClickListener(nextClickListener);
			}
		}
		
		if(pageViews != null)
		{
			// The skip button is bound on every page, the success page included.
			if( currentPage < pageViews.size() ){		
				skipButton = (Button)pageViews.get(currentPage).findViewById(skipButtonId);
				skipButton.setOnClickListener(skipClickListener);	
			}
		}
		
	}

	private void initViewPager()
	{
		
		viewPager = (HelaViewPager)findViewById(R.id.Vpage_UserProfileViewpager_Content);
		
		viewPager.removeAllViews();
		
		// With scrolling turned off, pages change through showPage, which keeps currentPage and
		// widget binding in step.
		viewPager.setScrollable(false);
		
		pagerAdapter = new RefreshablePagerAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);
	}
	
	@Override
	protected void onNetworkReady()
	{
		// Sends an avatar that was cropped before the network service was available, if one is
		// still pending.
		uploadAvatar(avatarBitmap);
	}
	
	protected void uploadAvatar( Bitmap bitmap )
	{
		// Uploads only when an avatar is pending, the service exists and the bitmap is not null.
		// The flag is cleared once the upload starts, so a later onNetworkReady does not send the
		// same crop again.
		if( pendingAvatarUpload && networkService !=null && bitmap != null ){
			showProgress();
			uploadImage( bitmap, 0, requestCallback );
			pendingAvatarUpload = false;
		}
	}
	
	private void submitProfile()
	{

		LogUtil.debug(TAG, "editUserProfile() is in");

		// Every edited field goes into one setUserProfile request answered by requestCallback. If
		// networkService is null, nothing is sent and the user stays on the profession page,
		// because nextClickListener returned without advancing.
		Map<String, Object> parameters = new HashMap<String, Object>();

		parameters.put("avatar", editedProfile.avatar);
		parameters.put("nickname", editedProfile.nickname);
		parameters.put("gender", editedProfile.gender);
		parameters.put("birthdate", editedProfile.birthDate);
		parameters.put("height", editedProfile.height);
		parameters.put("weight", editedProfile.weight);
		parameters.put("location", editedProfile.location);
		parameters.put("province", editedProfile.province);
		parameters.put("industry", editedProfile.industry);
		
		parameters.put("stridelength", editedProfile.strideLength);
		parameters.put("runlength", editedProfile.runLength);

		LogUtil.debug(TAG, "editUserProfile mUPMTEMP.mLocation is " + editedProfile.location);
		
		NetworkRequest profileRequest = new NetworkRequest("setUserProfile", parameters, requestCallback);
		try{
			if(networkService != null){
				networkService.addRequest(profileRequest);
				LogUtil.debug(TAG, "editUserProfile() finished");
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The device type comes from the launching intent's extras when present.
		Intent intent = getIntent();
		if (intent != null) {
		Bundle extras = intent.getExtras();
			if (extras != null) {
				deviceType = extras.getInt("devicetype");
			}
		}
		
		// Pages are inflated before initViewPager because the adapter takes this list. currentPage
		// is set to 0 before showPage so that the first page is bound.
		pageViews = new ArrayList<View>();
		createPageViews( pageViews );
		LogUtil.debug(TAG, "mViewList.size is " + pageViews.size());
		
		initViewPager();
		
		currentPage = ViewPageNickandAvatar;
		showPage( currentPage );
	}
}
