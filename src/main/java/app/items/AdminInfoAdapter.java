/*
 * Shows one RecyclerView row per ResourceWrapper, with account name, support email and support
 * phone text. onCreateViewHolder inflates the row layout, and AdminInfoHolder looks up its three
 * TextViews once. onBindViewHolder then fills them from the entry at the given position, falling
 * back to a not-available string when a value is absent.
 */
package app.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.ResourceWrapper;

import fi.securitas.securitasapp.R;

import java.util.List;

/**
 * Binds ResourceWrapper entries to admin rows. getAccountName, getSupportEmail and getSupportNumber
 * are shown under the account-name, email and phone labels, in that order.
 */
public class AdminInfoAdapter extends RecyclerView.Adapter<AdminInfoAdapter.AdminInfoHolder> {
    /**
     * Used only to resolve the label and fallback strings while binding.
     */
    private Context context;
    /**
     * The caller's list itself is kept, not a copy, and getItemCount reads its current size on
     * each call.
     */
    private List<ResourceWrapper> accounts;

    public AdminInfoAdapter(Context context, List<ResourceWrapper> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    /**
     * A value counts as missing when it is null or the literal text "null", and each of the three
     * fields is checked on its own. For example, a null account name with a present email gives
     * the account_name label, a space and not_available, then the email_hint label, ": " and the
     * address. Only the name row lacks the colon after its label.
     */
    @Override public void onBindViewHolder(AdminInfoHolder holder, int position) {
        if(accounts.get(position).getAccountName() != null && !accounts.get(position).getAccountName().equals("null")){
            String name = context.getString(R.string.account_name) + " " + accounts.get(position).getAccountName();
            holder.nameView.setText(name);
        }else {
            String defaultName = context.getString(R.string.account_name) + " " + context.getString(R.string.not_available);
            holder.nameView.setText(defaultName);
        }
        if(accounts.get(position).getSupportEmail() != null && !accounts.get(position).getSupportEmail().equals("null")){
            String email = context.getString(R.string.email_hint) + ": " + accounts.get(position).getSupportEmail();
            holder.emailView.setText(email);
        }else {
            String defaultEmail = context.getString(R.string.email_hint) + ": " + context.getString(R.string.not_available);
            holder.emailView.setText(defaultEmail);
        }
        if(accounts.get(position).getSupportNumber() != null && !accounts.get(position).getSupportNumber().equals("null")){
            String phone = context.getString(R.string.phone_number) + ": " + accounts.get(position).getSupportNumber();
            holder.phoneView.setText(phone);
        }else {
            String defaultPhone = context.getString(R.string.phone_number) + ": " + context.getString(R.string.not_available);
            holder.phoneView.setText(defaultPhone);
        }
    }

    @Override public AdminInfoAdapter.AdminInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself; the
        // parent is still passed so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_info_list_item, parent, false);
        return new AdminInfoHolder(view);
    }

    @Override public int getItemCount() { return accounts.size(); }

    static class AdminInfoHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView emailView;
        TextView phoneView;

        AdminInfoHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.account_name);
            emailView = itemView.findViewById(R.id.support_email);
            phoneView = itemView.findViewById(R.id.support_number);
        }
    }
}
