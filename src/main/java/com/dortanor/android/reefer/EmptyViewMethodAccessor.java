package com.dortanor.android.reefer;

import android.view.View;

/**
 * Declares the method available on <code>ListView</code> to set empty views.
 */
public interface EmptyViewMethodAccessor {
	
	/**
	 * @see android.widget.AdapterView#setEmptyView(android.view.View)
	 */
	public void setEmptyView(View emptyView);
	
	/**
	 * @see android.widget.ExpandableListView#setEmptyView(android.view.View)
	 */
	public void setEmptyViewInternal(View emptyView);
}
