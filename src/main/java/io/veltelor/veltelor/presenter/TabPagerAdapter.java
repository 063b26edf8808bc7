/*
 * Backs the host's tab pager. The pages and their count come straight from the host's fragment
 * list on every call. Tab titles are one-character spannables drawn as tinted icons, and
 * setTabActive switches an icon between green and light grey by changing the same Drawable that
 * the title span holds. The create, refresh and back hooks forward to the host.
 */
package io.veltelor.veltelor.presenter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.BaseView;

/**
 * Pages come from the host's fragment list. Positions 0, 2 and 3 show tinted icons, and position 1
 * shows the text "veltelor".
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Three icons for four positions: index 0 serves position 0, index 1 serves position 2 and
     * index 2 serves position 3; position 1 has no icon.
     */
    private Drawable[] tabIcons;
    private BaseView host;

    public TabPagerAdapter(BaseView host, FragmentManager fm) {
        super(fm);
        this.host = host;

        tabIcons = new Drawable[3];

        // mutate() gives each icon its own state, so the color filters below don't tint other
        // users of the same drawable resource.
        tabIcons[0] = this.host.getActivity().getResources().getDrawable(R.drawable.douglas_170_fire).mutate();
        tabIcons[1] = this.host.getActivity().getResources().getDrawable(R.drawable.douglas_114_user).mutate();
        tabIcons[2] = this.host.getActivity().getResources().getDrawable(R.drawable.douglas_149_cog).mutate();

        // Every icon starts light grey, the inactive color that setTabActive also uses.
        tabIcons[0].setColorFilter(this.host.getActivity().getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP );
        tabIcons[1].setColorFilter(this.host.getActivity().getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP );
        tabIcons[2].setColorFilter(this.host.getActivity().getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP );

    }

    @Override
    public Fragment getItem(int position) {
        // The position must fall inside the host's list; the cast requires that the list holds
        // Fragments.
        return (Fragment) this.host.getFragments().get(position);
    }

    @Override
    public int getCount() {
        // The count follows the list size, so pages past position 3 get a null title.
        return this.host.getFragments().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0:
                return buildTabTitle(tabIcons[0]);
            case 1:
                return "veltelor";
            case 2:
                return buildTabTitle(tabIcons[1]);
            case 3:
                return buildTabTitle(tabIcons[2]);
            default:
                return null;
        }
    }

    public void onCreate() {
        refresh();
    }

    public void onDestroy() {}

    public void onResume() {}

    /**
     * Positions 0, 2 and 3 map to icons 0, 1 and 2; position 1 and any other position are ignored.
     */
    public void setTabActive(boolean active, int position) {
        switch (position){
            case 0:
                if (active) {
                    tabIcons[0].setColorFilter(this.host.getActivity().getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                } else {
                    tabIcons[0].setColorFilter(this.host.getActivity().getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case 2:
                if (active) {
                    tabIcons[1].setColorFilter(this.host.getActivity().getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                } else {
                    tabIcons[1].setColorFilter(this.host.getActivity().getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case 3:
                if (active) {
                    tabIcons[2].setColorFilter(this.host.getActivity().getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                } else {
                    tabIcons[2].setColorFilter(this.host.getActivity().getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            default:
                break;
        }
    }

    private SpannableStringBuilder buildTabTitle(Drawable icon) {
        // The single space is a placeholder that the ImageSpan covers, from index 0 to 1.
        SpannableStringBuilder sb = new SpannableStringBuilder(" ");

        // Bounds must be set for the ImageSpan to draw the icon at its intrinsic size.
        icon.setBounds(0,0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan,0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    public void refresh() {
        // The host attaches the adapter; onCreate simply calls this.
        this.host.attachPagerAdapter();
    }

    public void onBackPressed() {
        this.host.back();
    }
}
