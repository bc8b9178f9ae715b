/*
 * Shows the call history held by CallLogManager in a list and lets the user redial, open a
 * profile, or pick entries to delete. The fragment owns two bottom bars, a keyboard bar and a
 * delete bar, and each switch shows one and hides the other. A long press on a row enters edit
 * mode and swaps the bars, while the delete bar or the back key leaves it. The inner adapter reads
 * rows straight from CallLogManager by position and keeps the picked entries in its own list,
 * which delete hands to CallLogManager. A CallLogChange broadcast redraws the list.
 */
package com.fenlabex.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.callout.CallOutKeyboardActivity;
import com.fenlabex.callout.PhoneManager;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ContactProfileCard;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class CallLogFragment extends DigiBaseFragment implements BroadcastCenter.Receiver {
    /**
     * Single adapter for the fragment's lifetime; its isEditor flag and selection list are the
     * edit-mode state that the handlers in this class read and reset.
     */
    private CallLogAdapter adapter = new CallLogAdapter();

    /**
     * Bottom bar that opens the dial pad; shown outside edit mode and hidden while rows are being
     * picked.
     */
    private View keyboardView;
    /**
     * Bottom bar that deletes the picked rows; shown only in edit mode, the reverse of
     * keyboardView.
     */
    private View deleteView;

    @Override
    protected int getContentViewLayout() {
        return R.layout.call_log_tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks CallLogManager to load its data before any view exists; the adapter later reads
        // counts and rows from that same singleton.
        CallLogManager.getInstance().loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Registers for CallLogChange so onReceive can redraw the list when the stored log
        // changes.
        BroadcastCenter.getInstance().addObserver(this, BroadcastId.CallLogChange);
        ListView lv = (ListView) view.findViewById(R.id.call_log_list);
        lv.setAdapter(adapter);
        keyboardView = view.findViewById(R.id.call_log_keyboard);
        deleteView = view.findViewById(R.id.call_log_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletes first, while the selection list still holds the picked entries; delete
                // then empties it, so the redraw below shows no checked rows.
                adapter.delete();
                // Slides the delete bar down and the keyboard bar up, then switches visibility and
                // leaves edit mode; onBackPressed runs the same steps.
                Animation animOut = AnimationUtils.loadAnimation(deleteView.getContext(), R.anim.slide_out_to_bottom);
                animOut.setInterpolator(new AccelerateInterpolator());
                deleteView.setAnimation(animOut);
                Animation animIn = AnimationUtils.loadAnimation(keyboardView.getContext(), R.anim.slide_in_from_bottom);
                animIn.setInterpolator(new AccelerateInterpolator());
                keyboardView.setAnimation(animIn);
                animIn.start();
                animOut.start();
                deleteView.setVisibility(View.GONE);
                keyboardView.setVisibility(View.VISIBLE);
                adapter.isEditor = false;
                adapter.notifyDataSetChanged();
            }
        });
        // findViewById also matches the view it is called on, so when keyboardView itself carries
        // the call_log_keyboard id this listener is set on keyboardView.
        keyboardView.findViewById(R.id.call_log_keyboard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CallOutKeyboardActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false only when a back press leaves edit mode; in normal mode it returns true
        // and changes nothing.
        boolean ret = true;
        if (adapter.isEditor) {
            deleteView.setVisibility(View.GONE);
            keyboardView.setVisibility(View.VISIBLE);
            Animation animOut = AnimationUtils.loadAnimation(deleteView.getContext(), R.anim.slide_out_to_bottom);
            animOut.setInterpolator(new AccelerateInterpolator());
            deleteView.setAnimation(animOut);
            Animation animIn = AnimationUtils.loadAnimation(keyboardView.getContext(), R.anim.slide_in_from_bottom);
            animIn.setInterpolator(new AccelerateInterpolator());
            keyboardView.setAnimation(animIn);
            animIn.start();
            animOut.start();
            adapter.isEditor = false;
            adapter.notifyDataSetChanged();
            ret = false;
        }
        return ret;
    }

    /**
     * Serves rows straight from CallLogManager and handles row, avatar, action icon and checkbox
     * events; each of those views carries the row's Holder as its tag, so a handler can reach the
     * bound CallLogData.
     */
    private class CallLogAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener,
            CompoundButton.OnCheckedChangeListener {
        /**
         * True while the user is picking rows to delete; getView shows the checkboxes only then.
         */
        boolean isEditor = false;
        /**
         * Entries picked for deletion, compared by equals; the contains checks in onClick and
         * onCheckedChanged keep it free of duplicates.
         */
        private ArrayList<CallLogData> selected = new ArrayList<CallLogData>();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;
            // A new row wires its listeners once; recycled rows keep them and are only rebound
            // below.
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_item, null);
                holder = new Holder();
                holder.avatar = (ImageViewNext) view.findViewById(R.id.call_log_avatar);
                holder.name = (TextView) view.findViewById(R.id.call_log_name);
                holder.duration = (TextView) view.findViewById(R.id.call_log_duration);
                holder.date = (TextView) view.findViewById(R.id.call_log_date);
                holder.action = (ImageView) view.findViewById(R.id.call_log_action_icon);
                holder.select = (CheckBox) view.findViewById(R.id.call_log_checkbox);
                holder.select.setTag(holder);
                holder.avatar.setTag(holder);
                holder.action.setTag(holder);
                view.setTag(holder);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                holder.avatar.setOnClickListener(this);
                holder.action.setOnClickListener(this);
                holder.select.setOnCheckedChangeListener(CallLogAdapter.this);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }
            CallLogData data = CallLogManager.getInstance().get(position);
            // holder.data must be set before setChecked further down, because setChecked calls
            // onCheckedChanged, which reads holder.data to update the selection.
            holder.data = data;
            switch (data.getType()) {
                case FreeCallInComing:
                case FreeCallOutgoing:
                case VideoCallIncoming:
                case VideoCallOutgoing:
                    // App-user calls take their avatar and name from the UserBean; the default
                    // avatar picked from the user id shows until loadFromDiskOrUrl supplies the
                    // large head image.
                    UserBean userBean = UserInfoManager.getSingleton().getUser(data.getUserId());
                    String avatarUrl = userBean.getLargeHeadUrl();
                    holder.avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(userBean.getId()));
                    holder.avatar.loadFromDiskOrUrl(avatarUrl, null);
                    holder.name.setText(userBean.getDisplayName());
                    break;
                case CallOut:
                    String phoneNumber = data.getPhoneNumber();
                    int header = 0;
                    try {
                        // Picks a default avatar from the last digit of the number, e.g. a number
                        // ending in 7 gives getDefaultDrawableId(7); an empty or null number also
                        // throws here and leaves header at 0.
                        header = Integer.parseInt(phoneNumber.substring(phoneNumber.length() - 1));
                    } catch (Exception e) {
                        // keep the first default avatar when the last character is not a digit
                    }
                    holder.avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(header));
                    // Shows just the number when no name is stored, otherwise Name(number).
                    if (TextUtils.isEmpty(data.getName())) {
                        holder.name.setText(phoneNumber);
                    } else {
                        holder.name.setText(data.getName() + "(" + phoneNumber + ")");
                    }
                    break;
            }
            switch (data.getStatus()) {
                case Complete:
                    // Divides the stored duration by 1000 into whole seconds and splits that into
                    // h:m:s; e.g. 3725000 gives 3725 s, so 5 s, 62 minutes in all, 2 min and 1 h,
                    // shown as 01:02:05.
                    long durantion = data.getDuration() / 1000;
                    long second = durantion % 60;
                    final long temp = durantion / 60;
                    long minutes = temp % 60;
                    long hour = temp / 60;
                    String str = String.format("%02d:%02d:%02d", hour, minutes, second);
                    holder.duration.setText(str);
                    holder.duration.setTextColor(parent.getResources().getColor(R.color.color_green));
                    break;
                // Missed and declined calls share the red missed label.
                case Miss:
                case Decline:
                    holder.duration.setText(R.string.missed);
                    holder.duration.setTextColor(parent.getResources().getColor(R.color.color_red));
                    break;
                case NoAnswer:
                    holder.duration.setText(R.string.no_answer);
                    holder.duration.setTextColor(parent.getResources().getColor(R.color.color_red));
                    break;
            }
            holder.date.setText(Utils.getDateStringForChat(parent.getContext(), data.getDate()));
            // The call type sets both the action icon and the small icon left of the duration
            // text.
            switch (data.getType()) {
                case FreeCallInComing:
                case FreeCallOutgoing:
                    holder.action.setImageResource(R.drawable.ico_call_action_call);
                    holder.duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_call_call_s, 0, 0, 0);
                    break;
                case VideoCallIncoming:
                case VideoCallOutgoing:
                    holder.action.setImageResource(R.drawable.ico_call_action_video);
                    holder.duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_call_videocall_s, 0, 0, 0);
                    break;
                case CallOut:
                    holder.action.setImageResource(R.drawable.ico_call_action_callout);
                    holder.duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_call_callout_s, 0, 0, 0);
                    break;
            }
            if (isEditor) {
                holder.select.setVisibility(View.VISIBLE);
            } else {
                holder.select.setVisibility(View.GONE);
            }
            // Rebinds the checkbox from the selection list so a recycled row does not keep another
            // entry's check state.
            if (selected.contains(data)) {
                holder.select.setChecked(true);
            } else {
                holder.select.setChecked(false);
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // The count comes straight from CallLogManager, so notifyDataSetChanged after a change
            // there is enough to refresh.
            return CallLogManager.getInstance().getCount();
        }

        @Override
        public boolean onLongClick(View v) {
            boolean ret = false;
            // Only a long press on the row itself, outside edit mode, starts editing; it then
            // returns true to consume the press, and false in every other case.
            if (!isEditor) {
                if (v.getId() == R.id.call_log_item) {
                    Animation animOut = AnimationUtils.loadAnimation(keyboardView.getContext(), R.anim.slide_out_to_bottom);
                    animOut.setInterpolator(new AccelerateInterpolator());
                    keyboardView.setAnimation(animOut);
                    Animation animIn = AnimationUtils.loadAnimation(deleteView.getContext(), R.anim.slide_in_from_bottom);
                    animIn.setInterpolator(new AccelerateInterpolator());
                    deleteView.setAnimation(animIn);
                    animIn.start();
                    animOut.start();
                    Animation anim = AnimationUtils.makeInChildBottomAnimation(v.getContext());
                    deleteView.setAnimation(anim);
                    anim.start();
                    deleteView.setVisibility(View.VISIBLE);
                    keyboardView.setVisibility(View.GONE);
                    // Every edit session starts with an empty selection.
                    selected.clear();
                    isEditor = true;
                    notifyDataSetChanged();
                    ret = true;
                }
            }
            return ret;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            Holder holder = (Holder) v.getTag();
            CallLogData data = holder.data;
            // In edit mode a click on any tagged view toggles the entry; setChecked fires
            // onCheckedChanged, whose contains check stops a second add and whose remove then
            // finds nothing left to drop.
            if (isEditor) {
                if (selected.contains(data)) {
                    selected.remove(data);
                    holder.select.setChecked(false);
                } else {
                    selected.add(data);
                    holder.select.setChecked(true);
                }
            } else {
                // Outside edit mode the row and the action icon redial by call type: audio or
                // video through WebRTCManager for app users, or PhoneManager for phone-number
                // calls.
                switch (id) {
                    case R.id.call_log_item:
                    case R.id.call_log_action_icon:
                        switch (data.getType()) {
                            case FreeCallInComing:
                            case FreeCallOutgoing:
                                WebRTCManager.getSingleton().call(
                                        UserInfoManager.getSingleton().getUser(data.getUserId()),
                                        WebRTCManager.CallType.Audio);
                                break;
                            case VideoCallIncoming:
                            case VideoCallOutgoing:
                                WebRTCManager.getSingleton().call(
                                        UserInfoManager.getSingleton().getUser(data.getUserId()),
                                        WebRTCManager.CallType.Video);
                                break;
                            case CallOut:
                                PhoneManager.getSingleton().call(v.getContext(), data.getName(), data.getPhoneNumber(),
                                        true);
                                break;
                        }
                        break;
                    case R.id.call_log_avatar:
                        // Ids below 10000 open ContactProfileCard with the stored name and number;
                        // other ids open ProfileCard by user id.
                        if (data.getUserId() < 10000) { // is local contact
                            final Intent i = new Intent(getActivity(), ContactProfileCard.class);
                            i.putExtra(ContactProfileCard.IntentParam.NAME.name(), data.getName());
                            i.putExtra(ContactProfileCard.IntentParam.PHONE_NUMBER.name(), data.getPhoneNumber());
                            startActivity(i);
                        } else {
                            final Intent i = new Intent(getActivity(), ProfileCard.class);
                            i.putExtra(ProfileCard.IntentParam.USER_ID.name(), data.getUserId());
                            startActivity(i);
                        }
                        break;
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Also runs when getView or onClick call setChecked, so every path that changes a
            // checkbox keeps the selection list in step.
            Holder holder = (Holder) buttonView.getTag();
            CallLogData data = holder.data;
            if (isChecked) {
                if (!selected.contains(data)) {
                    selected.add(data);
                }
            } else {
                selected.remove(data);
            }
        }

        class Holder {
            CallLogData data;
            ImageViewNext avatar;
            TextView name;
            TextView duration;
            ImageView action;
            TextView date;
            CheckBox select;
        }

        /**
         * Hands the picked entries to CallLogManager, then empties the list; the caller redraws
         * afterwards.
         */
        void delete() {
            CallLogManager.getInstance().deleteCallLog(selected);
            selected.clear();
        }
    }

    @Override
    public void onReceive(BroadcastId id, Object... args) {
        // Only CallLogChange is handled; the redraw makes the adapter reread CallLogManager.
        if (id == BroadcastId.CallLogChange) {
            adapter.notifyDataSetChanged();
        }
    }

}
