package com.fenlabex.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// A plain Application: these bases need nothing the app's own Application sets up.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogBasesTest {
    private FragmentActivity activity;
    private FragmentManager fm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    private void settle() {
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void digiDialogButtonTellsListenerThenDismisses() {
        final List<String> events = new ArrayList<String>();
        DialogFragment shown = DigiDialogFragment.createBuilder(activity, fm)
                .setMessage("Log out?")
                .setPositiveButtonText("OK")
                .setDialogListener(new DigiDialogListener() {
                    public void onPositiveButtonClicked(int id) { events.add("positive"); }
                    public void onNegativeButtonClicked(int id) { events.add("negative"); }
                })
                .show();
        ((BaseDialogFragment) shown).setDismissListener(new BaseDialogFragment.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) { events.add("dismissed"); }
        });
        settle();

        View view = shown.getView();
        assertEquals("Log out?", ((TextView) view.findViewById(R.id.sdl__message)).getText().toString());
        // The negative button's text was never set, so it is not shown.
        assertEquals(View.GONE, view.findViewById(R.id.sdl__negative_button).getVisibility());
        view.findViewById(R.id.sdl__positive_button).performClick();
        settle();

        assertEquals(Arrays.asList("positive", "dismissed"), events);
        assertNull(fm.findFragmentByTag("digi_dialog"));
    }

    @Test
    public void listDialogReportsTappedItemAndIndex() {
        final List<Object> picked = new ArrayList<Object>();
        ListDialogFragment.show(fm, null, new String[]{"Camera", "Album"}, new ListDialogListener() {
            public void onListItemSelected(String item, int position) {
                picked.add(item);
                picked.add(position);
            }
        });
        settle();

        DialogFragment shown = (DialogFragment) fm.findFragmentByTag(ListDialogFragment.TAG);
        View view = shown.getView();
        // A null title leaves the title hidden.
        assertEquals(View.GONE, view.findViewById(R.id.sdl__title).getVisibility());
        ListView list = (ListView) ((ViewGroup) view.findViewById(R.id.sdl__customPanel)).getChildAt(0);
        list.performItemClick(null, 1, 1);
        settle();

        assertEquals(Arrays.<Object>asList("Album", 1), picked);
        assertNull(fm.findFragmentByTag(ListDialogFragment.TAG));
    }

    @Test
    public void listAdapterHolderBoundByItemThenPosition() {
        // A holder that overrides setView(item, position), as the chat list's does, is still bound.
        BaseListAdapter<String> adapter = new BaseListAdapter<String>() {
            @Override
            protected BaseHolder createHolder() {
                return new BaseHolder() {
                    TextView text;

                    @Override
                    protected void init(View view) {
                        text = (TextView) view;
                    }

                    @Override
                    protected void setView(String item, int position) {
                        text.setText(position + ":" + item);
                    }
                };
            }
        };
        adapter.setItemLayoutId(R.layout.dialog_list_item);
        adapter.setDataList(Arrays.asList("a", "b"));
        LinearLayout parent = new LinearLayout(activity);

        View row = adapter.getView(1, null, parent);
        assertEquals("1:b", ((TextView) row).getText().toString());
        assertTrue(row == adapter.getView(0, row, parent));
        assertEquals("0:a", ((TextView) row).getText().toString());
    }
}
