/*
 * Shows one RecyclerView row per AccountInfo, with a title, an optional icon and the account's
 * name, support email and support phone. Whether the item is enabled decides the title and whether
 * the icon shows. The three values appear without label prefixes and fall back to a not-available
 * string when missing.
 */
package app.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.securitas.securitasapp.R;

import java.util.List;

import login.AccountInfo;

public class SupportInfoAdapter extends RecyclerView.Adapter<SupportInfoAdapter.SupportInfoHolder> {

    private Context context;
    /**
     * Package-private and held by reference; getItemCount reads its size on each call.
     */
    List<AccountInfo> items;

    public SupportInfoAdapter(Context context, List<AccountInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(SupportInfoHolder holder, int position) {
       // Disabled items show the icon and the location_contact title. Enabled ones hide the icon
       // with GONE, so it takes no space, and use the account_support title. Both branches set
       // both views because holders are reused, and a row bound earlier for a disabled item would
       // otherwise keep its icon.
       if(!items.get(position).isEnabled()){
            holder.icon.setVisibility(View.VISIBLE);
            holder.titleView.setText(context.getString(R.string.location_contact));
       }else {
           holder.icon.setVisibility(View.GONE);
           holder.titleView.setText(context.getString(R.string.account_support));
       }
       String name;
        // Null or the literal text "null" counts as missing. Only the name fallback adds the
        // account_name label, giving the label, a space and not_available. Email and phone fall
        // back to not_available alone.
        if(items.get(position).getAccountName() != null && !items.get(position).getAccountName().equals("null")){
            name = items.get(position).getAccountName();
        }else {
            name = context.getString(R.string.account_name) + " " + context.getString(R.string.not_available);
        }
        holder.nameView.setText(name);
        String email;
        if(items.get(position).getSupportEmail() != null && !items.get(position).getSupportEmail().equals("null")){
            email = items.get(position).getSupportEmail();
        }else {
            email = context.getString(R.string.not_available);
        }
        holder.emailView.setText(email);
        String phone;
        if(items.get(position).getSupportNumber() != null && !items.get(position).getSupportNumber().equals("null")){
            phone = items.get(position).getSupportNumber();
        }else {
            phone = context.getString(R.string.not_available);
        }
        holder.phoneView.setText(phone);
    }

    @Override
    public SupportInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_and_location_support_info, parent, false);
        return new SupportInfoHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SupportInfoHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView titleView;
        TextView nameView;
        TextView emailView;
        TextView phoneView;

        SupportInfoHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.location_support_icon);
            // These lookups run once per inflated row, so each bind reuses the references instead
            // of searching the view tree.
            nameView = itemView.findViewById(R.id.account_name);
            titleView = itemView.findViewById(R.id.account_title);
            emailView = itemView.findViewById(R.id.support_email);
            phoneView = itemView.findViewById(R.id.support_number);
        }
    }
}
