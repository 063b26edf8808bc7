/*
 * Runs a five-page introductory carousel: a ViewPager shows a title, description and image per
 * page, with a row of dot indicators and a next button below. The title, description and image
 * lists are filled in onCreate before the adapter is attached, and the adapter reads them by
 * position. Swipes and button presses both go through showPage, which keeps currentPage, the
 * highlighted dot and the button label in step. On the last page the button closes the screen and
 * opens CategoriesActivity unless the "categoriesSelected" preference is true.
 */
package io.veltelor.veltelor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.veltelor.veltelor.R;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class StartupGuideActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private ViewPager viewPager;
    private LinearLayout dotsContainer;
    private TextView nextButton;
    /**
     * The dot now drawn black; showPage greys it before highlighting the new one, so it must be
     * set (by the first loop pass) before any page change.
     */
    private ImageView currentDot;
    /**
     * Index of the shown page, from 0 to titles.size() - 1; written by showPage and by the next
     * button.
     */
    private int currentPage = 0;
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> descriptions = new ArrayList<>();
    private ArrayList<String> extraTexts = new ArrayList<>();
    /**
     * Read by the inner adapter by position, so it needs one drawable per title, in the same
     * order.
     */
    private ArrayList<Drawable> images = new ArrayList<>();
    /**
     * One dot per page, added in page order, so a page index is also its dot's index.
     */
    private ArrayList<ImageView> dotViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar so the guide fills the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_startup_guide);

        this.prefs = getSharedPreferences("VeltelorKeyValStore", MODE_PRIVATE);

        this.viewPager = (ViewPager) findViewById(R.id.activity_startup_guide_view_pager);
        this.dotsContainer = (LinearLayout) findViewById(R.id.activity_startup_guide_dots);

        titles.add("Welcome to Glimmo");
        titles.add("Become an exclusive member");
        titles.add("Rank up to unlock rewards");
        titles.add("Create personal content");
        titles.add("Become a star for your brand");

        descriptions.add("Find the brands you love and become their next social media influencer.\nEarn rewards for the content you create.");
        descriptions.add("Get invited by the brand or request membership directly in the app.");
        descriptions.add("Increase your rank by sharing photos. The higher the rank of the photo, the more points your earn.");
        descriptions.add("Share photos together with the brand to any of your social medias.");
        descriptions.add("The best photos will be promoted by the brand and spotlighted in Glimmo.");

        images.add(ResourcesCompat.getDrawable(getResources(), R.drawable.first, null));
        images.add(ResourcesCompat.getDrawable(getResources(), R.drawable.second, null));
        images.add(ResourcesCompat.getDrawable(getResources(), R.drawable.third, null));
        images.add(ResourcesCompat.getDrawable(getResources(), R.drawable.fourth, null));
        images.add(ResourcesCompat.getDrawable(getResources(), R.drawable.fifth, null));

        // getCount uses titles.size(), so descriptions and images must be at least as long or
        // instantiateItem throws IndexOutOfBoundsException.
        this.viewPager.setAdapter(new GuidePagerAdapter(this, titles, descriptions));

        this.nextButton = (TextView) findViewById(R.id.activity_startup_guide_next);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // One dot per title, so with five titles the row has five dots and only the first starts
        // black.
        for (int i = 0; i < titles.size(); i++) {

            final ImageView dotView = new ImageView(this);

            if (i == 0) {
                dotView.setImageResource(R.drawable.black_dot);

                currentDot = dotView;
            } else {
                dotView.setImageResource(R.drawable.grey_dot);
            }

            // the density is scaled first and the result is truncated to an int
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (getResources().getDisplayMetrics().density * 10), (int) (getResources().getDisplayMetrics().density * 10), (float) 1);

            // Example: density 2.75 gives 11 px margins on each side and 27 px
            // dots.
            int marginLeft = (int) (getResources().getDisplayMetrics().density * 4);
            int marginTop = (int) (getResources().getDisplayMetrics().density * 4);
            int marginRight = (int) (getResources().getDisplayMetrics().density * 4);
            int marginBottom = (int) (getResources().getDisplayMetrics().density * 4);

            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

            // Added before the view so dotViews and the container keep the same order.
            dotViews.add(dotView);

            this.dotsContainer.addView(dotView, params);
        }

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swipes land here; button presses also arrive here through setCurrentItem, and
                // repeating showPage with the same index leaves the same state.
                showPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With five titles this is index 4, the page whose button reads "Got it!".
                if (currentPage == titles.size() - 1) {
                    // The guide is finished before the next screen starts, so going back from
                    // CategoriesActivity does not return here; a missing preference counts as
                    // false.
                    finish();

                    if (!prefs.getBoolean("categoriesSelected", false)) {
                        Intent intent = new Intent(StartupGuideActivity.this, CategoriesActivity.class);
                        startActivity(intent);
                    }
                } else {
                    currentPage = currentPage+1;
                    showPage(currentPage);
                    // Scrolls with animation; the pager then calls onPageSelected with this same
                    // index.
                    viewPager.setCurrentItem(currentPage, true);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation hooks apply to every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void showPage(int pageIndex) {
        this.currentPage = pageIndex;

        // Greys the previous dot first; when it is the same dot as pageIndex, the next line makes
        // it black again.
        this.currentDot.setImageResource(R.drawable.grey_dot);

        // pageIndex must lie within dotViews, otherwise get throws IndexOutOfBoundsException.
        this.dotViews.get(pageIndex).setImageResource(R.drawable.black_dot);
        this.currentDot = this.dotViews.get(pageIndex);

        if (this.currentPage == titles.size() - 1) {
            this.nextButton.setText("Got it!");
        } else {
            this.nextButton.setText("Next >");
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {
        private ArrayList<String> titles;
        private ArrayList<String> descriptions;
        private Context context;

        /**
         * Keeps references to the activity's lists rather than copies, so later changes to them
         * show in later pages.
         */
        public GuidePagerAdapter(final Context context, final ArrayList<String> titles, final ArrayList<String> descriptions) {
            this.context = context;
            this.titles = titles;
            this.descriptions = descriptions;

        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object o) {
            // Each page's key is its own inflated view, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Inflated without attaching so the view can be added explicitly below and returned as
            // the page key.
            final ViewGroup itemView = (ViewGroup)LayoutInflater.from(this.context).inflate(R.layout.guide_view, container, false);
            final TextView title = (TextView)itemView.findViewById(R.id.guide_view_title);
            final TextView text = (TextView)itemView.findViewById(R.id.guide_view_text);
            final ImageView image = (ImageView)itemView.findViewById(R.id.guide_view_image);

            final String titleText = this.titles.get(position);
            final String textText = this.descriptions.get(position);
            final Drawable imageText = images.get(position);

            title.setText(titleText);
            text.setText(textText);
            image.setImageDrawable(imageText);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // The object is the view returned by instantiateItem, so removing it takes the page
            // out of the pager.
            container.removeView((View)object);
        }
    }
}
