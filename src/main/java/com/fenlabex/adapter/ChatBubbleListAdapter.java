/*
 * Shows the chat bubble choices two per row in a list and lets the user pick one. updateDataList
 * copies the manager's infos into a local list and sorts it. getView then binds two ViewInfo
 * halves of each row to items 2p and 2p+1. Clicking an item sets the manager's current type. Each
 * half shows a selection marker when its item is the manager's current info, and a "new" marker
 * when its type is not yet in the manager's read set. Until updateDataList runs, the list is empty
 * and getCount returns 0.
 */
package com.fenlabex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenlabex.baseinfo.ChatBubbleInfoBase;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import java.util.Collections;
import java.util.Comparator;

public class ChatBubbleListAdapter extends BaseAdapter {
    /**
     * Sorted local copy of the manager's infos; only updateDataList fills it, and getData reads it
     * by flat item index.
     */
    private ChatBubbleInfoManager.ChatBubbleInfoList mDataList = new ChatBubbleInfoManager.ChatBubbleInfoList();

    /**
     * Holds one half of a two-item row, looking up its child views once when the row is inflated
     * so later binding does not search the hierarchy again.
     */
    private class ViewInfo {
        View mBaseView;
        ImageView mImageView;
        View mSelectionView;
        View mNewView;

        public ViewInfo(View baseView) {
            super();
            mBaseView = baseView;
            mImageView = (ImageView) baseView.findViewById(R.id.image);
            mSelectionView = baseView.findViewById(R.id.selection);
            mNewView = baseView.findViewById(R.id.new_bubble);
        }

        /**
         * Binds the item at the given flat index to this half, or leaves the half invisible when
         * getData returns null.
         */
        private void updateViewInfo(int position) {
            final ChatBubbleInfoBase info = getData(position);
            // Hiding first matters for recycled rows: with 5 items the third row's right half asks
            // for index 5, gets null, and must not keep showing the item it showed before.
            mBaseView.setVisibility(View.INVISIBLE);
            if (info != null) {
                mBaseView.setVisibility(View.VISIBLE);
                // Clears the recycled drawable and listener before the new ones are set.
                mImageView.setImageDrawable(null);
                mImageView.setOnClickListener(null);
                mImageView.setImageDrawable(info.getSettingDrawable());

                mImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only changes the manager's current type; this half's selection marker is
                        // updated the next time the row is bound.
                        ChatBubbleInfoManager.getSingleton().setCurType(info.getType());
                    }
                });

                mSelectionView.setVisibility(View.INVISIBLE);
                // Reference comparison, so the marker shows only for the exact object the manager
                // returns as current.
                if (info == ChatBubbleInfoManager.getSingleton().getCurInfo()) {
                    mSelectionView.setVisibility(View.VISIBLE);
                }

                mNewView.setVisibility(View.INVISIBLE);
                if (!ChatBubbleInfoManager.getSingleton().getReadedTypeSet().contains(info.getType())) {
                    mNewView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class ViewWrapper {
        ViewInfo mLeftViewInfo;
        ViewInfo mRightViewInfo;
    }

    /**
     * Rebuilds the sorted list from the manager but does not call notifyDataSetChanged; callers
     * need to do that for the list to redraw.
     */
    public void updateDataList() {
        mDataList.clear();
        mDataList.addAll(ChatBubbleInfoManager.getSingleton().getInfos());
        Collections.sort(mDataList, new Comparator<ChatBubbleInfoBase>() {
            public int compare(ChatBubbleInfoBase object1, ChatBubbleInfoBase object2) {
                // Order rule: the manager's first info stays first, then unread types before read
                // ones, then the manager's own order; for manager order A, B, C, D with only C
                // unread the result is A, C, B, D.
                int retValue = -1;
                int index1 = ChatBubbleInfoManager.getSingleton().getInfos().indexOf(object1);
                int index2 = ChatBubbleInfoManager.getSingleton().getInfos().indexOf(object2);
                boolean isReaded1 = ChatBubbleInfoManager.getSingleton().getReadedTypeSet().contains(object1.getType());
                boolean isReaded2 = ChatBubbleInfoManager.getSingleton().getReadedTypeSet().contains(object2.getType());
                // The info at manager index 0 is always placed first, whichever side it is on.
                if (index1 == 0) {
                    retValue = -1;
                } else {
                    if (index2 == 0) {
                        retValue = 1;
                    } else {
                        // An unread type sorts ahead of a read one.
                        if (!isReaded1 && isReaded2) {
                            retValue = -1;
                        } else {
                            if (isReaded1 && !isReaded2) {
                                retValue = 1;
                            } else {
                                // When both are read or both unread, the manager's list position
                                // decides.
                                if (index1 < index2) {
                                    retValue = -1;
                                } else if (index1 > index2) {
                                    retValue = 1;
                                } else {
                                    retValue = 0;
                                }
                            }
                        }
                    }
                }

                return retValue;
            }
        });
    }

    /**
     * Each list row shows two items; the row layout is inflated only when there is no view to
     * recycle, and its ViewWrapper is kept as the tag for reuse.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater mLayoutInflater = GlobalContextHelper.getSingleton().getLayoutInflater();
            // Inflated with no parent, so the list sets the root's layout params when it adds the
            // row.
            convertView = mLayoutInflater.inflate(R.layout.chat_bubble_list_item, null);
            ViewWrapper wrapper = new ViewWrapper();
            View rootView = null;
            rootView = convertView.findViewById(R.id.first);
            wrapper.mLeftViewInfo = new ViewInfo(rootView);
            rootView = convertView.findViewById(R.id.second);
            wrapper.mRightViewInfo = new ViewInfo(rootView);
            convertView.setTag(wrapper);
        }
        ViewWrapper wrapper = (ViewWrapper) convertView.getTag();
        // Row p shows items 2p and 2p+1, e.g. row 1 shows items 2 and 3.
        wrapper.mLeftViewInfo.updateViewInfo(position * 2);
        wrapper.mRightViewInfo.updateViewInfo(position * 2 + 1);
        return convertView;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows needed for two items per row, rounding up: 5 items gives 5/2 + 5%2 = 2 + 1 = 3 rows.
     */
    public int getCount() {
        int size = mDataList.size();
        return (size / 2 + size % 2);
    }

    /**
     * Returns null for any index outside the list, including negative ones, which updateViewInfo
     * treats as an empty slot.
     */
    private ChatBubbleInfoBase getData(int position) {
        ChatBubbleInfoBase retDate = null;
        if (mDataList.size() > position && 0 <= position) {
            retDate = mDataList.get(position);
        }
        return retDate;
    }

}
