/*
 * Opens MessageDetailsActivity for a tapped message row and passes the row id as the long extra
 * "ID"; in a cursor-backed list that id comes from the row's _id column.
 */
package app.core;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.nortetec.adclient.MessageDetailsActivity;

final class MessageItemClickListener implements AdapterView.OnItemClickListener
{
	private MessageListActivity listActivity;
	MessageItemClickListener(MessageListActivity act) {listActivity = act;}
	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		//Switch to the message details screen
		Intent intent = new Intent(listActivity, MessageDetailsActivity.class);
		intent.putExtra("ID", id);
		listActivity.startActivity(intent);
	}
}
