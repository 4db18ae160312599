package com.solravio.hela.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solravio.hela.R;
import com.solravio.hela.map.HelaLocationService;
import com.solravio.hela.model.BpDataModel;
import com.solravio.hela.util.imagepreview.ImagePreview;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.model.ActivitySummary;
import com.tortavia.clingsdk.model.DailyGoals;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.NetworkUtil;
import com.tortavia.clingsdk.util.SessionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Declared abstract and holding only static members, so it is used through the class name;
 * appContext, database and helpers such as toRoundBitmap, compressBitmap, loadDailyHealth and
 * appendAddressPart are inherited from AppUtils.
 */
public abstract class HelaCommonUtil extends AppUtils {

	/**
	 * Tag passed to every Logger and LogUtil call here; the static block right after enables it in
	 * LogUtil when the class loads.
	 */
	private static String logTag = "HelaCommonUtil";
	static {
		LogUtil.enableTag(logTag);
	}
	
    /**
     * Indexed directly by sport type 0 to 21 in getSportTypeName, so position n must hold the name
     * of type n.
     */
    private static int[] sportTypeNames;
    /**
     * Indexed directly by sport type 0 to 21 in getSportTypeIcon, in the same order as
     * sportTypeNames.
     */
    private static int[] sportTypeIcons;
    static {
        // Both arrays hold 22 entries in the same order; a new type must be added at the same
        // position in each, because both lookups use the raw sport number as the index and check
        // only against their own array's length.
        sportTypeIcons = new int[] { R.drawable.map_sports_type_free_training_3x,//自由训练
                R.drawable.map_sports_type_outdoor_walk_3x,//户外走
                R.drawable.map_sports_type_wild_mountain_3x,//爬山
                R.drawable.map_sports_type_outdoor_running_3x,//户外跑
                R.drawable.map_sports_type_desert_running_3x,//沙漠跑
                R.drawable.map_sports_type_plastic_3x,//塑胶跑道
                R.drawable.map_sports_type_half_marathon_3x,//半程马拉松
                R.drawable.map_sports_type_full_marathon_3x,//全程马拉松
                R.drawable.map_sports_type_5km_running_3x,//5千米路跑
                R.drawable.map_sports_type_10km_running_3x,//10千米路跑
                R.drawable.map_sports_type_road_riding_3x,//路骑
                R.drawable.map_sports_type_mountain_riding_3x,//山骑
                R.drawable.map_sports_type_riding_3x,//骑行
                R.drawable.map_sports_type_sailing_3x,//帆船
                R.drawable.map_sports_type_canoeing_3x,//划皮艇
                R.drawable.map_sports_type_mountain_skiing_3x,//高山滑雪
                R.drawable.map_sports_type_wild_skiing_3x,//越野滑雪
                R.drawable.map_sports_type_physical_examination_3x,//体能检测
                R.drawable.map_sports_type_runmore_indoor_running_3x,//runmore跑步机
                R.drawable.map_sports_type_runmore_outdoor_running_3x,//runmore户外跑
                R.drawable.map_sports_type_runmore_indoor_riding_3x,//runmore室内骑行
                R.drawable.map_sports_type_runmore_outdoor_riding_3x//runmore户外骑行
        };

        sportTypeNames = new int[] { R.string.MAP_SPORTS_TYPE_ITEM_NAME_FreeTraining,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_OutdoorHiking,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_MountainClimbing,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_OutdoorJogging,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_DesertRun,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_PlasticTrack,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_HalfMarathon,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_FullMarathon,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_Five_KM_RoadRun,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_Ten_KM_RoadRun,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_RoadCycling,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_MountainBikeRiding,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_Riding,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_Sailing,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_Canoeing,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_AlpineSkiing,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_CrossCountrySkiing,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_physical_examination,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_runmore_indoor_running,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_runmore_outdoor_running,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_runmore_indoor_riding,
                R.string.MAP_SPORTS_TYPE_ITEM_NAME_runmore_outdoor_riding
        };
    }
    
    /**
     * Returns false on every call, with no other input or state involved.
     */
    public static boolean isEnabledStub() {
    	return false;
    }
    
    /**
     * Needs two things for true: the maps class MapActivity must load, and Play services must
     * report SUCCESS for appContext; any exception, including ClassNotFoundException from the
     * class lookup, leaves the result false.
     */
    public static boolean isGooglePlayAvailable() {
        boolean available = false;
        try {
            Class.forName("com.google.android.maps.MapActivity");
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            if (instance != null && instance.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
                available = true;
            }
        } catch (Exception e) {
        }
        return available;
    }

    /**
     * keeps the session's notify flag only while Google Play services are available
     * @return the updated flag
     */
    public static boolean refreshNotifyEnabled() {
        SessionState state = SessionState.getInstance();
        boolean enabled;
        // The flag can only be kept or cleared here: a false flag stays false, and a true flag
        // survives only while isGooglePlayAvailable still reports true.
        if (state.notifyEnabled) {
            enabled = isGooglePlayAvailable();
        } else {
            enabled = false;
        }
        state.notifyEnabled = enabled;
        return enabled;
    }

    /**
     * map timeline chunk type to its icon
     *
     * @param type
     * @return drawable id, 0 if unknown
     */
    public static int getTimelineIcon(int type){
        int iconId;
        // Types 19 and 21 to 27 reuse the icons of 6 and 8 to 14, while 20 and 28 have their own;
        // any unmapped type returns 0, which callers must treat as no icon.
        switch (type) {
            case 0:
                iconId = R.drawable.timeline_sleep_3x;
                break;
            case 1:
                iconId = R.drawable.timeline_walk_3x;
                break;
            case 2:
                iconId = R.drawable.mood_timeline_02_2x;
                break;
            case 3:
                iconId = R.drawable.timeline_reminder_3x;
                break;
            case 4:
                iconId = R.drawable.timeline_tracking_3x;
                break;
            case 5:
                iconId = R.drawable.timeline_run_3x;
                break;
            case 6:
            case 19:
                iconId = R.drawable.timeline_treadmill_3x;
                break;
            case 7:
                iconId = R.drawable.clingband_run_3x;
                break;
            case 8:
            case 21:
                iconId = R.drawable.clingband_cycling_3x;
                break;
            case 9:
            case 22:
                iconId = R.drawable.clingband_elliptical_3x;
                break;
            case 10:
            case 23:
                iconId = R.drawable.clingband_stairing_3x;
                break;
            case 11:
            case 24:
                iconId = R.drawable.clingband_aerobic_3x;
                break;
            case 12:
            case 25:
                iconId = R.drawable.clingband_rowing_3x;
                break;
            case 13:
            case 26:
                iconId = R.drawable.clingband_piloxing_3x;
                break;
            case 14:
            case 27:
                iconId = R.drawable.clingband_misc_2x;
                break;
            case 15:
                iconId = R.drawable.clingband_quiet_3x;
                break;
            case 16:
                iconId = R.drawable.clingband_active_3x;
                break;
            case 17:
                iconId = R.drawable.cling_roadcycling_3x;
                break;
            case 18:
                iconId = R.drawable.timeline_unwear_3x;
                break;
            case 20:
                iconId = R.drawable.clingleap_outdoor_run_3x;
                break;
            case 28:
                iconId = R.drawable.clingleap_outdoor_cycling_3x;
                break;
            default:
                iconId = 0;
                break;
        }
        return iconId;
    }
    
    /**
     * @Description
     * @param value of bluetooth device setting
     * @return status of current setting device.
     */
    public static boolean isSessionType (int value) {
        // Compares against the session's current setting value, so the result changes as soon as
        // that setting is replaced.
        return SessionState.getInstance().getSettingValue() == value;
    }
    
    /**
     * @Description check the account, showing a toast when it is invalid
     * @param account
     * @param category 0 for phone, 1 for email
     * @return true if the account is valid
     */
    public static boolean validateAccount(Context contxt, String account, int category) {
    	// Checks run in order and the first failure picks the message: empty or null account, then
    	// the phone rule for category 0, then for category 1 either a valid email or a valid phone
    	// number is accepted. Any other category with a non-empty account passes. Example:
    	// category 1 with 13812345678 fails isValidEmail but passes isValidPhone, so it is valid
    	// and no toast is shown.
    	int errorMessageId = 0;
		if(account == null || account.length() <= 0) {
			errorMessageId = R.string.ERROR_INCORRECT_ACCOUNT;
		} else if (category == 0 && isValidPhone(account) == false) {
			errorMessageId = R.string.ERROR_INCORRECT_PHONE_NUMBER;
		} else if (category == 1 && isValidEmail(account) == false && isValidPhone(account) == false) {
			errorMessageId = R.string.ERROR_INCORRECT_EMAIL;
		} else {
			return true;
		}
		Toast.makeText(contxt, contxt.getString(errorMessageId), Toast.LENGTH_SHORT).show();
		return false;
    }
    
    /**
	 * @Description verify user password
	 * @param oriPwd
	 *            original password or verification code in input editor
	 * @param newPwd
	 *            new password for changing or resetting
	 * @param confirmPw
	 *            confirmed password for changing or resetting
	 * @param changePW
	 *            true when changing, false when resetting the password
	 * @return {@link Boolean} true if password valid,otherwise false
	 */
    public static boolean validatePasswordChange(Context contxt , String oriPwd, String newPwd, String confirmPw, String account, int category, boolean changePW) {
    	//check account
    	boolean valid = validateAccount(contxt, account, category);
		// Password checks run only after the account passes; when it fails, validateAccount has
		// already shown its own toast, so only one message appears.
		if (valid) {
			int errorMessage = 0;
			// An empty or null original field is reported as a missing old password when changing,
			// or as a missing verification code when resetting.
			if (oriPwd!=null && oriPwd.length() > 0 ) {
				// The new password must be 8 to 16 characters, hold no space, consist only of
				// ASCII letters and digits with at least one of each, match the confirmation and,
				// when changing, differ from the old one. Example: abc12345 has length 8, five
				// letters and three digits, so it passes these rules if confirmed.
				if(newPwd == null || newPwd.length() < 8 || newPwd.length() > 16) {
					errorMessage = R.string.ERROR_INCORRECT_PWD_LENGTH;
				} else if (newPwd.contains(" ")) {
					errorMessage = R.string.ERROR_BLANKSPACE_IN_PWD;
				} else if (isValidPassword(newPwd) == false) {
					errorMessage = R.string.HINT_NEW_PWD_RESTRICTION;
				} else if (isSameString(newPwd, confirmPw) == false) {
					errorMessage = R.string.ERROR_PWD_CONSISTENCY;
				} else if (changePW && isSameString(newPwd, oriPwd) == true) {
					errorMessage = R.string.ERROR_THE_SAME_PWD;
				} else {
					return true;
				}
			} else {
				errorMessage = changePW ? R.string.Hint_Enter_Original_Pwd : R.string.ERROR_NO_VERI_CODE_ENTERED;
			}
			Toast.makeText(contxt, contxt.getString(errorMessage), Toast.LENGTH_SHORT).show();
		}
		return false;
	}
    
    /**
     * @Description check phone number format is valid or not
     * @param phone
     *            phone number to be inspected
     * @return
     *        {@link Boolean} true if phone format is valid, otherwise false
     */
    public static boolean isValidPhone(String phone) {
    	if (TextUtils.isEmpty(phone))
    		return false;
    	// Eleven characters: a 1, then one of 3, 5, 7 or 8, then nine digits; String.matches must
    	// match the whole string, so a leading plus or trailing space fails.
    	String regex = "[1][3578]\\d{9}";
    	return phone.matches(regex);
    }
    
