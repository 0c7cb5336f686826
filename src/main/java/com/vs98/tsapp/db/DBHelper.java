package com.vs98.tsapp.db;

import android.content.Context;

import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.R;
import com.vs98.tsapp.bean.WlanAccountBean;
import com.vs98.tsapp.bean.custom_content;

/**
 * Lazily built, process-wide database handle shared by all callers.
 */
public class DBHelper {
    private static volatile DbUtils db;

    /**
     * Double-checked locking on a volatile field. The context passed by the first caller is the one
     * the database is created with.
     */
    public static DbUtils getInstance(Context context) {
        if (db == null) {
            synchronized (DBHelper.class) {
                if (db == null) {
                    DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
                    // Raising this number triggers onUpgrade for existing installs.
                    config.setDbVersion(8);
                    config.setDbUpgradeListener(new DbUtils.DbUpgradeListener() {
                        @Override
                        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
                            // Any version change runs the same two ALTERs. On a later upgrade the
                            // columns may already exist, and the failure is only printed, so the
                            // upgrade goes on.
                            if (oldVersion != newVersion) {
                                try {
                                    // The column names and the default of 1 match DevItem's
                                    // isAllow and checked fields.
                                    db.execNonQuery("ALTER TABLE com_vs98_tsapp_db_DevItem ADD COLUMN isAllow int DEFAULT 1;");
                                    db.execNonQuery("ALTER TABLE com_vs98_tsapp_db_DevItem ADD COLUMN checked boolean DEFAULT false;");
                                } catch (DbException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
                    // db is assigned only after the tables are created, so no other thread gets a
                    // handle without them. If table creation fails, later calls still get this
                    // instance and table creation is not retried.
                    DbUtils created = DbUtils.create(config);
                    try {
                        created.createTableIfNotExist(DevItem.class);
                        created.createTableIfNotExist(VideoModel.class);
                        created.createTableIfNotExist(WlanAccountBean.class);
                        created.createTableIfNotExist(custom_content.class);
                        // Transactions are only enabled if all four table creations succeed.
                        created.configAllowTransaction(true);
                    } catch (DbException e1) {
                        // On failure a string resource is shown as a toast, and the error is then
                        // printed.
                        ToastUtils.showShort(R.string.create_table_fail);
                        e1.printStackTrace();
                    }
                    db = created;
                }
            }
        }

        return db;
    }

}
