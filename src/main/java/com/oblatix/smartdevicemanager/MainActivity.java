/*
 * Runs the app's single-activity shell: a sliding side menu, an animated header and a fragment
 * container whose screen is picked by integer screen ids. On start it registers fonts, initialises
 * the API wrapper and, on Android 6 to 12L, may ask for storage permissions. It then downloads and
 * unpacks a zipped YML configuration bundle, after which it signs in with saved credentials or
 * shows the login screen. Fragments call back through RootFragmentListener to switch screens, mask
 * the UI with a progress dialog, show dialogs and sign in or out. Back presses and screen switches
 * first let an in-progress device setup clean up, then retry themselves.
 */
package com.oblatix.smartdevicemanager;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.util.SystemInfoUtils;
import com.dc.libraries.FontHelper;
import com.dc.libraries.ViewHelper;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.fragments.AccountFragment;
import com.oblatix.smartdevicemanager.fragments.ContactFragment;
import com.oblatix.smartdevicemanager.fragments.DeviceFragment;
import com.oblatix.smartdevicemanager.fragments.ForgotPasswordFragment;
import com.oblatix.smartdevicemanager.fragments.LoginFragment;
import com.oblatix.smartdevicemanager.fragments.MyCustomersFragment;
import com.oblatix.smartdevicemanager.fragments.MyDevicesFragment;
import com.oblatix.smartdevicemanager.fragments.RootFragment;
import com.oblatix.smartdevicemanager.fragments.StepsFragment;
import com.oblatix.smartdevicemanager.util.DeleteAccount;
import com.oblatix.smartdevicemanager.util.LogoutListener;
import com.oblatix.smartdevicemanager.util.PushNotifications;
import com.oblatix.smartdevicemanager.util.RequestPermissionsLauncher;
import com.oblatix.smartdevicemanager.util.TextUtils;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements RootFragment.RootFragmentListener, RequestPermissionsLauncher, LogoutListener {
	/**
	 * Keys in the private preferences file PREFS_NAME. The credentials are written by doSignIn
	 * only when remember is set, and doLogout removes them. The bundle version is stored as a
	 * string and parsed back to an int in appReady.
	 */
	public static final String PREFS_NAME = "OBLATIX_PREFS";
	public static final String PREFS_EMAIL = "EMAIL";
	public static final String PREFS_PASSWORD = "PASSWORD";
	public static final String PREFS_LAST_ALERT_CHECK = "LAST_ALERT_CHECK";
	public static final String PREFS_YML_BUNDLE_VERSION = "YML_BUNDLE_VERSION";

	/**
	 * Screen ids for switchContentFragment. The decimal text of the resolved id becomes the
	 * back-stack entry name, so every id must stay distinct. FRAGMENT_HOME is never shown itself;
	 * it is resolved to login, my devices or my customers.
	 */
	public final static int FRAGMENT_HOME = 0;
	public final static int FRAGMENT_LOGIN = 1;
	public final static int FRAGMENT_NEW_ACCOUNT = 2;
	public final static int FRAGMENT_NEW_DEVICE = 3;
	public final static int FRAGMENT_ACCOUNT_DETAILS = 4;
	public final static int FRAGMENT_CONTACT = 5;
	public final static int FRAGMENT_MY_DEVICES = 6;
	public final static int FRAGMENT_MY_CUSTOMERS = 7;
	public final static int FRAGMENT_MY_DASHBOARD = 8;
	public final static int FRAGMENT_MY_GRAPHS = 9;
	public final static int FRAGMENT_MY_ALERTS = 10;
	public final static int FRAGMENT_MY_EASE = 11;
	public final static int FRAGMENT_FORGOT_PASSWORD = 12;

	private ViewGroup container;
	private ViewGroup header;
	private ViewGroup menu;
	/**
	 * Holds the target state last passed to showMenu and is set before any slide finishes, so
	 * onBackPressed and onToggleMenuClicked act on where the menu is heading, not on where it is
	 * drawn.
	 */
	private boolean menuOpen = false;
	private TextView headerTitle;
	private ViewGroup bg;
    private ImageView bgImage;
    private ImageView bgLogo;

    private PushNotifications pushNotifications;

    private int rootStackId = -1;
    /**
     * Set when a customer is picked and cleared by doLogout.
     */
    private String currentCustomerEmail;
    /**
     * Set when a device is picked and cleared by doLogout; while it is null,
     * updateMenuAccessibility dims the alerts and ease menu buttons.
     */
    private String currentDeviceDsn;
	private ProgressDialog progressDialog;
	private Button deleteAccountButton;
	@Override
	public void launchPermissionRequest(String permission) {
		// Forwards to the launcher declared at the end of the class, whose result goes to
		// pushNotifications.handlePermissionResponse.
		requestPermissionLauncher.launch(permission);
	}

	/**
	 * Builds "label versionName (versionCode) - bundle". For example, versionName 2.1, versionCode
	 * 42 and stored bundle "7" give "label 2.1 (42) - 7". Before any bundle is saved, the last
	 * part prints as "null" because String.format writes a null reference that way.
	 */
	public String getAppVersion() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String ymlBundleVersion = preferences.getString(PREFS_YML_BUNDLE_VERSION, null);
			return String.format(Locale.US, "%s %s (%d) - %s", getString(R.string.mm_app_revision), info.versionName, info.versionCode, ymlBundleVersion);
		}
		catch (PackageManager.NameNotFoundException e) {
			// Cannot happen
		}
		return "";
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			if (grantResults.length == 1) {
				int hi = grantResults[0];
			}
			appReady();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppCenter.start(getApplication(), "YOUR_APPCENTER_APP_SECRET",
				Analytics.class, Crashes.class);
		// Fonts are registered and the inflater factory is installed before super.onCreate and
		// setContentView, because a LayoutInflater factory only takes effect on views inflated
		// after it is set. The names given here, such as "Roboto-Bold", are the ones showDialog
		// asks for.
		TextUtils.addCustomFont(this, "fonts/Roboto-Bold.ttf", "Roboto-Bold");
		TextUtils.addCustomFont(this, "fonts/Roboto-Medium.ttf", "Roboto-Medium");
		TextUtils.addCustomFont(this, "fonts/Roboto-Regular.ttf", "Roboto");
		LayoutInflaterCompat.setFactory2(getLayoutInflater(), new FontHelper.CustomFontFactory(getDelegate()));
		pushNotifications = new PushNotifications(this);
		AylaApi.initialize(MainActivity.this);
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, which the platform
		// enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// The handler prints the stack trace and then hands the exception to whatever default
		// handler was installed before, so that handler's behaviour still runs.
		final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				if (defaultUEH != null) {
					defaultUEH.uncaughtException(t, e);
				}
			}
		});
		setContentView(R.layout.activity_main);
		container = findViewById(R.id.container);
		header = findViewById(R.id.header);
		menu = findViewById(R.id.menu);
		headerTitle = findViewById(R.id.header_title);
		bg = findViewById(R.id.background);
        bgLogo = findViewById(R.id.bg_logo);
        bgImage = findViewById(R.id.bg_image);
        deleteAccountButton = findViewById(R.id.btn_menu_delete_account);

		// This lookup only decides whether the revision label is shown; getAppVersion handles the
		// same exception itself.
		try {
			getPackageManager().getPackageInfo(getPackageName(), 0);
			ViewHelper.setText(findViewById(R.id.lbl_app_revision), getAppVersion());
		}
		catch (PackageManager.NameNotFoundException e) {
			ViewHelper.setViewVisibility(MainActivity.this, R.id.lbl_app_revision, View.GONE);
		}

		// wait until menu layout is complete before hiding it
		menu.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// showMenu computes its slide distance from menu.getWidth(), which is 0 before
				// layout. So the menu is hidden on the first layout pass, and the listener then
				// removes itself so later relayouts do not close an open menu.
				showMenu(false, false);
                updateMenuAccessibility();
                menu.removeOnLayoutChangeListener(this);
			}
		});
		// wait until header layout is complete before hiding it
		header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// showHeader moves the header up by its own height, which is only known once
				// layout has run.
				showHeader(false, false);
				header.removeOnLayoutChangeListener(this);
			}
		});

        // android 6 to 12L: request external storage permissions before loading app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested under code 0. onRequestPermissionsResult then calls
            // appReady, so appReady runs once on either branch.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}
        else {
            appReady();
        }
	}

	/**
	 * Sends the stored bundle version, or -1 when none is saved, to updateYml and keeps the UI
	 * masked until an outcome is known. A 200 reply carries a zip that is saved under the app's
	 * external files directory. Its .yml entries are extracted into a "yml" folder, the zip is
	 * deleted and the new version is saved. Failures show an error dialog and do not go on to
	 * login.
	 */
	protected void appReady() {
		mask("Updating configuration...");
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored version must be a decimal integer string because it is parsed here; the value
		// saved further down is cut from the downloaded file name.
		int ymlBundleVersion = Integer.parseInt(preferences.getString(PREFS_YML_BUNDLE_VERSION, "-1"));
		AylaApi.getWifiService().updateYml(ymlBundleVersion, new Callback<Response>() {
			@Override
			public void success(Response aResponse, Response response) {
				try {
					if (response.getStatus() == 200) {
						// This name is used when the response has no Content-Disposition header;
						// it later yields the version "0".
						String fileName = "yml_0.zip";
						for (Header header : response.getHeaders()) {
							final String name = header.getName();
							if (!android.text.TextUtils.isEmpty(name) && name.equalsIgnoreCase("Content-Disposition")) {
								String filename = header.getValue();
								// The lookbehind starts the match right after "filename=", and the
								// trailing .* takes the rest of the header value, so group(0) is
								// everything after it. For example, "attachment;
								// filename=yml_12.zip" gives "yml_12.zip".
								Pattern regex = Pattern.compile("(?<=filename=)(.+?).*");
								if (filename != null) {
									Matcher regexMatcher = regex.matcher(filename);
									if (regexMatcher.find()) {
										fileName = regexMatcher.group(0);
									}
								}
							}
						}
						InputStream is = null;
						FileOutputStream fos = null;
						String targetPath;
						getExternalFilesDir(null).toString();
						try {
							targetPath = getExternalFilesDir(null) + File.separator + fileName;
							String basePath = getExternalFilesDir(null).getCanonicalPath() + File.separator;
							// Resolving both paths canonically rejects names that land outside the
							// external files directory, such as ones containing "../", before any
							// byte is written.
							if (!new File(targetPath).getCanonicalPath().startsWith(basePath)) {
								throw new IOException("Invalid file name: " + fileName);
							}
							is = response.getBody().in();
							fos = new FileOutputStream(targetPath);
							int intc;
							// Copies the body one byte at a time until read returns -1; the
							// finally block closes the body stream and then the file stream on
							// success or error.
							while ((intc = is.read()) != -1) {
								fos.write(intc);
							}

						} catch (IOException e) {
							e.printStackTrace();
							throw e;
						} finally {
							if (is != null) {
								is.close();
							}
							if (fos != null) {
								fos.close();
							}
						}

						File ymlFolderFile = new File(getExternalFilesDir(null) + File.separator + "yml");
						// The result of mkdirs is ignored, so if the folder cannot be made, the
						// failure shows up when the first entry is written.
						if (!ymlFolderFile.exists()) {
							//noinspection ResultOfMethodCallIgnored
							ymlFolderFile.mkdirs();
						}
						File file = new File(targetPath);
						ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
						byte[] buffer = new byte[1024];
						try {
							ZipEntry ze = zis.getNextEntry();
							while (ze != null) {
								String entryName = ze.getName();
								int dotIndex = entryName.lastIndexOf(".");
								// Only entries whose text after the last dot is exactly "yml" are
								// written; directories and all other files are skipped.
								if (dotIndex != -1 && entryName.substring(dotIndex + 1).equals("yml")) {
									// Strips any path prefix so every entry lands directly in the
									// yml folder; for example, "config/devices.yml" becomes
									// "devices.yml". Entries that share a base name overwrite each
									// other in archive order.
									if (entryName.contains(File.separator)) {
										entryName = entryName.substring(entryName.lastIndexOf(File.separator) + 1);
									}
									File newFile = new File(ymlFolderFile, entryName);
									FileOutputStream fos1 = new FileOutputStream(newFile);
									try {
										int len;
										// ZipInputStream.read returns -1 at the end of the current
										// entry, not at the end of the archive, so this loop
										// copies one entry only.
										while ((len = zis.read(buffer)) != -1) {
											fos1.write(buffer, 0, len);
										}
									} finally {
										fos1.close();
									}
								}
								ze = zis.getNextEntry();
							}
						}
						catch (Exception e) {
							// Any extraction error is wrapped as an IOException so that the outer
							// catch shows the error dialog.
							Log.d("MainActivity-unzip yml", e.getLocalizedMessage());
							// the bundle version is not saved, so the bundle is fetched again
							throw new IOException(e);
						}
						finally {
							// Runs on success or failure: the archive is closed and the downloaded
							// zip is deleted, while the yml files already extracted are left in
							// place.
							zis.close();
							if (file.exists() && !file.isDirectory()) {
								//noinspection ResultOfMethodCallIgnored
								file.delete();
							}
						}

						// Removes "yml_" and ".zip" from the file name, so "yml_12.zip" becomes
						// "12". It is saved only after extraction completes, and the revision
						// label is refreshed to show it.
						String newYmlBundleVersion = fileName.replace("yml_", "").replace(".zip", "");
						getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_YML_BUNDLE_VERSION, newYmlBundleVersion).apply();
						ViewHelper.setText(findViewById(R.id.lbl_app_revision), getAppVersion());
					}
					// Successful replies with a status other than 200 skip the download and keep
					// the yml files already on disk.
					unmask();
					appReadyForLogin();
				} catch (IOException e) {
					e.printStackTrace();
					unmask();
					showDialog(getString(R.string.sa_error_title), "Unable to initialize configuration. Please try again or contact support.", getString(R.string.ew_ok), null, null);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// The network call failed, so login is not attempted; the dialog has a single OK
				// button with no listener.
				unmask();
				showDialog(getString(R.string.sa_error_title), "Unable to initialize configuration. Please try again or contact support.", getString(R.string.ew_ok), null, null);
			}
		});
	}

	protected void appReadyForLogin() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String email = preferences.getString(PREFS_EMAIL, null);
		String password = preferences.getString(PREFS_PASSWORD, null);
		// check for saved credentials to see if any are already present
		if ((email != null) && (password != null)) {
			// Signing in with remember set rewrites the same credentials on success. On failure,
			// doSignIn shows the login screen because the back stack is still empty at this point.
			doSignIn(email, password, true);
		} else {
			// no saved credentials, so show log in view
			switchContentFragment(FRAGMENT_LOGIN, false);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Push setup and the delete-account button are refreshed on every resume while logged in,
		// matching what doSignIn does after a fresh sign-in.
		if (AylaAuth.isLoggedIn()) {
			pushNotifications.setupNotifications(this, this);
			showDeleteAccountButtonConditionally();
		}
	}	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// Drops the stored auth when the activity is destroyed.
		AylaApi.setAuth(null);
	}
	@Override
	public void onBackPressed() {
		// check for back press during ayla device add
		if (aylaCleanup(new AylaCleanupCallback() {
			@Override
			public void complete() {
				onBackPressed();
			}
		})) {
			return;
		}
		if (menuOpen) {
			showMenu(false, true);
		} else {
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
			//check the number of backstack for root fragment,  exit app or more than 1, then super.onBackPressed()
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				// this is a root fragment
				finish();
					return;
				}


			// this is a nested fragment
			if (currentFragment != null && currentFragment.getChildFragmentManager().getBackStackEntryCount() > 1) {
				// A child stack with more than one entry is popped first, so nested steps go back
				// before the whole screen is left.
				currentFragment.getChildFragmentManager().popBackStack();
			}
			else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				getSupportFragmentManager().popBackStack();
			} else {
				super.onBackPressed();
			}
		}
	}
    @Override
    public void launchWebUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
	// =============================================================================================
	
	public boolean aylaCleanup(final AylaCleanupCallback callback) {
		if (AylaApi.isInSetup()) {
			mask(R.string.ds_reg_cleanup);
			AylaApi.exitDeviceSetup(new AylaApi.AylaApiCallback() {
				@Override
				public void error(AylaError aylaError) {
					Log.d("Ayla Cleanup", aylaError.toString(), aylaError);
					unmask();
					callback.complete();
				}
				
				@Override
				public void complete(boolean success) {
					unmask();
					callback.complete();
				}
			});
			return true;
		}
		return false;
	}
	
	// =============================================================================================
	
	public static interface AylaCleanupCallback {
		public void complete();
	}
	
	// =============================================================================================
	
	public void switchContentFragment(final int fragId) {
		// Animates the menu closing by default.
		switchContentFragment(fragId, true);
	}
	
	@Override
	public void switchContentFragment(final int fragId, final boolean animated) {
		// check for back press during ayla device add
		if (aylaCleanup(new AylaCleanupCallback() {
			@Override
			public void complete() {
				switchContentFragment(fragId, animated);
			}
		})) {
			return;
		}
		
		RootFragment frag = null;
		int resolvedFragId = fragId;
		
		// Home resolves by role: no auth goes to login, an end user goes to my devices, and any
		// other signed-in role goes to my customers.
		if (resolvedFragId == FRAGMENT_HOME) {
			if (AylaAuth.getCurrent() == null) {
				resolvedFragId = FRAGMENT_LOGIN;
			}
            else if (AylaAuth.currentIsEndUser()) {
                resolvedFragId = FRAGMENT_MY_DEVICES;
            }
            else {
                getString(R.string.dev_impersonate);
                resolvedFragId = FRAGMENT_MY_CUSTOMERS;
            }
		}
		
		// The tag is the decimal text of the resolved id; for example, FRAGMENT_MY_DEVICES becomes
		// "6". Ids not handled by the switch leave frag null, so only the menu is closed.
		String tag = String.format("%d", resolvedFragId);
		switch (resolvedFragId) {
			case FRAGMENT_LOGIN:
				frag = LoginFragment.newInstance();
				break;
			case FRAGMENT_NEW_ACCOUNT:
				frag = StepsFragment.newAccountSetupInstance();
				break;
			case FRAGMENT_NEW_DEVICE:
				frag = StepsFragment.newDeviceSetupInstance();
				break;
			case FRAGMENT_ACCOUNT_DETAILS:
				frag = AccountFragment.newInstance();
				break;
			case FRAGMENT_CONTACT:
				frag = ContactFragment.newInstance();
				break;
			case FRAGMENT_MY_DEVICES:
				frag = MyDevicesFragment.newInstance();
				break;
			case FRAGMENT_MY_CUSTOMERS:
				frag = MyCustomersFragment.newInstance();
				break;
            case FRAGMENT_MY_DASHBOARD:
                // The four device screens share DeviceFragment, which is told which screen to show
                // by the id.
                frag = DeviceFragment.newInstance(resolvedFragId);
                break;
            case FRAGMENT_MY_GRAPHS:
                frag = DeviceFragment.newInstance(resolvedFragId);
                break;
            case FRAGMENT_MY_ALERTS:
                frag = DeviceFragment.newInstance(resolvedFragId);
                break;
            case FRAGMENT_MY_EASE:
                frag = DeviceFragment.newInstance(resolvedFragId);
                break;
            case FRAGMENT_FORGOT_PASSWORD:
                frag = ForgotPasswordFragment.newInstance();
                break;
		}

		if (frag != null) {
			int backstackCount = getSupportFragmentManager().getBackStackEntryCount();
			// the login screen and a repeat of the topmost entry are not added to the back stack
			boolean addToBackstack = (resolvedFragId != FRAGMENT_LOGIN) && ((backstackCount == 0) || (!(getSupportFragmentManager().getBackStackEntryAt(backstackCount - 1).getName().equals(tag))));

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			if (addToBackstack) {
				tr.addToBackStack(tag);

			}
			// Animations are set before replace because a transaction applies them only to
			// operations added after the call.
			tr.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_popenter, R.anim.fragment_popexit);
			// Allowing state loss lets switches triggered by network callbacks go through even
			// after the activity has saved its state, where a plain commit would throw.
			tr.replace(R.id.container, frag).commitAllowingStateLoss();

		}

		// The menu is closed after every switch, including when no fragment matched.
		showMenu(false, animated);
	}

	@Override
	public void clearBackgroundMargin() {
		bg.animate().translationY(0);
	}

	@Override
	public void setBackgroundMargin(int resourceId) {
		// The resource holds a float fraction. The background moves up by the logo height plus
		// that fraction of the image height; for example, a 100px logo, a 400px image and 0.25
		// move it 200px. Both heights are 0 before layout.
		TypedValue tv = new TypedValue();
		getResources().getValue(resourceId, tv, true);
		int move = bgLogo.getHeight() + (int)(bgImage.getHeight() * tv.getFloat());
		bg.animate().translationY(-move);
	}

	public void hideHeader() {
		showHeader(false, true);
	}

	@Override
	public void showHeader(final boolean show, boolean animated) {
		// The header slides to y=0 or to minus its own height, staying visible while it moves and
		// becoming invisible only once a hide finishes. A duration of 0 still runs through the
		// animator, so the end listener still sets visibility.
		header.animate().setDuration(animated ? 300 : 0).y(show ? 0 : -header.getHeight()).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				header.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				header.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}

	@Override
	public void setHeaderTitle(int stringId, boolean animated) {
		setHeaderTitle(getString(stringId), animated);
	}

	@Override
	public void setHeaderTitle(final String title, final boolean animated) {
		// Skips identical titles. Otherwise it fades the title out, swaps the text (null shows as
		// empty) and fades back in. The listener is cleared for the fade-in because the view's
		// animator keeps its listener between animations, and keeping it would loop.
		if (!headerTitle.getText().toString().equals(title)) {
			headerTitle.animate().setDuration(animated ? 300 : 0).alpha(0).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					headerTitle.setText(title == null ? "" : title);
					headerTitle.animate().setListener(null).setDuration(animated ? 300 : 0).alpha(1);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

			});
		}
	}

	public void setMenuViewVisible(int resourceId, boolean visible) {
		// Ids missing from the menu are ignored.
		View view = menu.findViewById(resourceId);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setMenuEnabled(int resourceId, boolean enabled) {
		View view = menu.findViewById(resourceId);
		if (view != null && view instanceof Button) {
			view.setEnabled(enabled);
			// Keeps the RGB part of the button's default text colour and replaces only the alpha.
			// Because & binds tighter than |, 0xff333333 becomes 0x80333333 when disabled and
			// 0xff333333 when enabled.
			int alpha = enabled ? 0xff000000 : 0x80000000;
			Button button = ((Button)view);
			button.setTextColor(button.getTextColors().getDefaultColor() & 0xffffff | alpha);
		}
	}
    public void updateMenuAccessibility() {
        // The alerts and ease buttons are enabled only once a device is picked, but their
        // visibility depends on the role. This runs after the first layout, sign-in, logout and
        // device selection, and the final requestLayout makes the menu remeasure after the
        // visibility changes.
        setMenuEnabled(R.id.btn_menu_ease, currentDeviceDsn != null);
        setMenuEnabled(R.id.btn_menu_my_alerts, currentDeviceDsn != null);
        setMenuViewVisible(R.id.txt_menu_account, AylaAuth.isLoggedIn());
        setMenuViewVisible(R.id.btn_menu_logout, AylaAuth.isLoggedIn());
        setMenuViewVisible(R.id.btn_menu_home, AylaAuth.currentIsEndUser());
        setMenuViewVisible(R.id.btn_menu_my_devices, AylaAuth.currentIsEndUser());
        setMenuViewVisible(R.id.btn_menu_my_alerts, AylaAuth.currentIsEndUser());
        setMenuViewVisible(R.id.btn_menu_new_device, AylaAuth.currentIsEndUser());
        setMenuViewVisible(R.id.btn_menu_contact, AylaAuth.currentIsEndUser());
        setMenuViewVisible(R.id.btn_menu_ease, AylaAuth.currentIsEndUser());
        setMenuViewVisible(R.id.txt_menu_support, AylaAuth.currentIsEndUser());
        setMenuViewVisible(R.id.btn_menu_dealer_home, AylaAuth.currentIsDealer());
        setMenuViewVisible(R.id.btn_menu_new_customer, AylaAuth.currentIsDealer());
        setMenuViewVisible(R.id.btn_menu_csr_home, AylaAuth.currentIsAdmin());
        menu.findViewById(R.id.menu_container).requestLayout();
    }

	public void showMenu(final boolean show, boolean animated) {
		menuOpen = show;
		// The slide distance is the menu width minus the padding dimension; for example, a 300px
		// menu with 60px padding shifts the header and content 240px when open. While closed, the
		// menu sits that far to the left.
		int width = menu.getWidth() - (int)getResources().getDimension(R.dimen.oblatix_menu_padding);
		menu.setVisibility(View.VISIBLE); // make menu visible so it slides out, then listens to set itself invisible to hide
		if (animated) {
			menu.animate().translationX(menuOpen ? 0 : -width).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					// Reads menuOpen rather than show, so if the menu is toggled again mid-slide,
					// the latest target decides the final visibility.
					menu.setVisibility(menuOpen ? View.VISIBLE : View.INVISIBLE);
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			header.animate().translationX(menuOpen ? width : 0);
			container.animate().translationX(menuOpen ? width : 0);
		}
		else {
			menu.setTranslationX(menuOpen ? 0 : -width);
			header.setTranslationX(menuOpen ? width : 0);
			container.setTranslationX(menuOpen ? width : 0);
			menu.setVisibility(menuOpen ? View.VISIBLE : View.INVISIBLE);
		}
	}

	// =============================================================================================

	public void onSendLogEmailClicked(View view) {
		String email[] = {"logs@support.example"};

        // The body lists OS, SDK, locale, network operator, Ayla SDK and app versions. When
        // AylaLog gives no intent, a toast is shown instead of starting an activity.
        StringBuilder sb = new StringBuilder(200)
                .append("Latest logs from Oblatix app attached")
                .append("\n\n OS Version: " + SystemInfoUtils.getOSVersion())
                .append("\n SDK Version: " + SystemInfoUtils.getSDKVersion())
                .append("\nCountry: " + SystemInfoUtils.getCountry())
                .append("\nLanguage: " + SystemInfoUtils.getLanguage())
                .append("\nNetwork Operator: " + SystemInfoUtils.getNetworkOperator())
                .append("\nAyla SDK version: " + AylaNetworks.getVersion())
                .append("\nAura app version: " + getAppVersion());

        Intent intent = AylaLog.getEmailIntent(getBaseContext(),
                email,
                "Oblatix Logs",
                sb.toString());
        if(intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Error sending email", Toast.LENGTH_SHORT).show();
    }

    }
	public void mask() {
		// 0 is never a valid resource id, so getString throws and the overload below falls back to
		// "Loading...".
		mask(0);
	}

	@Override
	public void mask(int stringId) {
		try {
			mask(getString(stringId));
		}
		catch (Resources.NotFoundException e) {
			mask("Loading...");
		}
	}

	@Override
	public void mask(String message) {
		// A single non-cancelable ProgressDialog is created lazily and reused. Calling mask while
		// it is already showing only replaces its message, and unmask dismisses it but keeps the
		// instance for the next call.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);	
		}

		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {			
			progressDialog.show();
		}
	}	

	@Override
	public void unmask() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener dialogInterface) {
		// Shows a single OK button; a null listener means the button only dismisses the alert.
		AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(getString(R.string.ew_ok), dialogInterface)
		.create();

		alert.show();
		return alert;
	}

	public Dialog showDialog(int titleId, int messageId, RootFragment.DialogListener listener) {
		return showDialog(titleId, messageId, 0, 0, listener);
	}

	public Dialog showDialog(int titleId, int messageId, int noId, RootFragment.DialogListener listener) {
		return showDialog(titleId, messageId, noId, 0, listener);
	}

	@Override
	public Dialog showDialog(int titleId, int messageId, int noId, int yesId, RootFragment.DialogListener listener) {

		// A zero id becomes null, and a null no or yes text hides that button.
		return showDialog(titleId != 0 ? getString(titleId) : null, messageId != 0 ? getString(messageId) : null, noId != 0 ? getString(noId) : null, yesId != 0 ? getString(yesId) : null, listener);
	}

	@Override
	public Dialog showDialog(String title, String message, String no, String yes, final RootFragment.DialogListener dialogListener) {
		// The dialog can only be closed by its buttons because it is neither cancelable nor closed
		// by an outside touch. Each button calls the listener first and then dismisses the dialog,
		// which it reaches through a weak reference.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		View dialogView= getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		Dialog dialog = builder.setView(dialogView).setCancelable(false).create();
		dialog.setCanceledOnTouchOutside(false);
		final WeakReference<Dialog> dialogWeak = new WeakReference<Dialog>(dialog);
		Button btnNo = dialogView.findViewById(R.id.btn_confirm_no);
		btnNo.setVisibility(no != null ? View.VISIBLE : View.GONE);
		if (no != null) {
			btnNo.setText(no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogListener != null) {
						dialogListener.cancel();
					}
					dialogWeak.get().dismiss();
				}
			});
		}
		Button btnYes = dialogView.findViewById(R.id.btn_confirm_yes);
		btnYes.setVisibility(yes != null ? View.VISIBLE : View.GONE);
		if (yes != null) {
			btnYes.setText(yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogListener != null) {
						dialogListener.confirm();
					}
					dialogWeak.get().dismiss();
				}
			});
		}
		// The title and message take the typefaces registered in onCreate; a null title or message
		// leaves that label as inflated.
		if (title != null) {
			((TextView)TextUtils.setTypeFace(dialogView, R.id.lbl_confirm_title, "Roboto-Bold")).setText(title);
		}
		if (message != null) {
			((TextView)TextUtils.setTypeFace(dialogView, R.id.lbl_confirm_message, "Roboto")).setText(message);
		}
		dialog.show();
		return dialog;
	}

	public void doLogout() {
        // The selection is cleared and the Ayla session ended before the menu and delete button
        // are refreshed, so they reflect the signed-out state. Saved credentials are removed next,
        // then the whole back stack is popped, including its first entry. Finally the login screen
        // is shown, which never enters the back stack.
        currentCustomerEmail = null;
        currentDeviceDsn = null;
		pushNotifications.handleLogout();
		AylaUser.logout();
        updateMenuAccessibility();
		showDeleteAccountButtonConditionally();
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		preferences.edit().remove(PREFS_EMAIL).remove(PREFS_PASSWORD).apply();
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(0);
			getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		switchContentFragment(FRAGMENT_LOGIN);
	}

	@Override
	public void onLogout() {
		doLogout();
	}

	@Override
	public void doSignIn(final String email, final String password, final boolean remember) {
		// On success, the credentials are saved only when remember is set, the menu is refreshed
		// and Home resolves by the new role. Each of the three failure callbacks shows an alert
		// and re-shows login only while the back stack is empty, as during automatic sign-in at
		// startup or on the login screen itself.
		mask(R.string.lv_loading);
		AylaUser.login(email, password, new AylaUser.AylaUserLoginCallback() {
			@Override
			public void success(final AylaUser user) {
				if (remember) {
					SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					preferences.edit().putString(PREFS_EMAIL, email).putString(PREFS_PASSWORD, password).apply();
				}

                updateMenuAccessibility();
				switchContentFragment(FRAGMENT_HOME);

				pushNotifications.setupNotifications(MainActivity.this, MainActivity.this);

				showDeleteAccountButtonConditionally();
				unmask();
			}
			@Override
			public void failure() {
				showAlert(getString(R.string.lv_fail), getString(R.string.lv_invalid), null);
				unmask();
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					switchContentFragment(FRAGMENT_LOGIN, false);
				}
			}
			@Override
			public void invalid() {
				showAlert(getString(R.string.lv_fail), getString(R.string.lv_invalid), null);
				unmask();
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					switchContentFragment(FRAGMENT_LOGIN, false);
				}
			}
			@Override
			public void confirm() {
				showAlert(getString(R.string.lv_fail), getString(R.string.lv_confirm), null);
				unmask();
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					switchContentFragment(FRAGMENT_LOGIN, false);
				}
			}
		});
	}

	// ============================================================================
	// BUTTON EVENT HANDLERS

	public void onToggleMenuClicked(View view) {
		showMenu(!menuOpen, true);
	}

	public void onDeleteAccountClicked(View view) {
		final DeleteAccount deleteAccount = new DeleteAccount(this);
		deleteAccount.beginDeleteProcess(MainActivity.this, this);
	}

	private void showDeleteAccountButtonConditionally() {
		// The delete button is shown only to end users who are neither admins nor dealers.
		if (AylaAuth.currentIsEndUser() && ! AylaAuth.currentIsAdmin() && !AylaAuth.currentIsDealer()) {
			deleteAccountButton.setVisibility(View.VISIBLE);
		}
		else {
			deleteAccountButton.setVisibility(View.GONE);
		}
	}

    public void onHomeClicked(View view) {
        // Without a current auth the session is logged out before showing login, so any leftover
        // state is dropped.
        if (AylaAuth.getCurrent() != null) {
            switchContentFragment(FRAGMENT_HOME);
        } else {
            AylaUser.logout();
            switchContentFragment(FRAGMENT_LOGIN);
        }
    }
    public void onBackToLoginClicked(View view) {
        switchContentFragment(FRAGMENT_LOGIN);
    }

    public void onMyDevicesClicked(View view) {
        switchContentFragment(FRAGMENT_MY_DEVICES);
    }

    public void onMyCustomersClicked(View view) {
        switchContentFragment(FRAGMENT_MY_CUSTOMERS);
    }

    public void onMyAlertsClicked(View view) {
        switchContentFragment(FRAGMENT_MY_ALERTS);
    }

    public void onAddDeviceClicked(View view) {
        switchContentFragment(FRAGMENT_NEW_DEVICE);
    }

    public void onLogoutClicked(View view) {
        doLogout();
    }

    public void onContactSupportClicked(View view) {
        switchContentFragment(FRAGMENT_CONTACT);
    }

    public void onDownloadEaseClicked(View view) {
        switchContentFragment(FRAGMENT_MY_EASE);
    }

    public void onOblatixLinkClicked(View view) {
        launchWebUrl(getString(R.string.link_oblatix));
    }

    public void onWifiLinkClicked(View view) {
        launchWebUrl(getString(R.string.link_wifi));
    }

    @Override
	public void onCustomerClicked(AylaUser customer) {
		// The customer is stored in auth before the account screen is opened.
		AylaAuth.setCurrentCustomer(customer);
		currentCustomerEmail = customer.getEmail();
		switchContentFragment(FRAGMENT_ACCOUNT_DETAILS);
	}

	@Override
	public void onDeviceClicked(AylaDevice device) {
		// The DSN is stored and the menu refreshed before the dashboard opens, so the alerts and
		// ease buttons are already enabled.
		AylaAuth.setCurrentDevice(device);
		currentDeviceDsn = device.getDsn();
        updateMenuAccessibility();
		switchContentFragment(FRAGMENT_MY_DASHBOARD);
	}

	@Override
	public void onAddSystemClicked(AylaUser customer) {
        switchContentFragment(FRAGMENT_NEW_DEVICE);
    }

    public void onNewAccountClicked(View view) {
        switchContentFragment(FRAGMENT_NEW_ACCOUNT);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is the API level as a string. Above level 5, the first Back key event
		// (repeat count 0) is routed to onBackPressed and consumed, while held-key repeats fall
		// through to the default handling.
		if (Integer.parseInt(Build.VERSION.SDK) > 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity is started. The callback uses pushNotifications, which is only assigned in
	 * onCreate but is read later when a result arrives.
	 */
	public final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> pushNotifications.handlePermissionResponse(this, isGranted)
	);

}
