/*
 * Binds a list of `MyTeam` entries to rows that show the member's full name and profile picture.
 * Each row's delete icon forwards the tap to a `ClickListener` supplied by the caller, together
 * with the row's current position and item. Each `ViewHolder` keeps a reference to its adapter so
 * it can reach both the listener and `getItem`. The list is the caller's own object, so any
 * removal and the matching notify call are left to whoever implements the listener.
 */
package live.vcan.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import live.vcan.android.R;
import live.vcan.android.model.MyTeam;

public class MyTeamViewAdapter extends RecyclerView.Adapter<MyTeamViewAdapter.ViewHolder> {
    /**
     * The constructor stores the caller's list by reference, so its size and contents drive
     * `getItemCount` and `getItem` directly.
     */
    private List<MyTeam> list;
    private LayoutInflater mInflater;
    private ClickListener clickListener;

    public MyTeamViewAdapter(Context context, List<MyTeam> list, ClickListener clickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.clickListener = clickListener;
    }

    @Override
    public MyTeamViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the row take layout params from the `RecyclerView` while leaving
        // attachment to it.
        View view = mInflater.inflate(R.layout.listitem_myteam, parent, false);
        return new MyTeamViewAdapter.ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(MyTeamViewAdapter.ViewHolder holder, int position) {
        MyTeam myTeam = getItem(position);

        // Both name parts are joined with a space in the first-name view. If either part is null,
        // the text shows "null".
        holder.tvFirstName.setText(myTeam.getFirst_name() + " " + myTeam.getLast_name());
        try {
            // Exceptions from the image loader are printed, and the row still shows its name.
            ImageLoader.getInstance().displayImage(myTeam.getProfile_pic(), holder.ivProfilePic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public int getItemCount() {
		return list.size();
	}

    /**
     * There is no bounds check. An index outside the list throws `IndexOutOfBoundsException`.
     */
    public MyTeam getItem(int index) {
        return list.get(index);
    }

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout listItemMyTeam;
        public TextView tvFirstName;
        public CircleImageView ivProfilePic;
        private ImageView ivDelete;
        /**
         * The back-reference gives the click handler access to the adapter's listener and list.
         */
        private MyTeamViewAdapter myTeamViewAdapter;

        ViewHolder(View itemView, MyTeamViewAdapter myTeamViewAdapter) {
            super(itemView);
            this.myTeamViewAdapter = myTeamViewAdapter;

            listItemMyTeam = itemView.findViewById(R.id.listItemMyTeam);
            tvFirstName = itemView.findViewById(R.id.tvFirstName);
            ivProfilePic = itemView.findViewById(R.id.ivProfilePic);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            // Only the delete icon gets a click listener. Taps elsewhere on the row are not
            // handled here.
            ivDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects the row's index after any earlier
            // insertions or removals; a row already gone from the list has none.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            myTeamViewAdapter.clickListener.onDeleteClick(position, myTeamViewAdapter.getItem(position));
        }
    }

    /**
     * The adapter itself never removes the row. What happens after a delete tap is entirely up to
     * the implementation.
     */
    public interface ClickListener {
        void onDeleteClick(int position, MyTeam myTeam);
    }
}
