/*
 * Feeds a RecyclerView with offer rows. Each holder wraps a new AdgateWidget, and binding fills
 * the widget from the list item. Binding also makes a tap open the item's click URL, with the user
 * id appended, through an ACTION_VIEW intent. The list passed in is kept by reference, and a null
 * list is replaced by an empty one.
 */
package pay.messenger.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pay.messenger.model.entity.AdgateEntity;

public class ListPageAdapter extends RecyclerView.Adapter<ListPageAdapter.ListVideoViewHolder> {
	
	List<AdgateEntity.Data> data;
	private Context context;
	private String userId;

	public ListPageAdapter(List<AdgateEntity.Data> items, Context context, String userId) {
		data = items == null ? new ArrayList<AdgateEntity.Data>() : items;
		this.context = context;
		this.userId = userId;
	}

	@NonNull
	@Override
	public ListPageAdapter.ListVideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// The widget is built in code; match-parent width and wrap-content height make each row
		// span the list's width.
		View view = new AdgateWidget(parent.getContext());
		view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
		return new ListPageAdapter.ListVideoViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ListPageAdapter.ListVideoViewHolder holder, int position) {
		AdgateWidget view = (AdgateWidget) holder.getView();
		view.applyData(data.get(position));
		// Plain concatenation with no separator or encoding: a click URL ending in "s1=" with user
		// id 42 gives "...s1=42".
		final String url = data.get(position).getClickUrl() + userId;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(browse);
			}
		});
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public class ListVideoViewHolder extends RecyclerView.ViewHolder {

		private View view;

		public ListVideoViewHolder(View view) {
			super(view);
			this.view = view;
		}

		public View getView() {
			return view;
		}
	}
}
