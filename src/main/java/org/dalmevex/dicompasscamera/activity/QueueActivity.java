/*
 * Shows the queued images from Queue.listQueue each time the activity resumes and lets the user
 * delete one after a confirmation dialog. To delete, it looks up the IMAGES row by key, removes
 * the file at FILEPATH if it exists, deletes the row, and then rebuilds the list.
 */
package org.dalmevex.dicompasscamera.activity;

import android.app.ListActivity;
import android.content.DialogInterface;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.db.DBConn;
import org.dalmevex.dicompasscamera.dialog.MessageDialogBuilder;
import org.dalmevex.dicompasscamera.impl.Queue;
import org.dalmevex.dicompasscamera.impl.QueueAdapter;
import org.dalmevex.dicompasscamera.impl.QueueItem;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.dalmevex.lib.db.DB;
import org.dalmevex.lib.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueActivity extends ListActivity {

	private final static Logger log = LoggerFactory.getLogger(QueueActivity.class);
	
	private final String TAG = QueueActivity.class.getSimpleName();
	
	@Override
	protected void onResume() {		
		super.onResume();
		// The list is rebuilt on every resume, so it always matches the current queue contents.
		populateList();
	}
	
	private void populateList(){
		
		List<QueueItem> items = Queue.listQueue();		
		setListAdapter(new QueueAdapter(this, items){
			@Override
			protected void deleteItem(final int pk){
				
				new MessageDialogBuilder(QueueActivity.this)
				.setText(R.string.delete_confirmation)
				.setSymbol(R.string.fa_question_circle)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The connection is closed in finally, even if the select or delete
						// throws.
						Connection conn = DBConn.getConnection();
						try{
							Map<String, Object> row = DB.select("*").from("IMAGES")
							.where("IMAGE_PK={}", pk).fetchRow(conn);				
							// If there is no row for the key, nothing is deleted, but the list is
							// still reloaded and the toast is still shown.
							if (row != null){
								// A failure while deleting the file is only logged, and the
								// database row is removed anyway.
								try {							
									String path = (String) row.get("FILEPATH");								
									if (path != null){
										File file = new File(path);
										if (file.exists()) IOUtils.delete(file);
									}
								}catch(Throwable t){
									log.warn("Unable to delete file " + row.get("FILEPATH") + ". Deleting from database only");
								}
								DB.delete("IMAGES").where("IMAGE_PK={}", pk).execute(conn);				
							}
						}finally{
							DBConn.close(conn);
						}
						
						// A new adapter is set so that the deleted item disappears from the list.
						populateList();					
						UIUtils.toast(QueueActivity.this, R.string.queue_item_deleted);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			}
		});
	}	
}
