/*
 * Shows a list of NetDevice rows, each with a name, a status text, an online checkbox and an
 * avatar image, and routes taps on a row's buttons through that row's holder. getView fills the
 * row and ends with setItem, so the holder's onClick acts on the device last bound to it. Its
 * actions are to open ModifyDevActivity, AboutWebActivity or ShareActivity through openActivity,
 * to pass the tap to the OnDeviceOperateListener, or to confirm and then delete the device.
 * Deleting removes the database rows and the manager entry, then calls reloadDevices, which
 * rebuilds devices from the DevItem table and calls notifyDataSetChanged. The context must be an
 * Activity, and devices must be set before the list asks for getCount.
 */
package com.vs98.tsapp.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.AboutWebActivity;
import com.vs98.tsapp.ModifyDevActivity;
import com.vs98.tsapp.R;
import com.vs98.tsapp.ShareActivity;
import com.vs98.tsapp.util.ActivityUtils;
import com.vs98.tsapp.util.AppUtils;
import com.vs98.tsapp.util.ImagePathUtils;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.NetDevManager.NetDevice;
import com.vs98.tsapp.others.RoundCornerImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备列表适配器
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * Row source for getView, openActivity and the delete dialog; setDevices or reloadDevices
     * replaces the whole list.
     */
    public List<NetDevice> devices;
    /**
     * May be null, and then a tap on the row's left area does nothing.
     */
    OnDeviceOperateListener listener;
    /**
     * Cast to Activity in the constructor and in openActivity, so any other Context throws
     * ClassCastException.
     */
    private Context context = null;
    /**
     * Keyed by list position; it holds only true values, because an unchecked row's key is removed
     * rather than set to false.
     */
    private Map<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();

    /**
     * Holds one inflated row's views and serves as the click listener for its five tappable views;
     * it is stored as the view's tag and reused along with the view.
     */
    class DeviceViewHolder implements OnClickListener {
        RelativeLayout itemLeft;
        RoundCornerImageView avatarImage;
        ImageView settingButton;
        ImageView shareButton;
        ImageView modifyButton;
        ImageView deleteButton;
        TextView maxText;
        TextView statusText;
        CheckBox onlineCheck;
        CheckBox operationCheck;
        LinearLayout operateLayout;

        /**
         * Set by setItem on every bind, so a recycled holder acts on the row it currently shows
         * and not on the one it was created for.
         */
        private int position;
        private NetDevice device;

        /**
         * Must run after every view field is assigned, or setOnClickListener is called on null;
         * getView calls it once for each newly inflated row.
         */
        public void bindClickListeners() {
            settingButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            modifyButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            itemLeft.setOnClickListener(this);
        }

        public void setItem(int position, NetDevice device) {
            this.position = position;
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.item_left:
                    if (listener != null) {
                        // A device with an empty user string opens ModifyDevActivity instead of
                        // reaching the listener; either way, nothing happens unless a listener is
                        // set.
                        if (device.getUser().isEmpty()) {
                            openActivity(position, ModifyDevActivity.class, false);
                        } else {
                            listener.onItemOperate(view, device, position);
                        }
                    }
                    break;

                case R.id.swipe_item_setting:
                    DevItem item = null;
                    try {
                        // The DB row is matched by devID. If the query fails or finds no row, item
                        // stays null and the device is not refused, like a row's default.
                        item = DBHelper.getInstance(context).findFirst(
                                Selector.from(DevItem.class).where("devID", "=",  device.getDevID() ));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    // The database allow check runs before the online check, so a refused device
                    // shows check_hint even when it is offline.
                    if (item != null && !item.isAllow()) {
                        com.blankj.utilcode.util.ToastUtils.showLong(R.string.check_hint);
                        break;
                    }


                    if (!device.isReady()) {
                        com.blankj.utilcode.util.ToastUtils.showShort(R.string.not_online);
                    } else {

                        openActivity(position, AboutWebActivity.class, false);
                    }
                    break;
                // Builds a custom confirmation dialog: No only dismisses it, while Yes dismisses
                // it and then deletes the device.
                case R.id.swipe_del_dev:
                    // 初始化构建器
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
                    // 通过 LayoutInflater来加载一个xml的布局文件作为一个View对象
                    View dialogView = LayoutInflater.from(context).inflate(
                            R.layout.del_dialog_item, null, false);
                    TextView yesTxtView = (TextView) dialogView.findViewById(R.id.yes);
                    TextView noTxtView = (TextView) dialogView.findViewById(R.id.no);
                    // 设置我们自己定义的布局文件作为弹出框的Content
                    builder.setView(dialogView);
                    final AlertDialog dialog = builder.create();
                    noTxtView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });


                    yesTxtView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // The device id is read first because it is the key for the SQL delete
                            // and for the manager removal below.
                            String uid = devices.get(position).getDevID();
                            try {
                                // Deletes the DevItem row by its id. If this throws, the
                                // custom-content delete is skipped, but the toast, the manager
                                // removal and the reload still run.
                                DBHelper.getInstance(context).deleteById(DevItem.class, devices.get(position).getId());

                                // Removes every custom-content row whose uid equals the device id;
                                // the id is bound to the ? parameter through SqlInfo.
                                String sql = "DELETE FROM com_vs98_tsapp_bean_custom_content WHERE id IN(SELECT id FROM com_vs98_tsapp_bean_custom_content where uid = ?)";

                                DBHelper.getInstance(context).execNonQuery(new SqlInfo(sql, uid));

                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            // The name is still read from the old list here, because reloadDevices
                            // has not yet replaced devices.
                            com.blankj.utilcode.util.ToastUtils.showShort(context.getResources().getString(R.string.deleted_equipment) + devices.get(position).getDevName());
                            // The manager entry is removed before the reload, so the list rebuilt
                            // from the remaining DevItem rows no longer shows this device.
                            NetDevManager.getInstance().removeDevice(uid);
                            reloadDevices();
                        }
                    });

                    dialog.show();
                    break;

                case R.id.swipe_modify:
                    openActivity(position, ModifyDevActivity.class, false);
                    break;
                case R.id.swipe_item_share:

                    // A device whose authentication failed can't be shared and gets a share_judge
                    // toast instead.
                    if (devices.get(position).isAuthFailed()) {
                        com.blankj.utilcode.util.ToastUtils.showShort(R.string.share_judge);
                    } else {

                        openActivity(position, ShareActivity.class, true);
                    }
                    break;
            }
        }
    }

    public DeviceListAdapter(Context context) {
        this.context = context;
        // Registers the hosting Activity with ActivityUtils; this throws if the context is not an
        // Activity.
        ActivityUtils.addActivity((Activity)this.context);
    }

    /**
     * Returns the NetDevice itself, which compiles only because NetDevice is assignable to
     * DevItem.
     */
    public DevItem getDeviceItem(int position) {
        return devices.get(position);
    }

    /**
     * Re-reads all DevItem rows and gets the displayed list back from NetDevManager.syncDevices.
     * On a DbException devices keeps its old list, but the list view is still notified.
     */
    public void reloadDevices() {
        try {
            List<DevItem> dbs = DBHelper.getInstance(context).findAll(DevItem.class);

            // 同步本地数据库到网络库
            devices = NetDevManager.getInstance().syncDevices(dbs);

        } catch (DbException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Starts clazz with the row's devID as an extra, adds flag "share" only when isShare is true,
     * and then applies the ac_st_in and ac_st_out transition.
     */
    public void openActivity(int position, Class clazz, boolean isShare) {
           /*
            * 编写intent，携带id信息，发起activity跳转
            */
        Intent intent = new Intent();


        intent.putExtra("devID", devices.get(position).getDevID());

        if (isShare)
            intent.putExtra("flag", "share");

        intent.setClass(context, clazz);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.ac_st_in, R.anim.ac_st_out);
    }

    public void setListener(OnDeviceOperateListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDeviceItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids do not follow a device when the list is reloaded in a
        // different order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // 初始化convertView视图
        DeviceViewHolder holder;
        // 根据convertView的状态分别初始化布局
        NetDevice device = devices.get(position);

        if (convertView == null) {
            // Inflated against parent for its layout params but not attached, as a ListView
            // requires.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_list, parent, false);
            holder = new DeviceViewHolder();
            holder.itemLeft = (RelativeLayout) convertView.findViewById(R.id.item_left);
            holder.avatarImage = (RoundCornerImageView) convertView.findViewById(R.id.iv);
            holder.settingButton = (ImageView) convertView.findViewById(R.id.swipe_item_setting);
            holder.shareButton = (ImageView) convertView.findViewById(R.id.swipe_item_share);

            holder.maxText = (TextView) convertView.findViewById(R.id.tv_max);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_min);

            holder.onlineCheck = (CheckBox) convertView.findViewById(R.id.isOnline_point);
            holder.operationCheck = (CheckBox) convertView
                    .findViewById(R.id.dev_operation);
            holder.operateLayout = (LinearLayout) convertView.findViewById(R.id.dev_operate);
            holder.modifyButton = (ImageView) convertView.findViewById(R.id.swipe_modify);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.swipe_del_dev);
            holder.bindClickListeners();

            // A final copy of the holder, so the anonymous toggle listener can reach this row's
            // views.
            final DeviceViewHolder h = holder;
            // The expand toggle is bound only once per new view; a reused row closes it below.
            holder.operationCheck.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (h.operationCheck.isChecked()) {
                        h.operateLayout.setVisibility(View.VISIBLE);

                    } else {
                        h.operateLayout.setVisibility(View.GONE);
                    }
                }
            });

            convertView.setTag(holder);
        }// 复用convertView
        else {
            // A recycled row is reset here so the previous device's image, checks and open panel
            // do not show. Unchecking fires the listener left by the previous bind, which removes
            // the old position from checkedMap.
            holder = (DeviceViewHolder) convertView.getTag();
            holder.avatarImage.setImageBitmap(null);
            holder.onlineCheck.setChecked(false);
            holder.operationCheck.setChecked(false);
            holder.operateLayout.setVisibility(View.GONE);
        }

        // Replaced on every bind, so the captured position always matches the row that is
        // currently shown.
        holder.operationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    checkedMap.put(position, true);
                } else {
                    checkedMap.remove(position);
                }

            }
        });


        // A device that is not ready is always shown unchecked; a ready device is checked only
        // when its database row is missing or allowed.
        if (device.isReady()) {
            DevItem devItem = null;
            try {
                devItem = DBHelper.getInstance(context).findFirst(
                        Selector.from(DevItem.class).where("devID", "=",  device.getDevID() ));
            } catch (DbException e) {
                e.printStackTrace();
            }

            // Online devices whose DB row is not allowed show as unauthorized. devItem is null if
            // the query failed or found no row, and the device then shows online.
            if(devItem != null && !devItem.isAllow()){
                holder.statusText.setTextColor(Color.WHITE);
                holder.statusText.setText(R.string.Unauthorized);
                holder.onlineCheck.setChecked(false);
            }else {
                holder.statusText.setTextColor(Color.rgb(0, 255, 0));
                holder.statusText.setText(R.string.online);
                holder.onlineCheck.setChecked(true);
            }
        } else {
            holder.onlineCheck.setChecked(false);
            // An error code of -3 shows dev_not_find; -4 and every other code show offline.
            switch (device.getErrCode()) {

                case -4:
                    holder.statusText.setTextColor(Color.WHITE);
                    holder.statusText.setText(R.string.offline);
                    break;

                case -3:
                    holder.statusText.setTextColor(Color.WHITE);
                    holder.statusText.setText(R.string.dev_not_find);
                    break;

                default:
                    holder.statusText.setTextColor(Color.WHITE);
                    holder.statusText.setText(R.string.offline);
                    break;
            }
        }
        holder.maxText.setText(device.getDevName());
        String path = ImagePathUtils.getImagePath(context, device.getDevID(), "");

        if (AppUtils.fileExists(path)) {
            Bitmap b = BitmapFactory.decodeFile(path);
            // Square bitmaps fit inside the frame and others are cropped: 200x200 gets
            // CENTER_INSIDE, 320x240 gets CENTER_CROP. If decoding fails, b is null, the image is
            // cleared and CENTER_CROP is set.
            if (b != null && b.getWidth() == b.getHeight()) {
                holder.avatarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                holder.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.avatarImage.setImageBitmap(b);
        } else {
            // No saved image file, so the bundled tulips drawable is used.
            holder.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.avatarImage.setImageResource(R.drawable.tulips);

        }

        // Runs last, so taps on this row's buttons use this position and this device.
        holder.setItem(position, device);
        return convertView;
    }

    /**
     * Does not notify the list; the caller must call notifyDataSetChanged to redraw.
     */
    public void setDevices(List<NetDevice> devices) {
        this.devices = devices;
    }

    public interface OnDeviceOperateListener {
        void onItemOperate(View view, NetDevice device, int position);
    }


}
