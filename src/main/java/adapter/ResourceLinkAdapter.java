package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.ResourceUpdateManager;

import fi.securitas.securitasapp.R;

import java.util.List;

/**
 * Binds the links (changes) of a resource update to rows: what changes (getHash), its value
 * before (getName) and after the update (getUrl).
 */
public class ResourceLinkAdapter extends RecyclerView.Adapter<ResourceLinkAdapter.ResourceLinkHolder> {
    private Context context;
    private List<ResourceUpdateManager.ResourceInfo.ResourceLink> links;

    public ResourceLinkAdapter(Context context, List<ResourceUpdateManager.ResourceInfo.ResourceLink> links) {
        this.context = context;
        this.links = links;
    }

    @Override public void onBindViewHolder(ResourceLinkHolder holder, int position) {
        ResourceUpdateManager.ResourceInfo.ResourceLink link = links.get(position);
        holder.typeView.setText(link.getType());
        holder.fromView.setText(link.getFrom());
        holder.toView.setText(link.getTo());
    }

    @Override public ResourceLinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.resource_link_list_item, parent, false);
        return new ResourceLinkHolder(view);
    }

    @Override public int getItemCount() { return links.size(); }

    static class ResourceLinkHolder extends RecyclerView.ViewHolder {

        TextView typeView;
        TextView fromView;
        TextView toView;

        ResourceLinkHolder(View itemView) {
            super(itemView);
            typeView = itemView.findViewById(R.id.resource_link_type);
            fromView = itemView.findViewById(R.id.resource_link_from);
            toView = itemView.findViewById(R.id.resource_link_to);
        }
    }
}
