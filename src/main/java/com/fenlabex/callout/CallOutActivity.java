/*
 * Runs the call-out screen: it shows the call-credit balance held by the CallOutCredit singleton,
 * a panel for claiming a pending reward by entering another user's id, and links to the dial
 * keyboard, help and an offer wall. onCreate binds the views, registers a RecordReceiver so credit
 * broadcasts redraw the balance through updateCreditView, and draws the first balance. onResume
 * reloads the credits and, once per logged-in user after a first finished call, offers to send an
 * invite by SMS. Invite requests go to NetworkEngine with this activity as callback, and
 * onInviteSuccess or onInviteError update the shared pending-reward value, show a toast, close the
 * screen or hand off to processError, whose dialogs close the screen when dismissed.
 */
package com.fenlabex.callout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.data.db.SharedPreferencesManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.ui.dialog.EditTextDialogFragment;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.activity.InviteFriendsActivity;

public class CallOutActivity extends DigiBaseActivity implements NetworkEngine.InviteCallOutCallback{
    /**
     * Prefix of a SharedPreferences file name; onResume appends the logged-in user's id, so each
     * account on the device keeps its own pair of flags.
     */
    public static final String FIRSTCALLFINISH_SP_NAME = "first_call_finish_";
    /**
     * Read in onResume; when true the first-call invite dialog may be shown, and nothing in this
     * class writes it.
     */
    public static final String FIRSTCALLFINISH_SP_KEY_CALLFINISH = "first_call_finish";
    /**
     * Written as true just before the invite dialog is shown, so the dialog appears at most once
     * per user.
     */
    public static final String FIRSTCALLFINISH_SP_KEY_DIALOGSHOW = "first_call_dialog_showed";

    private TextView mLimitCreditTextView;
    private TextView mAllCreditTextView;
    private View mInputLayout;
    private TextView mInviteTips;
    private EditText mInviteInputText;
    /**
     * Error dialog created by processError; while it is non-null processError shows no other
     * dialog, and since every such dialog finishes the activity on dismissal, one instance shows
     * at most one of them.
     */
    private BaseDialogFragment mDialogFragment;

