package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.KeyEntry;

import java.util.List;

/**
 * Rows of a resource's exception days (ResourceScheduleActivity): name and date on the first line,
 * the time range on the second.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleHolder> {

    private Context context;
    List<KeyEntry> items;

    public ScheduleAdapter(Context context, List<KeyEntry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ScheduleHolder holder, int position) {
        KeyEntry exceptionDay = items.get(position);
        holder.nameView.setText(exceptionDay.getLabel() + " " + exceptionDay.getAlias());
        holder.timeView.setText(exceptionDay.getDescription() + " - " + exceptionDay.getAlgorithm());
    }

    @Override
    public ScheduleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ScheduleHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ScheduleHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView timeView;

        ScheduleHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(android.R.id.text1);
            timeView = itemView.findViewById(android.R.id.text2);
        }
    }
}
