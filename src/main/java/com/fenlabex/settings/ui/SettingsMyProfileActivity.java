/*
 * Builds the my-profile settings screen as a flat list of rows. initItemIndexsAndCount gives each
 * row a position, and the base activity's adapter callbacks then use those positions for view
 * type, enabled state, binding and clicks. Each row reads its value from the MyUserInfo and
 * LoginInfo singletons, and the edit dialogs rebuild the rows when they close or finish. Changing
 * the photo goes through camera, album or crop activities whose results return to
 * onActivityResult, which checks the cached temp.jpg and hands it to setAvatar for upload.
 * mIsAvatarUpdateFinished is shared between that upload and the avatar image loader so the
 * progress indicator stays up while an upload runs.
 */
package com.fenlabex.settings.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.ui.more.MatchContacts;
import com.fenlabex.ui.more.MyAccountEmail;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.zalvano.spycamera.SpyCamActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;
import net.frakbot.imageviewex.LoadError;

public class SettingsMyProfileActivity extends BaseSettingsActivity {
	
	/**
	 * Row positions in the list. Each is set by initItemIndexsAndCount and compared with adapter
	 * positions everywhere else, so they only hold meaningful values after that method has run.
	 */
	private int mListItemTitleMyAccountIndex;
	private int mListItemProfilePhotoIndex;
	private int mListItemNameIndex;
	private int mListItemDidiNumberIndex;
	private int mListItemGenderIndex;
	private int mListItemSignatureIndex;
	private int mListItemChangePasswordIndex;
	private int mListItemMobileIndex;
	private int mListItemEmailIndex;
	private int mListItemFacebookIndex;

	/**
	 * Positions of divider rows. getAdapterItemViewType checks these lists before any named index,
	 * and both are cleared at the start of every rebuild so repeated calls do not pile up stale
	 * positions.
	 */
	private List<Integer> mListItemTitleDividerIndexs = new ArrayList<Integer>();
	private List<Integer> mListItemSimpleDividerIndexs = new ArrayList<Integer>();
	
