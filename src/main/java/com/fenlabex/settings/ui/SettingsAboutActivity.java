/*
 * Fills the "About" settings screen, a position-indexed list driven by BaseSettingsActivity hooks.
 * initItemIndexsAndCount must run first: it assigns each row a position and sets the item count.
 * getAdapterItemViewType, isAdapterItemEnabled and initAdapterItemView then compare an adapter
 * position against those stored indexes to choose a row type, its clickability and its contents.
 * Row clicks go to the rate page, the FAQ page or a feedback chat. The update row's text and its
 * separate click listener both read the build flavour in AVC and NewVersionInfo.
 */
package com.fenlabex.settings.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.NewVersionInfo;
import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsAboutActivity extends BaseSettingsActivity
{
    /**
     * Row positions written by initItemIndexsAndCount and read by every adapter hook;
     * _ListItemUpdateIndex is -1 when the update row is hidden, a value no adapter position
     * matches.
     */
    private int _ListItemVersionIndex;
    private int _ListItemRateIndex;
    private int _ListItemFAQIndex;
    private int _ListItemFeedbackIndex;
    private int _ListItemUpdateIndex;
    private int _ListItemCopyrightIndex;
    /**
     * Divider positions are kept in lists rather than single ints because a layout can hold
     * several dividers of each kind; getAdapterItemViewType checks them with contains.
     */
    private List<Integer> _ListItemTitleDividerIndexs = new ArrayList<>();
    private List<Integer> _ListItemSimpleDividerIndexs = new ArrayList<>();

    @Override
    public void initActionBar()
    {
        try{
            getSupportActionBar().setTitle(R.string.setting_about);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void initItemIndexsAndCount()
    {
        // Cleared first so that a repeated call starts from empty lists instead of appending to
        // the positions from the previous call.
        _ListItemTitleDividerIndexs.clear();
        _ListItemSimpleDividerIndexs.clear();
        int itemIndex = 0;
        {
            _ListItemVersionIndex = itemIndex;
            itemIndex++;
            _ListItemTitleDividerIndexs.add(itemIndex);
            itemIndex++;
        }
        // Layout so far: version 0, title divider 1; this gives rate 2, simple divider 3, FAQ 4,
        // simple divider 5, feedback 6.
        _ListItemRateIndex = itemIndex;
        itemIndex++;
        _ListItemSimpleDividerIndexs.add(itemIndex);
        itemIndex++;
        _ListItemFAQIndex = itemIndex;
        itemIndex++;
        _ListItemSimpleDividerIndexs.add(itemIndex);
        itemIndex++;
        _ListItemFeedbackIndex = itemIndex;
        itemIndex++;

        // Non-alpha builds show the update row only when NewVersionInfo reports a newer version
        // than the installed one; alpha builds always show it, at position 7.
        if(AVC.compile_version != AVC.CompileVersion.alpha)
        {
            if(NewVersionInfo.getSingleton().isNewestVersion()==false)
            {
                _ListItemUpdateIndex = itemIndex;
                itemIndex++;
            }
            else
            {
                _ListItemUpdateIndex = -1;
            }
        }
        else if(AVC.compile_version == AVC.CompileVersion.alpha)
        {
            _ListItemUpdateIndex = itemIndex;
            itemIndex++;
        }
        else if(AVC.compile_version == AVC.CompileVersion.dev)
        {
            _ListItemUpdateIndex = -1;
        }
        else{
            _ListItemUpdateIndex = -1;
        }

        _ListItemCopyrightIndex = itemIndex;
        itemIndex++;

        // The count equals the number of positions handed out, 9 or 8, so every position below it
        // matches exactly one index or divider entry.
        setListItemCount(itemIndex);
    }

    @Override
    public void setOnItemClickListener()
    {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(position == _ListItemRateIndex){
                    String pkgname = "com.fenlabex.view";
                    // AVC.getRateUrl() is used as a format string whose placeholder receives the
                    // package name.
                    String url = String.format(AVC.getRateUrl(), pkgname);
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
                else if(position == _ListItemFAQIndex){
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.app.example/about/faq.php")));
                }
                else if(position == _ListItemFeedbackIndex){
                    // Reuses or creates the single-type chat session for server id 10_000 and
                    // clears its name and icon before saving it, then opens it through
                    // LaunchActivity.
                    ChatSessionInfo csi = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(10_000, ChatSessionInfo.Type.Single);
                    csi.setName(null);
                    csi.setIcon(null);
                    csi.saveToDataBase();

                    Intent launchIntent = new Intent(GlobalContextHelper.getContext(), LaunchActivity.class);
                    launchIntent.setAction(LaunchActivity.Action.CHAT.name());
                    // The IsAnim extra takes whether LaunchActivity is active at click time;
                    // CLEAR_TOP below drops activities stacked above an existing LaunchActivity.
                    launchIntent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
                    launchIntent.putExtra(Chat.IntentParam.ServerSessionId.name(), csi.getServerId());
                    launchIntent.putExtra(Chat.IntentParam.Type.name(), csi.getType());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LaunchActivity.startFragment(SettingsAboutActivity.this, launchIntent);
                }
            }
        };
        setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean isAdapterItemEnabled(int position)
    {
        // Only the rate, FAQ and feedback rows are enabled; the update row stays disabled as a
        // list item because its text view has its own click listener.
        boolean result = false;
        if(position == _ListItemRateIndex){
            result = true;
        }
        else if(position == _ListItemFAQIndex){
            result = true;
        }
        else if(position == _ListItemFeedbackIndex){
            result = true;
        }
        return result;
    }

    @Override
    public void initAdapterItemView(final int position, View convertView)
    {
        // A null view is skipped, so positions without a view are left unfilled.
        if(convertView != null)
        {
            if(position == _ListItemVersionIndex)
            {
                TextView tvVersion = (TextView)convertView.findViewById(R.id.tv_version);
                // Non-release builds show name and code joined by a dash, e.g. name 1.2 and code
                // 34 give 1.2-34; release builds show only 1.2.
                String version = GlobalContextHelper.getSingleton().getVersionName() + "-" + GlobalContextHelper.getSingleton().getVersionCode() ;
                if(AVC.compile_version == AVC.CompileVersion.release){
                    version = GlobalContextHelper.getSingleton().getVersionName() ;
                }
                String str = getString(R.string.about_version) + version;
                tvVersion.setText(str);
            }
            else if(position == _ListItemRateIndex){
                TextView tvKey = (TextView)convertView.findViewById(R.id.tv_key);
                String rate = getString(R.string.setting_rate);
                tvKey.setText(rate);
            }
            else if(position == _ListItemFAQIndex) {
                TextView tvKey = (TextView)convertView.findViewById(R.id.tv_key);
                String rate = getString(R.string.setting_faq);
                tvKey.setText(rate);
            }
            else if(position == _ListItemFeedbackIndex) {
                TextView tvKey = (TextView)convertView.findViewById(R.id.tv_key);
                String rate = getString(R.string.setting_feedback);
                tvKey.setText(rate);
            }
            else if(position == _ListItemUpdateIndex)
            {
                // The update row looks up R.id.tb_key, while the key-value rows above use
                // R.id.tv_key.
                TextView tvKey = (TextView)convertView.findViewById(R.id.tb_key);

                {
                    if(AVC.compile_version != AVC.CompileVersion.alpha)
                    {
                        if(NewVersionInfo.getSingleton().isNewestVersion()==false)
                        {
                            // Shows the newer version's name with a leading v; if the installed
                            // version is already newest, the text is cleared.
                            tvKey.setText(getString(R.string.update_to_s, "v"+ NewVersionInfo.getSingleton().getName()));
                        }
                        else
                        {
                            tvKey.setText(null);
                        }
                    }
                    else if(AVC.compile_version == AVC.CompileVersion.alpha)
                    {
                        tvKey.setText("Update");
                    }
                    else if(AVC.compile_version == AVC.CompileVersion.dev)
                    {

                    }
                }

                tvKey.setOnClickListener(_UpdateButtonOnClickListener);
            }
        }
    }

    @Override
    public int getAdapterItemViewType(int position)
    {
        // Returns -1 for a position that matches no index or divider; divider lists are checked
        // before the single indexes.
        int type = -1;
        if(_ListItemTitleDividerIndexs.contains(position)){
            type = SettingsViewUtility.ListItemType.TITLE_DIVIDER.ordinal();
        }
        else if(_ListItemSimpleDividerIndexs.contains(position)){
            type = SettingsViewUtility.ListItemType.SIMPLE_DIVIDER.ordinal();
        }
        else if(position == _ListItemVersionIndex){
            type = SettingsViewUtility.ListItemType.VERSION.ordinal();
        }
        else if(position == _ListItemRateIndex){
            type = SettingsViewUtility.ListItemType.KEY_VALUE.ordinal();
        }
        else if(position == _ListItemFAQIndex){
            type = SettingsViewUtility.ListItemType.KEY_VALUE.ordinal();
        }
        else if(position == _ListItemFeedbackIndex){
            type = SettingsViewUtility.ListItemType.KEY_VALUE.ordinal();
        }
        else if(position == _ListItemUpdateIndex){
            type = SettingsViewUtility.ListItemType.REDBUTTON.ordinal();
        }
        else if(position == _ListItemCopyrightIndex){
            type = SettingsViewUtility.ListItemType.COPYRIGHT.ordinal();
        }
        return type;
    }

    @Override
    public BroadcastId[] createInvalidateListItemReceiverActions()
    {
        // NewVersionInfo is the only broadcast id returned for the invalidate hook, and update
        // availability is the only row state here that depends on version info.
        BroadcastId[] ids = new BroadcastId[]{
                BroadcastId.NewVersionInfo,
        };
        return ids;
    }

    /**
     * Reads the version state again at click time rather than at bind time: non-alpha builds open
     * the download path appended to the site host, and only when a newer version exists; alpha
     * builds open a fixed beta page.
     */
    private View.OnClickListener _UpdateButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(AVC.compile_version != AVC.CompileVersion.alpha){
                if(NewVersionInfo.getSingleton().isNewestVersion()==false){
                    String urlstr = NewVersionInfo.getSingleton().getDownloadUrl();
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.app.example"+urlstr)));
                }
            }
            else if(AVC.compile_version == AVC.CompileVersion.alpha){
                String url = "http://hk.m.app.example/app/android/beta/latest.html";
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
        }
    };
}
