/*
 * Shows fetched posts in a full-screen grid dialog where the user picks up to a set number of them
 * and confirms. Posts come from the constructor or, after the system recreates the dialog, from
 * the "posts" argument; onAttach hands them to a PhotoSelectionAdapter before onCreateView puts
 * that adapter on the grid. The "numPhotos" argument is always read in onCreate, so both ways of
 * creating the dialog need it. Each tap in onItemClick updates the dialog's list of selected posts
 * and the adapter's list of selected positions in the same order. Confirming gives a copy of the
 * selected posts to the listener and closes the dialog.
 */
package io.veltelor.veltelor.social.facebook;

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

public class HighlightSelectionDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/****** ADAPTER INTERFACE ******/
	interface SelectionAdapter extends ListAdapter {
		void replaceList(ArrayList<FacebookPost> list);
		void applySelection(View convertView, int position);
		void selectItem(Integer position);
		void unselectItem(Integer position);
		ArrayList<Integer> getSelectedPositions();
	}

	/****** PHOTO SELECTION ADAPTER ******/
	public static class PhotoSelectionAdapter extends BaseAdapter implements SelectionAdapter {

		/**
		 * Cached on each cell with setTag, so recycled cells reuse their looked-up views instead
		 * of calling findViewById again.
		 */
		public static class PhotoViewHolder {
			public SquareImageView photo;
			public FrameLayout frameLayout;
			public TextView checkMark;
		}

		private ArrayList<FacebookPost> mList;
		private LayoutInflater inflater;
		/**
		 * Adapter positions in the order they were tapped; the oldest is at index 0, which
		 * onItemClick uses when the limit is reached.
		 */
		private ArrayList<Integer> selectedPositions;

		public PhotoSelectionAdapter(Context context) {
			mList = new ArrayList<>();
			inflater = LayoutInflater.from(context);
			selectedPositions = new ArrayList<>();
		}

		@Override
		public void replaceList(ArrayList<FacebookPost> list) {
			// Keeps the caller's list reference and redraws the grid through notifyDataSetChanged.
			this.mList = list;
			notifyDataSetChanged();
		}

		@Override
		public void applySelection(View convertView, int position) {
			// The view is null when the cell is off screen; getView sets its check mark later when
			// the cell is bound again.
			if(convertView != null) {
				PhotoViewHolder holder = (PhotoViewHolder) convertView.getTag();
				if(selectedPositions.contains(position)) {
					holder.checkMark.setVisibility(View.VISIBLE);
				} else {
					holder.checkMark.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void selectItem(Integer position) {
			// Skips duplicates, so the single removal in unselectItem fully clears a position.
			if(!selectedPositions.contains(position)) {
				selectedPositions.add(position);
			}
		}

		@Override
		public void unselectItem(Integer position) {
			// The Integer parameter selects remove(Object), which removes the value; an int would
			// remove by index instead.
			selectedPositions.remove(position);
		}

		@Override
		public ArrayList<Integer> getSelectedPositions() {
			return selectedPositions;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for positions past the end of the list instead of throwing.
			if(!mList.isEmpty() && position < mList.size()) {
				return mList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so the grid cannot tell items apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PhotoViewHolder holder;
			View v;
			if(convertView == null) {
				holder = new PhotoViewHolder();
				v = inflater.inflate(R.layout.view_holder_photo_selection, null);
				v.setTag(holder);
				holder.photo = v.findViewById(R.id.view_holder_square_image);
				holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.frameLayout = v.findViewById(R.id.view_holder_frame_layout);
				holder.checkMark = v.findViewById(R.id.view_holder_check_mark);
			} else {
				holder = (PhotoViewHolder) convertView.getTag();
				v = convertView;
			}

			// Picasso shows the light grey placeholder until the low-resolution picture loads into
			// this cell's image view.
			FacebookPost item = (FacebookPost) getItem(position);
			Picasso.get()
					.load(item.getLowResolutionURL())
					.placeholder(R.drawable.placeholder_lightgrey)
					.into(holder.photo);

			// A recycled cell may still show the check mark of its previous position, so the mark
			// is set again for this one.
			applySelection(v, position);

			return v;
		}
	}

	/****** INSTANCE VARIABLES ******/
	private ImageView cancelButton;
	private Button confirmButton;
	private GridView gridView;

	/**
	 * Highest number of posts that can be selected at once, read from "numPhotos".
	 */
	private int mPhotosToSelect;
	/**
	 * Selected posts in tap order, kept parallel to the adapter's selectedPositions.
	 */
	private ArrayList<FacebookPost> mSelectionList;
	private ArrayList<FacebookPost> mRecentPosts;
	private SelectionAdapter adapter;

	private HighlightContract.HighlightListener listener;

	/****** CONSTRUCTORS ******/
	public HighlightSelectionDialog() {
	}

	/**
	 * Still needs arguments containing "numPhotos", because onCreate calls requireArguments.
	 */
	public HighlightSelectionDialog(HighlightContract.HighlightListener listener, ArrayList<FacebookPost> mRecentPosts) {
		this.listener = listener;
		this.mRecentPosts = mRecentPosts;
		mSelectionList = new ArrayList<>();
		setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Recreated by the system with the no-argument constructor: the posts come from the
		// arguments and the listener is the fragment that showed the dialog.
		if (listener == null) {
			listener = (HighlightContract.HighlightListener) getParentFragment();
			mRecentPosts = (ArrayList<FacebookPost>) requireArguments().getSerializable("posts");
			mSelectionList = new ArrayList<>();
		}
		// A new adapter is created on every attach, so selected positions start empty after
		// recreation.
		adapter = new PhotoSelectionAdapter(context);
		adapter.replaceList(mRecentPosts);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = requireArguments();
		// getInt returns 0 when the key is missing.
		mPhotosToSelect = bundle.getInt("numPhotos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialog_instagram_highlight_selection, null);

		cancelButton = v.findViewById(R.id.instagram_highlight_selection_cancel_button);
		confirmButton = v.findViewById(R.id.instagram_highlight_selection_confirm_button);

		gridView = v.findViewById(R.id.instagram_highlight_selection_gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		TextView description = v.findViewById(R.id.instagram_highlight_selection_text);
		// A limit of 1 gets one description text; any other limit gets the other.
		if(mPhotosToSelect == 1) {
			description.setText(R.string.social_media_highlight_description);
		} else {
			description.setText(R.string.join_fragment_highlight_description);
		}

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Starts disabled and grey until the first post is selected.
		setEnabledConfirmButton(false);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(STYLE_NO_TITLE);

		Window window = dialog.getWindow();
		if(window != null) {
			window.setWindowAnimations(R.style.AppTheme_EnterFromBottom);
		}

		return dialog;
	}

	private void setEnabledConfirmButton(Boolean enabled) {
		// Acts only when the requested state differs from the current one, swapping between green
		// for enabled and light grey for disabled.
		if (enabled && !confirmButton.isEnabled()) {
			confirmButton.setEnabled(true);
			confirmButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.green, null));
		} else if (!enabled && confirmButton.isEnabled()) {
			confirmButton.setEnabled(false);
			confirmButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.light_grey, null));
		}
	}

	@Override
	public void onClick(View view) {

		switch(view.getId()) {
			case R.id.instagram_highlight_selection_confirm_button:
				// A copy, so later taps cannot change the list the listener received.
				ArrayList<FacebookPost> postsSelected = new ArrayList<>(mSelectionList);
				if (!postsSelected.isEmpty()) {
					listener.onSelectionConfirmed (postsSelected);
					dismiss();
				} else {
					// Reached only if the button was clicked while nothing was selected; the
					// listener shows the error.
					listener.displayError(R.string.social_media_highlight_error);
				}
				break;

			case R.id.instagram_highlight_selection_cancel_button:
				dismiss();
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		FacebookPost post = (FacebookPost) parent.getItemAtPosition(position);
		// FacebookPost does not override equals, so contains matches the same object instance.
		if(!mSelectionList.contains(post)) {
			// Below the limit the tapped post is simply added.
			if(mSelectionList.size() < mPhotosToSelect) {
				mSelectionList.add(post);
				adapter.selectItem(position);
				adapter.applySelection(view, position);
			} else if(mSelectionList.size() == mPhotosToSelect) {
				mSelectionList.remove(0);
				// Index 0 here matches index 0 of mSelectionList because both lists are appended
				// in the same order.
				int pos = adapter.getSelectedPositions().get(0);
				adapter.unselectItem(pos);
				// child views are indexed from the first visible item, not from the adapter start
				View selectedView = parent.getChildAt(pos - parent.getFirstVisiblePosition());
				// If the oldest cell is scrolled off screen, getChildAt returns null and
				// applySelection does nothing.
				adapter.applySelection(selectedView, pos);

				mSelectionList.add(post);
				adapter.selectItem(position);
				adapter.applySelection(view, position);
			}
		} else {
			// Tapping a post that is already selected deselects it.
			mSelectionList.remove(post);
			adapter.unselectItem(position);
			adapter.applySelection(view, position);
		}

		// The confirm button is enabled exactly when at least one post is selected.
		if(mSelectionList.size() == 0) {
			setEnabledConfirmButton(false);
		} else {
			setEnabledConfirmButton(true);
		}
	}
}