    /**
     * False while setAvatar's upload is in flight. In that state the avatar loader's completion
     * and error callbacks skip dismissProgress, so the spinner shown by setAvatar is not hidden
     * early.
     */
    private boolean mIsAvatarUpdateFinished = true;
    
	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes are matched by literal value. Each branch ignores RESULT_CANCELED and
		// treats any other result code as success.
		switch (requestCode) {
		case 1024:	// photo taken
			switch (resultCode) {
			case RESULT_CANCELED:
				break;
			default:
		    	// The camera result is read back from temp.jpg in the image cache directory, not
		    	// from the intent. The 180 resize here only checks that the file decodes;
		    	// setAvatar decodes it again at 640.
		    	String newAvatarPath = FileManager.getImageCachePath(getApplicationContext())+"temp.jpg";
		    	Bitmap sendbitmap = null;
		    	if (newAvatarPath != null) {
		    		sendbitmap = Utils.readFileAndResize(newAvatarPath, 180);
		    	}
		        if (sendbitmap != null) {
		        	setAvatar(newAvatarPath);
		        } else {
		        	// A null bitmap is reported as out of memory and closes the whole activity,
		        	// not just the photo flow.
		        	Toast.makeText(getApplicationContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
		        	finish();
		        }
				break;
			}
			break;
		case 1025:	// picked from album
			switch (resultCode) {
			case RESULT_CANCELED:
				
				break;
			default:
				if (data != null) {
					// The album result is not uploaded directly. The picked URI goes to the crop
					// step, whose result comes back under 1026.
					SpyCamActivity.startPhotoZoom(this, data.getData());
				}
				break;
			}
			break;
		case 1026:	// photo cropped
			switch (resultCode) {
			case RESULT_CANCELED:
				
				break;
			default:
				
		    	// Same handling as the camera branch, with the cropped image expected at the same
		    	// temp.jpg path.
		    	String newAvatarPath = FileManager.getImageCachePath(getApplicationContext())+"temp.jpg";
		    	Bitmap sendbitmap = Utils.readFileAndResize(newAvatarPath, 180);

		        if (sendbitmap != null) {
		        	setAvatar(newAvatarPath);
		        } else {
		        	Toast.makeText(getApplicationContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
		        	finish();
		        }
		        
				break;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void initActionBar() {
		// If the action bar call throws, the exception is printed and the screen goes on without a
		// title.
		try {
			getSupportActionBar().setTitle(R.string.setting_selfinfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void initItemIndexsAndCount() {
		// Positions are handed out in display order from one counter, dividers included. For a
		// Facebook account: photo 0, dividers 1, 3, 5, 7, 9, name 2, number 4, gender 6, signature
		// 8, password 10, title 11, title divider 12, mobile 13, divider 14, email 15, divider 16,
		// Facebook 17, count 18. Other accounts stop at email with a count of 16.
		int listItemCount = 0;

		mListItemTitleDividerIndexs.clear();
		mListItemSimpleDividerIndexs.clear();
		
		mListItemProfilePhotoIndex = listItemCount++;
		mListItemSimpleDividerIndexs.add(listItemCount++);
		mListItemNameIndex = listItemCount++;
		mListItemSimpleDividerIndexs.add(listItemCount++);
		mListItemDidiNumberIndex = listItemCount++;	// 不可点击，仅显示
		mListItemSimpleDividerIndexs.add(listItemCount++);
		mListItemGenderIndex = listItemCount++;
		mListItemSimpleDividerIndexs.add(listItemCount++);
		mListItemSignatureIndex = listItemCount++;
		mListItemSimpleDividerIndexs.add(listItemCount++);
		mListItemChangePasswordIndex = listItemCount++;			
		mListItemTitleMyAccountIndex = listItemCount++;	
		mListItemTitleDividerIndexs.add(listItemCount++);
		mListItemMobileIndex = listItemCount++;
		mListItemSimpleDividerIndexs.add(listItemCount++);
		mListItemEmailIndex = listItemCount++;
		
		// The Facebook divider and row are appended only for Facebook accounts; otherwise
		// mListItemFacebookIndex is not reassigned here.
		if(LoginInfo.getSingleton().getAccoutType() == LoginInfo.AccountType.Facebook){
			mListItemSimpleDividerIndexs.add(listItemCount++);
			mListItemFacebookIndex = listItemCount++;
		}
		
		// The final counter value is passed on, so the count covers every row and divider assigned
		// above.
		setListItemCount(listItemCount);
	}
	
	@Override
	public void setOnItemClickListener() {
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is compared with the stored indexes in turn. Positions with no
				// branch here, such as the number row, the Facebook row and dividers, do nothing
				// on click.
				if (position == mListItemProfilePhotoIndex) {
					ListDialogFragment.show(getSupportFragmentManager(), getString(R.string.settings_photo), new String[]{getString(R.string.selectattach_camera), getString(R.string.choose_from_album)}, new ListDialogListener(){
						@Override
						public void onListItemSelected(String value, int number) {
							if (getString(R.string.selectattach_camera).equals(value)) {
								// Both photo sources start only when Utils.checkIsCardExist
								// returns true; otherwise the choice does nothing.
								if(Utils.checkIsCardExist(SettingsMyProfileActivity.this)){
									SpyCamActivity.takePhoto(SettingsMyProfileActivity.this, 1, 2);
								}
							} else if (getString(R.string.choose_from_album).equals(value)) {
								if(Utils.checkIsCardExist(SettingsMyProfileActivity.this)){
									SpyCamActivity.selectFromAlbum(SettingsMyProfileActivity.this);
								}
							}
						}
					});
					
				} else if (position == mListItemNameIndex) {
					SettingsMyProfileNameDialog dialog = new SettingsMyProfileNameDialog();
					// Both the dismiss callback and the async-finish callback rebuild the row
					// views. The shown value therefore reflects an edit whether the dialog closes
					// before or after its request completes.
					dialog.setOnDismissListener(new BaseSettingsAlertDialogFragment.OnDismissListener() {
						@Override
						public void onDismiss() {
							invalidateListItemViews();
						}
					});
					dialog.setOnAsyncTaskFinishListener(new BaseSettingsAlertDialogFragment.OnAsyncTaskFinishListener() {
						@Override
						public void onFinish() {
							invalidateListItemViews();
						}
						
					});
					dialog.show(getSupportFragmentManager(), null);
				} else if (position == mListItemGenderIndex) {
					SettingsMyProfileGenderDialog dialog = new SettingsMyProfileGenderDialog();
					dialog.setOnDismissListener(new BaseSettingsAlertDialogFragment.OnDismissListener() {
						@Override
						public void onDismiss() {
							invalidateListItemViews();
						}
					});
					dialog.setOnAsyncTaskFinishListener(new BaseSettingsAlertDialogFragment.OnAsyncTaskFinishListener() {
						@Override
						public void onFinish() {
							invalidateListItemViews();
						}
						
					});
					dialog.show(getSupportFragmentManager(), null);

				} else if (position == mListItemSignatureIndex) {
					SettingsMyProfileSignatureDialog dialog = new SettingsMyProfileSignatureDialog();
					dialog.setOnDismissListener(new BaseSettingsAlertDialogFragment.OnDismissListener() {
						@Override
						public void onDismiss() {
							invalidateListItemViews();
						}
					});
					dialog.setOnAsyncTaskFinishListener(new BaseSettingsAlertDialogFragment.OnAsyncTaskFinishListener() {
						@Override
						public void onFinish() {
							invalidateListItemViews();
						}
						
					});
					dialog.show(getSupportFragmentManager(), null);
				} else if (position == mListItemChangePasswordIndex) {
					// No listeners are attached, so the list is not rebuilt after a password
					// change.
					SettingsMyProfileChangePasswordDialog dialog = new SettingsMyProfileChangePasswordDialog();
					dialog.show(getSupportFragmentManager(), null);

				} else if (position == mListItemMobileIndex) {
					Intent intent = new Intent(SettingsMyProfileActivity.this, MatchContacts.class);
					intent.putExtra("leftBtnTxt", getString(R.string.app_set));
					// Request codes 1001 and 2001 have no case in onActivityResult and fall to its
					// default branch.
					startActivityForResult(intent, 1001);
				} else if (position == mListItemEmailIndex) {
					Intent intent = new Intent(SettingsMyProfileActivity.this, MyAccountEmail.class);
					startActivityForResult(intent, 2001);
				}
			}
		};
		
		setOnItemClickListener(onItemClickListener);
	}
	
	@Override
	public boolean isAdapterItemEnabled(int position) {
		// Rows listed here are clickable. The number row, the Facebook row and every divider
		// return false.
		boolean isEnable = true;
		
		if (position == mListItemProfilePhotoIndex
				|| position == mListItemNameIndex
				|| position == mListItemGenderIndex
				|| position == mListItemSignatureIndex
				|| position == mListItemChangePasswordIndex
				|| position == mListItemMobileIndex
				|| position == mListItemTitleMyAccountIndex
				|| position == mListItemEmailIndex) {
			isEnable = true;
		} else {
			isEnable = false;
		}
		
		return isEnable;
	}

	@Override
	public void initAdapterItemView(int position, View convertView) {
		// A null convertView is skipped entirely. The view type from getAdapterItemViewType
		// decides the layout, and so which child ids each branch can find.
		if (convertView != null) {
			if (position == mListItemProfilePhotoIndex) {
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				ImageViewNext ivAvatar = (ImageViewNext) convertView.findViewById(R.id.iv_avatar);
				ImageButton btnChangeAvatar = (ImageButton) convertView.findViewById(R.id.btn_change_avatar);
				
				tvKey.setText(getString(R.string.settings_photo));
				// The default drawable, chosen from the user id, is set first. It shows while the
				// remote avatar loads, or stays if the URL is null.
				ivAvatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(MyUserInfo.getSingleton().getId()));
				
				String avatarUrl = MyUserInfo.getSingleton().getLargeHeadUrl();
				if (avatarUrl != null) {
					ivAvatar.loadFromDiskOrUrl(avatarUrl, new ImageViewNext.ImageLoadCompletionListener() {
				        @Override
				        public void onLoadStarted(ImageViewNext v, String source) {
				        	showProgress();
				        }

				        @Override
				        public void onLoading(ImageViewNext v, String source, int readedLen, int totalLen) {
				        	
				        }

				        @Override
				        public void onLoadCompleted(ImageViewNext v, String source) {
				        	// During an upload the flag is false, so the progress from setAvatar
				        	// stays visible. Once the upload's onFinish has reset the flag, a
				        	// later load completion or error dismisses it.
				        	if (mIsAvatarUpdateFinished) {
					        	dismissProgress();
					        }
				        }

				        @Override
				        public void onLoadError(ImageViewNext v, String source, LoadError error, Throwable e) {
				        	if (mIsAvatarUpdateFinished) {
					        	dismissProgress();
					        }
				        }
				   });
				}
				
				btnChangeAvatar.setClickable(false);		// the row itself handles the click
			} else if (position == mListItemNameIndex) {
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				
				tvKey.setText(getString(R.string.common_name));
				tvValue.setText(MyUserInfo.getSingleton().getName());
			} else if (position == mListItemDidiNumberIndex) {
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				
				tvKey.setText(getString(R.string.didi_number));
				tvValue.setText(LoginInfo.getSingleton().getId() + "");
			} else if (position == mListItemGenderIndex) {
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				
				tvKey.setText(getString(R.string.settings_sex));

				String genderStr = null;
				
				int gender = MyUserInfo.getSingleton().getGender();
		        // Values other than 0, 1 and 2 leave genderStr null, which clears the value text.
		        // 0 shows the literal string unknown rather than a string resource.
		        switch (gender) {
		        case 0:		// unknown
		            genderStr = "unknown";
		            break;
		        case 1:		// female
		        	genderStr = getString(R.string.sex_female);
		            break;
		        case 2:		// male
		        	genderStr = getString(R.string.sex_male);
		            break;
		        default:
		            break;
		        }
				
				tvValue.setText(genderStr);
			} else if (position == mListItemSignatureIndex) {
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				
				tvKey.setText(getString(R.string.signature));
				tvValue.setText(MyUserInfo.getSingleton().getDescription());
			} else if (position == mListItemChangePasswordIndex) {
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				
				tvKey.setText(getString(R.string.change_password));
			} else if (position == mListItemTitleMyAccountIndex) {
				TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				
				tvTitle.setText(getString(R.string.setting_title_my_account));
			} else if (position == mListItemMobileIndex) {
				ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				
				ivIcon.setImageResource(R.drawable.setting_ico_phone);
				tvKey.setText(getString(R.string.mobile));

				String mobileNumberStr;
				// The mobile number is shown only when getIsBindMobile reports it as bound;
				// otherwise a not-bound label takes its place.
				if (MyUserInfo.getSingleton().getIsBindMobile(getApp())) {
					mobileNumberStr = MyUserInfo.getSingleton().getMobileNumber();
				} else {
					mobileNumberStr = getString(R.string.myaccount_not_binded);
				}

				tvValue.setText(mobileNumberStr);
			} else if (position == mListItemEmailIndex) {
				ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				
				ivIcon.setImageResource(R.drawable.setting_ico_email);
				tvKey.setText(getString(R.string.email));

				String mobileEmailStr = null;
				// test accounts get their placeholder e-mail cleared
				if (MyUserInfo.getSingleton().getEmail() != null
						&& MyUserInfo.getSingleton().getEmail()
								.contains("@test.example")) {
					// Clearing the email here leaves mobileEmailStr null, so this render shows no
					// value. The cleared email no longer matches, so later renders fall to the
					// bound, unverified or not-bound branches.
					MyUserInfo.getSingleton().setEmail("");
				} else if (MyUserInfo.getSingleton().getIsBindEmail()) {
					mobileEmailStr = MyUserInfo.getSingleton().getEmail();
				} else if (MyUserInfo.getSingleton().getUnverifiedEmail(getApp()) != null) {
					mobileEmailStr = getString(R.string.myaccount_not_validated);
				} else {
					mobileEmailStr = getString(R.string.myaccount_not_binded);
				}
				tvValue.setText(mobileEmailStr);
			} else if (position == mListItemFacebookIndex) {
				ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				
				ivIcon.setImageResource(R.drawable.setting_ico_fb);
				tvKey.setText(getString(R.string.facebook));

				String mobileFacebooklStr;
				
				// Same rule as the mobile row: the Facebook id is shown only when bound.
				if (MyUserInfo.getSingleton().getIsBindFacebook()) {
					mobileFacebooklStr = MyUserInfo.getSingleton().getFacebookId();
				} else {
					mobileFacebooklStr = getString(R.string.myaccount_not_binded);
				}

				tvValue.setText(mobileFacebooklStr);
			}
		}
	}

	@Override
	public int getAdapterItemViewType(int position) {
		int type = -1;
		
		// Divider lists are checked first. A position that matches none of the branches returns
		// -1.
		if (mListItemTitleDividerIndexs.contains(position)) {
			type = SettingsViewUtility.ListItemType.TITLE_DIVIDER.ordinal();
		} else if (mListItemSimpleDividerIndexs.contains(position)) {
			type = SettingsViewUtility.ListItemType.SIMPLE_DIVIDER.ordinal();
		} else if (position == mListItemTitleMyAccountIndex) {
			type = SettingsViewUtility.ListItemType.TITLE.ordinal();
		} else if (position == mListItemProfilePhotoIndex) {
			type = SettingsViewUtility.ListItemType.KEY_AVATAR.ordinal();
		} else if (position == mListItemChangePasswordIndex) {
			type = SettingsViewUtility.ListItemType.KEY.ordinal();
		} else if (position == mListItemNameIndex
				|| position == mListItemDidiNumberIndex
				|| position == mListItemGenderIndex
				|| position == mListItemSignatureIndex) {
			type = SettingsViewUtility.ListItemType.KEY_VALUE.ordinal();
		} else if (position == mListItemMobileIndex
				|| position == mListItemEmailIndex
				|| position == mListItemFacebookIndex) {
			type = SettingsViewUtility.ListItemType.ICON_KEY_VALUE.ordinal();
		}
		
		return type;
	}
	
	@Override
	public BroadcastId[] createInvalidateListItemReceiverActions() {
		// Returns a single action, BroadcastId.UserBean, as the broadcasts the base class uses to
		// invalidate list items.
		return new BroadcastId[] { BroadcastId.UserBean };
	}

    /**
     * Uploads the image at the given path as the new avatar. It clears mIsAvatarUpdateFinished and
     * shows progress, decodes the file at 640, compresses it to JPEG at quality 100 and sends the
     * bytes through updateMyIcon. Each exit path sets the flag back to true.
     */
    private void setAvatar(String avatar) {
    	mIsAvatarUpdateFinished = false;
        
    	showProgress();
    	
    	// This 640 bound sets the size of the uploaded copy, larger than the 180 check in
    	// onActivityResult.
    	Bitmap sendBitmap = Utils.readFileAndResize(avatar, 640);
        if (sendBitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
            dismissProgress();
            mIsAvatarUpdateFinished = true;
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        sendBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] streamByte = stream.toByteArray();
        
        if (stream != null) {
        	try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        if (streamByte != null) {
        	NetworkEngine.getSingleton().updateMyIcon("jpg", streamByte,
	                new DigiJsonHttpResponseHandler() {
	                    @Override
                        public void onFinish(FastJSONObject content) {
	                    	try {
		                        // A null response, or one with a system error code, dismisses
		                        // progress and shows the error message. On success the progress is
		                        // left showing and the returned avatar data is stored in
		                        // MyUserInfo.
		                        if (content != null && !ERROR_CODE.hasSystemErrorCode(content)) {
		                        	MyUserInfo.getSingleton().setAvatarByJson(content);
		                        } else {
		                        	dismissProgress();
		                        	DialogBuilder.alert(SettingsMyProfileActivity.this,
		        							ERROR_CODE.getSystemErrorMsg(SettingsMyProfileActivity.this.getApplicationContext(), content),
		        							getString(R.string.app_tip));
		                        }
	                    	} catch (Throwable e) {
	                    		// Any throwable from the response handling is caught here so that
	                    		// the flag below is still reset.
	                    		e.printStackTrace();
	                    	}
	                    	
	                    	mIsAvatarUpdateFinished = true;
	                    }
	                });
        } else {
        	mIsAvatarUpdateFinished = true;
        }
	}
}
