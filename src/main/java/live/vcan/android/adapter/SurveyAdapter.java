/*
 * Renders stored `Survey` records as rows showing a reference label and an upload state. The label
 * is "SLPP/" followed by the survey's own `toString`. The state is derived by comparing the
 * record's status with `DatabaseHelper.STATUS_UPLOAD_SUCCESS`. Rows have no click handling.
 */
package live.vcan.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import live.vcan.android.R;
import live.vcan.android.model.Survey;
import live.vcan.android.utils.DatabaseHelper;

public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.ViewHolder> {
    /**
     * The list is held by reference, not copied.
     */
    private List<Survey> list;
    private LayoutInflater mInflater;

    public SurveyAdapter(Context context, List<Survey> list) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public SurveyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listitem_survey, parent, false);
        return new SurveyAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SurveyAdapter.ViewHolder holder, int position) {
        Survey survey = getItem(position);

        // With district 5, booth 14 and index 7, the label reads "SLPP/5/" + the letter from
        // `Utils.getElectorateLetter` + "/14/7".
        holder.tvSlppId.setText("SLPP/" + survey.toString());
        holder.tvStatus.setText(survey.getStatus() + "");
        // Only the success constant maps to "UPLOADED". Every other status value, including 0 on a
        // freshly built `Survey`, shows "PENDING".
        if (survey.getStatus() == DatabaseHelper.STATUS_UPLOAD_SUCCESS) {
            holder.tvStatus.setText("UPLOADED");
        } else {
            holder.tvStatus.setText("PENDING");
        }
    }

	@Override
	public int getItemCount() {
		return list.size();
	}

    public Survey getItem(int index) {
        return list.get(index);
    }

	public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSlppId;
        public TextView tvStatus;

        ViewHolder(View itemView) {
            super(itemView);

            tvSlppId = itemView.findViewById(R.id.tvSlppId);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }
}
