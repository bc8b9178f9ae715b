/*
 * Runs the screen for an outgoing call and reflects the call state held in the PhoneManager
 * singleton. onCreate shows the callee and wires the end-call, chat, keypad, speaker and mute
 * buttons straight to PhoneManager, and it holds a proximity wake lock until onDestroy.
 * PhoneReceiver handles the CallOutEnd broadcast: it either closes the screen or shows one error
 * dialog picked by the error code, and dismissing that dialog closes the screen.
 * ConnectSuccessReceiver, added on each resume, starts the elapsed-time ticker and refreshes a
 * debug log on CallOutUpdate. While the call is still connected, onPause stops the ticker and
 * posts a notification that leads back here, and onResume cancels it.
 */
package com.fenlabex.callout;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.NotificationInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.data.db.SharedPreferencesManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Keeps no call state of its own: every button reads the current value from PhoneManager, flips it
 * there and then redraws itself from PhoneManager again.
 */
public class CallOutCallingActivity extends DigiBaseActivity
{

    private ImageButton mAudioButton;
    private ImageButton mChatButton;
    /**
     * The one error dialog on screen. Once it is set, processError builds no second dialog and
     * only reports true, so the screen stays open until a dismiss listener finishes it.
     */
    private BaseDialogFragment mDialogFragment;
    private ImageButton mKeyButton;
    private ImageButton mMuteButton;
    /**
     * Created on the first keypad tap and then reused for every later show or hide.
     */
    private CallOutKeyBoardFragment mKeyBoardFragment;
    /**
     * Non-null only between createTimer and destroyTimer. createTimer returns early while it is
     * set, so two tickers never update the same label.
     */
    private SimpleTimer mTimer;
    /**
     * Debug text filled by updateLog; release builds leave it untouched.
     */
    private TextView mLogView;

    private PowerManager powerManager = null;
    /**
     * Acquired in onCreate and released in onDestroy. It stays null if newWakeLock throws, and it
     * is non-null but not held if only acquire throws.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Reacts to the end of a call. It decides whether the screen closes at once, stays open behind
     * an error dialog, or stays open because the call is still connected.
     */
    class PhoneReceiver extends UIBroadcastCenterReceiver
    {

        public BroadcastId getActionName()
        {
            return BroadcastId.CallOutEnd;
        }

        public void onReceive(BroadcastId broadcastId, Object paramArgs[])
        {

            // The file name includes the logged-in id, so each account keeps its own first-call
            // flag. commit writes the flag before any of the branches below can finish the
            // activity.
            SharedPreferences sp = getSharedPreferences("first_call_finish_" + LoginInfo.getSingleton().getId(), android.content.Context.MODE_PRIVATE);
            sp.edit().putBoolean("first_call_finish", true).commit();

            // A maintenance error takes precedence: the toast is shown and the screen closes,
            // whatever error code is also set.
            IPhone.Error error = PhoneManager.getSingleton().getError();
            if (error == IPhone.Error.UnderMaintenance)
            {
                DialogBuilder.showToast(R.string.calloout_under_maintenance);
                finish();
            } else
            {
                int code = PhoneManager.getSingleton().getErrorCode();
                // When processError puts a dialog up, finish is left to that dialog's dismiss
                // listener. If no dialog applies, the screen closes right away.
                if (code != 0)
                {
                    if (!processError())
                    {
                        finish();
                    }

                } else
                {
                    // With no error code, the broadcast closes the screen only once PhoneManager
                    // reports the call as no longer connected. Otherwise it is ignored.
                    if (!PhoneManager.getSingleton().isConnect())
                    {
                        finish();
                    }
                }
            }
        }

