package com.fenlabex.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes what another app shares (ACTION_SEND of text or a picture, ACTION_SEND_MULTIPLE of
 * pictures) and lets the user pick the conversation it goes to (ChatListForShareActivity).
 * Without a logged-in user it opens the app instead.
 */
public class ShareActivity extends Activity {
	public enum IntentParam {
		ShareInfo
	}

	/** The shared text and the local files of the shared pictures. */
	public static class ShareInfo implements Parcelable {
		private final String mText;
		private final List<String> mFilePaths;

		public ShareInfo(String text, List<String> filePaths) {
			mText = text;
			mFilePaths = filePaths;
		}

		public String getText() {
			return mText;
		}

		public List<String> getFilePaths() {
			return mFilePaths;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mText);
			dest.writeStringList(mFilePaths);
		}

		public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
			public ShareInfo createFromParcel(Parcel in) {
				String text = in.readString();
				return new ShareInfo(text, in.createStringArrayList());
			}

			public ShareInfo[] newArray(int size) {
				return new ShareInfo[size];
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		if (!LoginInfo.getSingleton().isValid()) {
			startActivity(new Intent(this, LaunchActivity.class));
			finish();
			return;
		}
		Intent intent = getIntent();
		List<Uri> uris = new ArrayList<Uri>();
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			List<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (many != null) {
				uris.addAll(many);
			}
		} else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
			uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		List<String> paths = new ArrayList<String>();
		for (Uri uri : uris) {
			String path = copy(uri, paths.size());
			if (path != null) {
				paths.add(path);
			}
		}
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (text == null && paths.isEmpty()) {
			finish();
			return;
		}
		Intent pick = new Intent(this, ChatListForShareActivity.class);
		pick.putExtra(IntentParam.ShareInfo.name(), new ShareInfo(text, paths.isEmpty() ? null : paths));
		startActivityForResult(pick, 0);
	}

	/** The picture behind uri, copied into the image cache (the sender's grant ends with us). */
	private String copy(Uri uri, int index) {
		File file = new File(FileManager.getImageCachePath(this), "share" + index + ".jpg");
		try {
			if ("file".equals(uri.getScheme()) && (new File(uri.getPath()).getCanonicalPath() + File.separator)
					.startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
				return null;
			}
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
