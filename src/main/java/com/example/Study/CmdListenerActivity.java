/*
 * Screen for auto-reply listeners, each a name, hex data to listen for and hex data to send back.
 * It shares the static list ControlDeviceActivity.CmdListenerList with the console. Add validates
 * the input, refuses a name already stored, writes the entry to CmdListenerInfo, reads it back for
 * its id and appends it to the shared list. A long press removes the entry at that position from
 * both the list and the table. Each action opens its own DAO and closes it afterwards.
 */
package com.example.Study;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.Study.adapter.CmdListenerAdapter;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.gicisky.HLKStudy.R;

/**
 * The console's auto-reply listeners: ControlDeviceActivity.CmdListenerList, stored in CmdListenerInfo.
 */
public class CmdListenerActivity extends BaseActivity {

	/**
	 * Built with only the context; the rows come from the shared static list, and updateList is
	 * called after each change to it.
	 */
	private CmdListenerAdapter adapter;
	private EditText m_etName, m_etListen, m_etSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmd_listener);
		m_etName = findViewById(R.id.etName);
		m_etListen = findViewById(R.id.etListen);
		m_etSend = findViewById(R.id.etSend);
		adapter = new CmdListenerAdapter(this);
		ListView list = findViewById(R.id.lvListener);
		list.setAdapter(adapter);

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});
		// Removing from the shared list also returns the entry, and its id drives the table
		// delete; the row's position must therefore line up with the list index.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CmdListenerInfoDao dao = new CmdListenerInfoDao(CmdListenerActivity.this);
				dao.deleteData(ControlDeviceActivity.CmdListenerList.remove(position));
				dao.closeDb();
				adapter.updateList();
				// Returning true consumes the long press, so no plain click fires afterwards.
				return true;
			}
		});
	}

	private void add() {
		String name = m_etName.getText().toString().trim();
		// The listen and send fields have their spaces stripped and must then be one or more pairs
		// of hex digits, as in "AA 01" becoming "AA01".
		String listen = m_etListen.getText().toString().replace(" ", "");
		String send = m_etSend.getText().toString().replace(" ", "");
		if (name.isEmpty() || !listen.matches("([0-9a-fA-F]{2})+") || !send.matches("([0-9a-fA-F]{2})+")) {
			Toast.makeText(this, R.string.field_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		CmdListenerInfoDao dao = new CmdListenerInfoDao(this);
		// Names act as unique keys: a second entry with the same name is refused with a toast and
		// nothing is written.
		if (dao.isCmdExist(name)) {
			Toast.makeText(this, R.string.name_exist, Toast.LENGTH_SHORT).show();
		} else {
			// New listeners start in the open state; -1 is a placeholder id until the entry is
			// read back.
			dao.insertSingleData(new CmdListenerInfoCache(-1, "LISTENER_STATE_OPEN", name, listen, send));
			// read back so the entry carries the id deleteData needs
			ControlDeviceActivity.CmdListenerList.add(dao.fetchListenerByName(name));
			// Clears only the name field, so the hex fields stay filled for the next entry.
			adapter.updateList();
			m_etName.setText("");
		}
		// Runs on both branches, so the database handle is always closed.
		dao.closeDb();
	}
}
