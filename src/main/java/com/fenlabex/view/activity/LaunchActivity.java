package com.fenlabex.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.WebLog;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.fragment.BaseFragment;
import com.fenlabex.view.fragment.MainFrameFragment;

import java.util.List;

/**
 * The launcher and the host of the logged-in screens, the root of the task. Logged out it opens
 * the welcome screen over itself; logged in it shows the main frame, with any chat an intent asks
 * for on top of it.
 */
public class LaunchActivity extends FragmentStackActivity {

	public static enum Action {
		CHAT, RESTART
	}

	public static enum IntentParam {
		IsAnim
	}

	private static final String MAIN_FRAME_TAG = "MainFrameFragment";
	private static final String CHAT_TAG = "Chat";

	/**
	 * The live instance, from onCreate to onDestroy.
	 */
	private static LaunchActivity sActive;

	public static boolean IsActive() {
		return sActive != null;
	}

	/**
	 * Starts the intent (an action of this class plus its extras) from any context.
	 */
	public static void startFragment(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Logs out, closes every screen and opens the welcome screen over this one, which stays as the
	 * empty root until the next login. activity may be null (a logout forced by the server); the
	 * welcome screen then starts in a new task.
	 */
	public static void logout(Activity activity) {
		DigiApplication app = DigiApplication.getSingleton();
		app.logOut();
		app.killallActivity();
		if (sActive != null) {
			sActive.removeScreens(null);
		}

		Context context = activity != null ? activity : app;
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (activity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_TMessages);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_layout);
		sActive = this;
		show(getIntent(), savedInstanceState == null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		show(intent, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateActionBar();
	}

	@Override
	protected void onDestroy() {
		if (sActive == this) {
			sActive = null;
		}
		super.onDestroy();
	}

	/**
	 * Logged out: the welcome screen. Logged in: the main frame, then the intent's action (not
	 * again when the activity is restored).
	 */
	private void show(Intent intent, boolean isNew) {
		if (!LoginInfo.getSingleton().isValid()) {
			startWelcome();
			return;
		}
		if (getSupportFragmentManager().findFragmentByTag(MAIN_FRAME_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new MainFrameFragment(), MAIN_FRAME_TAG)
					.commitAllowingStateLoss();
		}
		if (isNew) {
			handleAction(intent);
		}
	}

	/**
	 * RESTART goes back to the main frame; CHAT goes back to it and presents the chat named by the
	 * extras (Chat.IntentParam), animated when IsAnim is set.
	 */
	private void handleAction(Intent intent) {
		String action = intent.getAction();
		if (LogUtility.isEnable()) {
			LogUtility.trace("action: " + action);
		}
		if (Action.RESTART.name().equals(action)) {
			removeScreens(MainFrameFragment.class);
		} else if (Action.CHAT.name().equals(action)) {
			removeScreens(MainFrameFragment.class);
			Chat chat = new Chat();
			chat.setArguments(intent.getExtras());
			if (intent.getBooleanExtra(IntentParam.IsAnim.name(), false)) {
				presentFragment(chat, CHAT_TAG, false);
			} else if (chat.onFragmentCreate()) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, chat, CHAT_TAG)
						.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Removes every screen but the one of the class keep (null: all of them).
	 */
	private void removeScreens(Class<? extends Fragment> keep) {
		List<Fragment> fragmentList = Utils.getAddedFragmentList(getSupportFragmentManager());
		if (fragmentList == null) {
			return;
		}
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : fragmentList) {
			if (keep != null && keep.isInstance(fragment)) {
				continue;
			}
			if (fragment instanceof BaseFragment) {
				((BaseFragment) fragment).onFragmentDestroy();
			}
			trans.remove(fragment);
		}
		trans.commitAllowingStateLoss();
	}

	/**
	 * As WebLoginActivity.startWelcome: logs the first open once, then opens the welcome screen.
	 */
	private void startWelcome() {
		DigiApplication app = DigiApplication.getSingleton();
		if (app.isFirstDownLoad()) {
			WebLog.getSingleton().firstOpen();
			app.setIsFirstDownLoad(false);
		}
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
