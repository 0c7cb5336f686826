/*
 * Lets the user enter or edit a network device's ID, name, user and password, and stores it in the
 * DbUtils database and in NetDevManager's list. initViews fills the form from up to three intent
 * extras, saveDevice validates and saves it, and onClick routes the title bar's confirm and back
 * buttons. A "devID" extra selects the device to edit, and it also decides whether saving closes
 * only this screen or calls finishAll.
 */
package com.vs98.tsapp;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.others.PasswdEditText;
import com.vs98.tsapp.util.BindView;

/**
 * 功能描述: 添加（修改）设备的输入界面，数据直接保存到DbUtils数据库
 */
public class ModifyDevActivity extends BaseAddActivity {
	private static final String TAG = ModifyDevActivity.class.getSimpleName();
	@BindView(id = R.id.tv_title)
	TextView titleText;
	@BindView(id = R.id.tv_right_title, click = true)
	TextView rightTitleView;

	@BindView(id = R.id.edt_ID)
	EditText devIdEdit;
	@BindView(id = R.id.equipment_name)
	EditText devNameEdit;

	@BindView(id = R.id.edite_user_name)
	EditText userEdit;
	@BindView(id = R.id.edite_password)
	PasswdEditText passwordEdit;
	@BindView(id = R.id.tv_left_title, click = true)
	TextView leftTitleView;
	private DevItem devItem;
	private String[] presetInfo;
	private String presetId;

	@Override
	public int getLayoutId() {
		return R.layout.activity_modify_dev;
	}

	/**
	 * 功能描述: 根据Intent传入的数据初始化界面显示
	 */
	@Override
	public void initViews() {
		titleBar.setVisibility(View.GONE);

		titleText.setText(R.string.modify_dev);
		rightTitleView.setBackgroundResource(R.drawable.navigation_bar_icons_confirm);

		//预设的设备ID
		presetId = getIntent().getStringExtra("0");
		if (presetId != null && !presetId.isEmpty()) {
			titleText.setText(R.string.addDev);
			devIdEdit.setText(presetId);
		}

		//编辑已有设备
		String devID = getIntent().getStringExtra("devID");
		// When a device is found, its stored values replace the preset ID filled in above.
		devItem = NetDevManager.getInstance().getDevice(devID);
		if (devItem != null) {
			titleText.setText(R.string.modify_dev);
			devIdEdit.setText(devItem.getDevID());
			devNameEdit.setText(devItem.getDevName());
			userEdit.setText(devItem.getUser());
			passwordEdit.setText(devItem.getPass());
		}

		//预设的用户名、密码和设备ID
		presetInfo = getIntent().getStringArrayExtra("1");
		// Applied last, so this array overrides both earlier sources: index 0 is the user, 1 the
		// password and 2 fills both ID and name. A non-empty array therefore needs at least three
		// entries.
		if (presetInfo != null && presetInfo.length > 0) {
			titleText.setText(R.string.addDev);
			devIdEdit.setText(presetInfo[2]);
			devNameEdit.setText(presetInfo[2]);
			userEdit.setText(presetInfo[0]);
			passwordEdit.setText(presetInfo[1]);
		}
	}

	@Override
	public void initData() {
		String name = devNameEdit.getText().toString()
				.trim();
		if (name != null || !name.isEmpty()) {
			devNameEdit.setSelection(name.length());
		}
	}

	/**
	 * 功能描述: 添加或修改设备数据，根据内容保存到数据库
	 *        1.获取输入框的值，用户名和密码为必填；设备名称默认ID；
	 *        2.查询数据库有相同ID的数据
     *        3.根据跳转方向及是否有相同数据，判断数据1）添加；2）修改；3）提示
     *        4.保存数据到数据库，结束当前界面
	 */
	public void saveDevice() {
		String password = passwordEdit.getText().toString()
				.trim();
		String user = userEdit.getText().toString().trim();
		String devName = devNameEdit.getText().toString()
				.trim();
		// Only user and password are required; an empty name later falls back to the ID, and the
		// ID is read without trimming.
		if (password.equals("") || user.equals("")) {
			ToastUtils.showShort(R.string.no_null);
			return;
		}
		DevItem item = null;
		DbUtils db = DBHelper.getInstance(this);
		String devid = devIdEdit.getText().toString();
		// A failed lookup is only printed and leaves item null, so the input is then treated as a
		// new device.
		try {
			item = db.findFirst(Selector.from(DevItem.class).where(
					"devID", "=", devid));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Three outcomes. With no stored match, a new item is built and the name defaults to the
		// ID (ID "A1" with an empty name gives name "A1"). An unchanged record stops with a notice
		// if the screen was opened with a preset; otherwise it reports no change but is still
		// saved. Any difference overwrites name, user and password.
		if (item == null) {
			item = new DevItem();
			item.setDevID(devid);
			item.setDevName(devName.equals("") ? devid : devName);
			item.setUser(user);
			item.setPass(password);
			ToastUtils.showShort(R.string.add_the_device_done);
		} else if (item.getDevID().equals(devid)
				&& item.getDevName().equals(devName)
				&& item.getPass().equals(password)
				&& item.getUser().equals(user)) {
			if ((presetInfo != null && presetInfo.length > 0)
					|| (presetId != null && !presetId.isEmpty())) {
				ToastUtils.showShort(R.string.add_the_device);
				return;
			}
			ToastUtils.showShort(R.string.no_updelete);
		} else{
			item.setDevName(devName.equals("") ? devid : devName);
			item.setUser(user);
			item.setPass(password);
			ToastUtils.showShort(R.string.updelete_successfully);
		}
		// The creation time is stamped once and kept on later edits, since only a 0 value is
		// replaced.
		if(item.getTime()==0)
			item.setTime(System.currentTimeMillis());
		// The in-memory list is updated after the database write. A failed write is reported and
		// changes nothing, and the screen stays open.
		try {
			db.saveOrUpdate(item);
		} catch (DbException e) {
			e.printStackTrace();
			ToastUtils.showShort(R.string.save_fail);
			return;
		}
		NetDevManager.getInstance().addDevice(item);
		Log.e(TAG, "editData: " + item.toString());
		// When the screen was opened to edit a known device, only this screen closes; otherwise
		// finishAll is called.
		if (getIntent().getStringExtra("devID") != null) {
			finish();
		} else {
			finishAll();
		}
	}

	/**
	 * 功能描述: 监听结束界面 或 数据更新
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_left_title:
				onBackPressed();
				break;
			case R.id.tv_right_title:
				saveDevice();
				break;
			default:
				break;
		}
	}

	@Override
	public void onTitleAction(int action) {

	}

}
