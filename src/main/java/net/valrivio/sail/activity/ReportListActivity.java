/*
 * Shows two tabs of report lists, one for reports made against the user and one for reports the
 * user made. Each tab is a ReportListFragment that is told which list to load by a "func"
 * argument. onCreate sets up a banner, builds the pager and tab strip in setupTabs, and prepares
 * an interstitial ad whose onLoad sets adLoaded. onBackPressed reads that flag: once an ad has
 * loaded, the first back press shows it and finishes when the ad closes or fails; otherwise back
 * works as usual. The current tab survives recreation through onSaveInstanceState.
 */
package net.valrivio.sail.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.tnkfactory.ad.TnkAdListener;
import com.tnkfactory.ad.TnkSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.fragment.ReportListFragment;

public class ReportListActivity extends ToolbarActivity {
    private ViewPager viewPager;
    private AdBannerView adFrame;
    /**
     * Set by the prepare listener's onLoad, cleared by onBackPressed, and read only on a back
     * press.
     */
    private boolean adLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.main_menu_report);
        setContentView(R.layout.report_fragment_activity);

        // Released in onDestroy through removeAdView.
        adFrame = new AdBannerView(findViewById(R.id.ad_frame));
        setupTabs(savedInstanceState);


        // adLoaded becomes true only from this listener's onLoad(); onBackPressed reads it.
        TnkSession.prepareInterstitialAd(this, "__tnk_cpc__", new TnkAdListener() {
            @Override
            public void onShow() {
                Logger2.log("TNK InterstitialAd onShow");
            }

            @Override
            public void onLoad() {
                adLoaded = true;
                Logger2.log("TNK InterstitialAd onLoad");
            }

            @Override
            public void onFailure(int i) {
                Logger2.log("TNK InterstitialAd onFailure " + i);
            }

            @Override
            public void onClose(int i) {
                Logger2.log("TNK InterstitialAd onClose " + i);
            }
        });
    }

    private void setupTabs(Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.body_frame);
        // A limit of 4 is more than the two pages, so both fragments stay alive while switching
        // tabs.
        viewPager.setOffscreenPageLimit(4);
        // The constructor installs the adapter on the pager, so the tab strip below can bind to
        // the pager.
        final ReportPagerAdapter adapter = new ReportPagerAdapter(this, viewPager);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        tabs.setShouldExpand(true);
        tabs.setTypeface(null, Typeface.NORMAL);
        tabs.setDividerColorResource(android.R.color.transparent);
        tabs.setTextColorResource(android.R.color.black);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));

        // reported_list 탭 추가
        Bundle bundle1 = new Bundle();
        bundle1.putString("func", "reported_list");
        // Both tabs use the same fragment class; only the "func" value in the arguments tells them
        // apart.
        adapter.addPage(R.string.report_by_others, ReportListFragment.class, bundle1);

        // reporting_list 탭 추가
        Bundle bundle2 = new Bundle();
        bundle2.putString("func", "reporting_list");
        adapter.addPage(R.string.report_by_me, ReportListFragment.class, bundle2);

        // Pages are added after setViewPager, so the strip must be told to rebuild its tabs from
        // the adapter.
        tabs.notifyDataSetChanged();
        tabs.setOnPageChangeListener(adapter);

        // A saved tab takes priority over the intent; with no "tab_index" extra, the first tab (0)
        // is shown.
        if (savedInstanceState != null) {
            // getInt returns 0 if "tab" was never saved, which falls back to the first tab.
            final int tabIndex = savedInstanceState.getInt("tab");
            viewPager.setCurrentItem(tabIndex, false);
        } else {
            Logger2.log("init tab index => " + getIntent().getIntExtra("tab_index", 0));
            viewPager.setCurrentItem(getIntent().getIntExtra("tab_index", 0), false);
        }
    }

    @Override
    public void onBackPressed() {

        if (adLoaded) {
            // Cleared first, so a second back press goes straight to super instead of calling
            // TnkSession.showInterstitialAd again.
            adLoaded = false;

            // Toolbar and pages stay hidden until onFailure or onClose fires. Only those two callbacks
            // finish the activity; if neither fires, the back press leaves it open.
            getToolbar().setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.INVISIBLE);

            TnkSession.showInterstitialAd(this, new TnkAdListener() {
                @Override
                public void onShow() {
                }

                @Override
                public void onLoad() {
                }

                @Override
                public void onFailure(int i) {
                    // A failed display also finishes, so the back press still leaves the screen.
                    finish();
                }

                @Override
                public void onClose(int i) {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in setupTabs when the activity is recreated.
        outState.putInt("tab", viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        adFrame.removeAdView();
        super.onDestroy();
    }

    /**
     * Acts as both the pager's adapter and, through setOnPageChangeListener, its page listener;
     * the three listener methods do nothing.
     */
    public static class ReportPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final ArrayList<PageInfo> pages;
        private final BaseActivity host;

        public ReportPagerAdapter(BaseActivity host, ViewPager viewPager) {
            super(host.getSupportFragmentManager());
            this.host = host;
            pages = new ArrayList<PageInfo>();
            viewPager.setAdapter(this);
        }

        /**
         * Pages are appended in call order, which fixes their tab position; notifyDataSetChanged
         * lets the pager pick up the new count.
         */
        public void addPage(int titleResId, Class<? extends Fragment> clazz, Bundle bundle) {
            PageInfo pageInfo = new PageInfo(titleResId, clazz, bundle);
            pages.add(pageInfo);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            PageInfo pageInfo = pages.get(position);
            // The title is looked up from the application context each time the strip asks for it.
            return GlobalApplication.appContext.getString(pageInfo.titleRes);
        }

        @Override
        public Fragment getItem(int position) {
            PageInfo pageInfo = pages.get(position);
            // Fragment.instantiate creates the class by name and attaches the stored arguments, so
            // each page gets its own Bundle.
            final Fragment fragment = Fragment.instantiate(host, pageInfo.fragmentClass.getName(), pageInfo.arguments);
            // Held weakly so this record does not keep a fragment alive after the pager drops it.
            pageInfo.fragmentRef = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        /**
         * Per-tab record of the title resource, fragment class and arguments, plus the last
         * fragment that getItem built.
         */
        private static class PageInfo {
            final int titleRes;
            final Class<? extends Fragment> fragmentClass;
            final Bundle arguments;
            WeakReference<Fragment> fragmentRef;

            PageInfo(int titleRes, Class<? extends Fragment> fragmentClass, Bundle arguments) {
                this.titleRes = titleRes;
                this.fragmentClass = fragmentClass;
                this.arguments = arguments;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This item only explains, in a dialog, that reports are deleted by long-pressing them in
        // the list; it deletes nothing itself.
        MenuItem deleteItem = menu
                .add(0, R.id.menu_delete, 0, "삭제");
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Toaster.showDialog("신고 내용 삭제하기", "신고 내용을 삭제하기 위해서는 목록에서 해당 신고를 길게 누르시면 됩니다. 신고한 내용 및 허위신고로 인정된 내용은 바로 삭제 가능하나, 신고된 내용 중 완료된 신고를 삭제 하기 위해서는 진주가 필요합니다.", null);
                return true;
            }
        });
        return true;
    }

    @Override
    protected String getScreenPath() {
        return "/report_list";
    }
}
