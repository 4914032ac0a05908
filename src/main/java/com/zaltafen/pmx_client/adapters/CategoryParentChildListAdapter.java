/*
 * Adapts a tree of categories to ParentChildListAdapter by supplying the row layout, its holder,
 * and the colours and icons for parent and child rows. getView only reuses or inflates a row and
 * records its holder in mHolder. getViewHolder hands that same holder back, and the setUp and
 * selection hooks style it. Position 0 is treated specially: it alone shows the left icon, and it
 * is never recoloured by selection or by last-parent highlighting.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.ParentChildListAdapter;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.views.IconView;

public class CategoryParentChildListAdapter extends
		ParentChildListAdapter<Category> {

	private class CategoriesViewHolder extends ParentChildListAdapter.BaseViewHolder {
		public TextView mTextView;
		public IconView mLeftIconView;
	}

	private CategoriesViewHolder mHolder;
	private LayoutInflater mInflater;

	public CategoryParentChildListAdapter(Context context,
			int itemContainerLayoutId, TreeNode<Category> rootCategory) {
		super(context, itemContainerLayoutId, rootCategory);
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected View getView(int position, View convertView) {
		return initView(convertView);
	}

	private View initView(View convertView) {
		if (convertView == null) {
			convertView = inflateViewAndInitHolder();
		} else {
			// The holder must be refreshed here because getViewHolder and the setUp methods read
			// mHolder rather than the row.
			mHolder = (CategoriesViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private View inflateViewAndInitHolder() {
		View convertView = this.mInflater.inflate(R.layout.categories_list_item,
				null, false);
		this.mHolder = new CategoriesViewHolder();
		this.mHolder.mTextView = (TextView) convertView
				.findViewById(R.id.list_item_categories_text_view);
		this.mHolder.mLeftIconView = (IconView) convertView
				.findViewById(R.id.list_item_categories_left_icon_view);
		convertView.setTag(mHolder);
		return convertView;
	}

	@Override
	protected BaseViewHolder getViewHolder() {
		return mHolder;
	}

	@Override
	protected void handleListItemSelected(BaseViewHolder viewHolder, int position) {
		// instanceof also rejects a null holder; position 0 is skipped so the first row keeps its
		// own colours.
		if (viewHolder instanceof CategoriesViewHolder && position > 0) {
			int selectedListItemColor = getContext().getResources().getColor(R.color.kiosk_left_menu_parent_item_selected_text);
			((CategoriesViewHolder) viewHolder).mTextView
					.setTextColor(selectedListItemColor);
			((CategoriesViewHolder) viewHolder).mLeftIconView
					.setTextColor(selectedListItemColor);
		}
	}

	@Override
	protected void handleParentItemUnselected(BaseViewHolder viewHolder, int position) {
		if (viewHolder instanceof CategoriesViewHolder && position > 0) {
			// Restores the unselected colour resource on both the text and the icon, mirroring
			// handleListItemSelected.
			int selectedListItemColor = getContext().getResources().getColor(R.color.kiosk_left_menu_parent_item_unselected_text);
			((CategoriesViewHolder) viewHolder).mTextView
					.setTextColor(selectedListItemColor);
			((CategoriesViewHolder) viewHolder).mLeftIconView
					.setTextColor(selectedListItemColor);
		}
	}


	@Override
	protected void setUpParentItemLayout(int position, Category category) {
		// Base setup runs first; the styling below then writes into mHolder, which getView must
		// already have set for this row.
		super.setUpParentItemLayout(position, category);
		setText(category.mName, getParentTextColorId(position));
		setIconVisibilities(position);
		setLeftIconColorOfParentItem(position);
	}

	private int getParentTextColorId(int position) {
		// Example: with parents at positions 0, 1 and 2, only position 2 gets the selected colour.
		// If position 0 is the last parent, it stays unselected because of the position check.
		int colorId = isLastParentItem(position) && position > 0 ? R.color.kiosk_left_menu_parent_item_selected_text : R.color.kiosk_left_menu_parent_item_unselected_text;
		return colorId;
	}

	private void setText(String text, int colorId) {
		this.mHolder.mTextView.setText(text);
		this.mHolder.mTextView
				.setTextColor(getContext()
						.getResources()
						.getColor(
								colorId));
	}

	private void setIconVisibilities(int position) {
		// INVISIBLE keeps the icon's space in the layout on every row after the first.
		mHolder.mLeftIconView
				.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private void setLeftIconColorOfParentItem(int position) {
		// The left icon takes the same colour as the parent's text.
		mHolder.mLeftIconView
				.setTextColor(getContext()
						.getResources()
						.getColor(
								getParentTextColorId(position)));
	}

	@Override
	protected void setUpChildItemLayout(int position, Category category) {
		super.setUpChildItemLayout(position, category);
		setText(category.mName, R.color.kiosk_left_menu_child_item_text);
		hideIconViews();
	}

	private void hideIconViews() {
		// Child rows hide the icon but keep its space, as parent rows after the first do.
		this.mHolder.mLeftIconView
				.setVisibility(View.INVISIBLE);
	}
}
