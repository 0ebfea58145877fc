/*
 * Supplies one ImageView per drawable resource id for an icon picker and highlights the icon whose
 * position equals selectedPosition. getView builds a fresh view on every call, so the highlight
 * follows whatever selectedPosition holds when the list redraws.
 */
package app.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.ble.util.AppUtil;

import fi.securitas.securitasapp.R;

import java.util.Arrays;
import java.util.List;

public class IconPickerAdapter extends BaseAdapter {
    /**
     * Static, so every instance shares it, and it is reset to 0 whenever any new adapter is built.
     */
    public static int selectedPosition;
    private Context context;
    private List<Integer> icons;

    public IconPickerAdapter(Context context, Integer[] icons) {
         this.context = context;
         this.icons = Arrays.asList(icons);
         selectedPosition = 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img = new ImageView(context);
        img.setMaxHeight(200);
        img.setMinimumWidth(200);
        img.setImageResource(icons.get(position));
        if(position == selectedPosition) {
            img.setBackgroundColor(AppUtil.getContext().getResources().getColor(R.color.shortcut_selected_item_color));
        }else {
            // Colour 0 is fully transparent, so icons that are not selected get no visible
            // background.
            img.setBackgroundColor(0);
        }
        return img;
    }

    @Override public int getCount() {
        return icons.size();
    }

    @Override public Object getItem(int position) {
        return null;
    }

    @Override public long getItemId(int position) {
        return 0;
    }
}
