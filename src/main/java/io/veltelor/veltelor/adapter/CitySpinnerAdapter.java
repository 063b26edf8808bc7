/*
 * Feeds a spinner from one mixed list in which City entries are selectable rows and String entries
 * are disabled headings. getView shows cities in light 16sp grey text, with the alias in
 * parentheses when present, and headings in bold 18sp black, reusing rows through a ViewHolder
 * kept in the view tag.
 */
package io.veltelor.veltelor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.dataclasses.City;

import java.util.ArrayList;
import java.util.List;

public class CitySpinnerAdapter extends BaseAdapter {

    private Context mContext;
    private List<Object> cities;
    private List<Typeface> typefaces;

    public CitySpinnerAdapter(List<Object> cities, Context context) {
        this.cities = cities;
        this.mContext = context;

        // Index 0 is the light face used for cities and index 1 the bold face used for headings;
        // both are loaded once here rather than for each row.
        this.typefaces = new ArrayList<Typeface>();
        typefaces.add(Typeface.createFromAsset(mContext.getAssets(), "fonts/Poppins/Poppins-Light.ttf"));
        typefaces.add(Typeface.createFromAsset(mContext.getAssets(), "fonts/Poppins/Poppins-Bold.ttf"));
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    /**
     * Only City items can be selected, so String headings stay visible but cannot be picked.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof City;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    private static class ViewHolder {

        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.city_spinner_item, null);
            mViewHolder = new ViewHolder();
            mViewHolder.textView = (TextView) convertView.findViewById(R.id.city_spinner_item_text_view);
            convertView.setTag(mViewHolder);
        }

        // The holder is read from the tag on both paths, so a recycled view keeps its TextView
        // lookup; each branch below resets typeface, size and colour because a recycled row may
        // still carry the other style.
        mViewHolder = (ViewHolder) convertView.getTag();
        String content= "";

        Object obj = getItem(position);
        if(obj instanceof City){
            City city = (City) obj;
            content = city.getName();
            String countryName = city.getAlias();
            if(countryName != null){
                // For example, a City named Lund with alias Sweden shows as "Lund (Sweden)", and a
                // null alias shows just "Lund".
                content = content + " (" + countryName + ")";
            }
            mViewHolder.textView.setTypeface(typefaces.get(0));
            mViewHolder.textView.setTextSize(16);
            mViewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.grey));
        }else {
            // An item that is neither a City nor a String gets empty text and keeps whatever style
            // the recycled view last had.
            if(obj instanceof String){
                content = (String) obj;
                mViewHolder.textView.setTypeface(typefaces.get(1));
                mViewHolder.textView.setTextSize(18);
                mViewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.black));
            }
        }
        mViewHolder.textView.setText(content);

        return convertView;
    }
}