	/**
	 * @Description check email address is valid or not
	 * @param email
	 *            address to be inspected
	 * @return
	 *        {@link Boolean} true if email format is valid, otherwise false
	 */
	public static boolean isValidEmail(String email) {
		String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		if (TextUtils.isEmpty(regex))
			return false;
		return email.matches(regex);
	}
    
    /**
	 * @Description check if password is valid or not
	 * @param password
	 *            content in input editor
	 * @return
	 *        {@link Boolean} true if password format is valid, otherwise false
	 */
    public static boolean isValidPassword(String password) {
    	// Counts ASCII letters and digits separately; any other character leaves the sum short of
    	// the length, so abc-1234 fails although it has both kinds. An empty password fails
    	// because it has neither; a null password throws on toCharArray.
    	char[] pwd = password.toCharArray();
    	boolean is_contain_num = false;
		boolean is_contain_letter = false;
		int number_of_num = 0;
		int number_of_alpha = 0;
		int i = 0;
		while (i < pwd.length) {
			if (pwd[i] >= 'A' && pwd[i] <= 'Z' || pwd[i] >= 'a' && pwd[i] <= 'z') {
				is_contain_letter = true;
				number_of_alpha++;
			}
			if (pwd[i] >= '0' && pwd[i] <= '9') {
				is_contain_num = true;
				number_of_num++;
			}
			i++;
		}
		// A sum equal to the length means every character was a letter or a digit, since no
		// character can fall in both groups.
		boolean is_all_valid = (number_of_alpha + number_of_num) == password.length();
		Logger.debug(logTag, "TotalNum:%d, LetterNum:%d, DigitNum:%d", number_of_alpha + number_of_num, number_of_alpha, number_of_num);
		boolean bRet = is_all_valid && is_contain_letter && is_contain_num;
		Logger.debug(logTag, "bRet is " + bRet);
		return bRet;
    }
    
    public static boolean isSameString(String password, String confirmPassword){
    	// Either side null gives false, so two null values are never treated as the same.
    	return confirmPassword!=null && password!=null && confirmPassword.equals(password);
    }
    
	/**
	 * @Description getter that used to retrieve ApplicationContext
	 * @return Context
	 */
	public static Context getAppContext() {
		return appContext;
	}
	