    @Override
    public int getContentViewLayout() {
        return R.layout.call_out_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored under a single global key through SharedPreferencesManager, not in the per-user
        // file used by onResume.
        SharedPreferencesManager.saveBooleanInfo(this, "isCallOutOpened", true);

        mLimitCreditTextView = (TextView) findViewById(R.id.limit_credit);
        mAllCreditTextView = (TextView)findViewById(R.id.all_credit);
        mInputLayout = findViewById(R.id.call_out_input_layout);
        mInviteTips = (TextView)findViewById(R.id.call_out_invite_tips);
        mInviteInputText = (EditText)findViewById(R.id.call_out_invite_input);

        findViewById(R.id.call_out_keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CallOutKeyboardActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.call_out_invite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed, with no trimming or empty check; the outcome
                // comes back through onInviteSuccess or onInviteError on this activity.
                String userId = mInviteInputText.getText().toString();
                NetworkEngine.getSingleton().inviteCallOutFriend(userId, CallOutActivity.this);
            }
        });
        findViewById(R.id.call_out_total_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), CallOutHelpActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.call_out_earn_credits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TapjoyUtil offers = new TapjoyUtil();
                offers.showOfferWall(CallOutActivity.this);
            }
        });

        TextView learnDetailText = (TextView)findViewById(R.id.call_out_tips);
        // Without LinkMovementMethod the ClickableSpan appended below would not receive taps.
        learnDetailText.setMovementMethod(LinkMovementMethod.getInstance());
        String goDetail = getString(R.string.learn_more);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getBaseContext(), CallOutHelpActivity.class);
                startActivity(intent);
            }
        };

        SpannableString spannableString = new SpannableString(goDetail);
        // The span covers the whole learn-more string, so a tap anywhere on the appended part
        // opens the help screen, while the text already in the view stays plain.
        spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        learnDetailText.append(spannableString);

        // The receiver lets credit changes broadcast elsewhere redraw the balance while this
        // screen exists.
        addUpdateViewReceiver(new RecordReceiver());

        // The first draw uses whatever CallOutCredit holds at this point; onResume then calls load
        // to refresh it.
        updateCreditView();

        WebLog.getSingleton().openCallout();
        Adjust.trackEvent("CallOutOpen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallOutCredit.getInstance().load(this);

        // With a user id of 42 the file name is "first_call_finish_42", so switching accounts
        // gives a fresh set of flags.
        SharedPreferences sp = getSharedPreferences(FIRSTCALLFINISH_SP_NAME+LoginInfo.getSingleton().getId(), MODE_PRIVATE);
        boolean isFirstCallDialogShowed = sp.getBoolean(FIRSTCALLFINISH_SP_KEY_DIALOGSHOW, false);
        boolean isFirstCallFinish = sp.getBoolean(FIRSTCALLFINISH_SP_KEY_CALLFINISH, false);
        if (isFirstCallFinish && !isFirstCallDialogShowed) {
            // commit writes synchronously before the dialog appears, so the flag stays set even if
            // the dialog is cancelled or the process ends while it is open.
            sp.edit().putBoolean(FIRSTCALLFINISH_SP_KEY_DIALOGSHOW, true).commit();

            String msg = getString(R.string.hi_call_out_invite_reward_credits
                    , CallOutCredit.getInstance().getInviteRewardCredits()+"");

            DigiDialogFragment.createBuilder(CallOutActivity.this, getSupportFragmentManager())
                    .setTitle(R.string.hi_call_out_invite_title)
                    .setMessage(msg)
                    .setPositiveButtonText(R.string.common_ok)
                    .setNegativeButtonText(R.string.common_cancel)
                    .setTag("custom-tag")
                    .setDialogListener(new DigiDialogListener() {
                        @Override
                        public void onPositiveButtonClicked(int requestCode) {
                            String baseCredits = ""+CallOutCredit.getInstance().getBaseCredits();
                            String rewardCredits = "" + CallOutCredit.getInstance().getInviteRewardCredits();
                            String myUid = "" + LoginInfo.getSingleton().getId();
                            // Only the user's own id and the invite link are used as format
                            // arguments for the SMS text.
                            String smsText = getString(R.string.invite_sms_content, myUid, "http://invite.example/re");

                            // The "smsto:" URI has no recipient, so the user picks one in the
                            // messaging app, which reads the text from the "sms_body" extra.
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                            sendIntent.putExtra("sms_body", smsText);
                            startActivity(sendIntent);
                        }

                        // Cancelling needs no action because the shown flag was already stored, so
                        // the dialog does not return.
                        @Override
                        public void onNegativeButtonClicked(int requestCode) {

                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_out_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the share case returns handled; any other item takes the answer from
        // the superclass.
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String userId = "" + LoginInfo.getSingleton().getId();
                String credit = "" + CallOutCredit.getInstance().getInviteRewardCredits();
                // The link is the AVC host plus the user id as a query value, for example host +
                // "/callOut?uid=42".
                String bindAccountUrl = AVC.getHost()+"/callOut?uid="+LoginInfo.getSingleton().getId();

                String title = getString(R.string.hi_call_out_share_invite_code_prompt, userId, credit);
                String content = getString(R.string.invite_code_share_content, userId, credit, bindAccountUrl);

                // Opens a system chooser for plain text whose title names the user's id and the
                // reward amount.
                ShareCompat.IntentBuilder.from(this)
                        .setChooserTitle(title)
                        .setType("text/plain")
                        .setText(content).startChooser();
                break;
            default:
                itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public void applySelfActionBar() {
        super.applySelfActionBar();
        getSupportActionBar().setTitle(R.string.hi_call_out);
    }

    /**
     * Writes only the two numbers and makes the limit view visible; whether the claim panel shows
     * is decided in updateCreditView.
     */
    private void updateCreditUI() {
        CallOutCredit creditInfo = CallOutCredit.getInstance();
        mLimitCreditTextView.setText("" + creditInfo.getLimitCredit());
        mLimitCreditTextView.setVisibility(View.VISIBLE);
        mAllCreditTextView.setText("" + creditInfo.getCredits());
    }

    /**
     * A pending reward above zero shows the claim panel with that amount in its prompt, for
     * example 50 gives a prompt built with "50"; zero or less hides the panel and closes the soft
     * keyboard so it does not stay up over a field that is gone.
     */
    private void updateCreditView() {
        CallOutCredit creditInfo = CallOutCredit.getInstance();

        updateCreditUI();
        if (creditInfo.getShowGetCredits() > 0) {
            mInputLayout.setVisibility(View.VISIBLE);
            String showGetCreditsText = getString(R.string.hi_call_out_get_credits_prompt, creditInfo.getShowGetCredits()+"");
            mInviteTips.setText(showGetCreditsText);
        } else {
            mInputLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInviteInputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
        }
    }

    @Override
    public void onInviteSuccess(int credits) {
        // The pending amount is read before it is set to 0 so the toast can still show it: with 50
        // pending, the value becomes 0, the panel hides and the toast is built with "50".
        int showGetCredits = CallOutCredit.getInstance().getShowGetCredits();
        CallOutCredit.getInstance().setShowGetCredits(0);
        updateCreditView();

        String toastText = getString(R.string.hi_call_out_get_credits_success, showGetCredits+"");
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInviteError(int errorCode, String errorMsg) {
        // Code 10106 also sets the pending reward to 0 and hides the claim panel, while 10107 only
        // shows a toast and leaves the panel in place.
        if (errorCode == 10106) {
            CallOutCredit.getInstance().setShowGetCredits(0);
            updateCreditView();

            Toast.makeText(this, R.string.call_out_invite_failed_1, Toast.LENGTH_SHORT).show();
        } else if (errorCode == 10107) {
            Toast.makeText(this, R.string.call_out_invite_failed_2, Toast.LENGTH_SHORT).show();
        }
        // This second chain runs after the first: 31000 and 31203 show a toast and close the
        // screen, code 0 stops here, and every other code goes to processError, including 10106
        // and 10107.
        if (errorCode == 31000 || errorCode == 31203) {
            DialogBuilder.showToast(R.string.calloout_under_maintenance);
            finish();
        } else if (errorCode != 0) {
            processError(errorCode, errorMsg);
        }
    }

    /**
     * Returns true only for 10103, 10104 and 10105, each of which shows a dialog; other codes only
     * toast errorMsg when it is non-null, and nothing at all happens when the activity is
     * finishing or a dialog is already set.
     */
    private boolean processError(int code, String errorMsg) {
        boolean hadDeal = false;
        if (!isFinishing() && mDialogFragment == null) {
            if (code == 10103) {
                hadDeal = true;
                // For 10103 the positive button opens the invite-friends screen before dismissing,
                // and both buttons dismiss, which then finishes this activity.
                mDialogFragment = (BaseDialogFragment)DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
                        .setMessage(R.string.hi_call_out_lack_balance_invite_contacts)
                        .setCancelableOnTouchOutside(false)
                        .setPositiveButtonText(R.string.hi_call_out_goto_invite)
                        .setNegativeButtonText(R.string.common_ok)
                        .setDialogListener(new DigiDialogListener() {
                            @Override
                            public void onPositiveButtonClicked(int requestCode) {
                                Intent intent = new Intent(getBaseContext(), InviteFriendsActivity.class);
                                startActivity(intent);

                                mDialogFragment.dismiss();
                            }

                            @Override
                            public void onNegativeButtonClicked(int requestCode) {
                                mDialogFragment.dismiss();
                            }
                        })
                        .show();
                // The dismiss listener is attached after show(), and it closes the screen
                // whichever button dismissed the dialog.
                mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if (code == 10104) {
                hadDeal = true;
                // For 10104 both buttons only dismiss, and the dismissal closes the screen.
                mDialogFragment = (BaseDialogFragment)DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
                        .setMessage(R.string.ERROR_CODE_10104)
                        .setCancelableOnTouchOutside(false)
                        .setPositiveButtonText(R.string.common_ok)
                        .setNegativeButtonText(R.string.common_cancel)
                        .setDialogListener(new DigiDialogListener() {
                            @Override
                            public void onPositiveButtonClicked(int requestCode) {
                                mDialogFragment.dismiss();
                            }

                            @Override
                            public void onNegativeButtonClicked(int requestCode) {
                                mDialogFragment.dismiss();
                            }
                        })
                        .show();
                mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if (code == 10105) {
                hadDeal = true;
                // For 10105 the dialog follows the same pattern as 10104 with a different message.
                mDialogFragment = (BaseDialogFragment)DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
                        .setMessage(R.string.the_user_you_dialed_is_busy_now_)
                        .setCancelableOnTouchOutside(false)
                        .setPositiveButtonText(R.string.common_ok)
                        .setNegativeButtonText(R.string.common_cancel)
                        .setDialogListener(new DigiDialogListener() {
                            @Override
                            public void onPositiveButtonClicked(int requestCode) {
                                mDialogFragment.dismiss();
                            }

                            @Override
                            public void onNegativeButtonClicked(int requestCode) {
                                mDialogFragment.dismiss();
                            }
                        })
                        .show();
                mDialogFragment.setDismissListener(new BaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if (errorMsg != null) {
                DialogBuilder.showToast(errorMsg);
            }
        }
        return hadDeal;
    }

    /**
     * Dialog for editing a number before calling: it opens with the given number in a phone-type
     * field, and its call button passes the name and edited number to CallOutDialog.show.
     */
    private class EditNumberDialog extends EditTextDialogFragment {

        String mName;
        String mNumber;

        private EditNumberDialog(String name, String number) {
            mName = name;
            mNumber = number;
        }

        @Override
        public BaseDialogFragment.Builder build(final BaseDialogFragment.Builder builder) {
            // The superclass build must run first, since mEditText is used right after it.
            super.build(builder);

            mEditText.setText(mNumber);
            mEditText.setInputType(EditorInfo.TYPE_CLASS_PHONE);
            builder.setTitle(R.string.edit);

            builder.setPositiveButton(R.string.call, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = mEditText.getText().toString().trim();
                    // Empty or whitespace-only input leaves the dialog open and places no call.
                    if (str.length() > 0) {
                        CallOutDialog.show(mName, str, CallOutActivity.this, true);
                        dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return builder;
        }

        public void hideKeyBoard() {
            // Hides the keyboard three ways: the host window's soft-input mode is set to hidden,
            // the keyboard is dismissed for the field's window, and the field loses focus.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mEditText.clearFocus();
        }
    }

    /**
     * Receives call-record, credit-change and advertisement-change broadcasts for as long as it is
     * registered through addUpdateViewReceiver.
     */
    class RecordReceiver extends UIBroadcastCenterReceiver {

        @Override
        public BroadcastId[] getActionNames() {
            return new BroadcastId[]{BroadcastId.CallOutRecord, BroadcastId.CallOutCreditChange, BroadcastId.AdvertisementChange};
        }

        @Override
        public void onReceive(BroadcastId id, Object... obj) {
            // Call-record broadcasts and a null id are ignored, while credit and advertisement
            // changes both redraw the balance and the claim panel.
            if(id == BroadcastId.CallOutRecord || id == null) {
                // call records need no credit refresh here
            } else if (id == BroadcastId.CallOutCreditChange) {
                updateCreditView();
            } else if (id == BroadcastId.AdvertisementChange) {
                updateCreditView();
            }
        }
    }
}
