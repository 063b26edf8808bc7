/*
 * Shows a bottom sheet that lists invite codes, a line about how many invites are left (or an
 * unlimited-invites message) and the points value, and shares an invite message when a code is
 * tapped. newInstance sets the fields directly and also copies them into the arguments Bundle.
 * onCreate reads that Bundle back only when the fields are empty, as after the framework
 * re-creates the fragment. The share listener is not in the Bundle, so a re-created sheet needs
 * setShareListener before onCreateView passes the listener to the adapter.
 */
package io.veltelor.veltelor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.veltelor.veltelor.R;

import java.util.ArrayList;
import java.util.List;

public class InviteCodesSheet extends BottomSheetDialogFragment {

    private InviteCodesAdapter adapter;
    private RecyclerView codesList;
    private TextView amountView;
    private TextView pointsView;
    /**
     * Not saved in the arguments, so it is null on a re-created sheet until setShareListener is
     * called.
     */
    private ShareListener shareListener;

    public interface ShareListener {
        void share(String message);
    }

    private List<String> codes;
    private int codeCount;
    private int points;
    private String brandName;
    private boolean unlimitedInvites;

    private static final String ARG_CODES = "codes";
    private static final String ARG_CODE_COUNT = "code_count";
    private static final String ARG_POINTS = "points";
    private static final String ARG_BRAND_NAME = "brand_name";
    private static final String ARG_UNLIMITED = "unlimited_invites";

    /**
     * The framework re-creates the fragment through this empty constructor, leaving every field at
     * its default until onCreate reads the arguments.
     */
    public InviteCodesSheet(){}

    public static InviteCodesSheet newInstance(int points, String brandName, List<String> codes,
                                               ShareListener shareListener,
                                               boolean unlimitedInvites){

        InviteCodesSheet sheet = new InviteCodesSheet();
        // The count is fixed from the list size now, so a null list throws here and later changes
        // to the list do not change the count shown.
        sheet.codeCount = codes.size();
        sheet.points = points;
        sheet.brandName = brandName;
        sheet.codes = codes;
        sheet.shareListener = shareListener;
        sheet.unlimitedInvites = unlimitedInvites;

        Bundle args = new Bundle();
        // The Bundle holds an ArrayList copy, while the field keeps the caller's list itself.
        args.putStringArrayList(ARG_CODES, new ArrayList<>(codes));
        args.putInt(ARG_CODE_COUNT, sheet.codeCount);
        args.putInt(ARG_POINTS, points);
        args.putString(ARG_BRAND_NAME, brandName);
        args.putBoolean(ARG_UNLIMITED, unlimitedInvites);
        sheet.setArguments(args);

        return sheet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fresh newInstance sheet already has codes set, so the Bundle is skipped; a re-created
        // sheet has null codes and takes every value from the Bundle.
        if (codes == null && args != null) {
            codes = args.getStringArrayList(ARG_CODES);
            codeCount = args.getInt(ARG_CODE_COUNT);
            points = args.getInt(ARG_POINTS);
            brandName = args.getString(ARG_BRAND_NAME);
            unlimitedInvites = args.getBoolean(ARG_UNLIMITED);
        }
    }

    /** Gives a re-created sheet its share target again; the framework cannot restore it. */
    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.invite_codes_sheet, null);
        amountView = view.findViewById(R.id.invite_codes_sheet_amount);
        pointsView = view.findViewById(R.id.invite_codes_sheet_points);
        codesList = view.findViewById(R.id.invite_codes_sheet_codes_list);
        codesList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The unlimited text is a string resource with the brand as its only format argument;
        // otherwise the count is built inline, e.g. 3 codes for brand B gives "You have 3 friend
        // invites for B.".
        if (this.unlimitedInvites){
            String message = getString(R.string.invite_friend_infinite_invites);
            amountView.setText(String.format(message, this.brandName));

        } else {
            amountView.setText("You have " + codeCount + " " +
                    "friend invites for " + this.brandName + ".");
        }
        pointsView.setText(points+"");
        // The adapter keeps the listener current at this moment, so calling setShareListener after
        // the view exists does not reach the rows.
        adapter = new InviteCodesAdapter(getContext(),
                codes, points, shareListener, this.brandName);
        codesList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return view;
    }

    private static class InviteCodesAdapter extends RecyclerView.Adapter<InviteCodesAdapter.InviteCodeViewHolder> {

        private Context mContext;
        private List<String> codes;
        private ShareListener shareListener;
        private int points;
        private String brandName;

        private InviteCodesAdapter(Context mContext,
                                   List<String> codes,
                                   int points, ShareListener
                                           shareListener,
                                   String brandName) {
            this.mContext = mContext;
            this.codes = codes;
            this.shareListener = shareListener;
            this.points = points;
            this.brandName = brandName;


        }

        @Override
        public InviteCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.invite_code, parent, false);
            return new InviteCodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final InviteCodeViewHolder holder, final int position) {
            final String code = codes.get(position);
            holder.codeText.setText(code);
            // The row's view is tagged with its code string so the code can be read back from the
            // view.
            holder.itemView.setTag(code);

            // Tapping a code shares an invite message built from the brand, points and code
            final String message = String.format(mContext.getString(R.string.invite_friend_message), this.brandName, points, code);
            holder.codeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message was formatted at bind time, so the click shares the text for the
                    // code this row shows when it is tapped.
                    shareListener.share(message);
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list, as when the arguments lacked codes, shows an empty list instead of
            // failing.
            if (codes != null)
                return codes.size();
            else
                return 0;
        }

        public static class InviteCodeViewHolder extends RecyclerView.ViewHolder{
            TextView codeText;

            public InviteCodeViewHolder(View view) {
                super(view);

                // Only this text view gets the click listener in onBindViewHolder, so a tap
                // elsewhere on the row does not share.
                codeText = (TextView) view.findViewById(R.id.invite_code_text_view);
            }

        }
    }
}
