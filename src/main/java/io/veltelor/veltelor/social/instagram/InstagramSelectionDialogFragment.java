/*
 * Shows a full-screen dialog with a grid of recent Instagram posts and lets the user pick up to a
 * set number of them as highlights. `newInstance` stores the recipient view and the post list in
 * static fields. `onAttach` then loads those posts into a grid adapter. Tapping a cell updates
 * both the fragment's own list of chosen posts and the adapter's list of selected positions, and
 * redraws the check marks. Confirming sends the low-resolution URLs of the chosen posts back to
 * the view.
 */
package io.veltelor.veltelor.social.instagram;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.custom.SquareImageView;

import java.util.ArrayList;

public class InstagramSelectionDialogFragment extends DialogFragment   implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so the view and posts passed to `newInstance` are shared by every instance and stay
     * available when the fragment is recreated.
     */
    private static LinkedInstagramAccountContract.View mView;
    private static ArrayList<InstagramPost> mRecentPosts;

    private GridViewAdapter gridviewAdapter;
    private GridView selectionGridView;
    private Button confirmButton;
    private ImageView cancelButton;

    private ArrayList<InstagramPost> mSelectionList;

    public static final String NUM_PHOTOS = "numPhotos";
    private int mPhotosToSelect;

    public InstagramSelectionDialogFragment() {
        // Required empty public
    }

    /**
     * The caller must still set a `NUM_PHOTOS` argument before the dialog is shown, because
     * `onCreate` reads it with `requireArguments`.
     */
    public static InstagramSelectionDialogFragment newInstance(LinkedInstagramAccountContract.View view , ArrayList<InstagramPost> recentPosts) {
        InstagramSelectionDialogFragment frag = new InstagramSelectionDialogFragment();
        mView = view;
        mRecentPosts = recentPosts;
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new adapter is built on every attach and filled from the static post list.
        gridviewAdapter = new InstagramImagesGridAdapter(context);
        gridviewAdapter.replaceList(mRecentPosts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectionList = new ArrayList<>();
        // `requireArguments` throws when no arguments bundle was set, and a missing key yields 0,
        // which allows no selection at all.
        mPhotosToSelect = requireArguments().getInt(NUM_PHOTOS);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static view is kept across a configuration change such as rotation, so the recreated
        // dialog can still report back to it; otherwise it is dropped on destroy.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            mView = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the dialog supplies the window the view is placed in.
        View view = inflater.inflate(R.layout.dialog_instagram_highlight_selection, null);
        cancelButton = (ImageView)view.findViewById(R.id.instagram_highlight_selection_cancel_button);
        confirmButton = (Button) view.findViewById(R.id.instagram_highlight_selection_confirm_button);
        selectionGridView = (GridView)view.findViewById(R.id.instagram_highlight_selection_gridview);
        selectionGridView.setAdapter(gridviewAdapter);
        selectionGridView.setOnItemClickListener(this);
        TextView instructions = view.findViewById(R.id.instagram_highlight_selection_text);
        if(mPhotosToSelect == 1){
            instructions.setText(R.string.social_media_highlight_description);
        } else {
            instructions.setText(R.string.join_fragment_highlight_description);
        }
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Starts disabled because nothing is selected yet.
        setEnabledConfirmButton(false);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if(window!=null){
            window.setWindowAnimations(R.style.AppTheme_EnterFromBottom);
        }
        return dialog;
    }

    private void setEnabledConfirmButton (Boolean enable){
        // Only acts when the requested state differs from the current one, so repeated calls with
        // the same value leave the button alone.
        if(enable && !confirmButton.isEnabled()){
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.green, null));
        } else if(!enable && confirmButton.isEnabled()){
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.light_grey, null));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.instagram_highlight_selection_cancel_button:
                dismiss();
                break;
            case R.id.instagram_highlight_selection_confirm_button:
                ArrayList<String> imgUrl = new ArrayList<>();
                for (InstagramPost instagramPost : mSelectionList) {
                    imgUrl.add(instagramPost.getLowResolutionURL());
                }
                // With no post chosen, the dialog stays open and the view shows an error instead.
                if(!imgUrl.isEmpty()){
                    mView.onInstagramPhotosHighlighted(imgUrl);
                    dismiss();
                } else {
                    mView.displayError(R.string.social_media_highlight_error);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InstagramPost selectedPost = (InstagramPost) parent.getItemAtPosition(position);
        // A tap on an already chosen post removes it from the selection.
        if(mSelectionList.contains(selectedPost)){
            mSelectionList.remove(selectedPost);
            gridviewAdapter.unselectItem(position);
            gridviewAdapter.applySelection(view, position);
        } else if(mSelectionList.size() < mPhotosToSelect) {
            mSelectionList.add(selectedPost);
            gridviewAdapter.selectItem(position);
            gridviewAdapter.applySelection(view, position);
        } else if(mSelectionList.size() == mPhotosToSelect) {
            // Must unselect the current image
            mSelectionList.remove(0);
            int selectedPosition = gridviewAdapter.getSelectedPositions().get(0);
            gridviewAdapter.unselectItem(selectedPosition);
            View selectedV = parent.getChildAt(selectedPosition);
            // Child views are indexed from the first visible position
            gridviewAdapter.applySelection(parent.getChildAt(selectedPosition - parent.getFirstVisiblePosition()), selectedPosition);
            // Select the new imagge
            mSelectionList.add(selectedPost);
            gridviewAdapter.selectItem(position);
            gridviewAdapter.applySelection(view, position);
        }
        // The confirm button tracks whether at least one post is chosen after each tap.
        if(mSelectionList.size() == 0){
            setEnabledConfirmButton(false);
        } else {
            setEnabledConfirmButton(true);
        }
    }

    /**
     * Adapter contract the dialog relies on: a list of posts plus a separate set of selected grid
     * positions that drives the check marks.
     */
    public interface GridViewAdapter extends ListAdapter {
        void replaceList(ArrayList<InstagramPost> list);
        ArrayList<InstagramPost> getList();
        void applySelection(View view, int position);
        void selectItem(Integer position);
        void unselectItem(Integer position);
        ArrayList<Integer> getSelectedPositions();
    }

    /**
     * Keeps selection by grid position, so `replaceList` does not clear `selectedPositions`.
     */
    public static class InstagramImagesGridAdapter extends BaseAdapter implements GridViewAdapter {

        private ArrayList<InstagramPost> mList;
        private LayoutInflater inflater;
        private ArrayList<Integer> selectedPositions;

        public InstagramImagesGridAdapter(Context context) {
            super();
            mList = new ArrayList<>();
            inflater = LayoutInflater.from(context);
            selectedPositions = new ArrayList<>();

        }

        /**
         * Clears the old list, then keeps a reference to the caller's list rather than a copy.
         */
        public void replaceList(ArrayList<InstagramPost> list){
            mList.clear();
            mList = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            Object retObject = null;
            // Returns null for any position past the end of the list.
            if(!mList.isEmpty() && position < mList.size()){
                retObject = mList.get(position);
            }
            return retObject;
        }

        public ArrayList<InstagramPost> getList() {
            if (mList == null){
                mList = new ArrayList<>();
            }
            return mList;
        }

        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup container) {
            SelectionViewHolder viewHolder;

            // Recycled cells reuse their view holder stored in the tag; new cells inflate the
            // layout and cache the child views in a holder.
            if ( v == null ){
                viewHolder = new SelectionViewHolder();
                v = inflater.inflate(R.layout.view_holder_photo_selection, null);
                v.setTag(viewHolder);
                viewHolder.photo = v.findViewById(R.id.view_holder_square_image);
                viewHolder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.frameLayout = v.findViewById(R.id.view_holder_frame_layout);
                viewHolder.checkMark = v.findViewById(R.id.view_holder_check_mark);
            } else {
                viewHolder = (SelectionViewHolder) v.getTag();
            }
            InstagramPost instagramPost = (InstagramPost) getItem(position);
            Picasso.get()
                    .load(instagramPost.getLowResolutionURL())
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(viewHolder.photo);
            try {
                // Redraws the check mark so a recycled cell does not keep the state of the post it
                // showed before.
                applySelection(v, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }

        public void applySelection(View v, int position){
            // Does nothing when there is no view for the cell.
            if(v != null){
               SelectionViewHolder selectionViewHolder = (SelectionViewHolder) v.getTag();
                if (selectedPositions.contains(position)){
                    selectionViewHolder.checkMark.setVisibility(View.VISIBLE);
                } else {
                    selectionViewHolder.checkMark.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Integer positions are added only once, so no duplicates are stored.
         */
        public void selectItem(Integer position){
            if(!selectedPositions.contains(position)){
                selectedPositions.add(position);
            }
        }

        public void unselectItem(Integer position){
            // Takes an `Integer`, so `remove` deletes by value; with a primitive `int` it would
            // remove by list index instead.
            selectedPositions.remove(position);
        }

        public ArrayList<Integer> getSelectedPositions(){
            return selectedPositions;
        }

        /**
         * Caches one grid cell's photo, frame and check mark views so they are not looked up again
         * on recycling.
         */
        public static class SelectionViewHolder {
            public SquareImageView photo;
            public FrameLayout frameLayout;
            public TextView checkMark;
        }

    }

}