	public static void hideKeyboard(Context context, EditText editText) {
		// A null editText does nothing; otherwise the keyboard is hidden for the window the view
		// is attached to, using the context's input method manager.
		if(editText != null){
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
    }
	
	/**
	 * @Description start new activity without result callback, with bundle
	 *              containing arguments that to be transferred.
	 * @param context
	 * @param stopClazz
	 *            class of the activity to start
	 * @param bundle
	 *            extras to pass, may be null
	 */
    public static void startActivityWithExtras(final Context context,
    		Class stopClazz, final Bundle bundle) {
		// No intent flags are added, so the context must be one that can start an activity as
		// given.
		Intent mainIntent = new Intent();
		mainIntent.setClass(context, stopClazz);
		if (bundle != null)
			mainIntent.putExtras(bundle);
		context.startActivity(mainIntent);
	}
    
    /**
     * enable or disable the cling network, communicator and system broadcast services
     * @param context
     * @param enabled
     */
    public static void setServicesEnabled4GooglePlay (Context context, boolean enabled) {
        // Switches the same three components as setClingServicesEnabled with the same result;
        // DONT_KILL_APP keeps the app process running while the component state changes.
        if(context != null) {
        	PackageManager packageManager = context.getPackageManager();
            // Component enabled states set through PackageManager override the manifest and
            // persist until set again, so a disabled service stays disabled across app restarts.
            int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            ComponentName name = new ComponentName(context, ClingNetWorkService.class);
            packageManager.setComponentEnabledSetting(name, newState, PackageManager.DONT_KILL_APP);
            ComponentName mName = new ComponentName(context, ClingCommunicatorService.class);
            packageManager.setComponentEnabledSetting(mName, newState, PackageManager.DONT_KILL_APP);
            ComponentName clingSystemBroadcastName = new ComponentName(context, ClingSystemBroadcastService.class);
            packageManager.setComponentEnabledSetting(clingSystemBroadcastName, newState, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * enable or disable the cling network, communicator and system broadcast services
     * @param context
     * @param enabled
     */
    public static void setClingServicesEnabled(Context context, boolean enabled) {
        // A null context is ignored; otherwise each of the three service components is set to the
        // same enabled or disabled state.
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            packageManager.setComponentEnabledSetting(new ComponentName(context, ClingNetWorkService.class), newState, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, ClingCommunicatorService.class), newState, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, ClingSystemBroadcastService.class), newState, PackageManager.DONT_KILL_APP);
        }
    }
    
    public static Bitmap captureScreen(Activity activity) {
        // Stays null when the drawing cache is empty or when any exception or OutOfMemoryError
        // occurs, since both catches just fall through to the return.
        Bitmap bmp2 = null;
        try {
            // The decor view's drawing cache holds the whole window; the crop below removes the
            // status bar by taking the visible display frame's top as its height. Example: top 72
            // on a 1920-pixel-high view gives a bitmap from row 72 that is 1848 pixels high and
            // screen-wide.
            View cv = activity.getWindow().getDecorView();
            // The cache must be enabled and built before getDrawingCache returns rendered content.
            cv.setDrawingCacheEnabled(true);
            
            cv.buildDrawingCache();
            Bitmap bmp = cv.getDrawingCache();
            if (bmp == null) {
                Logger.debug(logTag, "drawing cache is null");
                return null;
            }

            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.top;

            System.out.println(statusBarHeight);

            // Width comes from the display metrics, not the view; createBitmap throws
            // IllegalArgumentException when the region falls outside the cached bitmap, and the
            // catch then returns null.
            bmp2 = Bitmap.createBitmap(bmp, 0, statusBarHeight, activity.getResources().getDisplayMetrics().widthPixels,
                    cv.getHeight() - statusBarHeight);

            cv.destroyDrawingCache();
        } catch (OutOfMemoryError e) {
        }catch (Exception e) {
        }
        return bmp2;
    }

    public static int measureViewHeight(View view) {
        int height = 0;
        if (view != null) {
            // Measuring with UNSPECIFIED in both directions gives the height the view wants with
            // no limit from a parent, and it overwrites the view's stored measured size; a null
            // view gives 0.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
        }
        return height;
    }

    /**
     * status bar height read through the internal dimension resource, 0 on failure
     */
    public static int getStatusBarHeight() {
        int statusBarHeight;
        try {
            // Reads the resource id from the field status_bar_height of the platform's internal
            // dimen class by reflection, then resolves it against appContext to pixels; any
            // failure along the way prints the trace and yields 0.
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimen = dimenClass.newInstance();
            // The field value comes back boxed; toString and parseInt turn it back into the int
            // resource id.
            int resourceId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimen).toString());
            statusBarHeight = appContext.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
            statusBarHeight = 0;
        }
        return statusBarHeight;
    }

    public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) {
        // A null bitmap writes nothing and returns quietly.
        if (bitmap == null) {
            return;
        }
        try {
            // Opening the stream creates the file or truncates an existing one at path; file and
            // IO errors are printed and not rethrown, so the method returns normally either way.
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(format, quality, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Display metrics kept by the session.
     * @return the device's display metrics
     */
    public static DisplayMetrics getDisplayMetrics() {
        // May be null until the session fills it in; dpToPx, spToPx and the dp screen-size getters
        // check for that.
        return SessionState.getInstance().displayMetrics;
    }
    /**
     * 将dp转成px
     * @param dp
     * @return
     */
    public static int dpToPx(float dp) {
    	// Falls back to density 1 while the session has no metrics. Adding 0.5 before the int cast
    	// rounds positive values to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28
    	// px, while -10 dp gives -27 because the cast truncates toward zero.
    	float density = 1;
    	if(SessionState.getInstance() !=  null && SessionState.getInstance().displayMetrics != null) {
    		density = SessionState.getInstance().displayMetrics.density;
    	}
    	
    	 int pxValue= (int) (dp * density + 0.5f);
    	return pxValue;
    }
    
    /**
     * 将sp转成px
     * @param sp
     * @return
     */
    public static int spToPx(float sp) {
    	// Same rounding as dpToPx but with scaledDensity, which includes the user's font scale: 9
    	// sp at scaledDensity 3.3 gives 29.7 + 0.5 = 30.2, cast to 30 px.
    	float density = 1;
    	if(SessionState.getInstance() !=  null && SessionState.getInstance().displayMetrics != null) {
    		density = SessionState.getInstance().displayMetrics.scaledDensity;
    	}
    	
    	 int pxValue= (int) (sp * density + 0.5f);
    	return pxValue;
    }
    
    public static float getScreenWidthDp(){
    	// Returns 0 when metrics are missing or density is not positive, so no division by zero
    	// happens; 1080 px at density 3 gives 360 dp.
    	float result=0;
    	
    	DisplayMetrics metrics=HelaCommonUtil.getDisplayMetrics();
    	if(metrics != null && metrics.density > 0){
    		result=(metrics.widthPixels/metrics.density);
    	}
    	
    	return result;
    }
    
    public static float getScreenHeightDp(){
    	// Same rules as getScreenWidthDp applied to heightPixels: 1920 px at density 3 gives 640
    	// dp.
    	float result=0;
    	
    	DisplayMetrics metrics=HelaCommonUtil.getDisplayMetrics();
    	if(metrics != null && metrics.density > 0){
    		result=(metrics.heightPixels/metrics.density);
    	}
    	
    	return result;
    }
    
    
    /**
	 * @return pixel value scaled by the screen density
	 * @param pixel
	 */
	public static int scaleByDensity(int pixel) {
        // Multiplies and truncates rather than rounding as dpToPx does: 3 px at density 2.75 gives
        // 8.25, cast to 8. Without metrics the value comes back unchanged.
        if (SessionState.getInstance().displayMetrics != null) {
            return (int) (pixel * SessionState.getInstance().displayMetrics.density);
        } else {
            return pixel;
        }
	}
	
    public static double getChartStep(int chartType, int subType,double interval){
    	// Only chartType 1 has a step, 20; every other type gives 0, and subType and interval play
    	// no part.
    	double result=0;
    	if(chartType==1){
    		result=20;
    	}
    	return result;
        
    }

    /**
     * Three paths: type 2 with subType 0 or 4 gets a fixed top of 4, type 14 for a sport without
     * pace support rounds up by powers of ten, and every other case rounds fmax up past a per-type
     * step through roundUpToMultiple.
     */
    public static double computeChartAxisMax(int chartType, int subType, double fmax,int unitType) {
        int imax = 2;
        double result;
        if (chartType == 2 && (subType == 0 || subType == 4)) {
            // 4 is the largest value getChartData emits for a type 2 bucket, so the fixed top fits
            // every sleep-state value.
            result = 4;
        } else if (chartType == 14 && !supportsPace(unitType)) {
            // round up to the next multiple of the value's power of ten
            long lten=(long)Math.log10(Math.abs(fmax));
            // Example: fmax 347 gives lten 2 and power 100, lmax = 447, and long division gives
            // 447 / 100 * 100 = 400. For fmax below 0.1 the negative exponent makes pow smaller
            // than 1, the cast gives 0 and the guard resets the divisor to 1.
            long power10Value=(long)Math.pow(10, lten);
            if (power10Value <= 0) {
                power10Value = 1;
            }
            long lmax=(long)(power10Value+fmax);

            LogUtil.debug(logTag,"SRC: fmax=%.2f, lten=%d, lmax=%d", fmax, lten, lmax);
            result=(lmax/power10Value)*power10Value;
            LogUtil.debug(logTag,"DST: fmax=%.2f, lten=%d, lmax=%d", result, lten, lmax);
        } else {
            // Types 1 and 0 raise small maxima to a floor before rounding: type 1 below 40 becomes
            // 39, which rounds past a step of 2 to 40; type 0 below 150 becomes 101, which rounds
            // past a step of 50 to 150.
            if (chartType == 1) {
                if(fmax<40){
                    fmax=39;
                }
            } else if (chartType == 0) {
            	if(fmax < 150) {
            		fmax = 101;
            	}
                imax = 50;
            } else if (chartType == 6) {
                imax = 5;
            } else if (chartType != 9) {
                if (chartType == 2) {
                    imax = 600;
                } else if (chartType == 14) {
                    imax = 60;
                } else {
                    imax = 50;
                }
            }
            // The result always lies past fmax, even when fmax is already a multiple: type 2 with
            // fmax 1200 gives 1800.
            result = roundUpToMultiple(imax, fmax);
        }
        return result;
    }
    public static double roundUpToMultiple(int tens,double src){
    	// Truncates src / tens toward zero, adds one and multiplies back, giving the next multiple
    	// above a positive src: tens 50 turns 120 into 150 and 100 into 150 as well. A tens of 0
    	// returns src unchanged.
    	double result=src;
    	if(tens!=0){
    		result=((int)(src/tens)+1)*tens;
    	}
    	return result;
    }
    
    public static double getUserStatValue(int chartType,long chartDate) {
        // Reads the session's last goals and ignores chartDate. Type 5 derives its goal as 0.7
        // times the step goal, so 10000 steps gives 7000. With no goals, or for any other type, 0
        // comes back, which getGoalPercent treats as having no goal.
        DailyGoals goal = SessionState.getInstance().lastGoal;
        if (goal != null) {
            if (chartType == 3) {
                return goal.stepsGoal;
            } else if (chartType == 2) {
                return goal.sleepGoal;
            } else if (chartType == 4) {
                return goal.caloriesGoal;
            } else if (chartType == 5) {
                return goal.stepsGoal * 0.7;
            }
        }
        return 0;
    }

    public static long getAdjustedTimestamp(long startTime,long endTime,boolean nightStatistics){
    	// The database picks the sleep edge inside the range; clampTimeRange treats results at or
    	// below its fixed threshold as meaning no sleep record was found.
    	return ClingDatabase.getInstance().getFirstSleepTimestamp(startTime, endTime, nightStatistics);
    }

    /**
     * 获得夜晚开始或结束时间，按睡眠记录校准，结果限制在 startTime 与 endTime 之间
     * @param startTime
     * @param endTime
     * @param nightStatistics
     * @param sleepEdgeSkew minutes added to the edge of the sleep record
     * @return nightStatistics为true返回夜晚起始时间 false返回夜晚结束时间
     */
    public static long clampTimeRange(long startTime,long endTime,boolean nightStatistics,int sleepEdgeSkew) {
        // With a sleep record the timestamp is widened outward by sleepEdgeSkew minutes, earlier
        // for a night start and later for a night end; without one the range edge is used. The
        // result is then clamped into startTime..endTime. Example: a night-start record 200 s
        // after startTime with skew 5 moves 300 s earlier, and the clamp returns startTime.
        long ret= getAdjustedTimestamp(startTime,endTime,nightStatistics);
        // Values not above this fixed threshold are taken as no sleep record from the database.
        if(ret>1388505600L){
            if(nightStatistics){
                ret-=sleepEdgeSkew*60;//睡眠记录存在，校准左边
            }
            else{
                ret+=sleepEdgeSkew*60;//睡眠记录存在，校准右边
            }
        }
        else{
             ret= nightStatistics?startTime:endTime;//原样返回
        }
        ret=ret>=startTime?ret:startTime;
        ret=ret<=endTime?ret:endTime;

        return ret;
    }
 
    public static ArrayList<MinuteData> getMinuteDataList(long startTime,long endTime){
    	// Timestamps are in seconds, as the overload below builds them; the database default range
    	// query does the work.
    	return ClingDatabase.getInstance().getMinuteDataRangeDefault(startTime, endTime);
    }
    public static ArrayList<MinuteData> getMinuteDataList(long chartDate,boolean nightStatistics){
    	// Builds a one-day window in seconds: the day start of chartDate, moved back 43200 s (half
    	// a day) for night statistics, through 86399 s later. For today or later the end is cut to
    	// the current time so the query stops at now. Returns null when no app context is set.
    	Context contxt =getAppContext();
    	if (contxt == null) {
    		return null;
    	}
    	long startTime = DateFormatUtil.getDayBeginTime(chartDate);
    	long endTime = 0;
    	if(nightStatistics){
    		startTime-=43200L;
    	}
    	endTime=startTime+86400L-1;
    	long todayBegin= DateFormatUtil.getDayBeginNow();
    	endTime=chartDate>=todayBegin ? DateFormatUtil.currentTimeMillis()/1000 : endTime ;
    	return getMinuteDataList(startTime,endTime);
    }

    public static ArrayList<Object> getChartData(int chartType, long chartDate, int interval, boolean nightStatistics, boolean lastest) {
        // Night shifting of the window applies only to sleep charts (type 2), matching the window
        // the aggregating overload builds.
        ArrayList<MinuteData> sourceData=getMinuteDataList(chartDate,nightStatistics && chartType == 2);
        return getChartData( chartType,  chartDate,  interval,  nightStatistics, lastest, sourceData);
    }
    public static ArrayList<Object> getChartData(int chartType, long chartDate, int interval, boolean nightStatistics, boolean lastest
        ,ArrayList<MinuteData> sourceData) {
    	   // Latest-value mode is turned off for heart rate (type 0), and padding of empty leading
    	   // minutes is always on here.
    	   return  getChartData( chartType,  chartDate,  interval,  nightStatistics,  lastest && (chartType != 0), true, sourceData);
    		}
    public static ArrayList<Object> getChartData(int chartType, long chartDate, int interval, boolean nightStatistics, boolean lastest,
                                                  boolean pad_empty_data, ArrayList<MinuteData> sourceData) {

        // Turns a day's minute records into one chart value per bucket. Each bucket covers
        // interval consecutive list entries from a record inside the window, not interval minutes
        // of clock time, so gaps in the records shift later buckets. Leading minutes before the
        // first record are padded with zeros. A null or empty list returns null.
        if(sourceData==null||sourceData.size()<=0){
            return null;
        }

        ArrayList<Object> listData = new ArrayList<Object>();
        // The window starts at the day start, or 43200 s earlier for night sleep charts, and runs
        // 86400 s.
        long startTime = DateFormatUtil.getDayBeginTime(chartDate); //chart 开始时间
        if (nightStatistics && chartType == 2) {
            startTime -= 43200L;
        }
        long endTime = startTime + 86400L;
        int heartCnt = 0;
        if (interval < 0) {
            interval = 0;
        }

        if(sourceData!=null&&sourceData.size()>0){
                long startOccurInterval= sourceData.get(0).timestamp; //最早有数据的时间s
                // Whole minutes between the window start and the first record; negative when the
                // first record is earlier, which skips the padding. Example: a first record 95
                // minutes in with interval 10 adds ten zeros, for eidx 0, 10 up to 90.
                int empty_count=(int)Math.floor((startOccurInterval-startTime)/60L);
                int drawIndexNow=0;

                // pad the minutes before the first record with zeros
                if(pad_empty_data && empty_count>0)
                            for(int eidx=0;eidx<empty_count;eidx+=interval){
                                listData.add(drawIndexNow++, 0);
                            }

                int i = 0;
                while (i < sourceData.size()) {

                    MinuteData mData = sourceData.get(i);
                    // Relies on the records being in time order: the first record past the window
                    // end ends the whole scan and returns what has been built.
                    if (mData.timestamp > endTime) {
                        return listData; //beyond the day
                    }
                    // Records before the window start add no value but still advance i by
                    // interval.
                    if (mData.timestamp >= startTime) {
                        double tspData = 0;
                        // Summed types (3, 4, 5 and heart rate 0) add their values unless lastest
                        // is set; types 1, 2, 6, 9 and 15, and every type under lastest, keep the
                        // bucket maximum instead. Heart rate skips non-positive readings and
                        // counts the rest so the sum can be averaged below. The maximum starts at
                        // 0, so a bucket of non-positive values gives 0.
                        for(int dIdx=0;dIdx<interval;dIdx++){
                            if(i+dIdx>=sourceData.size())
                                break; //index beyond the arrayList

                            double mCur = getMinuteDataValue(chartType, sourceData.get(i+dIdx));

                            if(!lastest && chartType != 1 && chartType != 2 && chartType != 6
                                    && chartType != 9 && chartType != 15){
                                if (chartType == 0){
                                    if(!(mCur>0)){
                                        continue; //心率无效值不考虑
                                    }
                                    heartCnt++;
                                }
                                tspData += mCur; //积加类
                            }
                            else if (mCur > tspData) {
                                tspData = mCur; //取最大值
                            }
                        }
                        // Sleep (type 2) maps the bucket value: below 1 or above 4 gives 0, 1 up
                        // to below 3 keeps the value, 3 up to 4 becomes 4, so sleep states 1, 2, 3
                        // chart as 1, 2, 4. Heart rate divides its sum by the valid count, 0 when
                        // none; other types use the bucket value as is.
                        double addVal = 4;
                        if(chartType == 2){
                            if (!(tspData > 4) && !(tspData < 1)) {
                                if (!(tspData >= 3)) {
                                    addVal = tspData;
                                }
                            } else {
                                addVal = 0;
                            }
                        }else if (chartType != 0) {
                            addVal = tspData;
                        }else if (heartCnt > 0) {
                            addVal = tspData / heartCnt;
                        }else {
                            addVal = 0;
                        }
                        listData.add(drawIndexNow++, addVal);
                    }
                    // The next bucket starts interval entries later, and the heart-rate count is
                    // cleared for it.
                    i += interval;
                    heartCnt = 0;
                }
                return listData;
            }

        // a zero for every minute of the day
        int drawIndex = 0;
        for (int minute = 0; minute < 1440; minute += interval) {
            for (int step = 0; step < interval && minute + step < 1440; step++) {
                listData.add(drawIndex++, 0);
            }
        }
        return listData;
    }
    /**
     * @Description transform time duration in second to {@link String}
     * @param timeDurationInSecond
     * @return {@link String} representation
     */
    public static String formatTimeText(long timeDurationInSecond) {
        return DateFormatUtil.formatDurationHm(timeDurationInSecond);
    }

    /**
     * @Description summary text of an activity: sleep time or steps
     * @param summary
     *            {@link ActivitySummary} according to which to fetch
     *            activity summary information such as steps
     * @return {@link String} string representation, null for other types
     */
    public static String getSummaryText(ActivitySummary summary) {
        String result = null;
        if (summary != null) {
            // Sport type 0 reports total sleep time as a duration (format type 2); types 1, 5, 6
            // and 7 report total steps with the step unit (format type 3).
            switch (summary.sportType) {
                case 0:
                    result = formatValueByType(2, (double) summary.totalSleepTime);
                    break;
                case 1:
                case 5:
                case 6:
                case 7:
                    result = formatValueByType(3, (double) summary.totalSteps);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * get series of chart data for the given statistics range
     * @param chartType the type of chart
     * @param chartDate reference of date
     * @param statisticsRage statistics range: 2 month, 3 year, otherwise week
     * @return {@link ArrayList}
     */
    public static ArrayList<Object> getChartSeries(int chartType, long chartDate, int statisticsRage) {
        // One value per slot from the database day totals: a week gives 7 days from the week
        // start, a month one slot per day up to its last day, a year 12 slots. Returns null only
        // when no app context is set.
        ArrayList<Object> listData = null;
        Context contxt = getAppContext();
        if (contxt == null) {
            return listData;
        }
        long startTime;
        int length;
        if (statisticsRage==2) {
            startTime = DateFormatUtil.getMonthBegin(chartDate);
            length = DateFormatUtil.getLastDayOfMonth(chartDate);
        } else if (statisticsRage==3) {
            startTime = DateFormatUtil.getYearBegin(chartDate);
            length = 12;
        } else {
            startTime = DateFormatUtil.getWeekBegin(chartDate);
            length = 7;
        }
        for (int i = 0; i < length; i++) {
            DailyHealthData data = null;
            // Year slots step by 31 days from the year start and use getDayTotal, while week and
            // month slots step by one day and use getDayTotalStrict. Example: year slot 2 reads
            // startTime + 62 days.
            if (statisticsRage== 3) {
                data = ClingDatabase.getInstance().getDayTotal(i * 31 * 24 * 3600 + startTime);
            } else {
                data = ClingDatabase.getInstance().getDayTotalStrict(i * 24 * 3600 + startTime);
            }
            double val = 0;
            // A missing day counts as 0, so every slot gets a value and indexes stay aligned with
            // the range.
            if (data != null) {
                // Get related statistics value
                val = getDailyDataValue(chartType, data);
            }

            if (listData==null) {
                listData = new ArrayList<Object>();
            }
            listData.add(i, val);
        }
        return listData;
    }

    /**
     * minute chart for range 0, otherwise the statistics series
     * @param chartType the type of chart
     * @param chartDate reference of date
     * @return {@link ArrayList}
     */
    public static ArrayList<Object> getChartData(int chartType, long chartDate, int statisticsRage, int daySeconds) {
        // Range 0 is the minute chart of one day, with night statistics on and daySeconds used as
        // the bucket interval; every other range goes to getChartSeries.
        if(statisticsRage==0) {
            return getChartData(chartType, chartDate, daySeconds, true, false);
        } else {
            return getChartSeries(chartType, chartDate, statisticsRage);
        }
    }

    public static SpannableString highlightDigits(String input, int size) {
        // Each ASCII digit gets its own size span at size sp, converted with spToPx; other
        // characters keep their base style, and null family and color arguments leave those
        // unchanged.
        SpannableString str = new SpannableString(input);

        for(int i=0; i<input.length(); ++i) {
            if(input.charAt(i)>='0' && input.charAt(i)<='9') {
                TextAppearanceSpan span = new TextAppearanceSpan(null, Typeface.NORMAL, spToPx((float)size), null, null);
                str.setSpan(span,i, i+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        return str;
    }

    /**
     * distance with styled unit
     * @param distance
     * @param textColor
     * @return {@link SpannableStringBuilder}
     */
    public static SpannableStringBuilder buildStyledDistance(double distance, int textColor) {
        // Uses 9 sp for the unit and inserts nothing between the number and the unit.
        return buildStyledDistance(distance, textColor, 9, null);
    }

    public static SpannableStringBuilder buildStyledDistance(double distance, int textColor, int textSize, String format) {
        // format is placed between the number and the km unit by formatDistance, so it ends up
        // just before the unit.
        String text = formatDistance(distance, format);
        return buildStyledText(text, textSize, textColor);
    }

    /**
     * steps with styled unit
     * @param summary
     * @param textColor
     * @return {@link SpannableStringBuilder}
     */
    public static SpannableStringBuilder buildStyledSteps(int summary, int textColor) {
        String text = formatSteps(summary);
        return buildStyledText(text, 9, textColor);
    }

    /**
     * time duration with styled unit
     * @param summary
     * @param textColor
     * @return {@link SpannableStringBuilder}
     */
    public static SpannableStringBuilder buildStyledTime(long summary, int textColor) {
        String text = formatTimeText(summary);
        return buildStyledText(text, 9, textColor);
    }

    /**
     * apply unit spans to the whole text
     * @param text
     * @return
     */
    public static SpannableStringBuilder buildStyledText(String text, int textSize, int textColor) {
        // Passing -1 for start and end to applyUnitSpans lifts both range bounds, so units
        // anywhere in the text are styled.
        return appendUnitSpans(text, null, textSize, textColor);
    }

    public static SpannableStringBuilder applyUnitSpans(String text, int start, int end, SpannableStringBuilder builder, int size, int textColor) {
        // For each unit string in unitNameIds, then temperatureUnitIds, finds its first occurrence
        // in text and sets a size span there; later occurrences of the same unit stay unstyled.
        if(text==null) {
            return null;
        }
        
        // When a builder is given, spans go onto it, so its content must match text for the
        // indexes found in text to line up.
        SpannableStringBuilder styledText = builder!=null ? builder
                : new SpannableStringBuilder(text);
        // Color.WHITE acts as no color: a null ColorStateList leaves the text's own color, so
        // white cannot be forced on units this way.
        ColorStateList textColorID = textColor != Color.WHITE ? ColorStateList.valueOf(textColor) : null;
        Resources resource = HelaCommonUtil.getAppContext().getResources();
        for (int i = 0; i < unitNameIds.length; i++) {
            String unit = resource.getString((unitNameIds[i]));
            int index = text.indexOf(unit);
            // A unit is styled only when found and its index lies within start..end; a negative
            // bound lifts that side. Example: start 4, end 10 accept a unit found at 6 but not one
            // found at 12.
            if((start<0 || index>=start)&&(end<0 || index<=end)&&index >= 0) {
            	styledText.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, HelaCommonUtil.spToPx((float) size), textColorID, null),
            			index, index + unit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        // Temperature units skip the start and end check, so they are styled wherever first found
        // even when a range is given.
        for (int i = 0; i < temperatureUnitIds.length; i++) {
            String unit = resource.getString((temperatureUnitIds[i]));
            int index = text.indexOf(unit);
            if (index >= 0) {
                TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(
                        null, Typeface.NORMAL, HelaCommonUtil.spToPx((float) size), textColorID, null);
                styledText.setSpan(textAppearanceSpan,
                        index, index + unit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        return styledText;
    }

    public static SpannableStringBuilder appendUnitSpans(String text, SpannableStringBuilder builder, int textSize, int textColor) {

        return applyUnitSpans(text, -1, -1, builder, textSize, textColor);
    }

    public static SpannableStringBuilder highlightKeywords(String keyword, String text, int textSizes[], int textColors[],
                                                    boolean  applyUnitSpans[],int subTextSizes[]) {
        // Splits text at each occurrence of keyword and styles the pieces in order: piece idx gets
        // textSizes[idx] and textColors[idx], and when applyUnitSpans[idx] is set its units are
        // restyled at subTextSizes[idx] if positive. Example: 12km|30min with keyword | styles
        // 12km as piece 0 and 30min as piece 1. Null or empty text or keyword returns the text
        // unstyled.
        SpannableStringBuilder hightlightText = new SpannableStringBuilder(text);
        if(text==null || text.length()<=0 || keyword==null || keyword.length()<=0) {
            return hightlightText;
        }
        int previous = 0, current;
        int idx = 0;
        do {
        	current = text.indexOf(keyword, previous);
            int end;
            if(current<0) {
                end = text.length();
            } else if(current==0) {
                previous = current + keyword.length();
                continue;
            } else {
            	end = current;
            }
            
            // apply text colors, -1 keeps the default color
            int textColor = textColors!=null && idx<textColors.length ? textColors[idx] : -1;
            ColorStateList textColorID = textColor != -1 ? ColorStateList.valueOf(textColor) : null;

            // apply text size
            int size = textSizes!=null && idx<textSizes.length ? textSizes[idx] : 0;
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, Typeface.NORMAL, HelaCommonUtil.spToPx((float) size), textColorID, null);
            hightlightText.setSpan(textAppearanceSpan, previous, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // process the unit of the highlighted value
            if(applyUnitSpans!=null && applyUnitSpans.length>idx && applyUnitSpans[idx]) {
                // apply sub text sizes
                if (subTextSizes!=null && subTextSizes.length>idx && subTextSizes[idx]>0) {
                    size = subTextSizes[idx];
                }
                // The end bound is the keyword's position, and on the last piece current is -1,
                // which lifts it. A textColor of -1 is the same int as Color.WHITE, so
                // applyUnitSpans also leaves the color alone for it.
                hightlightText = applyUnitSpans(text, previous, current, hightlightText, size, textColor);
            }

            // The next piece starts after the keyword; the loop ends when no keyword remains or
            // the text is used up, so a trailing keyword creates no empty piece.
            previous = end + keyword.length();
            ++idx;
        } while(current >= 0 && previous < text.length());

        return hightlightText;
    }
    
    public static SpannableStringBuilder applySegmentColors(String text, int segments[], int textSizes[], int textColors[]) {

        // segments holds end offsets in order: piece idx runs from the previous end to
        // segments[idx], capped at the text length. Example: segments 3 and 7 on a ten-character
        // text style 0 to 3 and 3 to 7 and leave the rest unstyled.
        SpannableStringBuilder hightlightText = new SpannableStringBuilder(text);
        if(text==null || text.length()<=0 || segments==null || segments.length<=0) {
            return hightlightText;
        }
        int previous = 0, current = 0;
        for(int idx=0; idx<segments.length; ++idx) {
            
        	current = segments[idx];
            // Equal offsets give an empty span and carry on; only a smaller offset than the
            // previous end stops the loop.
            if(previous>current) {
            	break;
            }

            int end = current>text.length() ? text.length() : current;

            // apply text colors, -1 keeps the default color
            ColorStateList textColorID = (textColors!=null&&idx<textColors.length) && textColors[idx]!= -1 ? ColorStateList.valueOf(textColors[idx]) : null;

            // apply text size
            int size = textSizes!=null && idx<textSizes.length ? textSizes[idx] : 0;
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, Typeface.NORMAL, HelaCommonUtil.spToPx((float) size), textColorID, null);
            hightlightText.setSpan(textAppearanceSpan, previous, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            
            previous = end;
        }

        return hightlightText;
    }
    public static SpannableStringBuilder buildStyledCalories(double summary, int textColor) {
        String text = formatCalories(summary);
        return buildStyledText(text, 9, textColor);
    }

    /**
     * Gray unit color by default; the pace-long and speed overloads below default to white
     * instead.
     */
    public static SpannableStringBuilder buildStyledDistance(double distance) {
        return buildStyledDistance(distance, Color.GRAY);
    }
    public static SpannableStringBuilder buildStyledCalories(double summary) {
        return buildStyledCalories(summary, Color.GRAY);
    }
    public static SpannableStringBuilder buildStyledBloodPressure(int summary) {
        return buildStyledBloodPressure(summary, Color.GRAY);
    }

    public static SpannableStringBuilder buildStyledBloodPressure(int summary, int textColor) {
        String text = formatBloodPressure(summary);
        return buildStyledText(text, 9, textColor);
    }

    /**
     * Goes through buildStyledSteps, so the count is grouped and gets the step unit.
     */
    public static SpannableStringBuilder buildStyledCount(int summary) {
        return buildStyledSteps(summary, Color.GRAY);
    }

    public static SpannableStringBuilder buildStyledTime(long summary) {
        return buildStyledTime(summary, Color.GRAY);
    }

    public static SpannableStringBuilder buildStyledPaceLong(double paceLong, int textColor) {
        String text = formatPaceLong(paceLong);
        return buildStyledText(text, 9, textColor);
    }

    public static SpannableStringBuilder buildStyledPaceLong(double paceLong) {
        // White here means applyUnitSpans sets no unit color, so the unit keeps the text's own
        // color.
        return buildStyledPaceLong(paceLong, Color.WHITE);
    }

    public static SpannableStringBuilder buildStyledPace(double pace, int textColor) {
        String text = formatPaceMinKm(pace);
        return buildStyledText(text, 9, textColor);
    }

    public static SpannableStringBuilder buildStyledPace(double pace) {
        return buildStyledPace(pace, Color.GRAY);
    }

    public static SpannableStringBuilder buildStyledSpeed(double pace, int textColor) {
        // formatSpeed treats the value as km/h and prints two decimals before the unit.
        String text = formatSpeed(pace);
        return buildStyledText(text, 9, textColor);
    }

    public static SpannableStringBuilder buildStyledSpeed(double speed) {
        return buildStyledSpeed(speed, Color.WHITE);
    }

    public static LatLng convertCoordinate(Context context, LatLng source, int sourceType) {
        Context contxt = context;
        // Only source type 1 is converted, from GPS coordinates into the map library's system
        // through AMap's CoordinateConverter; other types come back unchanged. If convert throws,
        // the original point is returned, so the result can be in either system.
        LatLng convertedPoint = source;
        if(sourceType == 1) {
            CoordinateConverter converter  = new CoordinateConverter(contxt);
            // CoordType.GPS 待转换坐标类型
            converter.from(CoordinateConverter.CoordType.GPS);
            // sourceLatLng待转换坐标点
            converter.coord(source);
            // 执行转换操作
            try {
                convertedPoint = converter.convert();
            } catch(Exception ex) {
                // do nothing
            }
        }
        return convertedPoint;
    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) HelaCommonUtil.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on; isHighAccuracyEnabled checks GPS
        // alone.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void requestLocationUpdates(HelaLocationService locationService) {
        if (locationService != null) {
            // Releases one GlobalCache hold, the counterpart of the acquire in requestGpsLocation,
            // and only when no hold remains asks for the GPS provider if it is on, else the
            // network provider, with 60000 as the interval argument. While holds remain, the
            // current request is left as it is.
            GlobalCache cache = GlobalCache.getInstance();
            cache.release();
            if (!cache.isInUse()) {
                locationService.requestLocationProvider(isHighAccuracyEnabled() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 60000);
            }
        }
    }

    public static void requestGpsLocation(HelaLocationService locationService, boolean bForcedGps) {
        if (locationService != null) {
            // Takes a GlobalCache hold before asking for GPS with 2000 as the interval argument;
            // each call needs one matching requestLocationUpdates so the slower request can
            // resume.
            GlobalCache.getInstance().acquire();
            locationService.requestLocationProvider(LocationManager.GPS_PROVIDER, 2000, bForcedGps);
        }
    }

    public static void initDatabase(Context context) {
        // Order matters: resetInstance must come before getInstance so that the instance stored in
        // the inherited database field and used for createTables is the new one. The writable
        // connection is closed right after the tables are created, and the context is prepared
        // again before TrailRecordDao.updateTableNames.
        ClingDatabase.getInstance().resetInstance();
        ClingDatabase hicdm = ClingDatabase.getInstance();
        AppUtils.prepareContext(context);
        database = hicdm;
        hicdm.createTables(hicdm.getWritableDatabase());
        hicdm.close();

        AppUtils.prepareContext(context);
        TrailRecordDao.updateTableNames();
    }

    public static void openImagePreview(Context context,ArrayList<String> imgList,int currentIndex){
    	// Passes the list and start index under the keys imagelist and imageindex, which
    	// ImagePreview must read with the same names.
    	Bundle bundle = new Bundle();
    	bundle.putStringArrayList("imagelist", imgList);
    	bundle.putInt("imageindex", currentIndex);
    	HelaCommonUtil.startActivityWithExtras(context, ImagePreview.class, bundle);
    }

    /**
     * the highest value over both blood pressure lists, 255 if both are empty
     */
    public static int getMaxBloodPressure(ArrayList<BpDataModel> highList, ArrayList<BpDataModel> lowList) {
        // Scans both lists for the largest bpValue, starting from 0, so the result is never
        // negative. When both lists are null or empty, 255 is returned as a fixed chart top.
        if (highList != null && highList.size() != 0 || lowList != null && lowList.size() != 0) {
            int max = 0;
            for (BpDataModel model : highList) {
                if (model.bpValue > max) {
                    max = model.bpValue;
                }
            }
            for (BpDataModel model : lowList) {
                if (model.bpValue > max) {
                    max = model.bpValue;
                }
            }
            return max;
        }
        return 255;
    }

    /**
     * split minute data with blood pressure into systolic and diastolic lists
     */
    public static void splitBloodPressureData(ArrayList<MinuteData> minuteDataList, ArrayList<BpDataModel> highList,
            ArrayList<BpDataModel> lowList) {
        // Only minutes with both readings non-zero are used; each yields one systolic and one
        // diastolic entry with the same timestamp, heart rate and combined level, so both lists
        // grow together and stay aligned by index. Entries are appended; the lists are not cleared
        // first.
        for (MinuteData data : minuteDataList) {
            if (data.bloodPressureHigh != 0 && data.bloodPressureLow != 0) {
                int level = getBloodPressureLevel(data.bloodPressureHigh, data.bloodPressureLow);
                BpDataModel high = new BpDataModel();
                high.timestamp = data.timestamp;
                high.bpValue = data.bloodPressureHigh;
                high.bpHr = data.heartRate;
                high.level = level;
                highList.add(high);
                BpDataModel low = new BpDataModel();
                low.timestamp = data.timestamp;
                low.bpValue = data.bloodPressureLow;
                low.bpHr = data.heartRate;
                low.level = level;
                lowList.add(low);
            }
        }
    }

    /**
     * blood pressure level 0 (low) to 5 (critically high); the higher level of both values wins
     */
    public static int getBloodPressureLevel(int systolic, int diastolic) {
        // Systolic bands: below 120 gives 0, 120 to 129 gives 1, 130 to 139 gives 2, 140 to 159
        // gives 3, 160 to 179 gives 4, 180 and above gives 5.
        int systolicLevel;
        if (systolic < 120) {
            systolicLevel = 0;
        } else if (systolic >= 120 && systolic < 130) {
            systolicLevel = 1;
        } else if (systolic >= 130 && systolic < 140) {
            systolicLevel = 2;
        } else if (systolic >= 140 && systolic < 160) {
            systolicLevel = 3;
        } else if (systolic >= 160 && systolic < 180) {
            systolicLevel = 4;
        } else {
            systolicLevel = 5;
        }
        // Diastolic bands: below 80 gives 0, 80 to 84 gives 1, 85 to 89 gives 2, 90 to 99 gives 3,
        // 100 to 109 keeps the starting 4, and 110 and above gives 5.
        int diastolicLevel = 4;
        if (diastolic < 80) {
            diastolicLevel = 0;
        } else if (diastolic >= 80 && diastolic < 85) {
            diastolicLevel = 1;
        } else if (diastolic >= 85 && diastolic < 90) {
            diastolicLevel = 2;
        } else if (diastolic >= 90 && diastolic < 100) {
            diastolicLevel = 3;
        } else if (diastolic < 100 || diastolic >= 110) {
            diastolicLevel = 5;
        }
        // The higher level wins: 125 over 95 gives max(1, 3) = 3.
        return systolicLevel < diastolicLevel ? diastolicLevel : systolicLevel;
    }

    public static int getBloodPressureDot(int systolic, int diastolic) {
        int level = getBloodPressureLevel(systolic, diastolic);
        // Level 1, and any level without a case, keeps the normal dot.
        int dotId = R.drawable.shape_ovaldot_normal;
        switch (level) {
            case 0:
                dotId = R.drawable.shape_ovaldot_low;
                break;
            case 2:
                dotId = R.drawable.shape_ovaldot_normalhigh;
                break;
            case 3:
                dotId = R.drawable.shape_ovaldot_lighthigh;
                break;
            case 4:
                dotId = R.drawable.shape_ovaldot_medhigh;
                break;
            case 5:
                dotId = R.drawable.shape_ovaldot_criticalhigh;
                break;
            default:
                break;
        }
        return dotId;
    }

    /**
     * removes the part from "_c_" up to the extension dot
     */
    public static String stripTagFromFileName(String fileName) {
        // Removes from the first _c_ up to, but not including, the next dot after it:
        // photo_c_12.jpg becomes photo.jpg. A tag at index 0 or with no later dot leaves the name
        // unchanged, and replace removes every copy of the cut substring, not only the first.
        if (fileName != null && fileName.contains("_c_")) {
            int tagStart = fileName.indexOf("_c_");
            int extStart = fileName.indexOf(".", tagStart);
            if (tagStart > 0 && extStart > tagStart) {
                fileName = fileName.replace(fileName.substring(tagStart, extStart), "");
            }
        }
        return fileName;
    }

    public static String getChartTitle(int chartType, int subType) {
        Resources resources = getAppContext().getResources();
        int titleId;
        if (chartType == 0) {
            titleId = R.string.Text_Sports_Charts_Heart_rate;
        } else if (chartType == 1) {
            titleId = R.string.Text_Sports_Charts_Skin_Temp;
        } else if (chartType == 2) {
            // Sleep (type 2) takes the status title for subType 0 and the duration title
            // otherwise; every type other than 0, 1 and 2 shares the max-value title.
            titleId = subType == 0 ? R.string.Text_Sports_Charts_Sleep_status : R.string.Text_Sports_Charts_Sleep_Duration;
        } else {
            titleId = R.string.Text_Sports_Charts_MAX_VALUE;
        }
        return resources.getString(titleId);
    }

    public static String getLoginErrorText(int errorCode) {
        int textId;
        // Only the listed login error codes have texts; any other code returns null, so callers
        // need their own fallback.
        switch (errorCode) {
            case 6001:
                textId = R.string.Text_LogIn_Error_6001;
                break;
            case 6002:
                textId = R.string.Text_LogIn_Error_6002;
                break;
            case 6003:
                textId = R.string.Text_LogIn_Error_6003;
                break;
            case 6010:
                textId = R.string.Text_LogIn_Error_6010;
                break;
            case 6011:
                textId = R.string.Text_LogIn_Error_6011;
                break;
            case 6015:
                textId = R.string.Text_LogIn_Error_6015;
                break;
            case 6018:
                textId = R.string.Text_LogIn_Error_6018;
                break;
            default:
                return null;
        }
        return appContext.getResources().getString(textId);
    }

    public static String getActivityTitle(int chartType) {
        Context context = getAppContext();
        String title = "";
        // Any type without a case returns an empty string rather than null.
        switch (chartType) {
            case 0:
                title = context.getResources().getString(R.string.Text_Activity_HeartRate);
                break;
            case 1:
                title = context.getResources().getString(R.string.Text_Activity_Tempeture);
                break;
            case 2:
                title = context.getResources().getString(R.string.Text_Activity_Sleep);
                break;
            case 3:
                title = context.getResources().getString(R.string.Text_Activity_Steps);
                break;
            case 4:
                title = context.getResources().getString(R.string.Text_Activity_Calories);
                break;
            case 5:
                title = context.getResources().getString(R.string.Text_Activity_Distance);
                break;
            case 15:
                title = context.getResources().getString(R.string.Text_Activity_BloodPressure);
                break;
            case 16:
                title = context.getResources().getString(R.string.TEXT_WEIGHT);
                break;
            default:
                break;
        }
        return title;
    }

    public static String formatCalories(double summary) {
        // Truncates toward zero before grouping: 1234.9 gives 1,234 followed by the calorie unit.
        // DecimalFormat uses the default locale's grouping symbol, while the outer format is fixed
        // to US.
        DecimalFormat mDecimalFormat = new DecimalFormat("###,###");
        String unit=getAppContext().getResources().getString(R.string.TEXT_Unit_Cal);
        return String.format(Locale.US, "%s%s", mDecimalFormat.format((long) summary), unit);
    }
    public static String formatHeartRate(int rate) {
        return String.format(Locale.US, "%d%s", rate,
                getAppContext().getResources().getString(R.string.TEXT_Unit_HeartRate));
    }
    public static String formatSpeed(double speedKmPh) {
        String speedKmPhUnit=getAppContext().getResources().getString(R.string.TEXT_Unit_Speed_kmph);
        // Always two decimals with a dot as separator: 12.3 gives 12.30 followed by the km/h unit.
        return String.format(Locale.US, "%.2f%s", speedKmPh,  speedKmPhUnit);
    }
    public static String formatBloodPressure(int summary) {
        return String.format(Locale.US, "%d%s", summary,
                getAppContext().getResources().getString(R.string.TEXT_Unit_BloodPressure));
    }
    public static String formatNumber(double summary) {
    	String roundString;
    	// Fewer decimals as the magnitude grows, chosen on the absolute value: up to two below
    	// 100, one below 10000, none above. Example: 3.14159 gives 3.14, 1234.56 gives 1,234.6 and
    	// 12345.6 gives 12,346. The BigDecimal is built from String.valueOf, so rounding works on
    	// the shortest decimal text of the double, with DecimalFormat's default HALF_EVEN mode.
    	double round  = Math.abs(summary);
    	DecimalFormat df;
    	BigDecimal bg = new BigDecimal(String.valueOf(summary));
    	if (round < (int)100) {
        	df = new DecimalFormat("###,###.##");
        	roundString = df.format(bg);
        } else if (round < (int)10000) {
        	df = new DecimalFormat("###,###.#");
        	roundString = df.format(bg);
        } else {
        	df = new DecimalFormat("###,###");
        	roundString = df.format(bg);
        }
    	return roundString;
    }

    public static String formatThousands(int value) {
        // Groups by thousands with the default locale's symbol: 1234567 gives 1,234,567.
        DecimalFormat mDecimalFormat = new DecimalFormat("###,###");
        return String.format(Locale.US, "%s", mDecimalFormat.format(value));
    }

    /**
     * Every unit string applyUnitSpans searches for, in search order; a unit a formatter adds must
     * be listed here or in temperatureUnitIds to get unit styling.
     */
    private static final int[] unitNameIds = {
            R.string.TEXT_Unit_Cal,
            R.string.TEXT_Unit_CentiMeter,
            R.string.TEXT_Unit_Hour,
            R.string.TEXT_Unit_Minute,
            R.string.TEXT_Unit_Minute2,
            R.string.TEXT_Unit_DeviceSetting_Second,
            R.string.TEXT_Unit_KiloMeter,
            R.string.TEXT_Unit_Meter,
            R.string.TEXT_Unit_Speed_mps,
            R.string.TEXT_Unit_Speed_kmph,
            R.string.TEXT_Unit_KiloGram,
            R.string.TEXT_Unit_KiloGram2,
            R.string.TEXT_Unit_Step,
            R.string.TEXT_Unit_Step_Upper,
            R.string.TEXT_Unit_HeartRate,
            R.string.TEXT_Unit_Hour,
            R.string.TEXT_Unit_Day,
            R.string.TEXT_Slash,
            R.string.TEXT_Unit_SleepCycleTimes,
            R.string.TEXT_Unit_precentage,
            R.string.TEXT_Unit_BloodPressure,
            R.string.TEXT_Unit_Suger
            };

    /**
     * Searched after unitNameIds and, unlike them, without the start and end bounds in
     * applyUnitSpans.
     */
    private static final int[] temperatureUnitIds = {
            R.string.TEXT_Unit_Cels
    };
    public static int getGradientBackground(int statisticalType) {
        // Drawable resource id per statistics type 0 to 6; any other type gives 0.
        int color = 0;
        switch (statisticalType) {
            case 0:
                color = R.drawable.gradient_bg_heartrate;
                break;
            case 1:
                color = R.drawable.gradient_bg_temperature;
            	break;
            case 2:
                color = R.drawable.gradient_bg_sleep;
                break;
            case 3:
                color = R.drawable.gradient_bg_move;
                break;
            case 4:
                color = R.drawable.gradient_bg_calories;
                break;
            case 5:
                color = R.drawable.gradient_bg_distance;
                break;
            case 6:
                color = R.drawable.gradient_bg_uv;
                break;
            default:
                break;
        }
        return color;
    }
    public static int getHealthIndexColor(int scoreValue,boolean usesColor){
        // 80 and up is good, 60 to 79 normal, below 60 bad; usesColor only chooses between two bad
        // colors. The result is a color resource id, not a resolved color.
        if (scoreValue >= 80)
        {
            return R.color.tortavia_main2_health_index_score_good;
        } else if (scoreValue >= 60)
        {
            return R.color.tortavia_main2_health_index_score_normal;
        } else{
        	if(usesColor){
        		return R.color.tortavia_health_index_score_bad_2;
        	}else{
        		return R.color.tortavia_main2_health_index_score_bad;
        	}
        	
        }
    }
    public static int getChartColorDeep(int statType){
    	// Resolves colors through the app context for the mapped types; every other type gets
    	// opaque white.
    	int result=Color.WHITE;
    	Context _context=getAppContext();

        switch (statType) {
            case 0:
                result=_context.getResources().getColor(R.color.black);
                break;
            case 2:
                result=_context.getResources().getColor(R.color.tortavia_sports_chart_sleep_deep);
                break;
            case 3:
                result=_context.getResources().getColor(R.color.tortavia_sports_chart_move_deep);
                break;
            case 4:
                result=_context.getResources().getColor(R.color.tortavia_sports_chart_calories_deep);
                break;
            case 5:
                result=_context.getResources().getColor(R.color.tortavia_sports_chart_distance_deep);
                break;
            case 7:
                result=_context.getResources().getColor(R.color.bubbledetail_bg_run_endcolor);
                break;
            case 8:
                result=_context.getResources().getColor(R.color.tortavia_sports_chart_move_target);
                break;
            case 14:
                result=_context.getResources().getColor(R.color.tortavia_checked_done);
                break;
            case 15:
                result=_context.getResources().getColor(R.color.bloodpressure_chart_bg_deepcolor);
                break;
                
            default:
                result=Color.WHITE;
        }

    	
    	return result;
    }
    public static int getChartColorLight(int statType){
    	// Default is white at alpha 100 out of 255; type 8 shares the move light color with type
    	// 3.
    	int result=Color.argb(100, 255, 255, 255);
    	Context _context=getAppContext();

        switch (statType) {
        
            case 0:
                result=_context.getResources().getColor(R.color.black); 
                break;
            case 2: 
            	result=_context.getResources().getColor(R.color.tortavia_sports_chart_sleep_light); 
                break;
            case 3: 
            	result=_context.getResources().getColor(R.color.tortavia_sports_chart_move_light); 
                break;
            case 4: 
            	result=_context.getResources().getColor(R.color.tortavia_sports_chart_calories_light); 
                break;
            case 5: 
            	result=_context.getResources().getColor(R.color.tortavia_sports_chart_distance_light); 
                break;
            case 7:
                result=_context.getResources().getColor(R.color.bubbledetail_bg_run_startcolor); 
                break;
            case 8:
            	result=_context.getResources().getColor(R.color.tortavia_sports_chart_move_light); 
                break;
            case 14:
                result=_context.getResources().getColor(R.color.trailpacechart_lightcolor);
                break;
            case 15:
                result=_context.getResources().getColor(R.color.bloodpressure_chart_bg_lightcolor);
                break;
                
            default:
        }
    	
    	return result;
    }
    
    public static int getChartNoneColor(int statType){
    	// Only types 0 and 2 have a color; every other type is fully transparent.
    	int result=Color.TRANSPARENT;
    	Context _context=getAppContext();

        switch (statType) {
            case 0:
                result=_context.getResources().getColor(R.color.black); 
                break;
            case 2: 
            	result=_context.getResources().getColor(R.color.tortavia_sports_chart_sleep_none);
                break;
                
            default:
        }
    	
    	return result;
    }
    public static int getChartBarColor(int statType){
    	// Unmapped types give 0, which as a color int is fully transparent black.
    	int result=0;
    	Context _context=getAppContext();
    	
    	switch (statType) {
        
        case 0:
        	result=_context.getResources().getColor(R.color.tortavia_blue); 
            break;
        case 1:
        	result=_context.getResources().getColor(R.color.tortavia_checked_done);
            break;
        case 2: 
        	result=_context.getResources().getColor(R.color.todayvocinfo_vocqualitycolorbargood); 
            break;
        case 3:
        	result=_context.getResources().getColor(R.color.circle_walkColor_end);
            break;
            
        default:
        }
    	
    	return result;
    }

    public static double getDailyDataValue(int chartType, DailyHealthData data) {
        // Same chartType numbering as getMinuteDataValue, except that type 15 reads the day's
        // bpHeartRate rather than packed pressure; null data or other types give 0.
        double value = 0;
        if (data != null) {
            switch (chartType) {
                case 0:
                    value = data.heartRate;
                    break;
                case 1:
                    value = data.skinTemperature;
                    break;
                case 2:
                    value = data.sleepTotal;
                    break;
                case 3:
                    value = data.stepTotal;
                    break;
                case 4:
                    value = data.caloriesTotal;
                    break;
                case 5:
                    value = data.distanceTotal;
                    break;
                case 15:
                   value = data.bpHeartRate;
                	break;
                default:
                    value = 0;
                    break;
            }
        }
        return value;
    }
    public static double getMinuteDataValue(int chartType,MinuteData minuteData){
    
        double value = 0;
        if (minuteData != null) {
            switch (chartType) {
                case 0:
                    value = minuteData.heartRate;
                    break;
                case 1:
                    value = minuteData.skinTemperature;
                    break;
                case 2:
                    value = minuteData.sleepState;
                    // only sleep types 1..3 are valid
                    if (value > 3 || value < 1) {
                        value = 0;
                    }
                    break;
                case 3:
                    // Steps count both run and walk steps.
                    value = minuteData.runSteps + minuteData.walkSteps;
                    break;
                case 4:
                    value = minuteData.calories;
                    break;
                case 5:
                    value = minuteData.distance;
                    break;
                case 6:
                    value = minuteData.uvIndex;
                    break;
                case 9:
                    value = minuteData.activityType;
                    break;
                case 15:
                    // systolic and diastolic packed into one value
                    value = minuteData.bloodPressureHigh * 1000 + minuteData.bloodPressureLow;
                    break;
                default:
                    value = 0;
                    break;
            }
        }
        return value;
    }    
    
    public static String formatDistance(double distance) {        
        return formatDistance(distance,null);
    }
    public static String formatDistance(double distance,String format) {
        // distance is in meters and printed in km: over 10,000,000 m with no decimals, over 10,000
        // m with one, otherwise two. Example: 12345 m gives 12.3 and 950 m gives 0.95, each
        // followed by format and the km unit.
        if(format==null) format="";
    	String fomatString;
    	if(distance>10000000){//大于10000km
    		fomatString="%.0f%s%s";
    	}else if(distance>10000.0){
    		fomatString="%.1f%s%s";
    	}else{
    		fomatString="%.2f%s%s";
    	}

        String unitMeterName = getAppContext().getResources().getString(R.string.TEXT_Unit_KiloMeter);
        return String.format(Locale.US, fomatString, distance/1000.0,format,unitMeterName);
    }

    public static String formatOneDecimal(double value) {
        String fomatString="%.1f";
        return String.format(Locale.US, fomatString, value);
    }

    public static String formatTemperature(double temp) {
        // One decimal with a dot, followed by the Celsius unit string that applyUnitSpans finds
        // through temperatureUnitIds.
        String unitMeterName = getAppContext().getResources().getString(R.string.TEXT_Unit_Cels);
        return String.format(Locale.US, "%.1f%s", temp, unitMeterName);
    }

    public static String formatWholeNumber(double temp) {
        return String.format(Locale.US, "%.0f", temp);
    }
    
    public static String formatValueByType(int chartType, double value) {
    	return formatValueByType(chartType, value, 0);
    }

    public static String formatValueByType(int chartType, double value,int unitType) {
        String formatTxt;
        // Types 2 and 13 are durations in seconds, 14 prints one decimal for sports without pace
        // support and a duration for pace sports, 15 appends a literal mmhg, and 17 to 19 a
        // literal umol/L. Any unknown type gives an empty string.
        switch (chartType) {
            case 0:
                formatTxt = formatHeartRate((int)value);
                break;
            case 1:
                formatTxt = formatTemperature(value);
            	break;
            case 2:
            case 13:
                formatTxt = formatTimeText((long)value);
                break;
            case 3:
                formatTxt = formatSteps((int)value);
                break;
            case 4:
                formatTxt = formatCalories(value);
                break;
            case 5:
                formatTxt = formatDistance(value);
                break;
            case 6:
                formatTxt = formatOneDecimal(value);
                break;
            case 9:
                formatTxt = formatWholeNumber(value);
                break;
            case 14:
                formatTxt = !supportsPace(unitType) ? String.format(Locale.US, "%.1f", value)
                        : DateFormatUtil.formatDurationHm2((long) value);
            	break;
            case 15:
                formatTxt = String.format(Locale.US, "%.0fmmhg",(value));
                break;
            case 16:
                formatTxt = String.format(Locale.US, "%.1f",(value));
                break;
            case 17:
            case 18:
            case 19:
                formatTxt = String.format(Locale.US, "%.1fumol/L", value);
                break;
            default:
                formatTxt = "";
                break;
        }
        return formatTxt;
    }
    
    public static String formatSteps(int steps) {
        // Groups by thousands and appends the step unit: 8500 gives 8,500 followed by the unit.
        DecimalFormat mDecimalFormat = new DecimalFormat("###,###");
        String stepUnit=getAppContext().getResources().getString(R.string.TEXT_Unit_Step);
        return String.format(Locale.US, "%s%s", mDecimalFormat.format(steps),stepUnit);
    }
    
    public static String formatPaceMinKm(double secPerKm) {
        // Seconds per km formatted by formatDurationHm2, then a slash and the km unit;
        // formatPaceLong differs only in using formatMinSec.
        String distanceUnit=getAppContext().getResources().getString(R.string.TEXT_Unit_KiloMeter);
        return String.format(Locale.US, "%s/%s", DateFormatUtil.formatDurationHm2((long)secPerKm), distanceUnit);
    }

    public static String formatPaceLong(double secPerKm) {
        String distanceUnit=getAppContext().getResources().getString(R.string.TEXT_Unit_KiloMeter);
        return String.format(Locale.US, "%s/%s", DateFormatUtil.formatMinSec((long)secPerKm), distanceUnit);
    }

    public static int getSportTypeName(int sport) {
    	// Special codes 1000, 1001, 2000, 4000 to 4007 and 5000 to 5007 are tested first, then 0
    	// to 21 index sportTypeNames; anything else keeps the free-training name. As every special
    	// code is above 21, the order of the tests never changes the result.
    	int result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_FreeTraining;

        if (sport == 1000) {//pace training
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_PACE_Training;
        } else if (sport == 2000) {//band
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_BAND_Training;
        } else if (sport == 1001) { //band 道路骑
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Band_Outdoor_Cycling;
        } else if (sport == 4000) {//leap 户外跑步
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Outdoor_Run;
        } else if (sport == 4001) {//leap 户外骑行
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Outdoor_Cycling;
        } else if (sport == 4002) {//leap 室内走路
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Indoor_Walk;
        } else if (sport == 4003) {//leap 室内骑行
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Indoor_Cycling;
        } else if (sport == 4004) {//leap 室内 椭圆机
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Indoor_Elliptical;
        } else if (sport == 4005) {//leap 室内 爬楼
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Indoor_Stairs;
        } else if (sport == 4006) {//leap 室内 有氧
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Indoor_Aerobic;
        } else if (sport == 4007) {//leap 室内 划船
            result =R.string.MAP_SPORTS_TYPE_ITEM_NAME_Leap_Indoor_Rowing;
        }else  if (sport >= 0 && sport <= sportTypeNames.length - 1) {
            result = sportTypeNames[sport];
        } else if (sport == 5000) {//aura 户外跑步
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Outdoor_Run;
        } else if (sport == 5001) {//aura 户外骑车
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Outdoor_Cycling;
        } else if (sport == 5002) {//aura 室内走路
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Indoor_Walk;
        } else if (sport == 5003) {//aura 室内骑行
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Indoor_Cycling;
        } else if (sport == 5004) {//aura 室内椭圆机
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Indoor_Elliptical;
        } else if (sport == 5005) {//aura 室内爬楼
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Indoor_Stairs;
        } else if (sport == 5006) {//aura 室内有氧
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Indoor_Aerobic;
        } else if (sport == 5007) {//aura 室内划船
            result = R.string.MAP_SPORTS_TYPE_ITEM_NAME_Aura_Indoor_Rowing;
        }
        return result;
    }

    public static boolean isIndoorSport(int sportType) {
        // The same as isLeapIndoorSport or isAuraIndoorSport: 4003 to 4007 and 5003 to 5007.
        return (sportType >= 4003 && sportType <= 4007)
                || (sportType >= 5003 && sportType <= 5007);
    }

    public static boolean isLeapIndoorSport(int sportType) {
        return sportType == 4003
                || sportType == 4004
                || sportType == 4005
                || sportType == 4006
                || sportType == 4007;
    }

    public static boolean isAuraIndoorSport(int sportType) {
        return sportType == 5003
                || sportType == 5004
                || sportType == 5005
                || sportType == 5006
                || sportType == 5007;
    }

    // false for the sport types that show speed instead of pace
    public static boolean supportsPace(int sportType) {
        // computeChartAxisMax and formatValueByType call this with their unitType argument, so
        // these codes switch chart type 14 between speed and pace handling.
        return sportType != 10 && sportType != 11 && sportType != 12 && sportType != 13
                && sportType != 14 && sportType != 15 && sportType != 16 && sportType != 0
                && sportType != 4001 && sportType != 1001 && sportType != 5001;
    }

    public static String getHealthLevelText(int healthLevel) {
        Resources resource = HelaCommonUtil.getAppContext().getResources();
        int levelTxtId;
        // Levels 0 to 3 map to texts; anything else returns null.
        switch (healthLevel) {
            case 0:
                levelTxtId = R.string.TEXT_USER_HEALTH_LEVEL_ENTRY;
                break;
            case 1:
                levelTxtId = R.string.TEXT_USER_HEALTH_LEVEL_BASIC;
                break;
            case 2:
                levelTxtId = R.string.TEXT_USER_HEALTH_LEVEL_ACTIVE;
                break;
            case 3:
                levelTxtId = R.string.TEXT_USER_HEALTH_LEVEL_PROF;
                break;
            default:
                return null;
        }
        return resource.getString(levelTxtId);
    }

    public static int getSportTypeColor(int sport) {
        // Types 6 and 7 keep the manual color set at the start; types other than 0, 1, 5, 6 and 7
        // give 0.
        int result = R.color.tortavia_sport_type_manual;
        switch (sport) {
            case 0:
                result = R.color.tortavia_sport_type_sleep;
                break;
            case 1:
                result = R.color.tortavia_sport_type_walk;
                break;
            case 5:
                result = R.color.tortavia_sport_type_run;
                break;
            case 6:
            case 7:
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    public static int getSportTypeIcon(int sport) {
        // Same test order as getSportTypeName, but unknown codes give 0 rather than a default
        // icon.
        int result = 0;
        if(sport == 1000){//pace training
            result=R.drawable.map_sports_type_pace_training_3x;
        }else if(sport == 2000){//band
            result=R.drawable.map_sports_type_band_running_3x;
        }else if(sport == 1001){
            result=R.drawable.map_sports_type_band_cycling_3x;
        }else if(sport == 4000){//leap 户外跑步
            result=R.drawable.map_sports_type_leap_outdoorrun_3x;
        }else if(sport == 4001){//leap 户外骑车
            result=R.drawable.map_sports_type_leap_outdoorcycling_3x;
        }else if(sport == 4002){//leap 室内走路
            result=R.drawable.map_sports_type_leap_indoorwalk_3x;
        }else if(sport == 4003){//leap 室内骑行
            result=R.drawable.map_sports_type_leap_indoorcycling_3x;
        }else if(sport == 4004){//leap 椭圆机
            result=R.drawable.map_sports_type_leap_indoorelliptical_3x;
        }else if(sport==4005){//leap 室内爬楼
            result=R.drawable.map_sports_type_leap_indoorstairs_3x;
        }else if(sport == 4006){//leap 室内有氧
            result=R.drawable.map_sports_type_leap_indooraerobic_3x;
        }else if(sport == 4007){//leap 划船
            result=R.drawable.map_sports_type_leap_indoorrowing_3x;
        }else  if(sport >= 0 && sport <= sportTypeIcons.length - 1) {
			result = sportTypeIcons[sport];
		}else if(sport == 5000){//aura 户外跑步
            result=R.drawable.map_sports_type_aura_outdoorrun_3x;
        }else if(sport == 5001){//aura 户外骑车
            result=R.drawable.map_sports_type_aura_outdoorcycling_3x;
        }else if(sport == 5002){//aura 室内走路
            result=R.drawable.map_sports_type_aura_indoorwalk_3x;
        }else if(sport == 5003){//aura 室内骑行
            result=R.drawable.map_sports_type_aura_indoorcycling_3x;
        }else if(sport == 5004){//aura 室内椭圆机
            result=R.drawable.map_sports_type_aura_indoorelliptical_3x;
        }else if(sport == 5005){//aura 室内爬楼
            result=R.drawable.map_sports_type_aura_indoorstairs_3x;
        }else if(sport == 5006){//aura 室内有氧
            result=R.drawable.map_sports_type_aura_indooraerobic_3x;
        }else if(sport == 5007){//aura 室内划船
            result=R.drawable.map_sports_type_aura_indoorrowing_3x;
        }

        return result;
    }
    public static int getTimelineTitle(int type){
        int titleId;
        // Types 19 to 27 reuse the titles of 6 to 14, and 28 reuses 17; unknown types give 0.
        // Unlike getTimelineIcon, 20 and 28 share entries here.
        switch (type){
            case 0:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Sleep;
                break;
            case 1:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Walk;
                break;
            case 2:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Mood;
                break;
            case 3:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Reminder;
                break;
            case 4:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Map;
                break;
            case 5:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Run;
                break;
            case 6:
            case 19:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualWalk;
                break;
            case 7:
            case 20:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualRun;
                break;
            case 8:
            case 21:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualCycling;
                break;
            case 9:
            case 22:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualElliptical;
                break;
            case 10:
            case 23:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualStairs;
                break;
            case 11:
            case 24:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualAerobic;
                break;
            case 12:
            case 25:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualRow;
                break;
            case 13:
            case 26:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualPiloxing;
                break;
            case 14:
            case 27:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_ManualMisc;
                break;
            case 15:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Quiet;
                break;
            case 16:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Active;
                break;
            case 17:
            case 28:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Manual_Road_Cycling;
                break;
            case 18:
                titleId = R.string.Text_TimeLineBubbleDetail_BubbleV2_Unweared;
                break;
            default:
                titleId = 0;
                break;
        }
        return titleId;
    }

    public static boolean isTrackingEnabled() {
        // Needs the notify flag, which refreshNotifyEnabled ties to Play services, and the
        // session's wifiOnly setting off.
        return SessionState.getInstance().notifyEnabled && !SessionState.getInstance().wifiOnly;
    }

    public static void recordUserActivity() {
        // Stamps the shared cache with the current time in seconds.
        GlobalCache.getInstance().lastAccessTime = DateFormatUtil.currentTimeSeconds();
    }

    public static boolean isNumeric(String text) {
        // One or more ASCII digits only, with no sign, space or decimal point; null and the empty
        // string give false.
        return text != null && text.matches("\\d+");
    }

    /**
     * Heart rate as a percentage of the reserve between min and max: min gives 0, max 100.
     */
    public static int hrValueToRate(int max, int min, int value) {
        // Integer arithmetic truncates: max 190, min 60 and value 125 give 65 * 100 / 130 = 50.
        // Values outside min to max give results below 0 or above 100, and max not above min gives
        // 0.
        return (max > min) ? (value - min) * 100 / (max - min) : 0;
    }

    public static int hrRateToValue(int max, int min, int rate) {
        // The inverse of hrValueToRate, also truncating: max 190, min 60 and rate 70 give 60 + 130
        // * 70 / 100 = 151.
        return min + (max - min) * rate / 100;
    }

    /**
     * Bounds of the four heart-rate bands the home screen scores (healthy, aerobic, anaerobic,
     * extreme): 50, 70, 80, 90 and 100 % of the reserve between the resting rate and the maximum
     * (220 - age).
     */
    public static int[] getHeartRateThresholds(int age, int restingHeartRate) {
        // Example: age 30 and resting rate 60 give a maximum of 190 and thresholds 125, 151, 164,
        // 177 and 190.
        int[] rates = {50, 70, 80, 90, 100};
        int[] thresholds = new int[rates.length];
        for (int i = 0; i < rates.length; i++) {
            thresholds[i] = hrRateToValue(220 - age, restingHeartRate, rates[i]);
        }
        return thresholds;
    }

    /**
     * Percentage of the day up to time that the band was connected.
     */
    public static float getUseTime(long time) {
        long begin = DateFormatUtil.getDayBeginTime(time);
        // The day's connected total up to time, times 100, divided by the elapsed span since the
        // day start; at or before the day start the span is empty and 0 is returned without
        // dividing.
        return (time > begin) ? ClingDatabase.getInstance().sumPeriodByConnection(begin, time, true) * 100f / (time - begin) : 0;
    }

    /**
     * The health index is the mean of the five scores, each 0 to 100.
     */
    public static float calcHealthIndex(float heartRateScore, float useTime, float sleepScore, float caloriesScore, float stepScore) {
        // Unweighted and unclamped: scores 80, 60, 70, 90 and 100 give 400 / 5 = 80.
        return (heartRateScore + useTime + sleepScore + caloriesScore + stepScore) / 5;
    }

    /**
     * Large downloads (apk, data ranges) only over Wi-Fi.
     */
    public static boolean isDownloadAllowed() {
        return NetworkUtil.isWifi(appContext);
    }

    /**
     * The app's folder on external storage, or its files folder while none is mounted.
     */
    public static String getStorageRoot() {
        File dir = appContext.getExternalFilesDir(null);
        return ((dir != null) ? dir : appContext.getFilesDir()).getAbsolutePath();
    }

    /**
     * The largest centred circle of the picture, as png; null when the bytes are no picture.
     */
    public static byte[] toRoundBytes(byte[] data) {
        // Decodes with default options, then crops through toRoundBitmap and compresses through
        // compressBitmap, both inherited from AppUtils; the PNG output keeps the transparent
        // corners.
        Bitmap round = toRoundBitmap((data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null);
        return (round != null) ? compressBitmap(round, Bitmap.CompressFormat.PNG) : null;
    }

    public static int getDrawableSizeBytes(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        // Memory size of the bitmap's pixels from getByteCount, not the file size; 0 when the
        // drawable has no bitmap.
        return (bitmap != null) ? bitmap.getByteCount() : 0;
    }

    public static double getMaxValue(double[] values) {
        // Starts from 0, so all-negative or empty input gives 0: the values -3 and -1 return 0.
        double max = 0;
        for (double value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * Lays the view out at its natural size and draws it into a bitmap; null for an empty view.
     */
    public static Bitmap getViewBitmap(View view) {
        // Measuring with UNSPECIFIED and laying out at 0,0 with the measured size replace the
        // view's own layout, so a view already on screen takes this size and position until its
        // next layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            return null;
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 1000 by 500 view needs about 2 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void smoothThreePoint(double[] src, double[] dst, int size) {
        // Three-point window (half 1); near the ends the window shifts inward instead of
        // shrinking.
        smoothPoints(src, dst, size, 1);
    }

    public static void smoothFivePoint(double[] src, double[] dst, int size) {
        smoothPoints(src, dst, size, 2);
    }

    public static void smoothSevenPoint(double[] src, double[] dst, int size) {
        smoothPoints(src, dst, size, 3);
    }

    /**
     * Linear smoothing over 2 * half + 1 points (the three-, five- and seven-point formulas): each
     * value is read off the least-squares line through the window around it, shifted to stay
     * within the first size values, so a straight run keeps its points.
     */
    private static void smoothPoints(double[] src, double[] dst, int size, int half) {
        // width is the window length, shrunk to size when fewer values exist; from shifts the
        // window to stay within 0 to size-1, so with half 2 and size 10 the window for i = 0 is 0
        // to 4. dst must be a different array from src, because values written early would feed
        // later windows.
        int width = Math.min(size, 2 * half + 1);
        for (int i = 0; i < size; i++) {
            int from = Math.min(Math.max(0, i - half), size - width);
            double meanX = from + (width - 1) / 2.0;
            double meanY = 0;
            double sxy = 0;
            double sxx = 0;
            for (int j = from; j < from + width; j++) {
                meanY += src[j] / width;
            }
            for (int j = from; j < from + width; j++) {
                sxy += (j - meanX) * (src[j] - meanY);
                sxx += (j - meanX) * (j - meanX);
            }
            // Each output is the fitted line at i. Example: values 1, 2, 9 with half 1 give mean 4
            // and slope 8 / 2 = 4, so the outputs are 0, 4 and 8. A window of one point has sxx 0
            // and returns its own value.
            dst[i] = meanY + (sxx > 0 ? sxy / sxx * (i - meanX) : 0);
        }
    }

    /**
     * The GPS provider is on, so locations can be asked for at high accuracy.
     */
    public static boolean isHighAccuracyEnabled() {
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager gives false rather than throwing.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // degrees:minutes:seconds
    public static String formatCoordinate(double degrees) {
        // Location.convert with FORMAT_SECONDS gives degrees, minutes and seconds separated by
        // colons, and throws IllegalArgumentException for values below -180, above 180 or not a
        // number.
        return Location.convert(degrees, Location.FORMAT_SECONDS);
    }

    /**
     * The full address line, or the abbreviated one: province, city, district and road.
     */
    public static String formatAddress(Address address, boolean abbreviated) {
        if (!abbreviated) {
            return address.getAddressLine(0);
        }
        StringBuilder builder = new StringBuilder();
        appendAddressPart(address.getAdminArea(), builder);
        appendAddressPart(address.getLocality(), builder);
        appendAddressPart(address.getSubLocality(), builder);
        appendAddressPart(address.getThoroughfare(), builder);
        return builder.toString();
    }

    // the island of Taiwan with Penghu
    public static boolean isInTaiwan(double latitude, double longitude) {
        // A simple box with inclusive bounds on all four sides; any point inside it counts.
        return latitude >= 21.8 && latitude <= 25.4 && longitude >= 119.3 && longitude <= 122.1;
    }

    public static boolean hasChineseCharacters(String text) {
        // Looks for any character in the CJK range U+4E00 to U+9FA5; the surrounding .* is needed
        // because matches must cover the whole string, and since . does not match line
        // terminators, text with a newline can fail.
        return text != null && text.matches(".*[\\u4e00-\\u9fa5].*");
    }

    public static boolean isHongKongAddress(String address) {
        // Plain case-sensitive substring tests on the address text; the Macau and Taiwan checks
        // below also list simplified and traditional spellings.
        return address != null && (address.contains("香港") || address.contains("Hong Kong"));
    }

    public static boolean isMacauAddress(String address) {
        return address != null && (address.contains("澳门") || address.contains("澳門") || address.contains("Macau")
                || address.contains("Macao"));
    }

    public static boolean isTaiwanAddress(String address) {
        return address != null && (address.contains("台湾") || address.contains("台灣") || address.contains("Taiwan"));
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021) of the first length bytes, starting from crc.
     */
    public static int calcCrc16(byte[] data, int length, int crc) {
        // MSB-first with no final XOR: each byte is XORed into the high 8 bits, then shifted out
        // one bit at a time, applying the polynomial when bit 15 was set. Bits above 16 build up
        // during the loop, but only bit 15 is tested and the result is masked to 16 bits. Passing
        // a previous result as crc continues the checksum over further data.
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * Time connected (or not) between begin and end, in hours and minutes.
     */
    public static String getConnectionStatusText(long begin, long end, boolean connected) {
        // With connected false the database sums the disconnected periods instead, formatted the
        // same way.
        return DateFormatUtil.formatDurationHm(ClingDatabase.getInstance().sumPeriodByConnection(begin, end, connected));
    }

    /**
     * Mean of the positive day values of chartType in the week holding dayTime; 0 without any.
     */
    public static double getAverageValue(int chartType, long dayTime) {
        // Days with zero or negative values are left out, so a week with 4000, 6000 and 8000 steps
        // on three days averages 6000, not 18000 / 7 = 2571. The range is the week start through 7
        // days less one second.
        long begin = DateFormatUtil.getWeekBegin(dayTime);
        TreeSet<DailyHealthData> days = ClingDatabase.getInstance().getDayTotalsInRange(begin, begin + 7 * 86400 - 1);
        double sum = 0;
        int count = 0;
        if (days != null) {
            for (DailyHealthData day : days) {
                double value = getDailyDataValue(chartType, day);
                if (value > 0) {
                    sum += value;
                    count++;
                }
            }
        }
        return (count > 0) ? sum / count : 0;
    }

    /**
     * The day's value of chartType as a percentage of its goal; 0 without a goal.
     */
    public static double getGoalPercent(int chartType, long dayTime) {
        // Example: 8000 steps against a 10000-step goal gives 80; days above the goal exceed 100.
        // loadDailyHealth is inherited from AppUtils.
        double goal = getUserStatValue(chartType, dayTime);
        return (goal > 0) ? getDailyDataValue(chartType, loadDailyHealth(dayTime)) * 100 / goal : 0;
    }

    /**
     * Seconds of the day holding dayTime that have passed, 86400 for a past day.
     */
    public static long getSecondsOfDay(long dayTime) {
        // Only the upper end is capped, so a day still in the future gives a negative count.
        return Math.min(86400, DateFormatUtil.currentTimeSeconds() - DateFormatUtil.getDayBeginTime(dayTime));
    }

    /**
     * None of the pages in flags (MemberDetail page bits: 0x8 heart rate, 0x10 temperature,
     * 0x40 UV, 0x80 VOC, 0x400 blood pressure) is hidden for this band and user.
     */
    public static boolean isPageSupported(long flags) {
        // The masked value is taken as the set of hidden pages, and any overlap with flags gives
        // false. Example: flags 0x8 | 0x400 pass only when neither bit is set in the mask.
        return (SessionState.getInstance().getCachedInfo().applyCapabilityMask(0) & flags) == 0;
    }

}