        /**
         * Returns true when an error dialog is on screen after the call. The checks run in this
         * order: an existing dialog, then codes 10103, 10104, 10105, 10111 and 10110, then any
         * server message. For example, code 10200 with a null message returns false, and the
         * caller finishes the screen.
         */
        private boolean processError()
        {
            boolean needShowDialog = false;
            int code = PhoneManager.getSingleton().getErrorCode();
            // A dialog built by an earlier broadcast is kept rather than stacked. The method still
            // reports true, so that earlier dialog's listener remains the one that closes the
            // screen.
            if (mDialogFragment != null)
            {
                needShowDialog = true;
            } else if (code == 10103)
                {
                    // Lack of balance: the positive button opens InviteFriendsActivity before
                    // dismissing. Both buttons dismiss, and touching outside does not.
                    mDialogFragment = (BaseDialogFragment) DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager()).setMessage(R.string.hi_call_out_lack_balance_invite_contacts)
                            .setCancelableOnTouchOutside(false).setPositiveButtonText(R.string.hi_call_out_goto_invite)
                            .setNegativeButtonText(R.string.common_ok)
                            .setDialogListener(new DigiDialogListener()
                            {
                                public void onPositiveButtonClicked(int requestCode)
                                {
                                    Intent intent = new Intent(getBaseContext(), InviteFriendsActivity.class);
                                    startActivity(intent);
                                    mDialogFragment.dismiss();
                                }

                                public void onNegativeButtonClicked(int requestCode)
                                {
                                    mDialogFragment.dismiss();
                                }

                            }).show();

                    // The listener is attached after show. Every dismissal, whichever button
                    // caused it, finishes the activity, so the call screen always closes together
                    // with this dialog.
                    mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener()
                    {

                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }

                    });
                    needShowDialog = true;
                } else if (code == 10104)
                    {
                        // Code 10104 shows a fixed string resource. Both buttons only dismiss, and
                        // the dismissal then closes the screen.
                        mDialogFragment = (BaseDialogFragment) DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager()).setMessage(R.string.ERROR_CODE_10104)
                                .setCancelableOnTouchOutside(false).setPositiveButtonText(R.string.common_ok)
                                .setNegativeButtonText(R.string.common_cancel)
                                .setDialogListener(new DigiDialogListener()
                                {

                                    public void onPositiveButtonClicked(int requestCode)
                                    {
                                        mDialogFragment.dismiss();
                                    }

                                    public void onNegativeButtonClicked(int requestCode)
                                    {
                                        mDialogFragment.dismiss();
                                    }

                                }).show();

                        mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener()
                        {

                            public void onDismiss(DialogInterface dialog)
                            {
                                finish();
                            }

                        });
                        needShowDialog = true;
                    } else if (code == 10105)
                        {
                            // Busy callee. The buttons are the same as in the 10104 case, only the
                            // message differs.
                            mDialogFragment = (BaseDialogFragment) DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager()).setMessage(R.string.the_user_you_dialed_is_busy_now_)
                                    .setCancelableOnTouchOutside(false).setPositiveButtonText(R.string.common_ok)
                                    .setNegativeButtonText(R.string.common_cancel)
                                    .setDialogListener(new DigiDialogListener()
                                    {

                                        public void onPositiveButtonClicked(int requestCode)
                                        {
                                            mDialogFragment.dismiss();
                                        }

                                        public void onNegativeButtonClicked(int requestCode)
                                        {
                                            mDialogFragment.dismiss();
                                        }

                                    }).show();

                            mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener()
                            {

                                public void onDismiss(DialogInterface dialog)
                                {
                                    finish();
                                }

                            });
                            needShowDialog = true;
                        } else if (code == 10111)
                            {
                                // Per-person limit. The label and text both come from
                                // callee_status and limit_time in PhoneManager's error object, so
                                // that object must be present for this code.
                                String topButton = getPositiveBtnText();
                                String textContent = getDialogContent();
                                mDialogFragment = (BaseDialogFragment) DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager()).setMessage(textContent)
                                        .setCancelableOnTouchOutside(false).setPositiveButtonText(topButton).setNegativeButtonText(R.string.common_cancel)
                                        .setDialogListener(new DigiDialogListener()
                                        {

                                            public void onPositiveButtonClicked(int requestCode)
                                            {
                                                // The follow-up action (SMS, profile or free call)
                                                // starts before dismiss. The dismiss listener then
                                                // finishes this screen, and the new screen or call
                                                // is already on its way.
                                                processLimitError();
                                                mDialogFragment.dismiss();
                                            }

                                            public void onNegativeButtonClicked(int requestCode)
                                            {
                                                mDialogFragment.dismiss();
                                            }
                                        }).show();

                                mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener()
                                {

                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        finish();
                                    }

                                });
                                needShowDialog = true;
                            } else if (code == 10110)
                                {
                                    // World limit. It is built the same way as the 10111 dialog,
                                    // and getDialogContent picks the other limit sentence from the
                                    // code.
                                    String topButton = getPositiveBtnText();
                                    String textContent = getDialogContent();
                                    mDialogFragment = (BaseDialogFragment) DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager()).setMessage(textContent)
                                            .setCancelableOnTouchOutside(false).setPositiveButtonText(topButton).setNegativeButtonText(R.string.common_cancel)
                                            .setDialogListener(new DigiDialogListener()
                                            {

                                                public void onPositiveButtonClicked(int requestCode)
                                                {
                                                    processLimitError();
                                                    mDialogFragment.dismiss();
                                                }

                                                public void onNegativeButtonClicked(int requestCode)
                                                {
                                                    mDialogFragment.dismiss();
                                                }
                                            }).show();
                                    mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener()
                                    {

                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            finish();
                                        }

                                    });
                                    needShowDialog = true;
                                } else if (PhoneManager.getSingleton().getErrorMsg() != null)
                                    {
                                        mDialogFragment = (BaseDialogFragment) DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager()).setMessage(PhoneManager.getSingleton().getErrorMsg())
                                                .setCancelableOnTouchOutside(false).setPositiveButtonText(R.string.common_ok)
                                                .setNegativeButtonText(R.string.common_cancel)
                                                .setDialogListener(new DigiDialogListener()
                                                {

                                                    public void onPositiveButtonClicked(int requestCode)
                                                    {
                                                        mDialogFragment.dismiss();
                                                    }

                                                    public void onNegativeButtonClicked(int requestCode)
                                                    {
                                                        mDialogFragment.dismiss();
                                                    }
                                                }).show();
                                        mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener()
                                        {

                                            public void onDismiss(DialogInterface dialog)
                                            {
                                                finish();
                                            }

                                        });
                                        needShowDialog = true;
                                    }
            return needShowDialog;
        }

        /**
         * Maps callee_status 0, 1 and 2 to the invite, add-friend and free-call labels. Any other
         * status returns null.
         */
        public String getPositiveBtnText()
        {
            int calleeStatus = PhoneManager.getSingleton().getErrorObj().getIntValue("callee_status");
            String topButton = null;
            switch (calleeStatus)
            {
                case 0:
                    topButton = getString(R.string.invite_to_hi);
                    break;
                case 1:
                    topButton = getString(R.string.add_friend);
                    break;
                case 2:
                    topButton = getString(R.string.free_call);
                    break;
            }
            return topButton;
        }

        /**
         * Builds the limit dialog text. It starts with a sentence for code 10111 or 10110 that
         * holds a rounded wait time, then appends a status-specific prompt. The callee name comes
         * from PhoneManager and falls back to callee_name in the error object when the name is
         * null.
         */
        public String getDialogContent()
        {
            int calleeStatus = PhoneManager.getSingleton().getErrorObj().getIntValue("callee_status");
            // Read with getIntValue and widened to long, whereas processLimitError reads the same
            // key with getLongValue.
            long limitTime = PhoneManager.getSingleton().getErrorObj().getIntValue("limit_time");
            String calleeName = PhoneManager.getSingleton().getName();
            if (calleeName == null)
            {
                calleeName = PhoneManager.getSingleton().getErrorObj().getString("callee_name");
            }
            String bottomContent = null;
            switch (calleeStatus)
            {
                case 0:
                    bottomContent = getString(R.string.callout_invite_prompt);
                    break;
                case 1:
                    bottomContent = getString(R.string.callout_add_friend_prompt, new Object[]
                                    {
                                            calleeName
                                    }
                    );
                    break;
                case 2:
                    bottomContent = getString(R.string.callout_use_freecall_prompt, new Object[]
                                    {
                                            calleeName
                                    }
                    );
                    break;
            }
            // Splits limit_time in seconds into parts. For example, 5430 gives 30 seconds, 90 % 60
            // = 30 minutes and 1 hour.
            long seconds = limitTime % 60L;
            long minutes = limitTime / 60L % 60L;
            long hours = limitTime / 60L / 60L;
            StringBuilder strTime = new StringBuilder();
            // Only the largest unit is shown, rounded up by the next smaller one. 5430 gives 1
            // hour with 30 minutes, which becomes "2 " plus the hours string. 3659 has 0 minutes,
            // so it stays "1 " plus the hour string and its seconds are dropped.
            if (hours > 0L)
            {
                if (minutes > 0L)
                    hours++;
                if (hours > 1L)
                {
                    String strhour = String.format("%s ", new Object[]
                            {
                                    Long.valueOf(hours)
                            }
                    );
                    strTime.append(strhour).append(getString(R.string.hours));
                } else
                {
                    String strhour = String.format("%s ", new Object[]
                            {
                                    Long.valueOf(hours)
                            }
                    );
                    strTime.append(strhour).append(getString(R.string.hour));
                }
            } else if (minutes > 0L)
            {
                // Leftover seconds round the minutes up, but never past 59. 150 s (2 min 30 s)
                // shows 3 minutes, while 3599 s stays at 59 minutes.
                if (seconds > 0L && minutes < 59L)
                    minutes++;

                if (minutes > 1L)
                {
                    String strminute = String.format("%s ", new Object[]
                            {
                                    Long.valueOf(minutes)
                            }
                    );
                    strTime.append(strminute).append(getString(R.string.minutes));
                } else
                {
                    String strminute = String.format("%s ", new Object[]
                            {
                                    Long.valueOf(minutes)
                            }
                    );
                    strTime.append(strminute).append(getString(R.string.minute));
                }
            } else if (seconds > 1L)
            {
                // Under a minute the value is shown unrounded. Only values above 1 take the plural
                // unit, so 45 shows the seconds string and both 0 and 1 show the second string.
                String strsecond = String.format("%s ", new Object[]
                        {
                                Long.valueOf(seconds)
                        }
                );
                strTime.append(strsecond).append(getString(R.string.seconds));
            } else
            {
                String strsecond = String.format("%s ", new Object[]
                        {
                                Long.valueOf(seconds)
                        }
                );
                strTime.append(strsecond).append(getString(R.string.second));
            }
            // The prompt follows the limit sentence with no separator added here. A code other
            // than the two limit codes returns null.
            String topContent = null;
            int code = PhoneManager.getSingleton().getErrorCode();
            if (code == 10111)
            {
                topContent = (new StringBuilder()).append(getString(R.string.callout_person_limit_error, new Object[]
                        {
                                strTime.toString()
                        }
                )).append(bottomContent).toString();
            } else if (code == 10110)
            {
                topContent = (new StringBuilder()).append(getString(R.string.callout_world_limit_error, new Object[]
                        {
                                strTime.toString()
                        }
                )).append(bottomContent).toString();
            }
            return topContent;
        }

        /**
         * Carries out the action offered on the positive button of a limit dialog, using the same
         * callee_status mapping as the label. It does nothing when the error object is null or the
         * status is outside 0 to 2.
         */
        public void processLimitError()
        {
            FastJSONObject obj = PhoneManager.getSingleton().getErrorObj();
            if (obj != null)
            {
                int calleeStatus = obj.getIntValue("callee_status");
                int calleeUserId = obj.getIntValue("callee_uid");
                long limitTime = obj.getLongValue("limit_time");
                switch (calleeStatus)
                {
                    case 0:
                        // Status 0: nextInt(6) picks one of the default invite texts, index 0 to
                        // 5. It is sent to the dialed number through an SMS SENDTO intent, which
                        // starts only if Utils.checkSystemIntent accepts it.
                        Random r = new Random();
                        int rand_num = r.nextInt(6);
                        String inviteSms = ContactFriendInfoManager.getSingleton().getDefaultSMSContent(rand_num);
                        Intent sendIntent = new Intent("android.intent.action.SENDTO", Uri.parse((new StringBuilder()).append("smsto:").append(PhoneManager.getSingleton().getPhoneNumber()).toString()));
                        sendIntent.putExtra("sms_body", inviteSms);
                        sendIntent.putExtra("exit_on_sent", true);
                        if (Utils.checkSystemIntent(CallOutCallingActivity.this, sendIntent))
                        {
                            startActivity(sendIntent);
                        }
                        break;
                    case 1:
                        // Status 1: opens the callee's profile card from callee_uid, with 6 as the
                        // FROM extra. Any exception from putExtra is logged, and the card opens
                        // anyway.
                        Intent intent = new Intent(CallOutCallingActivity.this, ProfileCard.class);
                        try
                        {
                            intent.putExtra("USER_ID", calleeUserId);
                            intent.putExtra("FROM", 6);
                        } catch (Exception e)
                        {
                            LogUtility.error("CallOutCallingActivity", e);
                        }
                        startActivity(intent);
                        break;
                    case 2:
                        // Status 2: looks up the callee by uid and starts an audio call through
                        // WebRTCManager in place of the paid call.
                        UserBean user = UserInfoManager.getSingleton().getUser(calleeUserId);
                        WebRTCManager.getSingleton().call(user, WebRTCManager.CallType.Audio);
                        break;
                }
            }
        }
    }

    /**
     * Added in onResume. Each CallOutUpdate starts the ticker and refreshes the debug log, and
     * repeated updates are harmless because createTimer returns early while a ticker exists.
     */
    class ConnectSuccessReceiver extends UIBroadcastCenterReceiver
    {

        public BroadcastId getActionName()
        {
            return BroadcastId.CallOutUpdate;
        }

        public void onReceive(BroadcastId broadcastId, Object paramArgs[])
        {
            createTimer();
            updateLog();
        }
    }


    /**
     * Layout for the base activity. Every findViewById in onCreate expects its ids in this layout.
     */
    public int getContentViewLayout()
    {
        return R.layout.call_out_calling_layout;
    }

    /**
     * Sets up the wake lock, the callee labels and the buttons, clears leftover fragments, and
     * registers PhoneReceiver. It runs after super.onCreate, which the view lookups below depend
     * on.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        try
        {
            // The proximity lock turns the screen off while the phone is held to the face. A
            // failure is swallowed, and the call screen simply runs without it.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "hi_call_out_screen");
            wakeLock.acquire();
        } catch (Exception e)
        {
        }

        // Records that the call screen has been opened, in the shared preferences kept through
        // SharedPreferencesManager.
        SharedPreferencesManager.saveBooleanInfo(CallOutCallingActivity.this, "isCallOutOpened", true);

        // With a known contact name, the name is the title and the number goes below. Otherwise
        // the number becomes the title and the second line is blanked.
        if (PhoneManager.getSingleton().getName() != null)
        {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(PhoneManager.getSingleton().getName());
            TextView id = (TextView) findViewById(R.id.id);
            id.setText(PhoneManager.getSingleton().getPhoneNumber());
        } else
        {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(PhoneManager.getSingleton().getPhoneNumber());
            TextView id = (TextView) findViewById(R.id.id);
            id.setText("");
        }


            // The end button only asks PhoneManager to disconnect. The screen closes later, when
            // CallOutEnd arrives and PhoneReceiver sees either an error or a call that is no
            // longer connected.
            findViewById(R.id.layout_end_call).setVisibility(View.VISIBLE);
            View endButton = findViewById(R.id.end_call);
            endButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    PhoneManager.getSingleton().disconnect();
                }

            }
            );
        mChatButton = (ImageButton) findViewById(R.id.chatButton);

        mChatButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Leaves the call running and only closes this screen. The onPause that follows
                // posts the ongoing-call notification while the call is connected.
                CallOutCallingActivity.this.finish();

            }
        });
        // Removes every fragment the manager already holds, such as ones restored after the
        // activity was recreated, so the keypad starts hidden. mKeyBoardFragment is still null at
        // this point. Any exception is printed and ignored.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if(list != null) {
            try {
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    Fragment f = (Fragment) i.next();
                    if (f != null)
                        getSupportFragmentManager()
                                .beginTransaction()
                                .remove(f)
                                .commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

            mKeyButton = (ImageButton) findViewById(R.id.keyButton);

            mKeyButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Toggles the keypad. A visible keypad slides down and is removed; otherwise
                    // the keypad is created once and replaces the content of keyboard_content with
                    // a slide-up. commitAllowingStateLoss lets either change run even after state
                    // has been saved.
                    if (mKeyBoardFragment != null && mKeyBoardFragment.isVisible())
                    {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.push_anim_stay, R.anim.push_down_out2);
                        transaction.remove(mKeyBoardFragment).commitAllowingStateLoss();
                    } else
                    {
                        if (mKeyBoardFragment == null)
                            mKeyBoardFragment = new CallOutKeyBoardFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.push_up_in2, R.anim.push_anim_stay);
                        transaction.replace(R.id.keyboard_content, mKeyBoardFragment).commitAllowingStateLoss();
                    }
                }
            });

            mAudioButton = (ImageButton) findViewById(R.id.audioButton);

            if (mAudioButton != null)
            {
                mAudioButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Flips the speaker preference kept in PhoneManager, then redraws the
                        // button from the value PhoneManager now reports.
                        boolean isOpenSpeakerInCommunication = PhoneManager.getSingleton().isSpeakerOpenInCommunication();
                        boolean isOpenSpeakerInCommunicationNew = !isOpenSpeakerInCommunication;
                        PhoneManager.getSingleton().setSpeakerOpenInCommunication(isOpenSpeakerInCommunicationNew);
                        updateAudioButton();
                    }

                });
                // On creation, the stored speaker preference is handed to openSpeaker, so the
                // audio route and the button start out the same.
                boolean isOpenSpeakerInCommunication = PhoneManager.getSingleton().isSpeakerOpenInCommunication();
                PhoneManager.getSingleton().openSpeaker(isOpenSpeakerInCommunication);
                updateAudioButton();
            }


        mMuteButton = (ImageButton) findViewById(R.id.muteButton);
        if (mMuteButton != null)
        {
            mMuteButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Flips mute in PhoneManager and redraws the button from PhoneManager's value,
                    // so the button never keeps a state of its own.
                    boolean isMute = !PhoneManager.getSingleton().isMute();
                    PhoneManager.getSingleton().setMute(isMute);
                    updateMuteButton();
                }

            });
            updateMuteButton();
        }

        mLogView = (TextView) findViewById(R.id.log_view);
        getSupportActionBar().hide();
        // Registered once per creation, unlike ConnectSuccessReceiver, which is added again on
        // every resume.
        addUpdateViewReceiver(new PhoneReceiver());
    }


    /**
     * The background is a LayerDrawable with an on layer and an off layer. Exactly one of them is
     * made opaque (255) and the other transparent (0), and the selected state follows the same
     * value.
     */
    private void updateAudioButton()
    {
        boolean isOpenSpeakerInCommunication = PhoneManager.getSingleton().isSpeakerOpenInCommunication();
        if (mAudioButton != null)
        {
            mAudioButton.setSelected(isOpenSpeakerInCommunication);
            LayerDrawable audioButtonDrawable = (LayerDrawable) mAudioButton.getBackground();
            audioButtonDrawable.findDrawableByLayerId(R.id.speakerphoneOnItem).setAlpha(isOpenSpeakerInCommunication ? 255 : 0);
            audioButtonDrawable.findDrawableByLayerId(R.id.speakerphoneOffItem).setAlpha(isOpenSpeakerInCommunication ? 0 : 255);
        }
    }

    /**
     * Same two-layer scheme as the speaker button. While muted, the speakerMicOnItem layer is
     * opaque and speakerMicOffItem is hidden.
     */
    private void updateMuteButton()
    {
        boolean isMute = PhoneManager.getSingleton().isMute();
        if (mMuteButton != null)
        {
            mMuteButton.setSelected(isMute);
            LayerDrawable audioMuteButtonDrawable = (LayerDrawable) mMuteButton.getBackground();
            Drawable onDrawable = audioMuteButtonDrawable.findDrawableByLayerId(R.id.speakerMicOnItem);
            onDrawable.setAlpha(isMute ? 255 : 0);
            Drawable offDrawable = audioMuteButtonDrawable.findDrawableByLayerId(R.id.speakerMicOffItem);
            offDrawable.setAlpha(isMute ? 0 : 255);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Removes the ongoing-call notification that onPause posts, matched by the shared
        // call_out_noti_id.
        NotificationInfoManager.getSingleton().cancelNoti(R.id.call_out_noti_id);
        addForegroundReceiver(new ConnectSuccessReceiver());

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    @Override
    public void onPause()
    {
        // The ticker stops on every pause. Nothing restarts it on resume until the next
        // CallOutUpdate reaches ConnectSuccessReceiver.
        destroyTimer();
        if (PhoneManager.getSingleton().isConnect())
        {
            Intent intent = new Intent(GlobalContextHelper.getContext(), CallOutDeclineActivity.class);
            NotificationInfoManager.ActionInfoList mActions = new NotificationInfoManager.ActionInfoList();
            // Request code call_out_decline_button with FLAG_UPDATE_CURRENT makes each pause
            // refresh the same pending intent for CallOutDeclineActivity rather than add another.
            PendingIntent pendingIntent = PendingIntent.getActivity(GlobalContextHelper.getContext(), R.id.call_out_decline_button, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationInfoManager.ActionInfo declineActionInfo = new NotificationInfoManager.ActionInfo(R.drawable.ic_notification_miss, GlobalContextHelper.getContext().getString(R.string.call_decline), pendingIntent);
            mActions.add(declineActionInfo);
            // Tapping the notification body reopens this activity. The notification shows the app
            // name as title and the dialed number as text, with the single decline action.
            Intent intentPending = new Intent(GlobalContextHelper.getContext(), CallOutCallingActivity.class);
            intentPending.addFlags(335544320);
            NotificationInfoManager.getSingleton();
            NotificationInfoManager.noti(intentPending, R.id.call_out_noti_id, R.drawable.ic_notification_call, null, GlobalContextHelper.getContext().getString(R.string.app_name), PhoneManager.getSingleton().getPhoneNumber(), null, 0, false, false, null, mActions, 32, null);
        }
        super.onPause();
    }

    /**
     * Returns early while a ticker exists, and while PhoneManager reports call time 0, meaning the
     * call is not yet connected. Otherwise it shows the elapsed label and schedules a ticker with
     * arguments 0 and 1000.
     */
    public void createTimer()
    {
        if (mTimer != null)
            return;
        long callTime = PhoneManager.getSingleton().getCallTime();
        if (callTime == 0)
            return;
        final TextView timeTextView = (TextView) findViewById(R.id.tv_elapsedtime);
        timeTextView.setVisibility(View.VISIBLE);
        mTimer = new SimpleTimer()
        {

            public void onTimer()
            {
                long now = System.currentTimeMillis();
                long startTime = PhoneManager.getSingleton().getCallTime();
                // A call time reset to 0 hides and blanks the label. The ticker keeps running
                // until destroyTimer stops it.
                if (startTime == 0)
                {
                    timeTextView.setText("");
                    timeTextView.setVisibility(View.INVISIBLE);
                } else
                {
                    // Milliseconds become whole seconds, seconds are taken mod 60, and the rest is
                    // an unbounded minute count. For example, 3725000 ms gives 3725 s and shows
                    // "62:05", because no hours field exists.
                    long diffTime = now - startTime;
                    diffTime = diffTime / 1000;
                    long seconds = diffTime % 60;
                    diffTime = diffTime / 60;
                    String time = String.format("%02d:%02d", new Object[]
                            {
                                    diffTime, seconds
                            }
                    );
                    timeTextView.setText(time);
                }
            }

        }

                ;
        mTimer.schedule(0, 1000);
    }

    /**
     * Clearing the field lets a later createTimer build a fresh ticker.
     */
    public void destroyTimer()
    {
        if (mTimer != null)
        {
            mTimer.stop();
            mTimer = null;
        }
    }

    public void updateLog()
    {
    	/*
    	 * call state details, shown only in non-release builds
    	 */
        if (AVC.compile_version == AVC.CompileVersion.release)
        {
            return;
        }
        // Outside release builds, the text lists "connecting", the call type and, for TwilioPhone,
        // its token. "connected" is added once the phone reports a call time. When PhoneManager is
        // not connected, the label is set to the empty string.
        String str = "";
        if (PhoneManager.getSingleton().isConnect())
        {
            IPhone phone = PhoneManager.getSingleton().getPhone();
            str += "connecting\n";
            if (phone != null)
            {
                int type = PhoneManager.getSingleton().getCallType();
                str += "type: " + type + "\n";
                if (phone instanceof TwilioPhone)
                {
                    TwilioPhone twiliophone = (TwilioPhone) phone;
                    String token = twiliophone.getToken();
                    str += "token: " + token + "\n";
                }
                long time = phone.getCallTime();
                if (time != 0)
                {
                    str += "connected\n";
                }
            }
        }
        mLogView.setText(str);
    }
}
